package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.UUID

// "Active" tasks are PENDING or RUNNING; a PENDING task is ready once notBefore has passed, and a
// RUNNING task whose lease has expired may be claimed again.
@Dao
interface ProcessingTaskDao {
    // Ownership checks of TaskWriteFence.defer and deferMany.
    @Query(TaskWriteFence.OWNERSHIP_SQL)
    suspend fun deferOwnership(queue: String, taskId: Long, token: String, now: Long): Boolean

    @Query(TaskWriteFence.OWNERSHIP_SQL)
    suspend fun deferManyOwnership(queue: String, taskId: Long, token: String, now: Long): Boolean

    // A media file holds one task of a type, so a task that exists already is left as it is.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(tasks: List<ProcessingTaskEntity>)

    @Query("UPDATE processing_task SET state = 'PENDING', priority = :priority, leaseToken = '', leaseUntil = 0, workerId = '', attemptCount = 0, notBefore = 0, lastError = '', updatedAt = :now WHERE mediaId = :mediaId AND taskType = :type AND state != 'RUNNING'")
    suspend fun requeue(mediaId: Long, type: TaskType, priority: Int, now: Long)

    // Raises waiting tasks to at least the priority and makes them ready now; attempts are kept.
    @Query("UPDATE processing_task SET priority = MAX(priority, :priority), notBefore = MIN(notBefore, :now), updatedAt = :now WHERE taskType = :type AND state = 'PENDING' AND mediaId IN (:mediaIds)")
    suspend fun promotePendingManyPreservingRetry(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long)

    @Query("SELECT * FROM processing_task WHERE taskType = :type AND ((state = 'PENDING' AND notBefore <= :now) OR (state = 'RUNNING' AND leaseUntil <= :now)) ORDER BY priority DESC, id ASC LIMIT :limit")
    suspend fun claimable(type: TaskType, now: Long, limit: Int): List<ProcessingTaskEntity>

    @Query("UPDATE processing_task SET state = 'RUNNING', leaseToken = :token, leaseUntil = :leaseUntil, attemptCount = attemptCount + 1, updatedAt = :now WHERE id = :id AND ((state = 'PENDING' AND notBefore <= :now) OR (state = 'RUNNING' AND leaseUntil <= :now))")
    suspend fun markClaimed(id: Long, token: String, leaseUntil: Long, now: Long): Int

