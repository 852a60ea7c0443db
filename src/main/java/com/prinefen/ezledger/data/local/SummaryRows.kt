package com.prinefen.ezledger.data.local

import androidx.room.Embedded
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity

data class MonetaryQueueSummary(
    val totalCount: Int = 0,
    val processingCount: Int = 0,
    val reviewCount: Int = 0,
    val receiptCount: Int = 0,
    val waitingAssociationCount: Int = 0,
    val linkedCount: Int = 0,
    val duplicateCount: Int = 0,
    val amountMinor: Long = 0,
)

data class MaterialTypeSummary(
    val itemCount: Int = 0,
    val amountMinor: Long = 0,
    val sellerCount: Int = 0,
    val availableCount: Int = 0,
    val duplicateCount: Int = 0,
    val manualCount: Int = 0,
    val waitingAssociationCount: Int = 0,
    val linkedCount: Int = 0,
)

// Counts of the receipt list in each FileListMode.
data class ReceiptQueueSummary(
    val allCount: Int = 0,
    val availableCount: Int = 0,
    val manualCount: Int = 0,
    val waitingAssociationCount: Int = 0,
    val linkedCount: Int = 0,
)

data class MediaKindProgress(
    val kind: MediaKind,
    val totalCount: Int,
    val importedCount: Int,
)

data class DocumentTypeCount(
    val documentType: DocumentType,
    val count: Int,
)

// A media file linked to a receipt, with the link's score, reason and relation type.
data class AssociationMediaRow(
    @Embedded val media: MediaFileEntity,
    val associationScore: Int,
    val associationReason: String,
    val associationRelationType: String,
)

data class ReceiptListRow(
    @Embedded val receipt: ReceiptEntity,
    val associationCount: Int,
)

// A file of the category screen; materialType is a MaterialType name.
data class CategoryFileRow(
    val mediaId: Long,
    val uri: String,
    val displayName: String,
    val kind: MediaKind,
    val materialType: String,
    val eventDate: Long,
    val sizeBytes: Long,
    val amountMinor: Long,
    val currency: String?,
    val privacyLevel: PrivacyLevel,
    val businessCategoryCode: String,
    val documentType: DocumentType,
    val localVisualLabels: String,
    val duplicateState: DuplicateState,
)

// One day of the journal month; currencyTotals maps a currency code to its sum in minor units.
data class JournalDaySummary(
    val date: Long,
    val activityCount: Int = 0,
    val placeCount: Int = 0,
    val phonePhotoCount: Int = 0,
    val screenshotCount: Int = 0,
    val otherFileCount: Int = 0,
    val videoCount: Int = 0,
    val currencyTotals: Map<String, Long> = emptyMap(),
)

// The candidate dates of a media file for the journal, most reliable first; null where the row
// they come from is missing.
data class JournalSourceRow(
    val mediaId: Long,
    val contextConfirmedDate: Long?,
    val receiptDate: Long?,
    val pipelineSourceDate: Long?,
    val exifTakenAt: Long?,
    val fileCreatedAt: Long?,
    val fileModifiedAt: Long?,
    val sourceCreatedAt: Long,
    val discoveredAt: Long,
)
