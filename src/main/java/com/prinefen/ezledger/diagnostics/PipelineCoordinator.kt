package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.core.model.AnalysisStatus
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.work.TaskLease
import com.prinefen.ezledger.work.WatermarkEvidenceRules

/**
 * Moves processing tasks through their lifecycle under their leases. The terminal transitions
 * (complete, supersede, fail) are deferred to the end of the caller's TaskWriteFence block and
 * commit only while the claim is still held.
 */
class PipelineCoordinator(context: Context) {
    private val appContext = context.applicationContext
    private val database = AppDatabase.getInstance(appContext)
    private val taskDao = database.processingTaskDao()

    /** Hands a claim back to its queue, if this lease still holds it. */
    suspend fun releaseActive(lease: TaskLease) {
        taskDao.releaseLease(lease.taskId, lease.claimToken, System.currentTimeMillis())
    }

    /** The lease still holds its claim and, where it names a media version, the media is that version. */
    suspend fun isCurrent(lease: TaskLease, media: MediaFileEntity?): Boolean =
        taskDao.deferOwnership("processing", lease.taskId, lease.claimToken, System.currentTimeMillis()) &&
            (media == null || lease.mediaFingerprint.isEmpty() || fingerprint(media) == lease.mediaFingerprint)

    /** After a long read of the media, the claim is still held and the stored row is still the file that was read. */
    suspend fun canWriteAnalysis(lease: TaskLease, media: MediaFileEntity): Boolean {
        val stored = database.mediaDao().getById(media.id) ?: return false
        return !stored.isDeleted && fingerprint(stored) == fingerprint(media) && isCurrent(lease, stored)
    }

    suspend fun complete(lease: TaskLease) = finish(lease, "")

    /** Ends the task without a result: what it was claimed for no longer stands. */
    suspend fun supersede(lease: TaskLease, reason: String) = finish(lease, reason)

    /** The task waits RETRY_DELAY_MS for another attempt; after MAX_ATTEMPTS it ends with the message. */
    suspend fun fail(lease: TaskLease, message: String) {
        TaskWriteFence.defer(lease.taskId) { token ->
            val now = System.currentTimeMillis()
            taskDao.failLease(lease.taskId, token, message.take(MAX_ERROR_LENGTH), now + RETRY_DELAY_MS, MAX_ATTEMPTS, now)
        }
    }

    private suspend fun finish(lease: TaskLease, reason: String) {
        TaskWriteFence.defer(lease.taskId) { token ->
            taskDao.finishLease(lease.taskId, token, reason.take(MAX_ERROR_LENGTH), System.currentTimeMillis())
        }
    }

    /** The ledger facts of a media: the moment and place of its confirmed, dated watermark event. */
    data class ReceiptFacts(val mediaId: Long, val occurredAt: Long, val locationText: String, val versionKey: String)

    /** The facts a confirmed watermark event gives, while the lease still holds its task; null without a date. */
    suspend fun toReceiptFacts(lease: TaskLease, event: WatermarkEvidenceRules.Event?): ReceiptFacts? {
        if (event == null || event.occurredAt <= 0L || !isCurrent(lease, null)) return null
        return ReceiptFacts(event.mediaId, event.occurredAt, event.locationText, event.versionKey)
    }

