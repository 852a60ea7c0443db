/*
 * Runs the import-to-ledger pipeline under Robolectric against the real application's repository,
 * database and workers. Each test imports files through the repository and then runs the workers
 * one at a time, in the order classification, document parse, semantic audit, association and
 * accounting mapping. After each stage it checks the rows and queued tasks that stage wrote,
 * because every stage only reads what the earlier ones stored. One test calls Classifier.classify
 * directly on unsaved entities, with no database involved. Before each test, a test WorkManager
 * with a synchronous executor is installed and every table is wiped, so nothing carries over
 * between tests.
 */
package com.prinefen.ezledger.work

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.importUris
import com.prinefen.ezledger.data.repository.requestDeleteMediaById
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MediaStoreFolderProvider

@RunWith(RobolectricTestRunner::class)
class ClassificationPipelineTest {
    /**
     * TemporaryFolder gives each test a fresh directory for the files it imports and deletes it
     * afterwards.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * A getter, so each access reads the database through the application's current container
     * instead of keeping a reference.
     */
    private val database get() = app.container.repository.database

    @Before
    fun clear() = runBlocking(Dispatchers.IO) {
        // Installed first, so any work that the repository or the workers enqueue goes to a test
        // WorkManager whose executor runs inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Run on Dispatchers.IO because Room refuses clearAllTables on the main thread.
        database.clearAllTables()
    }

    /**
     * Builds an unsaved entity in which identityHash and displayName are both the name. The size
     * defaults to 200_000 and relativePath to empty, so each case below differs only in name, MIME
     * type, kind and folder.
     */
    private fun media(name: String, kind: MediaKind, mime: String, path: String = "", size: Long = 200_000) =
        MediaFileEntity(identityHash = name, uri = "file:///$name", displayName = name, mimeType = mime, kind = kind, sizeBytes = size, relativePath = path)

