package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Keeps the app's own output (local backups, exported files) out of the user's material: such
 * files picked up by a scan are taken off the index, so they are never classified or imported.
 */
class StorageSafetyWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val mediaDao = (applicationContext as EzLedgerApplication).container.database.mediaDao()
        var removed = 0
        do {
            val ids = mediaDao.generatedSourceRows(BATCH).map { it.id }
            if (ids.isNotEmpty()) mediaDao.markDeletedByIds(ids)
            removed += ids.size
        } while (ids.size == BATCH)
        if (removed > 0) {
            RuntimeMetrics.record(applicationContext, "storage_safety", "GENERATED_SOURCES_REMOVED", removed.toLong())
        }
        Result.success()
    }

    private companion object {
        const val BATCH = 200
    }
}
