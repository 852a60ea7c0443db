package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.work.TaskLease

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
        val DEPENDENT_STAGES = listOf(TaskType.ASSOCIATE, TaskType.ACCOUNT_MAP, TaskType.CLOUD_AI, TaskType.HISTORICAL_CLOUD_AI)
        val REFRESHED_STAGES = listOf(TaskType.ASSOCIATE, TaskType.ACCOUNT_MAP)
    }
}
