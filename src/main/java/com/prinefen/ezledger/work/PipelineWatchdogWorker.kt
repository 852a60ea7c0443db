package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.await
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Finds claimed tasks whose lease has run out while their stage's worker has shown no sign of life
 * since, puts them back in their stage's queue and restarts that stage.
 */
class PipelineWatchdogWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val taskDao = (applicationContext as EzLedgerApplication).container.database.processingTaskDao()
        val now = System.currentTimeMillis()
        val requeued = taskDao.runningTasks()
            .filter { task -> task.leaseUntil <= now && !workerBusySince(task.type, task.leaseUntil) }
            .filter { task -> taskDao.releaseLease(task.id, task.leaseToken, now) > 0 }
        if (requeued.isNotEmpty()) {
            RuntimeMetrics.record(
                applicationContext,
                "pipeline_watchdog",
                "STALLED_REQUEUED",
                requeued.size.toLong(),
                detail = requeued.groupingBy { it.type }.eachCount().entries.joinToString(";") { "${it.key}=${it.value}" }
            )
            // A stage silent past its leases is stuck: its work is replaced, which cancels a hung run,
            // and the drain (with its watchdog) starts once the replacement is recorded.
            requeued.map { it.type }.distinct().forEach { type ->
                when (type) {
                    TaskType.CLASSIFY -> WorkScheduler.forceRestartClassification(applicationContext).await()
                    TaskType.OCR -> WorkScheduler.forceRestartOcr(applicationContext).await()
                    TaskType.DOCUMENT_PARSE -> WorkScheduler.forceRestartDocumentParse(applicationContext).await()
                    TaskType.ASSOCIATE -> WorkScheduler.forceRestartAssociation(applicationContext).await()
                    // The semantic audit has no restart of its own: the whole local pipeline is restarted.
                    TaskType.RECEIPT_SEMANTIC_AUDIT -> WorkScheduler.forceRestartLocalPipeline(applicationContext)
                    else -> Unit
                }
            }
            WorkScheduler.enqueuePipelineDrain(applicationContext)
        }
        Result.success()
    }

    /** A worker that has beaten since the lease ran out, and has not finished, is still on its batch. */
    private fun workerBusySince(type: TaskType, since: Long): Boolean {
        val beat = PipelineWorkerHeartbeat.last(applicationContext, stageWorkerName(type)) ?: return false
        return beat.at > since && !beat.status.startsWith("FINISH") && !beat.status.startsWith("EXCEPTION")
    }

    private fun stageWorkerName(type: TaskType): String = when (type) {
        TaskType.CLASSIFY -> "ClassificationWorker"
        TaskType.OCR -> "OcrWorker"
        TaskType.DOCUMENT_PARSE -> "DocumentParseWorker"
        TaskType.RECEIPT_SEMANTIC_AUDIT -> "ReceiptSemanticAuditWorker"
        TaskType.ASSOCIATE -> "AssociationWorker"
        TaskType.ACCOUNT_MAP -> "AccountingMappingWorker"
        TaskType.CLOUD_AI, TaskType.HISTORICAL_CLOUD_AI -> "CloudAiWorker"
    }
}
