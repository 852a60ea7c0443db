package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.data.repository.scanMediaStore
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Indexes the device's media (EzLedgerRepository.scanMediaStore). Input "force_full_scan": refresh
 * every row and mark the sources no longer there as missing, instead of writing new and changed rows.
 */
class ScanWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val forceFull = inputData.getBoolean(FORCE_FULL_SCAN, false)
        val changed = repository.scanMediaStore(forceFull)
        RuntimeMetrics.record(applicationContext, "media_scan", if (forceFull) "FULL" else "CHANGED", changed.toLong())
        // The app's own output that the scan picked up leaves the index before anything imports it.
        if (changed > 0) WorkScheduler.enqueueStorageSafety(applicationContext, append = true)
        Result.success()
    }

    companion object {
        const val FORCE_FULL_SCAN = "force_full_scan"
    }
}
