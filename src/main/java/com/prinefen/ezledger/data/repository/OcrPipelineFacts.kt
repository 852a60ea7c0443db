package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.dao.PaymentFactsDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlin.coroutines.cancellation.CancellationException

private val OPEN_RECEIPT_STATES = setOf(ReviewState.NEEDS_CONFIRMATION, ReviewState.ASSOCIATION_PENDING)

// The automation that builds on a media's recognition: every stage but the running OCR.
private val AUTOMATION_TASKS = TaskType.entries - TaskType.OCR

/**
 * The payment read from a media's OCR fills its receipt, while [task] (the media's own task) holds its lease: a
 * media without a receipt gets one to confirm, with the recognized text, and is queued for association; an open
 * receipt gets its empty fields filled. The receipt writes pass the task's fence; what the user corrected stays.
 */
internal suspend fun EzLedgerRepository.upsertPaymentEvidenceIfCurrent(
    mediaId: Long,
    evidence: PaymentFactsDao.Observation,
    task: ProcessingTaskEntity,
) {
    if (task.mediaId != mediaId) return
    val analysis = documentAnalysisDao.get(mediaId)
    if (analysis?.userCorrected == true) return
    val media = mediaDao.getById(mediaId) ?: return
    val now = System.currentTimeMillis()
    val receipt = receiptDao.getBySourceMediaId(mediaId)
    if (receipt == null) {
        receiptDao.insert(
            ReceiptEntity(
                sourceMediaId = mediaId,
                receiptDate = evidence.paidAt.takeIf { it > 0L } ?: media.sourceCreatedAt,
                vendor = evidence.merchant,
                amountMinor = evidence.amountMinor,
                currency = evidence.currency,
                ocrText = analysis?.extractedText.orEmpty(),
                reviewState = ReviewState.NEEDS_CONFIRMATION,
                createdAt = now,
                updatedAt = now,
            )
        )
        mediaDao.enterMonetaryQueue(mediaId, now)
        taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.ASSOCIATE, priority = task.priority, createdAt = now, updatedAt = now)))
        taskDao.requeue(mediaId = mediaId, type = TaskType.ASSOCIATE, priority = task.priority, now = now)
    } else if (receipt.reviewState in OPEN_RECEIPT_STATES) {
        receiptDao.update(
            receipt.copy(
                receiptDate = receipt.receiptDate.takeIf { it > 0L } ?: evidence.paidAt,
                vendor = receipt.vendor.ifEmpty { evidence.merchant },
                amountMinor = receipt.amountMinor.takeIf { it > 0L } ?: evidence.amountMinor,
                currency = receipt.currency.ifEmpty { evidence.currency },
                ocrText = analysis?.extractedText?.ifEmpty { null } ?: receipt.ocrText,
                updatedAt = now,
            )
        )
    }
}

/** Closes the media as no ledger item: its open receipt becomes NOT_RECEIPT and the media a likely non-receipt. */
internal suspend fun EzLedgerRepository.tombstoneMediaSafely(mediaId: Long, reason: String) = safely("TOMBSTONE", mediaId, reason) {
    val now = System.currentTimeMillis()
    receiptDao.getBySourceMediaId(mediaId)
        ?.takeIf { it.reviewState in OPEN_RECEIPT_STATES }
        ?.let { receiptDao.updateReviewState(it.id, ReviewState.NOT_RECEIPT, now) }
    mediaDao.getById(mediaId)?.let { mediaDao.markNotReceipt(mediaId, it.ocrAccuracy) }
}

/** Ends the media's waiting automation tasks (all stages but OCR), noting the reason on them. */
internal suspend fun EzLedgerRepository.discardMediaAutomationTasksSafely(mediaId: Long, reason: String) =
    safely("DISCARD_TASKS", mediaId, reason) {
        taskDao.cancelPendingForMedia(mediaId, AUTOMATION_TASKS, reason, System.currentTimeMillis())
    }

/** Drops where the media stands in the journal (receipt, project, customer, event), unless the user put it there. */
internal suspend fun EzLedgerRepository.clearMediaAttributionSafely(mediaId: Long, reason: String) =
    safely("CLEAR_ATTRIBUTION", mediaId, reason) {
        database.openHelper.writableDatabase.execSQL(
            "DELETE FROM media_link_context WHERE mediaId = ? AND source != 'USER'",
            arrayOf<Any>(mediaId),
        )
    }

/**
 * Infers the media's attribution again from what is left: the receipt it is still confirmed to, if any, becomes
 * its source receipt (source INFERRED); a place the user set is kept.
 */
internal suspend fun EzLedgerRepository.refreshMediaAttributionInferenceSafely(mediaId: Long, reason: String) =
    safely("REFRESH_ATTRIBUTION", mediaId, reason) {
        val receiptId = associationDao.confirmedReceiptIdsForMedia(mediaId).firstOrNull() ?: return@safely
        database.openHelper.writableDatabase.execSQL(
            "INSERT INTO media_link_context (mediaId, sourceReceiptId, activityContent, journalType, confirmedDate, relationType, source, updatedAt) " +
                "VALUES (?, ?, '', '', 0, 'ASSOCIATION', 'INFERRED', ?) " +
                "ON CONFLICT(mediaId) DO UPDATE SET sourceReceiptId = excluded.sourceReceiptId, updatedAt = excluded.updatedAt WHERE source != 'USER'",
            arrayOf<Any>(mediaId, receiptId, System.currentTimeMillis()),
        )
    }

/**
 * Queues cloud review (CLOUD_AI tasks) for up to [limit] imported images that local OCR left without a receipt
 * and that hold no user lock; returns how many were queued.
 */
internal suspend fun EzLedgerRepository.enqueuePendingCloudAi(limit: Int): Int {
    val now = System.currentTimeMillis()
    val mediaIds = mediaDao.receiptRescueOcrCandidateIds(typeLockMask = -1L, limit = limit)
        .filter { taskDao.activeCountForMedia(it, TaskType.CLOUD_AI) == 0 }
    taskDao.enqueue(mediaIds.map { ProcessingTaskEntity(mediaId = it, type = TaskType.CLOUD_AI, priority = CLOUD_PRIORITY, createdAt = now, updatedAt = now) })
    return mediaIds.size
}

private const val CLOUD_PRIORITY = 40

/** One closing step: a failure is counted and the next step still runs; a lost lease or cancellation ends the run. */
private suspend fun EzLedgerRepository.safely(step: String, mediaId: Long, reason: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        RuntimeMetrics.record(context, "ocr_non_ledger", "${step}_FAILED", detail = "media=$mediaId;$reason;${cause.javaClass.simpleName}")
    }
}
