package com.prinefen.ezledger.work

import androidx.work.CoroutineWorker
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlin.coroutines.cancellation.CancellationException

/**
 * Claims the ready tasks of one stage batch by batch and runs [process] for each under its lease,
 * until none is ready or the worker is stopped. A task whose media is gone is superseded, one that
 * throws fails (and is retried later by the coordinator), the others complete. Returns how many
 * completed.
 */
internal suspend fun CoroutineWorker.runStageTasks(
    type: TaskType,
    batchSize: Int,
    leaseMs: Long,
    process: suspend (database: AppDatabase, task: ProcessingTaskEntity, media: MediaFileEntity) -> Unit,
): Int {
    val repository = (applicationContext as EzLedgerApplication).container.repository
    repository.awaitStartupPolicyForWorker()
    val database = repository.database
    val taskDao = database.processingTaskDao()
    val coordinator = PipelineCoordinator(applicationContext)
    var completed = 0
    while (!isStopped) {
        val tasks = taskDao.claim(type = type, limit = batchSize, leaseDurationMs = leaseMs)
        if (tasks.isEmpty()) break
        tasks.forEach { task ->
            TaskWriteFence.run(database = database, task = task) {
                val lease = TaskLease(taskId = task.id, workerId = id.toString(), claimToken = task.leaseToken)
                val media = database.mediaDao().getById(task.mediaId)
                if (media == null || media.isDeleted) {
                    coordinator.supersede(lease, "media missing")
                    return@run
                }
                PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, task.mediaId, type.name)
                try {
                    process(database, task, media)
                    coordinator.complete(lease)
                    completed++
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (cause: Exception) {
                    coordinator.fail(lease, cause.message ?: cause.javaClass.simpleName)
                    RuntimeMetrics.record(applicationContext, type.name.lowercase(), "FAILED", detail = "task=${task.id}")
                }
            }
        }
    }
    return completed
}

/** Queues a follow-up stage for a media; a finished task of that stage runs again. */
internal suspend fun AppDatabase.queueStage(mediaId: Long, type: TaskType, priority: Int) {
    val now = System.currentTimeMillis()
    val taskDao = processingTaskDao()
    taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = type, priority = priority, createdAt = now, updatedAt = now)))
    taskDao.requeue(mediaId = mediaId, type = type, priority = priority, now = now)
}
