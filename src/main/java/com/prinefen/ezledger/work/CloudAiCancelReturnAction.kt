/*
 * Returns a cancelled cloud AI task to the pending state and records the cancellation as a metric.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

internal class CloudAiCancelReturnAction(
    private val worker: CloudAiWorker,
    private val task: ProcessingTaskEntity,
    private val taskDao: ProcessingTaskDao,
) {
    suspend operator fun invoke() {
        // Any failure to return the task is swallowed, so the metric below is still recorded.
        runCatching {
            taskDao.returnToPending(task.id, "cloud_worker_cancelled")
        }
        RuntimeMetrics.record(
            worker.applicationContext,
            "api_cloud_ai",
            "CANCELLED_RETURNED",
            message = "media=${task.mediaId}",
        )
    }
}
