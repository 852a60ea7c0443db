/*
 * Tests the journal workers with a plain Application and the AppDatabase singleton, not the full
 * app container. Helpers insert imported media and confirmed receipts, the workers are run
 * directly, and month() reads the FAMILY journal for the month and folds it into day summaries
 * with journalDaySummaries. Times come from a Calendar in the default time zone.
 */
package com.prinefen.ezledger.work

import android.app.Application
import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.journalDaySummaries
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalWorkersTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    // The workers use the app's database; it outlives a test, so each test starts it empty.
    private val db = AppDatabase.getInstance(context).apply { kotlin.concurrent.thread { clearAllTables() }.join() }

    /**
     * clear() zeroes every field before the date is set, so seconds and milliseconds are always 0.
     */
    private fun at(day: Int, hour: Int = 0, minute: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(2024, Calendar.MARCH, day, hour, minute) }.timeInMillis

    /**
     * The MIME type is empty, so the given kind alone describes the file. The row is then marked
     * imported at its discovery time, as it would be after an import.
     */
    private suspend fun media(name: String, kind: MediaKind, discoveredAt: Long, uri: String = "content://media/$name"): Long {
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(identityHash = name, uri = uri, displayName = name, mimeType = "", kind = kind, discoveredAt = discoveredAt),
        )).single()
        db.mediaDao().markImportedByIds(listOf(id), now = discoveredAt, sessionId = 1L)
        return id
    }

    /**
     * Receipts are stored already CONFIRMED.
     */
    private suspend fun receipt(mediaId: Long, vendor: String, amountMinor: Long, currency: String, date: Long) {
        db.receiptDao().insert(ReceiptEntity(sourceMediaId = mediaId, vendor = vendor, amountMinor = amountMinor, currency = currency, receiptDate = date, reviewState = ReviewState.CONFIRMED))
    }

    private inline fun <reified W : CoroutineWorker> run() = runBlocking {
        // Requires exactly Result.success(), which means a success with no output data.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<W>(context).build().doWork())
    }

    private fun month() = runBlocking {
        // The range ends at the start of day 31, so the query covers days 1 to 30 plus that one
        // instant.
        journalDaySummaries(db.journalDao().observeEntries("FAMILY", at(1), at(31)).first())
    }

    @Test
    fun receiptsAndMediaAreProjectedOntoTheirDays() = runBlocking {
        // The receipt's own date wins over the day its file was found.
        receipt(media("lunch.jpg", MediaKind.IMAGE, at(6, 9)), "Cafe", 1_250L, "USD", at(5, 12))
        // The taxi falls on day 5 as well, so day 5 counts two activities and keeps USD and EUR
        // totals apart.
        receipt(media("taxi.jpg", MediaKind.IMAGE, at(5, 8)), "Taxi", 3_000L, "EUR", at(5, 8))
        receipt(media("hotel.jpg", MediaKind.IMAGE, at(6, 8)), "Hotel", 9_900L, "USD", at(6, 20))
        // The screenshot, the video and the park photo are expected on day 6 as one screenshot,
        // one video and one phone photo.
        media("Screenshot_1.png", MediaKind.IMAGE, at(6, 10))
        media("clip.mp4", MediaKind.VIDEO, at(6, 11))
        val photo = media("park.jpg", MediaKind.IMAGE, at(6, 12))
        run<JournalProjectionReconcileWorker>()

        // The destructuring assumes the summaries are in date order, with day 5 first.
        val (fifth, sixth) = month()
        assertEquals(at(5) to at(6), fifth.date to sixth.date)
        assertEquals(2 to mapOf("USD" to 1_250L, "EUR" to 3_000L), fifth.activityCount to fifth.currencyTotals)
        assertEquals(1 to mapOf("USD" to 9_900L), sixth.activityCount to sixth.currencyTotals)
        assertEquals(listOf(1, 1, 1), listOf(sixth.phonePhotoCount, sixth.screenshotCount, sixth.videoCount))

        // A file deleted since leaves the journal at the next reconcile.
        db.mediaDao().markDeletedByIds(listOf(photo))
        run<JournalProjectionReconcileWorker>()
        assertEquals(0, month()[1].phonePhotoCount)
    }

    @Test
    fun exifBackfillPutsAPhotoOnItsCaptureDayWithItsPlace() = runBlocking {
        val file = File(context.cacheDir, "trip.jpg")
        // A real 8×8 JPEG gives ExifInterface a file it can write attributes into.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:03:05 14:30:00")
            // The GPS rationals are degrees, minutes and seconds: 31 + 13/60 + 48/3600 = 31.2300,
            // and below, 121 + 28/60 + 24/3600 ≈ 121.4733, shown with three decimals.
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,13/1,4800/100")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,2400/100")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            saveAttributes()
        }
        // A file URI lets the backfill read the EXIF; the photo was found on day 9 but taken on
        // day 5.
        val photo = media("trip.jpg", MediaKind.IMAGE, at(9), uri = Uri.fromFile(file).toString())
        // A content URI with no file behind it has no EXIF, so this photo stays on day 9 with no
        // place.
        media("plain.jpg", MediaKind.IMAGE, at(9))
        // A test WorkManager is installed first because the backfill enqueues follow-up work; the
        // test then runs that work directly.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        run<ExifJournalBackfillWorker>()
        // What the backfill queues: the places, then the projection.
        run<LocationResolveWorker>()
        run<JournalProjectionReconcileWorker>()

        val metadata = db.fileMetadataDao().get(photo)!!
        assertEquals(at(5, 14, 30) to "EXIF_DATETIME_ORIGINAL", metadata.exifTakenAt to metadata.captureTimeSource)
        assertEquals("31.230°N, 121.473°E", metadata.placeName)
        val (fifth, ninth) = month()
        assertEquals(Triple(at(5), 1, 1), Triple(fifth.date, fifth.phonePhotoCount, fifth.placeCount))
        // Day 9 keeps the plain photo but counts no place.
        assertEquals(at(9) to 0, ninth.date to ninth.placeCount)
    }
}
