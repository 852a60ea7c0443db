package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/** When the file was captured as far as its row tells: its source's creation time, else when it was found. */
val MediaFileEntity.takenAt: Long
    get() = sourceCreatedAt.takeIf { it > 0L } ?: discoveredAt

/** The material type that the file's kind fixes; null for an image, whose type its analysis decides. */
fun MediaFileEntity.semanticMaterialType(): MaterialType? = when (kind) {
    MediaKind.IMAGE -> null
    MediaKind.RECEIPT -> MaterialType.RECEIPT
    MediaKind.VIDEO -> MaterialType.VIDEO
    MediaKind.PDF -> MaterialType.PDF
    MediaKind.WORD -> MaterialType.WORD
    MediaKind.EXCEL -> MaterialType.EXCEL
    else -> MaterialType.OTHER
}
