package com.prinefen.ezledger.auth

/** The counts one diagnostics report sends (see [AppDiagnosticsApi.submit]). */
data class AppDiagnosticsSnapshot(
    val eventType: String,
    val physicalScanCount: Int,
    val localIndexCount: Int,
    val importedCount: Int,
    val receiptCount: Int,
    val duplicateCount: Int,
    val pendingTaskCount: Int,
    val generatedSourceRows: Int,
    val privateMaterializedCount: Int,
    val privateMaterializedBytes: Long,
    val legacyPublicBackupPresent: Boolean,
    val legacyDeletedEntries: Int,
    val legacyRowsMigratedLastRun: Int,
    val legacyRowsPurgedLastRun: Int,
    val recordedAt: Long,
)
