/*
 * A WorkManager job that flushes the acknowledgement outbox for whoever is signed in when it runs.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/** Sends the signed-in user's waiting apply-result acknowledgements (AiApplyReceiptQueue). */
class AiApplyOutboxWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        // The session is read once here, and when signed out send returns 0 at once. The returned
        // count is ignored and rows that are not accepted stay for a later run, so the run reports
        // success either way.
        AiApplyReceiptQueue.send(applicationContext, repository.database, repository.authSession.value)
        Result.success()
    }
}
