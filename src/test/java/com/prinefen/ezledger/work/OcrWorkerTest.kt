/*
 * Exercises the OCR stage and the pipeline around it in a Robolectric app. Test images and PDFs
 * are drawn into a temporary folder and either registered as media with queued OCR tasks or
 * brought in through the repository's import. They are then processed by running OcrWorker by
 * hand, or by driving WorkManager's queued requests until none is left. Assertions read the
 * results back through the DAOs: extracted text, receipt fields, watermark evidence, file
 * metadata, journal entries and the unique work the stages schedule. Each test starts from empty
 * tables and a synchronous test WorkManager, and cancels all work at its end.
 */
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
import com.prinefen.ezledger.data.repository.importUris
import com.prinefen.ezledger.data.repository.setAutoRotateImages
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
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
    /**
     * Holds every drawn image and PDF and is deleted after each test; several tests also hand its
     * root to MediaStoreFolderProvider as the folder that import reads.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * A getter, so each use reads the container's database at that moment rather than one captured
     * when the test class was built.
     */
    private val db get() = app.container.database

    /**
     * Epoch millis of a local wall-clock time in the default time zone. The month is 1-based here
     * and is shifted because Calendar counts months from zero. clear() zeroes seconds and
     * milliseconds, so results compare exactly with dates read from text. Example: local(2024, 5,
     * 17, 14, 32) is 17 May 2024 14:32:00.000.
     */
    private fun local(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute) }.timeInMillis

    /** A PNG drawn on a white page or on a scene without text. */
    private fun png(name: String, photo: Boolean, paint: (java.awt.Graphics2D) -> Unit): String {
        // A 1200×900 RGB canvas, the same size for receipts and photos.
        val image = BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        // A scene has sky above row 450, ground below it and a red block spanning both, giving
        // colour structure but no text.
        if (photo) {
            g.color = Color(120, 170, 220); g.fillRect(0, 0, 1200, 450)
            g.color = Color(90, 130, 70); g.fillRect(0, 450, 1200, 450)
            g.color = Color(160, 60, 50); g.fillRect(700, 220, 240, 450)
        } else {
            g.color = Color.WHITE; g.fillRect(0, 0, 1200, 900)
        }
        // The caller's drawing goes on top of the background, so its text lands on the scene or on
        // the white page.
        paint(g)
        g.dispose()
        val file = folder.newFile(name)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file).toString()
    }

    /**
     * Inserts one image row with OCR PENDING and a source date of 2024-05-17 15:00, then queues an
     * OCR task at priority 60 for it, and returns the row id. The name serves as identityHash and
     * display name alike.
     */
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

    /**
     * Black text on the page: a bold vendor line, a date line, two items and a total. 3.50 + 2.25
     * = 5.75, which the tests expect back as 575 minor units.
     */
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
        // The test WorkManager must exist before any worker under test schedules follow-up work;
        // the synchronous executor records enqueued work before the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Room refuses clearAllTables on the main thread, hence the IO dispatcher.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    // A drain still polling would go on into the next test.
    @After
    fun stop() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @Test
    fun receiptIsReadIntoItsFieldsTheStampedPhotoGetsWatermarkEvidenceAndABlankImageNothing() = runBlocking {
        // Four cases: a white receipt page, a scene with a shadowed timestamp in its lower right,
        // a scene with no text, and a blank white page.
        val receipt = media("receipt.png", png("receipt.png", photo = false, printedReceipt))
        val stamped = media("stamped.png", png("stamped.png", photo = true) { g ->
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 40)
            g.color = Color.BLACK
            // Black first, offset by two pixels, then white on top: a light stamp with a dark
            // shadow.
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
        // No OCR task may still be active, so the four runs covered every queued image.
        assertEquals(0L, db.processingTaskDao().activeCount(TaskType.OCR))

        val text = db.documentAnalysisDao().get(receipt)!!.extractedText
        // The extracted text is the assertion message, so a failure shows what OCR read.
        assertTrue(text, "5.75" in text && "2024-05-17" in text)
        val row = db.receiptDao().getBySourceMediaId(receipt)!!
        // TOTAL 5.75 becomes 575 minor units, and the printed 14:32 replaces the media's 15:00
        // source date.
        assertEquals(575L, row.amountMinor)
        assertEquals(local(2024, 5, 17, 14, 32), row.receiptDate)
        assertEquals("CORNER GROCERY", row.vendor)
        assertTrue("TOTAL" in row.ocrText)
        assertEquals(OcrState.SUCCESS, db.mediaDao().getById(receipt)!!.ocrState)
        // A receipt on a white page produces no watermark evidence.
        assertNull(db.watermarkEvidenceDao().get(receipt))

        val evidence = db.watermarkEvidenceDao().get(stamped)
        assertNotNull(evidence)
        // The stamp reads "2024-05-17 14:32", but only its date part is kept as dateText.
        assertEquals("LOCAL_SPATIAL_OCR", evidence!!.source)
        assertEquals("2024-05-17", evidence.dateText)
        assertTrue(db.imageAnalysisDao().get(stamped)!!.timestampWatermarkLikely)
        // A timestamp alone does not make the photo a receipt.
        assertNull(db.receiptDao().getBySourceMediaId(stamped))
        assertNull(db.watermarkEvidenceDao().get(plain))
        assertNull(db.receiptDao().getBySourceMediaId(plain))

        // A page with no text ends as NO_TEXT, and its media's OCR state becomes FAILED rather
        // than staying pending.
        assertEquals(AnalysisStatus.NO_TEXT, db.documentAnalysisDao().get(blank)!!.status)
        assertEquals(OcrState.FAILED, db.mediaDao().getById(blank)!!.ocrState)
        assertNull(db.receiptDao().getBySourceMediaId(blank))
        // The new receipt's association task made the worker schedule the association stage.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-associate").get().isNotEmpty())
    }

    /** Meets the constraints and delays of every queued one-time request, round after round, until [done]. */
    private fun runQueuedWork(done: () -> Boolean) {
        // Non-null only because start() initialised the test WorkManager.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // At most 150 rounds of 200 ms, about 30 seconds. If done() never holds, it returns
        // quietly and the caller's assertions report the failure.
        repeat(150) {
            if (done()) return
            // Only one-time requests are released; periodic ones are left waiting. runCatching
            // keeps one request's failure from ending the round.
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.periodicityInfo == null }
                .forEach { runCatching { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) } }
            // Gives released work time to run and enqueue its successors before the next round.
            Thread.sleep(200)
        }
    }

    // Native graphics decode images as a device does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anImportedFolderGoesThroughClassificationAndOcrToTheReceiptsAssociation() = runBlocking {
        // The phone's pictures: a printed receipt, and a photo its camera took eight minutes later.
        MediaStoreFolderProvider.install(app, folder.root)
        // The receipt file's time is 14:33, one minute after its printed 14:32.
        File(Uri.parse(png("receipt_0517.png", photo = false, printedReceipt)).path!!).setLastModified(local(2024, 5, 17, 14, 33))
        val photo = File(Uri.parse(png("IMG_0518.jpg", photo = true) { }).path!!)
        // Re-encodes the drawn pixels as JPEG, so the .jpg file holds JPEG data before EXIF is
        // written into it.
        ImageIO.write(ImageIO.read(photo), "jpg", photo)
        // EXIF says 14:40 while the file time is 14:41, so the later check shows that exifTakenAt
        // comes from EXIF.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:17 14:40:00"); saveAttributes() }
        photo.setLastModified(local(2024, 5, 17, 14, 41))

        // "Continue import": the folder is scanned and imported, and the workers take it from there.
        val repository = app.container.repository
        // Before import the money summary holds nothing.
        assertEquals(0L, repository.monetaryQueueSummary.first().amountMinor)
        // Two files are in the folder, so two are imported.
        assertEquals(2, repository.confirmPendingImport())
        val ids = db.mediaDao().activeForFormatAudit(0, 10).associate { it.displayName to it.id }
        val tasks = db.processingTaskDao()
        // Waits for both things the checks below read: an empty local task queue and the photo's
        // metadata row.
        runQueuedWork { runBlocking { tasks.activeLocalCount() == 0L && db.fileMetadataDao().get(ids.getValue("IMG_0518.jpg")) != null } }

        val receipt = db.receiptDao().getBySourceMediaId(ids.getValue("receipt_0517.png"))!!
        assertEquals(575L to "CORNER GROCERY", receipt.amountMinor to receipt.vendor)
        // The recognised receipt is a money item of the ledger summary; the photo is not.
        val summary = repository.monetaryQueueSummary.first()
        // One item in total, one receipt, 575 minor units: the photo adds nothing.
        assertEquals(Triple(1, 1, 575L), Triple(summary.totalCount, summary.receiptCount, summary.amountMinor))
        assertEquals(local(2024, 5, 17, 14, 40), db.fileMetadataDao().get(ids.getValue("IMG_0518.jpg"))!!.exifTakenAt)
        // The receipt's association ran, and handed it on to accounting mapping.
        listOf("associate", "account-map").forEach { name ->
            val runs = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-$name").get()
            // The stage name is the failure message.
            assertTrue(name, runs.any { it.state == WorkInfo.State.SUCCEEDED })
        }
    }

    // "Straighten images automatically": a receipt photographed sideways (EXIF orientation 6) is read upright while
    // the setting is on, and as stored once it is off.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSidewaysReceiptIsReadUprightOnlyWhileStraighteningIsOn() = runBlocking {
        // Draws the receipt, turns the stored pixels and tags EXIF orientation 6 (ROTATE_90), so
        // only a reader that honours the tag sees upright text.
        fun sideways(name: String): String {
            val uri = png(name, photo = false, printedReceipt)
            val file = File(Uri.parse(uri).path!!)
            val upright = ImageIO.read(file)
            // Stored a quarter turn anticlockwise, as a camera held sideways keeps it.
            val stored = BufferedImage(upright.height, upright.width, BufferedImage.TYPE_INT_RGB)
            // Pixel (x, y) moves to (y, width-1-x): the upright top-left (0, 0) lands at (0,
            // 1199), the bottom-left of the 900×1200 stored image.
            for (x in 0 until upright.width) for (y in 0 until upright.height) stored.setRGB(y, upright.width - 1 - x, upright.getRGB(x, y))
            ImageIO.write(stored, "jpg", file)
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
            return uri
        }
        val straightened = media("sideways_on.jpg", sideways("sideways_on.jpg"))
        // No setting has been changed yet, and the first image is read upright.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OcrWorker>(app).build().doWork())
        assertEquals(575L, db.receiptDao().getBySourceMediaId(straightened)?.amountMinor)

        // Switched off before the second image is inserted and read.
        app.container.repository.setAutoRotateImages(false)
        val asStored = media("sideways_off.jpg", sideways("sideways_off.jpg"))
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<OcrWorker>(app).build().doWork())
        val text = db.documentAnalysisDao().get(asStored)?.extractedText.orEmpty()
        // Read as stored, neither the total label nor its amount comes out.
        assertFalse(text, "TOTAL" in text || "5.75" in text)
        assertNull(db.receiptDao().getBySourceMediaId(asStored))
    }

    /**
     * True when no one-time request is enqueued or running; periodic requests are ignored.
     */
    private fun idle() = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()
        .none { it.periodicityInfo == null }

    /** A one-page PDF of [lines] in the media folder. */
    private fun pdf(name: String, vararg lines: String) = PDDocument().use { document ->
        val page = PDPage().also(document::addPage)
        // Text starts at (50, 700) in 12 pt Helvetica, and each line steps 16 points down; the
        // document is closed after it is saved into the folder root.
        PDPageContentStream(document, page).use { content ->
            content.beginText()
            content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
            content.newLineAtOffset(50f, 700f)
            lines.forEach { content.showText(it); content.newLineAtOffset(0f, -16f) }
            content.endText()
        }
        document.save(File(folder.root, name))
    }

    /** A JPEG taken at [takenAt] ("yyyy:MM:dd HH:mm:ss"), at [gps] (EXIF rationals) when given. */
    private fun jpeg(
        name: String,
        takenAt: String,
        gps: Pair<String, String>? = null,
        image: BufferedImage = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB),
    ) = File(folder.root, name).also { file ->
        ImageIO.write(image, "jpg", file)
        // Writes the image as a JPEG into the folder root, an 8×8 black one by default. It then
        // adds the EXIF capture time and, when given, latitude and longitude with fixed N and E
        // references.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, takenAt)
            gps?.let { (latitude, longitude) ->
                setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude); setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude); setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            }
            saveAttributes()
        }
    }

    /** "Continue import" of the media folder, its work run until none is left; the imported files by name. */
    private suspend fun importFolder(): Map<String, Long> {
        // The map is keyed by display name, so names must differ within the folder.
        app.container.repository.confirmPendingImport()
        runQueuedWork(::idle)
        return db.mediaDao().activeForFormatAudit(0, 20).associate { it.displayName to it.id }
    }

    /**
     * Maps each FAMILY journal entry's media to its day, across all times.
     */
    private suspend fun journalDays(): Map<Long, Long> =
        db.journalDao().observeEntries("FAMILY", 0L, Long.MAX_VALUE).first().associate { it.mediaId to it.day }

    @Test
    fun aDocumentsTotalIsReadWithItsThousandsAndItsCurrency() = runBlocking {
        MediaStoreFolderProvider.install(app, folder.root)
        pdf("globex.pdf", "GLOBEX CORPORATION", "Receipt", "Consulting services", "Total: USD 2,450.00", "Thank you for your business")
        val receipt = db.receiptDao().getBySourceMediaId(importFolder().getValue("globex.pdf"))!!
        // 2,450.00 loses its thousands separator and becomes 245000 minor units; the currency
        // comes from the text.
        assertEquals(245_000L to "USD", receipt.amountMinor to receipt.currency)
    }

    @Test
    fun anInvoiceTypedByItsNameWithATotalIsBookedOnItsPrintedDate() = runBlocking {
        MediaStoreFolderProvider.install(app, folder.root)
        // Its text holds one invoice and one receipt marker: the text alone types it nothing.
        pdf("invoice-acme.pdf", "INVOICE No. 2026-118", "ACME SUPPLIES", "Date: 2026-11-10", "Office chairs x4", "Total due: USD 1,296.00")
        val id = importFolder().getValue("invoice-acme.pdf")
        val receipt = db.receiptDao().getBySourceMediaId(id)!!
        // The date line gives midnight of 10 November 2026, and the journal books the document on
        // that same day.
        assertEquals(Triple(129_600L, "USD", local(2026, 11, 10, 0, 0)), Triple(receipt.amountMinor, receipt.currency, receipt.receiptDate))
        assertEquals(local(2026, 11, 10, 0, 0), journalDays()[id])
    }

    @Test
    fun aDocumentGoesOnTheJournalOnTheDateItStates() = runBlocking {
        MediaStoreFolderProvider.install(app, folder.root)
        pdf("agreement.pdf", "Service agreement", "Date: 2026-10-01", "Between ACME Supplies and Globex")
        val id = importFolder().getValue("agreement.pdf")
        // The stated date is stored as midnight in the material attributes and becomes the journal
        // day.
        assertEquals(local(2026, 10, 1, 0, 0), db.materialAttributeDao().get(id)!!.documentDate)
        assertEquals(local(2026, 10, 1, 0, 0), journalDays()[id])
    }

    @Test
    fun anImageImportedAfterAHigherNumberedOneWasReadGetsItsExifToo() = runBlocking {
        val mediaStore = MediaStoreFolderProvider.install(app, folder.root)
        val first = jpeg("IMG_0001.jpg", "2026:11:03 10:00:00")
        val second = jpeg("IMG_0002.jpg", "2026:11:03 11:20:00")
        // The app indexes the folder; the second photo is shared and read first, the first comes with the next import.
        WorkScheduler.enqueueScan(app)
        runQueuedWork(::idle)
        // Only the second photo is imported and classified now; the first arrives with the folder
        // import.
        app.container.repository.importUris(listOf(mediaStore.uriOf(second)), false)
        WorkScheduler.enqueueClassification(app)
        runQueuedWork(::idle)
        val ids = importFolder()
        // The first photo keeps the lower id although it was imported later.
        assertTrue(ids.getValue(first.name) < ids.getValue(second.name))
        assertEquals(
            listOf(local(2026, 11, 3, 10, 0), local(2026, 11, 3, 11, 20)),
            listOf(first, second).map { db.fileMetadataDao().get(ids.getValue(it.name))?.exifTakenAt },
        )
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotosPlaceIsItsWatermarkTextElseItsCoordinates() = runBlocking {
        MediaStoreFolderProvider.install(app, folder.root)
        // A camera's stamp: time and place, white with a dark shadow.
        val stamped = File(Uri.parse(png("stamped.png", photo = true) { g ->
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 40)
            // Shadow at offset 2 in black, then white at offset 0, for the time and place lines
            // near the bottom left.
            listOf(Color.BLACK to 2, Color.WHITE to 0).forEach { (color, shadow) ->
                g.color = color
                g.drawString("2026-11-08 14:30", 60 + shadow, 780 + shadow)
                g.drawString("West Lake Hangzhou", 60 + shadow, 840 + shadow)
            }
        }).path!!)
        // The pixels are kept in memory and the PNG is deleted, so only the two JPEGs remain for
        // import.
        val scene = ImageIO.read(stamped).also { stamped.delete() }
        // Both photos share the coordinates 30°14'56.40" N, 120°8'52.80" E; only the first carries
        // the stamped scene.
        jpeg("IMG_0808.jpg", "2026:11:08 14:30:00", "30/1,14/1,5640/100" to "120/1,8/1,5280/100", scene)
        jpeg("IMG_0809.jpg", "2026:11:08 15:00:00", "30/1,14/1,5640/100" to "120/1,8/1,5280/100")
        val ids = importFolder()
        val places = db.journalDao().observeEntries("FAMILY", 0L, Long.MAX_VALUE).first().associate { it.mediaId to it.place }
        assertEquals("West Lake Hangzhou", db.fileMetadataDao().get(ids.getValue("IMG_0808.jpg"))!!.placeName)
        // The stamped photo's place is its watermark text, and the plain one falls back to its
        // coordinates: 30 + 14/60 + 56.40/3600 = 30.249 and 120 + 8/60 + 52.80/3600 = 120.148.
        assertEquals(listOf("West Lake Hangzhou", "30.249°N, 120.148°E"), listOf("IMG_0808.jpg", "IMG_0809.jpg").map { places[ids.getValue(it)] })
    }
}
