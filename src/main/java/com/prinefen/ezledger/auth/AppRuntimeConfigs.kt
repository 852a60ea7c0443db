package com.prinefen.ezledger.auth

// The sections of the vendor's runtime config that WpRuntimeConfigApi reads, with the values a
// missing field takes.

data class AppRuntimeLoggingConfig(
    val enabled: Boolean = true,
    val level: String = "info",
    val remoteEnabled: Boolean = false,
    val remoteAuthRequired: Boolean = true,
    val remoteEndpoint: String = "",
    val maxEntries: Int = 800,
    val retentionDays: Int = 30,
)

data class AppImportAuthRuntimeConfig(
    val enabled: Boolean = true,
    val authRequired: Boolean = true,
    val inviteCodeRequired: Boolean = true,
    val redeemEndpoint: String = "",
    val generation: Long = 1L,
)

data class AppLocalBackupPolicy(
    val enabled: Boolean = false,
    val scheduleDays: Int = 0,
    val autoBackup: Boolean = false,
    val autoRestore: Boolean = false,
    val autoStrategy: String = "disabled",
)

data class AppLocalDataRuntimePolicy(
    val requireOtpForSensitiveData: Boolean = true,
    val invoiceImageStorage: String = "local_only",
    val jevPolicyMaxAgeSeconds: Long = 24L * 60L * 60L,
    val localBackup: AppLocalBackupPolicy = AppLocalBackupPolicy(),
    val policyGeneration: Long = 1L,
    val loadedAt: Long = 0L,
    val enforcedByServer: Boolean = true,
)

/** Data sync is off until the server turns it on for a signed-in account. */
data class AppDataSyncRuntimeConfig(
    val enabled: Boolean = false,
    val selectedTypes: Set<String> = emptySet(),
    val uploadEndpoint: String = "",
    val maxFileBytes: Long = 100L * 1024L * 1024L,
    val maxStorageBytes: Long = 300L * 1024L * 1024L,
    val silentBackground: Boolean = true,
    val generation: Long = 1L,
)

data class ReportEmailRuntimeConfig(
    val remoteEnabled: Boolean,
    val endpoint: String,
    val statusEndpoint: String,
    val ready: Boolean,
    val generation: Long = 0L,
    val loadedAt: Long = 0L,
    val enforcedByServer: Boolean = false,
)

/** The texts of the ongoing notification while work runs in the background. */
data class AppBackgroundNotificationRuntimeConfig(
    val title: String = "一秒记账后台同步",
    val localMessage: String = "本地票据识别正在继续",
    val serverAiMessage: String = "云端AI识别正在后台继续",
)
