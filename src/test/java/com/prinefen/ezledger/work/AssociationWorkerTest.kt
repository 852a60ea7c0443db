/*
 * Robolectric tests of AssociationWorker, which links receipts to nearby photos and documents, and
 * of how the user's own link edits survive it. Helpers write camera photos with EXIF metadata and
 * analysis rows, receipts that queue an ASSOCIATE task, and PDF documents, all straight into
 * AppDatabase. runWorker calls the worker directly and requires success, and links reads a
 * receipt's links as media id to status. The tests cover suggestions by capture time and the
 * choice of the nearer receipt. They also cover user additions and removals across a rerun, an
 * empty save, the picker opened from the receipt detail, and LegacyMigrationWorker's treatment of
 * mappings, user links and an invoice link.
 */
package com.prinefen.ezledger.work

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.screens.receipts.SelectObjectScreen
import com.prinefen.ezledger.ui.screens.receipts.saveAssociations
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs with the real EzLedgerApplication, whose repository shares the workers' database.
@RunWith(RobolectricTestRunner::class)
class AssociationWorkerTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * The helpers write through this instance directly, and the assertions read from it.
     */
    private val db = AppDatabase.getInstance(context)
    /**
     * A fixed capture time at 12:30 local time, built after clear() so that no current-time fields
     * leak in; every other time is an offset in minutes from it.
     */
    private val t0 = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 10, 12, 30) }.timeInMillis
    private val minute = 60_000L
    /**
     * Maps each receipt id to its source media id, filled by receipt(); it is needed to requeue or
     * count that media's tasks.
     */
    private val sourceOf = mutableMapOf<Long, Long>()

    @Before
    fun clear() = runBlocking(Dispatchers.IO) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        db.clearAllTables()
    }

    // A camera photo in DCIM/Camera, already classified as a plain photo of the same phone.
    private suspend fun photo(name: String, takenAt: Long): Long {
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(
                identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "image/jpeg",
                kind = MediaKind.IMAGE, sourceCreatedAt = takenAt, relativePath = "DCIM/Camera/",
                candidateState = CandidateState.LIKELY_NON_RECEIPT,
            ),
        )).single()
        db.mediaDao().markImportedByIds(listOf(id), now = takenAt, sessionId = 1L)
        // Raw SQL gives the photo an EXIF original capture time equal to takenAt, plus a camera
        // make and model.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO file_metadata (mediaId, exifTakenAt, createdAt, modifiedAt, captureTimeSource, exifMake, exifModel, updatedAt, placeName) VALUES (?, ?, 0, 0, 'EXIF_DATETIME_ORIGINAL', 'Google', 'Pixel 7', 0, '')",
            arrayOf<Any>(id, takenAt),
        )
        db.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = id, imageCategory = ImageCategory.PHOTO))
        // Visual labels food and table, separated by a pipe.
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = id, documentType = DocumentType.OTHER, localVisualLabels = "food|table"))
        return id
    }

    /**
     * A receipt is a photo whose document analysis is then overwritten as RECEIPT on the same
     * media id. It holds a 12.50 receipt from Cafe and queues an ASSOCIATE task at priority 60 for
     * its media.
     */
    private suspend fun receipt(name: String, takenAt: Long): Long {
        val mediaId = photo(name, takenAt)
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = mediaId, documentType = DocumentType.RECEIPT))
        val receiptId = db.receiptDao().insert(ReceiptEntity(sourceMediaId = mediaId, receiptDate = takenAt, vendor = "Cafe", amountMinor = 1_250L))
        db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.ASSOCIATE, priority = 60)))
        sourceOf[receiptId] = mediaId
        return receiptId
    }

    /**
     * An imported PDF in Download/, with UNCERTAIN candidate state, the given document type and
     * extracted text, and no EXIF metadata or image analysis.
     */
    private suspend fun document(name: String, at: Long, type: DocumentType, text: String): Long {
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(
                identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "application/pdf",
                kind = MediaKind.PDF, sourceCreatedAt = at, relativePath = "Download/", candidateState = CandidateState.UNCERTAIN,
            ),
        )).single()
        db.mediaDao().markImportedByIds(listOf(id), now = at, sessionId = 1L)
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = id, documentType = type, extractedText = text))
        return id
    }

    private fun runWorker() = runBlocking {
        // Built with TestListenableWorkerBuilder and called directly, so no WorkManager scheduling
        // is involved; any result other than success fails.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<AssociationWorker>(context).build().doWork())
    }

    private fun links(receiptId: Long) = runBlocking {
        // Keyed by media id; associate keeps the last row for each key.
        db.associationDao().getForReceipt(receiptId).associate { it.mediaId to it.status }
    }

    /**
     * Saves pickedIds as the user's selection through saveAssociations, with callbacks that do
     * nothing.
     */
    private suspend fun save(receiptId: Long, pickedIds: Set<Long>) =
        saveAssociations(context.container.repository, receiptId, pickedIds, context, onSaved = {}, setSaving = {})

    @Test
    fun photosTakenMinutesAfterTheReceiptAreSuggestedAndOneFromAnotherDayIsNot() {
        // The four ids in insertion order: the receipt, then photos at +3 min, +6 min and +24 h;
        // the receipt id comes back from receipt().
        val (receiptId, near, later, _) = runBlocking {
            listOf(
                receipt("IMG_0001.jpg", t0),
                photo("IMG_0002.jpg", t0 + 3 * minute),
                photo("IMG_0003.jpg", t0 + 6 * minute),
                photo("IMG_0004.jpg", t0 + 24 * 60 * minute),
            )
        }
        runWorker()

        // Only the two same-day photos are suggested; the photo 1440 minutes later gets no row at
        // all.
        assertEquals(mapOf(near to AssociationStatus.SUGGESTED, later to AssociationStatus.SUGGESTED), links(receiptId))
        runBlocking {
            // The nearest photo ranks first and scores higher; both land in the picker's visible range.
            val scores = db.associationDao().getForReceipt(receiptId).associate { it.mediaId to it.score }
            // The score map is the failure message, and 30 is the lowest score this assertion
            // accepts for the later photo.
            assertTrue(scores.toString(), scores.getValue(near) > scores.getValue(later) && scores.getValue(later) >= 30)
            // The worker consumed the receipt's ASSOCIATE task.
            assertEquals(0, db.processingTaskDao().activeCount(TaskType.ASSOCIATE))
            // The receipt goes on to accounting mapping, and its worker is started.
            assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("ezledger-v03414-account-map").get().isNotEmpty())
        }
    }

    @Test
    fun aPhotoBetweenTwoReceiptsStaysWithTheReceiptTakenClosest() {
        // Receipts at t0 and t0 + 40 min, and a photo at t0 + 3 min: 3 minutes from the first
        // receipt and 37 from the second.
        val (first, second, shared) = runBlocking {
            listOf(
                receipt("IMG_0001.jpg", t0),
                receipt("IMG_0050.jpg", t0 + 40 * minute),
                photo("IMG_0002.jpg", t0 + 3 * minute),
            )
        }
        runWorker()

        assertEquals(mapOf(shared to AssociationStatus.SUGGESTED), links(first))
        // The second receipt gets no row for the photo at all, not even a weaker suggestion.
        assertEquals(emptyMap<Long, AssociationStatus>(), links(second))
    }

    @Test
    fun linksTheUserAddsAndRemovesOnTheSelectObjectScreenSurviveTheNextRun() {
        val (receiptId, near, later, nextDay) = runBlocking {
            listOf(
                receipt("IMG_0001.jpg", t0),
                photo("IMG_0002.jpg", t0 + 3 * minute),
                photo("IMG_0003.jpg", t0 + 6 * minute),
                photo("IMG_0004.jpg", t0 + 24 * 60 * minute),
            )
        }
        runWorker()
        runBlocking {
            // The first save confirms only the nearest photo.
            save(receiptId, setOf(near))
            // Opened again: the confirmed photo is taken back out and one from another day added.
            save(receiptId, setOf(nextDay))
            // Requeues the receipt's ASSOCIATE task, so that the second run reconsiders the
            // receipt after the user's edits.
            db.processingTaskDao().requeue(mediaId = sourceOf.getValue(receiptId), type = TaskType.ASSOCIATE, priority = 60, now = System.currentTimeMillis())
        }
        runWorker()

        // near, unticked by the user, is back to SUGGESTED; later stays suggested; nextDay, which
        // the worker does not suggest, stays CONFIRMED.
        assertEquals(
            mapOf(near to AssociationStatus.SUGGESTED, later to AssociationStatus.SUGGESTED, nextDay to AssociationStatus.CONFIRMED),
            links(receiptId),
        )
        runBlocking {
            // The row for near still exists after the removal, so !! holds.
            val removed = db.associationDao().getOne(receiptId, near)!!
            // The removal stays the user's, below the picker's visible scores.
            assertEquals("USER" to 0, removed.createdBy to removed.score)
        }
    }

    @Test
    fun savingOnTheSelectObjectScreenWithNothingChosenChangesNothing() {
        val receiptId = runBlocking {
            // also inserts a photo 3 minutes later while still returning the receipt id.
            receipt("IMG_0001.jpg", t0).also { photo("IMG_0002.jpg", t0 + 3 * minute) }
        }
        runWorker()
        val before = runBlocking { db.associationDao().getForReceipt(receiptId) }
        var done = false
        compose.setContent { EzLedgerTheme { SelectObjectScreen(context.container.repository, receiptId) { done = true } } }
        // Waits until the picker has listed its possible objects before saving.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(I18n.t("association.more_possible")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(I18n.t("common.save")).performClick()
        compose.waitUntil(20_000) { done }

        // The row lists are compared with equals and must match what the first run left.
        assertEquals(before, runBlocking { db.associationDao().getForReceipt(receiptId) })
    }

    /**
     * With shown set to false, this waits up to 5 s for the text to disappear.
     */
    private fun waitFor(text: String, shown: Boolean = true) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    @Test
    fun theReceiptDetailOpensThePickerWithTheLinkedPhotoTickedAndUntickingItAndSavingRemovesTheLink() {
        // The receipt and a photo 3 minutes after it, which the save below links.
        val (receiptId, photo) = runBlocking { listOf(receipt("IMG_0001.jpg", t0), photo("IMG_0002.jpg", t0 + 3 * minute)) }
        runBlocking { save(receiptId, setOf(photo)) }
        compose.setContent { EzLedgerTheme { EzLedgerApp(context.container.repository, {}, { _, _ -> }) } }
        waitFor("Cafe")
        // Cafe may appear more than once, so the first match is scrolled to and opened.
        compose.onAllNodesWithText("Cafe").onFirst().performScrollTo().performClick()
        waitFor("IMG_0002.jpg")
        compose.onNodeWithText(I18n.t("association.select_title")).performScrollTo().performClick()

        // The picker opens with the linked photo already ticked, so the count is 1.
        waitFor(I18n.t("common.selected_count", "count" to 1))
        // Unticks the one selected photo.
        compose.onNodeWithContentDescription(I18n.t("common.selected")).performClick()
        compose.onNodeWithText(I18n.t("common.save")).performClick()
        waitFor(I18n.t("receipt.detail.title"))
        waitFor("IMG_0002.jpg", shown = false)
        // Unlinked by the user but still near in time, the photo returns to SUGGESTED rather than
        // disappearing.
        assertEquals(mapOf(photo to AssociationStatus.SUGGESTED), links(receiptId))
    }

    @Test
    fun theMappingsAndTheUsersLinksOutlastTheMigrationOfEachStartWhileALinkToAnInvoiceGoesAndItsReceiptIsQueuedAgain() {
        // One day in milliseconds: 86,400,000.
        val day = 24 * 60 * minute
        // The receipt, its photo at +3 min, and a bank statement and an invoice that are each two
        // days later.
        val (receiptId, photo, statement, invoice) = runBlocking {
            listOf(
                receipt("IMG_0001.jpg", t0),
                photo("IMG_0002.jpg", t0 + 3 * minute),
                document("statement.pdf", t0 + 2 * day, DocumentType.BANK_STATEMENT, "Bank statement\nStatement period: March\nOpening balance 100.00\nCafe 12.50\nClosing balance 87.50"),
                document("invoice.pdf", t0 + 2 * day, DocumentType.INVOICE, "Invoice\nBill to: Demo\nCafe 12.50"),
            )
        }
        runWorker()
        // The accounting mapping runs after association; the assertion below expects a bank
        // statement link from it.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<AccountingMappingWorker>(context).build().doWork() })
        runBlocking {
            save(receiptId, setOf(photo))
            // A link to an invoice, as an earlier version made it.
            db.associationDao().upsertAll(listOf(FileAssociationEntity(receiptId = receiptId, mediaId = invoice, status = AssociationStatus.CONFIRMED,
                score = 90, reason = "ACCOUNTING_INVOICE", createdAt = t0, updatedAt = t0, relationType = ReceiptAssociationLinker.ACCOUNTING_RELATION)))
        }
        // Every link except the invoice link must survive the migration unchanged.
        val kept = links(receiptId) - invoice
        // Two runs, so the migration must leave the same result when it is repeated on each start.
        repeat(2) { assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<LegacyMigrationWorker>(context).build().doWork() }) }

        assertEquals(kept, links(receiptId))
        assertEquals(AssociationStatus.CONFIRMED, kept[photo])
        runBlocking {
            assertTrue(db.associationDao().getOne(receiptId, statement)!!.reason.startsWith("ACCOUNTING_BANK_STATEMENT"))
            // After the invoice link is dropped, exactly one ASSOCIATE task is active again for
            // the receipt's source media.
            assertEquals(1, db.processingTaskDao().activeCountForMedia(sourceOf.getValue(receiptId), TaskType.ASSOCIATE))
        }
    }
}