    /**
     * Stores an OCR result while the lease holds its task: the text on the document analysis (a text without any
     * sign of a transaction types an untyped document OTHER), the media's OCR state, the watermark flag, the text
     * and a missing date of the media's open receipt, and the confirmed watermark event where the stored evidence
     * lacks its parts; then completes the task. False when the lease is lost and nothing was written.
     */
    suspend fun completeOcr(
        lease: TaskLease,
        rawText: String,
        engine: String,
        engineTextsJson: String,
        actualPreprocessStepsJson: String,
        qualityFlagsJson: String,
        rawTextFingerprint: String,
        seemsNonFinancial: Boolean,
        pendingAssociation: WatermarkEvidenceRules.Event?,
        watermarkEvidence: WatermarkEvidenceRules.Event?,
        receiptFacts: ReceiptFacts?,
        timestampWatermarkLikely: Boolean,
        extraFlags: List<String>,
        updatedAt: Long
    ): Boolean {
        val mediaId = taskDao.mediaIdOf(lease.taskId) ?: return false
        if (!isCurrent(lease, null)) return false
        val analysisDao = database.documentAnalysisDao()
        val analysis = analysisDao.get(mediaId) ?: DocumentAnalysisEntity(mediaId = mediaId)
        analysisDao.upsert(
            analysis.copy(
                documentType = if (seemsNonFinancial && !analysis.userCorrected && analysis.documentType == DocumentType.UNKNOWN) DocumentType.OTHER else analysis.documentType,
                extractedText = rawText,
                parseState = OcrState.SUCCESS,
                mediaFingerprint = lease.mediaFingerprint,
                status = AnalysisStatus.SUCCESS,
                failureReason = "",
                completedAt = updatedAt,
                updatedAt = updatedAt
            )
        )
        database.mediaDao().updateOcrOutcome(mediaId, OcrState.SUCCESS, if ("OCR_LOW_CONFIDENCE" in extraFlags) LOW_ACCURACY else ACCURACY)
        if (timestampWatermarkLikely) {
            val imageDao = database.imageAnalysisDao()
            imageDao.upsert((imageDao.get(mediaId) ?: ImageAnalysisEntity(mediaId = mediaId)).copy(timestampWatermarkLikely = true, updatedAt = updatedAt))
        }
        val receiptDao = database.receiptDao()
        receiptDao.getBySourceMediaId(mediaId)
            ?.takeIf { it.reviewState in OPEN_RECEIPT_STATES && !analysis.userCorrected }
            ?.let { receipt ->
                val date = receipt.receiptDate.takeIf { it > 0L } ?: receiptFacts?.occurredAt ?: 0L
                receiptDao.update(receipt.copy(ocrText = rawText, receiptDate = date, updatedAt = updatedAt))
            }
        watermarkEvidence?.let { event ->
            val evidenceDao = database.watermarkEvidenceDao()
            val stored = evidenceDao.get(mediaId)
            if (stored == null || stored.source != EvidenceSource.USER.name && (stored.dateText.isEmpty() || stored.locationText.isEmpty())) {
                val storedDate = stored?.takeIf { it.dateText.isNotEmpty() }
                val dateText = storedDate?.dateText ?: event.dateText
                val timeText = storedDate?.timeText ?: event.timeText
                val locationText = stored?.locationText?.takeIf { it.isNotEmpty() } ?: event.locationText
                evidenceDao.upsert(
                    WatermarkEvidenceEntity(
                        mediaId = mediaId,
                        source = stored?.source ?: EvidenceSource.LOCAL_SPATIAL_OCR.name,
                        engine = stored?.engine ?: engine,
                        confidence = stored?.confidence ?: 0,
                        text = listOf(dateText, timeText, locationText).filter { it.isNotEmpty() }.joinToString(" "),
                        dateText = dateText,
                        timeText = timeText,
                        locationText = locationText,
                        rawText = stored?.rawText ?: event.rawText,
                        updatedAt = updatedAt
                    )
                )
            }
        }
        RuntimeMetrics.record(
            appContext, "ocr", "COMPLETED",
            detail = "media=$mediaId;engine=$engine;fingerprint=${rawTextFingerprint.take(12)};quality=$qualityFlagsJson;" +
                "steps=$actualPreprocessStepsJson;passes=${engineTextsJson.length};pending=${pendingAssociation?.versionKey.orEmpty()}"
        )
        complete(lease)
        return true
    }

    /** Drops the waiting tasks that would build on this media's recognition result. */
    suspend fun cancelDependentAutomation(mediaId: Long) {
        taskDao.cancelPendingForMedia(mediaId, DEPENDENT_STAGES, "dependent automation cancelled", System.currentTimeMillis())
    }

    /** Puts the media in the manual review list unless a review is open, resolved or made by the user. */
    suspend fun createReviewIfMissing(mediaId: Long) {
        val analysisDao = database.documentAnalysisDao()
        val current = analysisDao.get(mediaId) ?: DocumentAnalysisEntity(mediaId = mediaId)
        if (current.needsManual || current.userCorrected || current.manualReviewResolvedBy.isNotEmpty()) return
        analysisDao.upsert(current.copy(needsManual = true, updatedAt = System.currentTimeMillis()))
    }

    /** A stage changed what is known of the media: the stages that build on it run for it again. */
    suspend fun refresh(mediaId: Long, stage: String, reason: String) {
        val now = System.currentTimeMillis()
        REFRESHED_STAGES.forEach { type ->
            taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = type, priority = REFRESH_PRIORITY, createdAt = now, updatedAt = now)))
            taskDao.requeue(mediaId = mediaId, type = type, priority = REFRESH_PRIORITY, now = now)
        }
        RuntimeMetrics.record(appContext, "pipeline_refresh", stage, detail = "media=$mediaId;$reason")
    }

    private fun fingerprint(media: MediaFileEntity): String = "${media.uri}|${media.sizeBytes}"

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 60_000L
        const val MAX_ERROR_LENGTH = 500
        const val REFRESH_PRIORITY = 60
        const val ACCURACY = 90
        const val LOW_ACCURACY = 50
        val OPEN_RECEIPT_STATES = setOf(ReviewState.NEEDS_CONFIRMATION, ReviewState.ASSOCIATION_PENDING)
        val DEPENDENT_STAGES = listOf(TaskType.ASSOCIATE, TaskType.ACCOUNT_MAP, TaskType.CLOUD_AI, TaskType.HISTORICAL_CLOUD_AI)
        val REFRESHED_STAGES = listOf(TaskType.ASSOCIATE, TaskType.ACCOUNT_MAP)
    }
}
