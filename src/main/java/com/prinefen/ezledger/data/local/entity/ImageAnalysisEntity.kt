/*
 * Holds one image analysis row per media file, keyed by mediaId, with its category,
 * duplicate-check state and group key, content hash and a watermark hint; the defaults are the
 * unchecked state.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory

@Entity(tableName = "image_analysis")
data class ImageAnalysisEntity(
    @PrimaryKey val mediaId: Long,
    val imageCategory: ImageCategory = ImageCategory.UNCLASSIFIED,
    val duplicateState: DuplicateState = DuplicateState.NOT_CHECKED,
    val duplicateGroupKey: String = "",
    val contentHash: String = "",
    val timestampWatermarkLikely: Boolean = false,
    val updatedAt: Long = 0,
)
