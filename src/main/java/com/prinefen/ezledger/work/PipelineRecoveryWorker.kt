package com.prinefen.ezledger.work

import android.content.Context
import android.os.Process
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Puts back in their queue the tasks still claimed by runs that ended with an earlier process,
 * without waiting for their leases to run out.
 */
class PipelineRecoveryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val taskDao = (applicationContext as EzLedgerApplication).container.database.processingTaskDao()
        val now = System.currentTimeMillis()
        val processStartedAt = now - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
        // A claim is taken or renewed by a run of this process only after the process started.
        val recovered = taskDao.runningTasks()
            .filter { task -> task.updatedAt < processStartedAt }
            .count { task -> taskDao.releaseLease(task.id, task.leaseToken, now) > 0 }
        if (recovered > 0) {
            RuntimeMetrics.record(applicationContext, "pipeline_recovery", "DEAD_RUN_REQUEUED", recovered.toLong())
            WorkScheduler.enqueuePipelineDrain(applicationContext)
        }
        Result.success()
    }
}
