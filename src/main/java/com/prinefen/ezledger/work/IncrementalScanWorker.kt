/*
 * Runs as one recorded worker run. It waits for the repository's startup policy, then scans either
 * the URIs handed in under CHANGED_MEDIA_URIS or every new and changed MediaStore row, without
 * forcing a full scan. It records how many rows changed as a metric, and queues storage-safety
 * work only when that count is above zero.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.data.repository.scanChangedMedia
import com.prinefen.ezledger.data.repository.scanMediaStore
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Indexes what changed in MediaStore: the URIs of input "changed_media_uris" (MediaStore change
 * notifications), or, without them (the fallback drain and the periodic run), every new and changed
 * row.
 */
class IncrementalScanWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val uris = inputData.getStringArray(CHANGED_MEDIA_URIS)?.toList().orEmpty()
        // No input and an empty array both give an empty list, so both take the scan of the whole
        // store.
        val changed = if (uris.isEmpty()) repository.scanMediaStore(forceFull = false) else repository.scanChangedMedia(uris)
        RuntimeMetrics.record(applicationContext, "media_scan", if (uris.isEmpty()) "DRAIN" else "URIS", changed.toLong())
        // A scan that finds nothing changed queues no storage-safety work.
        if (changed > 0) WorkScheduler.enqueueStorageSafety(applicationContext, append = true)
        Result.success()
    }

    companion object {
        /**
         * The input key that callers must use for the changed URIs; a missing key means a drain
         * run.
         */
        const val CHANGED_MEDIA_URIS = "changed_media_uris"
    }
}
