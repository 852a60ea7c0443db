package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.data.repository.enqueuePendingCloudAi
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Holds the pipeline open while local stages still have queued or claimed tasks, starting their
 * workers again on each poll, and ends once the queue is empty, handing the files meant for the
 * cloud review on to it. A run that reaches its time budget first asks WorkManager to run it again.
 */
class PipelineDrainWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        val taskDao = repository.database.processingTaskDao()
        val deadline = System.currentTimeMillis() + RUN_BUDGET_MS
        while (taskDao.activeLocalCount() > 0) {
            if (System.currentTimeMillis() >= deadline) return@run Result.retry()
            // A stage whose worker has ended starts again for what became ready since.
            WorkScheduler.kickLocalWorkers(applicationContext)
            delay(PipelineKeepAliveService.QUEUE_POLL_MS)
        }
        // Local work is done: the files local recognition left for the cloud review go to it, as
        // at the end of an OCR pass that leaves no association pending.
        if (repository.settings.first().aiSmartRecognitionEnabled && repository.enqueuePendingCloudAi(CLOUD_AI_LIMIT) > 0) {
            WorkScheduler.enqueueCloudAi(applicationContext)
        }
        Result.success()
    }

    companion object {
        // WorkManager stops a run after ten minutes.
        private const val RUN_BUDGET_MS = 8 * 60_000L
        private const val CLOUD_AI_LIMIT = 32
    }
}
