package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.AppDatabase
import java.util.Locale
import kotlin.math.abs

/**
 * Gives every file with a GPS position a place name. No geocoding service is reachable from this
 * build, so the name is the location text the picture itself carries (its watermark) or else the
 * coordinates written out ("31.230°N, 121.473°E").
 */
class LocationResolveWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val db = AppDatabase.getInstance(applicationContext)
        if (resolvePlaces(db) > 0) WorkScheduler.enqueueJournalProjectionReconcile(applicationContext, append = true)
        return Result.success()
    }

    companion object {
        suspend fun resolvePlaces(db: AppDatabase): Int {
            val metadataDao = db.fileMetadataDao()
            var resolved = 0
            while (true) {
                val page = metadataDao.pendingPlaces(limit = 100)
                if (page.isEmpty()) return resolved
                page.forEach { row ->
                    val watermarkPlace = db.watermarkEvidenceDao().get(row.mediaId)?.locationText?.trim().orEmpty()
                    val name = watermarkPlace.ifEmpty { coordinatesText(row.latitude ?: 0.0, row.longitude ?: 0.0) }
                    metadataDao.updatePlaceName(row.mediaId, name, System.currentTimeMillis())
                }
                resolved += page.size
            }
        }

        private fun coordinatesText(latitude: Double, longitude: Double): String =
            String.format(
                Locale.US,
                "%.3f°%s, %.3f°%s",
                abs(latitude),
                if (latitude < 0) "S" else "N",
                abs(longitude),
                if (longitude < 0) "W" else "E",
            )
    }
}
