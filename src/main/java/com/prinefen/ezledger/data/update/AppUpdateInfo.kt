package com.prinefen.ezledger.data.update

/** A newer build offered by the update API: what the dialog shows and what the download needs. */
data class AppUpdateInfo(
    val versionCode: Long,
    val version: String,
    val releaseDate: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long
)
