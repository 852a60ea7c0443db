package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import kotlinx.coroutines.delay

/**
 * Holds the pipeline open while local stages still have queued or claimed tasks, starting their
 * workers again on each poll, and ends once the queue is empty. A run that reaches its time budget
 * first asks WorkManager to run it again.
 */
class PipelineDrainWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val taskDao = (applicationContext as EzLedgerApplication).container.database.processingTaskDao()
        val deadline = System.currentTimeMillis() + RUN_BUDGET_MS
        while (taskDao.activeLocalCount() > 0) {
            if (System.currentTimeMillis() >= deadline) return@run Result.retry()
            // A stage whose worker has ended starts again for what became ready since.
            WorkScheduler.kickLocalWorkers(applicationContext)
            delay(PipelineKeepAliveService.QUEUE_POLL_MS)
        }
        Result.success()
    }

    companion object {
        // WorkManager stops a run after ten minutes.
        private const val RUN_BUDGET_MS = 8 * 60_000L
    }
}
