package com.prinefen.ezledger.data.local

import androidx.room.Embedded
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

// The media a row of the import lists shows.
typealias ImportMedia = MediaFileEntity

// One row of the import paging queries; the fields follow their SELECT order. The receipt fields
// are null when the media has no receipt.
data class ImportItemRow(
    @Embedded(prefix = "media_") val media: MediaFileEntity,
    val receiptId: Long?,
    val vendor: String?,
    val amountMinor: Long?,
    val currency: String?,
    val receiptDate: Long?,
    val reviewState: ReviewState?,
    val newBadgeClearedAt: Long?,
    val associationCount: Int,
    val aiAssociationCount: Int,
    val firstAssociationUri: String?,
    val firstAssociationName: String?,
    val firstAssociationKind: MediaKind?,
    val needsManual: Boolean,
    val manualReasonMask: Long,
    val userCorrected: Boolean,
    val manualReviewResolvedBy: String,
    val documentType: DocumentType,
    val primaryAccountingCategory: String,
    val imageCategory: ImageCategory?,
    val duplicateState: DuplicateState,
    val duplicateGroupKey: String?,
    val timestampWatermarkLikely: Boolean,
    val effectiveDate: Long,
)

// One row of the material paging query (pagingMaterialImports); materialType is a MaterialType
// name and physicalSourceType a pipeline source type.
data class MaterialImportRow(
    @Embedded(prefix = "media_") val media: MediaFileEntity,
    val receiptId: Long?,
    val physicalSourceType: String,
    val materialType: String,
    val amountMinor: Long,
    val currency: String,
    val categoryCode: String,
    val seller: String,
    val payee: String,
    val contacts: String,
    val documentDate: Long,
    val fileName: String,
    val note: String,
    val associationCount: Int,
    val needsManual: Boolean,
    val userCorrected: Boolean,
    val manualReviewedAt: Long,
    val manualReviewResolvedBy: String,
    val confidence: Int,
    val documentType: DocumentType,
    val imageCategory: ImageCategory?,
    val duplicateState: DuplicateState,
    val duplicateGroupKey: String,
    val effectiveDate: Long,
)
