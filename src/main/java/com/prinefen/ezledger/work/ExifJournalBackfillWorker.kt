package com.prinefen.ezledger.work

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the EXIF of every imported image once, a page a run (the images with no file_metadata row yet,
 * whenever they were imported): capture time, camera make and model and GPS position go into
 * file_metadata, then the places are resolved and the journal is projected again so the photos land
 * on the day they were taken.
 */
class ExifJournalBackfillWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val db = AppDatabase.getInstance(applicationContext)
        val ids = db.mediaDao().importedImageIdsWithoutMetadata(limit = PAGE_SIZE)
        var updated = 0
        db.mediaDao().getByIds(ids).forEach { media ->
            if (backfill(db, media.id, media.uri)) updated++
        }
        if (updated > 0) {
            WorkScheduler.enqueueLocationResolve(applicationContext)
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
        }
        // One page a run: a full page may have more behind it.
        if (ids.size == PAGE_SIZE) WorkScheduler.continueExifJournalBackfill(applicationContext)
        return Result.success()
    }

    // Every image read gets its row, unreadable files and files without EXIF too, so none is read twice; values
    // the file lacks stay as they were. True when the file had any of them.
    private suspend fun backfill(db: AppDatabase, mediaId: Long, uri: String): Boolean {
        val exif = runCatching {
            applicationContext.contentResolver.openInputStream(Uri.parse(uri))?.use { ExifInterface(it) }
        }.getOrNull()
        val takenAt = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let(::parseExifDate) ?: 0L
        val make = exif?.getAttribute(ExifInterface.TAG_MAKE)?.trim().orEmpty()
        val model = exif?.getAttribute(ExifInterface.TAG_MODEL)?.trim().orEmpty()
        val latLong = FloatArray(2).takeIf { exif?.getLatLong(it) == true }
        val metadataDao = db.fileMetadataDao()
        val current = metadataDao.get(mediaId) ?: FileMetadataEntity(mediaId = mediaId)
        metadataDao.upsert(
            current.copy(
                exifTakenAt = takenAt.takeIf { it > 0L } ?: current.exifTakenAt,
                captureTimeSource = if (takenAt > 0L) "EXIF_DATETIME_ORIGINAL" else current.captureTimeSource,
                exifMake = make.ifEmpty { current.exifMake },
                exifModel = model.ifEmpty { current.exifModel },
                latitude = latLong?.get(0)?.toDouble() ?: current.latitude,
                longitude = latLong?.get(1)?.toDouble() ?: current.longitude,
                // A new position needs its place resolved again.
                placeName = if (latLong != null) "" else current.placeName,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return takenAt > 0L || make.isNotEmpty() || model.isNotEmpty() || latLong != null
    }

    companion object {
        private const val PAGE_SIZE = 40

        // EXIF times are local wall-clock times ("2024:03:05 14:30:00"); 0 when unparseable.
        private fun parseExifDate(value: String): Long =
            runCatching {
                SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).apply { isLenient = false }.parse(value.trim())?.time
            }.getOrNull() ?: 0L
    }
}
