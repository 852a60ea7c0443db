package com.prinefen.ezledger.auth

/** The server's answer to one data-sync upload: [cached] when it already held a file with this [sha256]. */
data class AppDataSyncUploadResult(
    val success: Boolean,
    val cached: Boolean = false,
    val syncId: Long = 0L,
    val sha256: String = "",
)