    @Test
    fun eachKindIsClassifiedByMimeNameAndFolder() {
        // A camera-folder image whose name says receipt is a likely receipt, so OCR is left
        // pending for it.
        val receipt = Classifier.classify(media("receipt_0312.jpg", MediaKind.IMAGE, "image/jpeg", "DCIM/Camera/"))
        assertEquals(CandidateState.LIKELY_RECEIPT, receipt.candidateState)
        assertEquals(ImageCategory.RECEIPT, receipt.imageCategory)
        assertEquals(OcrState.PENDING, receipt.ocrState)
        val screenshot = Classifier.classify(media("Screenshot_20240301.png", MediaKind.IMAGE, "image/png", "Pictures/Screenshots/"))
        assertEquals(ImageCategory.SCREENSHOT, screenshot.imageCategory)
        assertEquals("SCREENSHOT_OTHER", screenshot.categoryCode)
        // A generic camera name with no receipt hint stays UNCERTAIN and is treated as a photo.
        val photo = Classifier.classify(media("IMG_0001.jpg", MediaKind.IMAGE, "image/jpeg", "DCIM/Camera/"))
        assertEquals(CandidateState.UNCERTAIN to MaterialType.PHOTO, photo.candidateState to photo.materialType)
        // A GIF with no folder is judged a non-receipt and needs no OCR.
        val sticker = Classifier.classify(media("smile.gif", MediaKind.IMAGE, "image/gif"))
        assertEquals(CandidateState.LIKELY_NON_RECEIPT to OcrState.NOT_REQUIRED, sticker.candidateState to sticker.ocrState)
        assertEquals("VIDEO_OTHER", Classifier.classify(media("clip.mp4", MediaKind.VIDEO, "video/mp4")).categoryCode)
        // A PDF named as an invoice is typed INVOICE, counted as receipt material and flagged for
        // text parsing.
        val invoice = Classifier.classify(media("invoice_0042.pdf", MediaKind.PDF, "application/pdf"))
        assertEquals(DocumentType.INVOICE to MaterialType.RECEIPT, invoice.documentType to invoice.materialType)
        assertTrue(invoice.parseText)
        val contract = Classifier.classify(media("lease contract.docx", MediaKind.WORD, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        assertEquals("WORD_CONTRACT", contract.categoryCode)
        // The MIME type is the legacy Excel one although the name ends in .xlsx, and the category
        // still follows the words in the name.
        val budget = Classifier.classify(media("project budget.xlsx", MediaKind.EXCEL, "application/vnd.ms-excel"))
        assertEquals("EXCEL_PROJECT_BUDGET", budget.categoryCode)
        assertEquals(MaterialType.OTHER, Classifier.classify(media("backup.zip", MediaKind.ARCHIVE, "application/zip")).materialType)
    }

    /**
     * Builds the worker directly with TestListenableWorkerBuilder, which skips WorkManager
     * scheduling and constraints. The worker then processes whatever tasks are queued in the
     * database, and the helper requires a Success result.
     */
    private inline fun <reified W : CoroutineWorker> run() = runBlocking {
        assertTrue(TestListenableWorkerBuilder<W>(app).build().doWork() is ListenableWorker.Result.Success)
    }

    /**
     * Writes a one-page PDF with real text operators so that the parse worker can extract the
     * lines. The first line starts at (50, 700) and each following line is moved 16 points down.
     */
    private fun invoicePdf(
        file: File,
        lines: List<String> = listOf("ACME Supplies", "Invoice date 2024-03-05", "Bill to: Jane Doe", "Due date 2024-04-05", "Total 123.45"),
    ) = PDDocument().use { document ->
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page).use { content ->
            content.beginText()
            // A Standard 14 font, so the document needs no embedded font file.
            content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
            content.newLineAtOffset(50f, 700f)
            lines.forEach {
                content.showText(it)
                content.newLineAtOffset(0f, -16f)
            }
            content.endText()
        }
        document.save(file)
    }

    @Test
    fun importedFilesAreClassifiedParsedAndAudited() = runBlocking {
        // The name gives no invoice hint, so the INVOICE type checked below can only come from the
        // parsed content.
        val pdf = temp.newFile("scan_0001.pdf").also(::invoicePdf)
        // The 20_000 bytes are a byte ramp, not a decodable image, so this photo's classification
        // rests on its name.
        val photo = temp.newFile("receipt_lunch.jpg").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
        // importUris returns how many files were imported; both are new here.
        assertEquals(2, app.container.repository.importUris(listOf(Uri.fromFile(pdf), Uri.fromFile(photo)), false))
        // Maps display names to ids so that later lookups do not depend on row order.
        val ids = database.mediaDao().activeForFormatAudit(0, 10).associate { it.displayName to it.id }
        val tasks = database.processingTaskDao()

        // Classification must queue exactly one OCR task for the photo and one DOCUMENT_PARSE task
        // for the PDF.
        run<ClassificationWorker>()
        val photoId = ids.getValue("receipt_lunch.jpg")
        assertEquals(CandidateState.LIKELY_RECEIPT, database.mediaDao().getById(photoId)!!.candidateState)
        assertEquals(1, tasks.activeCountForMedia(photoId, TaskType.OCR))
        val pdfId = ids.getValue("scan_0001.pdf")
        assertEquals(1, tasks.activeCountForMedia(pdfId, TaskType.DOCUMENT_PARSE))

        run<DocumentParseWorker>()
        val analysis = database.documentAnalysisDao().get(pdfId)!!
        assertTrue(analysis.extractedText.contains("Bill to: Jane Doe"))
        assertEquals(DocumentType.INVOICE, analysis.documentType)
        // The document type is INVOICE, while the business category code is the generic receipt
        // one.
        assertEquals("RECEIPT_OTHER", analysis.businessCategoryCode)

        run<ReceiptSemanticAuditWorker>()
        val receipt = database.receiptDao().getBySourceMediaId(pdfId)!!
        // The "Total 123.45" line becomes minor units: 123.45 × 100 = 12_345.
        assertEquals(12_345L, receipt.amountMinor)
        assertEquals("ACME Supplies", receipt.vendor)
    }

    @Test
    fun aCardStatementNamingABookedReceiptStaysOutOfTheLedgerAndIsSuggestedForIt() = runBlocking {
        val pdf = temp.newFile("scan_0001.pdf").also(::invoicePdf)
        val statement = temp.newFile("card-statement-mar.pdf").also {
            invoicePdf(it, listOf("CREDIT CARD STATEMENT", "Statement balance: 123.45", "Minimum payment: 25.00", "Payment due date: 2024-04-20", "2024-03-05  ACME Supplies  123.45"))
            it.setLastModified(1_711_000_000_000L) // 2024-03-21, in the month after the invoice
        }
        val repository = app.container.repository
        assertEquals(2, repository.importUris(listOf(Uri.fromFile(pdf), Uri.fromFile(statement)), false))
        // The order matters: association and accounting mapping read the receipt and the analysis
        // rows written by the earlier workers.
        run<ClassificationWorker>()
        run<DocumentParseWorker>()
        run<ReceiptSemanticAuditWorker>()
        run<AssociationWorker>()
        run<AccountingMappingWorker>()

        // The booked invoice is the ledger's one money item; the statement, not booked, is its accounting document.
        val summary = repository.monetaryQueueSummary.first()
        // Only the invoice counts as a money item. The statement's balance of 123.45 is not added,
        // so the total stays 12_345 and not 24_690.
        assertEquals(Triple(1, 1, 12_345L), Triple(summary.totalCount, summary.receiptCount, summary.amountMinor))
        val receipt = database.receiptDao().getBySourceMediaId(database.mediaDao().activeForFormatAudit(0, 10).first { it.displayName == "scan_0001.pdf" }.id)!!
        // single() also requires that the receipt has exactly one association.
        val link = database.associationDao().getForReceipt(receipt.id).single()
        assertEquals("card-statement-mar.pdf", database.mediaDao().getById(link.mediaId)!!.displayName)
        // link.reason is passed as the assertion message, so a failure shows the actual reason
        // text.
        assertTrue(link.reason, link.reason.startsWith("ACCOUNTING_CREDIT_CARD_STATEMENT"))
    }

    @Test
    fun duplicateCheckComparesContentOfEqualSizedFiles() = runBlocking {
        // Shared from the gallery: the files are read through the MediaStore stand-in.
        val storage = temp.newFolder("storage")
        // Installs a provider over the storage folder; uriOf turns each file into the content URI
        // that is imported.
        val mediaStore = MediaStoreFolderProvider.install(app, storage)
        // All three files are 30_000 bytes long: two share the mod-7 pattern and the third uses
        // mod 5, so size alone cannot separate them and content must be compared.
        val bytes = ByteArray(30_000) { (it % 7).toByte() }
        val files = listOf("a.jpg", "copy of a.jpg").map { name -> File(storage, name).apply { writeBytes(bytes) } } +
            File(storage, "other.jpg").apply { writeBytes(ByteArray(30_000) { (it % 5).toByte() }) }
        assertEquals(3, app.container.repository.importUris(files.map(mediaStore::uriOf), false))

        run<FileDuplicateWorker>()
        // The original is PREFERRED and its copy waits for review; the equal-sized other file is unique.
        assertEquals(2, database.mediaDao().countDuplicateMarkedForDiagnostics())

        // Once the original and the other file are removed, the copy has no equal left: it is unique again.
        database.mediaDao().activeForFormatAudit(0, 10).filter { it.displayName != "copy of a.jpg" }
            .forEach { app.container.repository.requestDeleteMediaById(it.id) }
        // The check runs again after the deletions, so duplicate marks are recomputed against only
        // the media still active.
        run<FileDuplicateWorker>()
        assertEquals(0, database.mediaDao().countDuplicateMarkedForDiagnostics())
    }
}
