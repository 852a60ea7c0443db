/*
 * Holds one analysis record per media file, keyed by its mediaId: classification, confidences,
 * review flags, category codes, extracted text and processing status. Every column except the key
 * has a default, so a row can be created from the media id alone and filled in as analysis goes
 * on.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.AnalysisStatus
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.DocumentContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.OcrState

/**
 * The receipt list joins this table on the receipt's source media and falls back to a non-empty
 * userCategoryCode when the receipt's own subject is empty.
 */
@Entity(tableName = "document_analysis")
data class DocumentAnalysisEntity(
    @PrimaryKey val mediaId: Long,
    val documentType: DocumentType = DocumentType.UNKNOWN,
    val contentType: DocumentContentType = DocumentContentType.UNKNOWN,
    val classificationSource: ClassificationSource = ClassificationSource.NONE,
    val classificationConfidence: Int = 0,
    val cloudConfidence: Int = 0,
    val confidence: Int = 0,
    val userCorrected: Boolean = false,
    val userConfirmed: Boolean = false,
    val needsManual: Boolean = false,
    val manualReasonMask: Long = 0,
    val manualReviewResolvedBy: String = "",
    val userAiLockMask: Long = 0,
    val userCategoryCode: String = "",
    val businessCategoryCode: String = "",
    val primaryAccountingCategory: String = "",
    val localVisualLabels: String = "",
    val extractedText: String = "",
    val parseState: OcrState = OcrState.NOT_REQUIRED,
    val mediaFingerprint: String = "",
    val status: AnalysisStatus = AnalysisStatus.PENDING,
    val failureReason: String = "",
    val completedAt: Long = 0,
    val updatedAt: Long = 0,
)