    // Leases up to limit ready tasks of the type, highest priority first, each under a new token.
    @Transaction
    suspend fun claim(type: TaskType, limit: Int, leaseDurationMs: Long): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        val leaseUntil = now + leaseDurationMs
        return claimable(type, now, limit).mapNotNull { task ->
            val token = UUID.randomUUID().toString()
            if (markClaimed(task.id, token, leaseUntil, now) == 0) {
                null
            } else {
                task.copy(
                    state = ProcessingTaskEntity.STATE_RUNNING,
                    leaseToken = token,
                    leaseUntil = leaseUntil,
                    attemptCount = task.attemptCount + 1,
                    updatedAt = now,
                )
            }
        }
    }

    // False once the claim is no longer held (other token, not RUNNING, or lease expired).
    @Query("UPDATE processing_task SET leaseUntil = :now + :leaseMs, workerId = :workerId, updatedAt = :now WHERE id = :taskId AND leaseToken = :claimToken AND state = 'RUNNING' AND leaseUntil > :now")
    suspend fun renewLease(
        taskId: Long,
        workerId: String,
        claimToken: String,
        leaseMs: Long,
        now: Long = System.currentTimeMillis(),
    ): Boolean

    @Query("UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = :now WHERE id = :id AND leaseToken = :token AND state = 'RUNNING'")
    suspend fun releaseLease(id: Long, token: String, now: Long): Int

    @Query("UPDATE media_change_queue SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = :now WHERE id = :id AND leaseToken = :token AND state = 'RUNNING'")
    suspend fun releaseMediaChangeLease(id: Long, token: String, now: Long): Int

    @Query("UPDATE processing_task SET state = 'DONE', leaseToken = '', leaseUntil = 0, updatedAt = :now WHERE id = :id")
    suspend fun markDone(id: Long, now: Long = System.currentTimeMillis())

    @Query("UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, lastError = :reason, updatedAt = :now WHERE id = :id")
    suspend fun returnToPending(id: Long, reason: String, now: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType = :type AND state IN ('PENDING','RUNNING')")
    suspend fun activeCount(type: TaskType): Long

    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType = :type AND priority >= :priority AND state IN ('PENDING','RUNNING')")
    suspend fun activeCountAtOrAbove(type: TaskType, priority: Int): Long

    // Tasks of the local pipeline that produce a media file's primary facts.
    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND state IN ('PENDING','RUNNING')")
    suspend fun activePrimaryLocalCount(): Long

    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType = :type AND mediaId = :mediaId AND state IN ('PENDING','RUNNING')")
    suspend fun activeCountForMedia(mediaId: Long, type: TaskType): Int

    @Query("SELECT EXISTS(SELECT 1 FROM processing_task WHERE taskType = :type AND priority >= :priority AND state = 'PENDING' AND notBefore <= :now)")
    suspend fun hasReadyPendingAtOrAbove(type: TaskType, priority: Int, now: Long): Boolean

    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType = :type AND priority >= :priority AND state = 'RUNNING' AND leaseUntil > :now")
    suspend fun liveRunningCountAtOrAbove(type: TaskType, priority: Int, now: Long): Long

    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType = :type AND state = 'PENDING' AND notBefore <= :now")
    suspend fun readyCount(type: TaskType, now: Long = System.currentTimeMillis()): Long

    @Query("SELECT DISTINCT mediaId FROM processing_task WHERE state = 'RUNNING'")
    suspend fun activeLeasedMediaIds(): List<Long>

    @Query("SELECT mediaId FROM processing_task WHERE id = :id")
    suspend fun mediaIdOf(id: Long): Long?

    @Query("SELECT * FROM processing_task WHERE state = 'RUNNING' ORDER BY id ASC")
    suspend fun runningTasks(): List<ProcessingTaskEntity>

    // Every task of the on-device pipeline, that is all but the cloud AI queues.
    @Query("SELECT COUNT(*) FROM processing_task WHERE taskType NOT IN ('CLOUD_AI','HISTORICAL_CLOUD_AI') AND state IN ('PENDING','RUNNING')")
    suspend fun activeLocalCount(): Long

    // Ends a claim still held under the token: DONE, with the reason (blank on success) kept.
    @Query("UPDATE processing_task SET state = 'DONE', leaseToken = '', leaseUntil = 0, lastError = :reason, updatedAt = :now WHERE id = :id AND leaseToken = :token AND state = 'RUNNING'")
    suspend fun finishLease(id: Long, token: String, reason: String, now: Long): Int

    // A failed claim waits until retryAt for another attempt, or ends DONE once maxAttempts are used.
    @Query("UPDATE processing_task SET state = CASE WHEN attemptCount >= :maxAttempts THEN 'DONE' ELSE 'PENDING' END, leaseToken = '', leaseUntil = 0, notBefore = :retryAt, lastError = :reason, updatedAt = :now WHERE id = :id AND leaseToken = :token AND state = 'RUNNING'")
    suspend fun failLease(id: Long, token: String, reason: String, retryAt: Long, maxAttempts: Int, now: Long): Int

    @Query("UPDATE processing_task SET state = 'DONE', lastError = :reason, updatedAt = :now WHERE mediaId = :mediaId AND state = 'PENDING' AND taskType IN (:types)")
    suspend fun cancelPendingForMedia(mediaId: Long, types: List<TaskType>, reason: String, now: Long): Int
}
