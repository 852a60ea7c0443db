/*
 * A WorkManager worker whose run goes through WorkerRunRecorder. The body first waits on the
 * repository's startup policy. It then hands each ASSOCIATE task to runClaimedTasks with one
 * ReceiptAssociationLinker built over the same database. Every linker outcome other than WAIT
 * queues ACCOUNT_MAP for the task's media at the task's own priority, so a WAIT keeps that receipt
 * out of mapping for now. Afterwards the run records a metric and schedules follow-up work from
 * the task table.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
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
        val repository = (applicationContext as EzLedgerApplication).container.repository
        // Awaited before the database is touched, so no task is claimed while the startup policy
        // is still pending.
        repository.awaitStartupPolicyForWorker()
        val db = repository.database
        val linker = ReceiptAssociationLinker(db)
        val linked = runClaimedTasks(db, TaskType.ASSOCIATE) { task ->
            linker.linkNearbyMedia(task.mediaId).also { outcome ->
                if (outcome != ReceiptAssociationLinker.Outcome.WAIT) db.queueStage(task.mediaId, TaskType.ACCOUNT_MAP, task.priority)
            }
        }
        RuntimeMetrics.record(applicationContext, "association", "LINKED", linked.toLong())
        val taskDao = db.processingTaskDao()
        // Mapping is scheduled from the task table rather than from this run's outcomes, so
        // ACCOUNT_MAP tasks queued by earlier runs also get a worker.
        if (taskDao.activeCount(TaskType.ACCOUNT_MAP) > 0) WorkScheduler.enqueueAccountingMapping(applicationContext)
        // Another run is chained when ASSOCIATE tasks ready by now remain at priority 0 or above,
        // since one run may leave claimed work behind.
        if (taskDao.hasReadyPendingAtOrAbove(TaskType.ASSOCIATE, 0, System.currentTimeMillis())) WorkScheduler.continueAssociation(applicationContext)
        return Result.success()
    }
}
