package com.prinefen.ezledger.work

import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.AnalysisStatus
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.confirmPendingImport
import com.prinefen.ezledger.data.repository.setAutoRotateImages
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreFolderProvider

// Runs with the manifest's EzLedgerApplication, its container and a test WorkManager for the follow-up scheduling.
@RunWith(RobolectricTestRunner::class)
class OcrWorkerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private val db get() = app.container.database

    private fun local(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute) }.timeInMillis

    /** A PNG drawn on a white page or on a scene without text. */
    private fun png(name: String, photo: Boolean, paint: (java.awt.Graphics2D) -> Unit): String {
        val image = BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        if (photo) {
            g.color = Color(120, 170, 220); g.fillRect(0, 0, 1200, 450)
            g.color = Color(90, 130, 70); g.fillRect(0, 450, 1200, 450)
            g.color = Color(160, 60, 50); g.fillRect(700, 220, 240, 450)
        } else {
            g.color = Color.WHITE; g.fillRect(0, 0, 1200, 900)
        }
        paint(g)
        g.dispose()
        val file = folder.newFile(name)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file).toString()
    }

    private suspend fun media(name: String, uri: String): Long {
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(
                identityHash = name, uri = uri, displayName = name, mimeType = "image/png", kind = MediaKind.IMAGE,
                sourceCreatedAt = local(2024, 5, 17, 15, 0), ocrState = OcrState.PENDING,
            ),
        )).single()
        db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = id, type = TaskType.OCR, priority = 60)))
        return id
    }

    private val printedReceipt: (java.awt.Graphics2D) -> Unit = { g ->
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 44)
        g.drawString("CORNER GROCERY", 80, 120)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 36)
        g.drawString("Date: 2024-05-17 14:32", 80, 300)
        g.drawString("Apples            3.50", 80, 400)
        g.drawString("Bread             2.25", 80, 480)
        g.drawString("TOTAL             5.75", 80, 580)
    }

    @Before
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    // A drain still polling would go on into the next test.
    @After
    fun stop() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @Test
    fun receiptIsReadIntoItsFieldsTheStampedPhotoGetsWatermarkEvidenceAndABlankImageNothing() = runBlocking {
        val receipt = media("receipt.png", png("receipt.png", photo = false, printedReceipt))
        val stamped = media("stamped.png", png("stamped.png", photo = true) { g ->
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 40)
            g.color = Color.BLACK
            g.drawString("2024-05-17 14:32", 792, 862)
            g.color = Color.WHITE
            g.drawString("2024-05-17 14:32", 790, 860)
        })
        val plain = media("plain.png", png("plain.png", photo = true) { })
        val blank = media("blank.png", png("blank.png", photo = false) { })
        // Each run claims a batch sized by memory pressure; runs go on until no OCR task is left.
        repeat(4) {
            assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OcrWorker>(app).build().doWork())
        }
        assertEquals(0L, db.processingTaskDao().activeCount(TaskType.OCR))

        val text = db.documentAnalysisDao().get(receipt)!!.extractedText
        assertTrue(text, "5.75" in text && "2024-05-17" in text)
        val row = db.receiptDao().getBySourceMediaId(receipt)!!
        assertEquals(575L, row.amountMinor)
        assertEquals(local(2024, 5, 17, 14, 32), row.receiptDate)
        assertEquals("CORNER GROCERY", row.vendor)
        assertTrue("TOTAL" in row.ocrText)
        assertEquals(OcrState.SUCCESS, db.mediaDao().getById(receipt)!!.ocrState)
        assertNull(db.watermarkEvidenceDao().get(receipt))

        val evidence = db.watermarkEvidenceDao().get(stamped)
        assertNotNull(evidence)
        assertEquals("LOCAL_SPATIAL_OCR", evidence!!.source)
        assertEquals("2024-05-17", evidence.dateText)
        assertTrue(db.imageAnalysisDao().get(stamped)!!.timestampWatermarkLikely)
        assertNull(db.receiptDao().getBySourceMediaId(stamped))
        assertNull(db.watermarkEvidenceDao().get(plain))
        assertNull(db.receiptDao().getBySourceMediaId(plain))

        assertEquals(AnalysisStatus.NO_TEXT, db.documentAnalysisDao().get(blank)!!.status)
        assertEquals(OcrState.FAILED, db.mediaDao().getById(blank)!!.ocrState)
        assertNull(db.receiptDao().getBySourceMediaId(blank))
        // The new receipt's association task made the worker schedule the association stage.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-associate").get().isNotEmpty())
    }

    /** Meets the constraints and delays of every queued one-time request, round after round, until [done]. */
    private fun runQueuedWork(done: () -> Boolean) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        repeat(150) {
            if (done()) return
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.periodicityInfo == null }
                .forEach { runCatching { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) } }
            Thread.sleep(200)
        }
    }

    // Native graphics decode images as a device does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anImportedFolderGoesThroughClassificationAndOcrToTheReceiptsAssociation() = runBlocking {
        // The phone's pictures: a printed receipt, and a photo its camera took eight minutes later.
        MediaStoreFolderProvider.install(app, folder.root)
        File(Uri.parse(png("receipt_0517.png", photo = false, printedReceipt)).path!!).setLastModified(local(2024, 5, 17, 14, 33))
        val photo = File(Uri.parse(png("IMG_0518.jpg", photo = true) { }).path!!)
        ImageIO.write(ImageIO.read(photo), "jpg", photo)
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:17 14:40:00"); saveAttributes() }
        photo.setLastModified(local(2024, 5, 17, 14, 41))

        // "Continue import": the folder is scanned and imported, and the workers take it from there.
        assertEquals(2, app.container.repository.confirmPendingImport())
        val ids = db.mediaDao().activeForFormatAudit(0, 10).associate { it.displayName to it.id }
        val tasks = db.processingTaskDao()
        runQueuedWork { runBlocking { tasks.activeLocalCount() == 0L && db.fileMetadataDao().get(ids.getValue("IMG_0518.jpg")) != null } }

        val receipt = db.receiptDao().getBySourceMediaId(ids.getValue("receipt_0517.png"))!!
        assertEquals(575L to "CORNER GROCERY", receipt.amountMinor to receipt.vendor)
        assertEquals(local(2024, 5, 17, 14, 40), db.fileMetadataDao().get(ids.getValue("IMG_0518.jpg"))!!.exifTakenAt)
        // The receipt's association ran, and handed it on to accounting mapping.
        listOf("associate", "account-map").forEach { name ->
            val runs = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-$name").get()
            assertTrue(name, runs.any { it.state == WorkInfo.State.SUCCEEDED })
        }
    }

    // "Straighten images automatically": a receipt photographed sideways (EXIF orientation 6) is read upright while
    // the setting is on, and as stored once it is off.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSidewaysReceiptIsReadUprightOnlyWhileStraighteningIsOn() = runBlocking {
        fun sideways(name: String): String {
            val uri = png(name, photo = false, printedReceipt)
            val file = File(Uri.parse(uri).path!!)
            val upright = ImageIO.read(file)
            // Stored a quarter turn anticlockwise, as a camera held sideways keeps it.
            val stored = BufferedImage(upright.height, upright.width, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until upright.width) for (y in 0 until upright.height) stored.setRGB(y, upright.width - 1 - x, upright.getRGB(x, y))
            ImageIO.write(stored, "jpg", file)
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
            return uri
        }
        val straightened = media("sideways_on.jpg", sideways("sideways_on.jpg"))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OcrWorker>(app).build().doWork())
        assertEquals(575L, db.receiptDao().getBySourceMediaId(straightened)?.amountMinor)

        app.container.repository.setAutoRotateImages(false)
        val asStored = media("sideways_off.jpg", sideways("sideways_off.jpg"))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OcrWorker>(app).build().doWork())
        val text = db.documentAnalysisDao().get(asStored)?.extractedText.orEmpty()
        assertFalse(text, "TOTAL" in text || "5.75" in text)
        assertNull(db.receiptDao().getBySourceMediaId(asStored))
    }
}
