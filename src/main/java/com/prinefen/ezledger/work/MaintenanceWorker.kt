package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * The daily clean-up: removes the rows of files that have been missing from the device for a long
 * time and to which nothing of the user's is attached (no receipt, link, context or typed data).
 */
class MaintenanceWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val mediaDao = (applicationContext as EzLedgerApplication).container.database.mediaDao()
        val cutoff = System.currentTimeMillis() - STALE_MISSING_MS
        var removed = 0
        do {
            val ids = mediaDao.staleMissingOrphanIds(cutoff = cutoff, minMissingScans = MIN_MISSING_SCANS, limit = BATCH)
            if (ids.isNotEmpty()) mediaDao.deleteByIds(ids)
            removed += ids.size
        } while (ids.size == BATCH)
        if (removed > 0) {
            RuntimeMetrics.record(applicationContext, "maintenance", "STALE_MISSING_REMOVED", removed.toLong())
        }
        Result.success()
    }

    companion object {
        private const val STALE_MISSING_MS = 30L * 24 * 60 * 60 * 1000
        private const val MIN_MISSING_SCANS = 3
        private const val BATCH = 200
    }
}
