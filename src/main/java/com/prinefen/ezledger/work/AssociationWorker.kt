package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Runs the ASSOCIATE tasks: each links a receipt (the task's media) to the photos, screenshots
 * and documents taken around it. A receipt whose linking went through is queued for accounting
 * mapping.
 */
class AssociationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        runWorkerBody()
    }

    private suspend fun runWorkerBody(): Result {
        val db = AppDatabase.getInstance(applicationContext)
        val linker = ReceiptAssociationLinker(db)
        val linked = runClaimedTasks(db, TaskType.ASSOCIATE) { task ->
            linker.linkNearbyMedia(task.mediaId).also { outcome ->
                if (outcome != ReceiptAssociationLinker.Outcome.WAIT) {
                    val now = System.currentTimeMillis()
                    db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = task.mediaId, type = TaskType.ACCOUNT_MAP, priority = task.priority, createdAt = now, updatedAt = now)))
                    db.processingTaskDao().requeue(mediaId = task.mediaId, type = TaskType.ACCOUNT_MAP, priority = task.priority, now = now)
                }
            }
        }
        RuntimeMetrics.record(applicationContext, "association", "LINKED", linked.toLong())
        return Result.success()
    }
}
