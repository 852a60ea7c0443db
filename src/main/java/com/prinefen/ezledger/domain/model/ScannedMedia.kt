package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.MediaKind

// One file as the device reports it: a MediaStore row or a shared/opened URI. sourceStableId is
// "mediastore:<_ID>" for MediaStore rows and empty otherwise; times are epoch milliseconds (0 when
// unknown); relativePath is MediaStore's RELATIVE_PATH ("DCIM/Camera/").
data class ScannedMedia(
    val uri: String,
    val sourceStableId: String,
    val displayName: String,
    val mimeType: String,
    val kind: MediaKind,
    val sizeBytes: Long,
    val createdAt: Long,
    val modifiedAt: Long,
    val relativePath: String,
)
