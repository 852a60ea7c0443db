/*
 * Drives the cloud AI review through WorkScheduler, as the app does, with a local VendorApiServer,
 * the real application database and a test WorkManager. Tests seed media, OCR text, receipts and
 * CLOUD_AI tasks directly through DAOs, enqueue the work, and then call runQueuedWork to release
 * constraints and delays until a condition holds. Assertions read the requests the server
 * recorded, by route and JSON body, together with the database rows and shared preferences. Setup
 * points ApiBase.PROPERTY at the server and clears the cached runtime config before any test code
 * runs. Teardown cancels all work before it stops the server and clears the property and the
 * tables.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.repository.setAiSmartRecognitionEnabled
import com.prinefen.ezledger.data.repository.signIn
import com.prinefen.ezledger.ui.AiAnalysisNoticeBus
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VendorApiServer

// The cloud review started through WorkScheduler against the API stand-in, with the real application, its database and a
// test WorkManager.
@RunWith(RobolectricTestRunner::class)
class CloudAiWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * A getter, so each access goes through the application's container.
     */
    private val db get() = app.container.database
    /**
     * A new server is started for each test in start().
     */
    private lateinit var server: VendorApiServer

    @Before
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Port 0 lets the system pick a free port. The credential map holds the pair that signIn
        // uses in the signed-in tests.
        server = VendorApiServer.start(0, mapOf("demo" to "secret"), Files.createTempDirectory("stand-in"))
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
        // Cleared after the property is set, so the next config fetch asks the server just started
        // instead of using a cached answer.
        WpRuntimeConfigApi.clearCache()
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    // A drain still polling would go on into the next test.
    @After
    fun stop() {
        // result.get() blocks until the cancellation is recorded, which happens before the server
        // stops.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        server.stop()
        System.clearProperty(ApiBase.PROPERTY)
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    /**
     * Builds epoch milliseconds for a fixed year and month in the app's configured time zone, so
     * expected times match the zone the workers use.
     */
    private fun at(day: Int, hour: Int, minute: Int): Long =
        LocalDateTime.of(2024, 5, day, hour, minute).atZone(ZoneId.of(I18n.localeSettings().timeZoneId)).toInstant().toEpochMilli()

    /** An imported photo; with [text], OCR has read it, and with [receipt], it is that receipt's source. */
    private suspend fun media(name: String, takenAt: Long, text: String? = null, receipt: ReceiptEntity? = null): Long {
        // insertIgnore returns the new id. Using name.hashCode() in the URI gives each name its
        // own URI.
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(
                identityHash = name, uri = "content://media/external/images/media/${name.hashCode()}", displayName = name,
                mimeType = "image/jpeg", kind = MediaKind.IMAGE, isImported = true, relativePath = "DCIM/Camera/", sourceCreatedAt = takenAt,
            ),
        )).single()
        // Only media given OCR text get an analysis row and a CLOUD_AI task at priority 40, so
        // media without text are never sent on their own.
        if (text != null) {
            db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = id, extractedText = text))
            db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = id, type = TaskType.CLOUD_AI, priority = 40)))
        }
        // The receipt is tied to this media and carries its OCR text; a null text is stored as an
        // empty string.
        receipt?.let { db.receiptDao().insert(it.copy(sourceMediaId = id, ocrText = text.orEmpty())) }
        return id
    }

    /** Meets the constraints and delays of every queued one-time request, round after round, until [done]. */
    private fun runQueuedWork(done: suspend () -> Boolean) {
        // The test driver exists only after initializeTestWorkManager has run, which start() does.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // At most 150 rounds of 200 ms, about 30 seconds, before the test fails.
        repeat(150) {
            if (runBlocking { done() }) return
            // Periodic requests are left out, and runCatching keeps the loop going when a request
            // changed state between the query and the driver call.
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.periodicityInfo == null }
                .forEach { runCatching { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) } }
            Thread.sleep(200)
        }
        error("the queued work did not finish")
    }

    /**
     * Collects the OCR text sent with each analyze-document request, in the order the server
     * received them.
     */
    private fun analysedTexts() = server.received().filter { it["route"] == "/ai/analyze-document" }
        .map { (it["body"] as Map<*, *>)["local_ocr_text"] as String }

    /**
     * Raw SQL over journal_entry, mapping mediaId to journalType; a later row for the same mediaId
     * would replace an earlier one.
     */
    private fun journalTypes(): Map<Long, String> = db.openHelper.readableDatabase.query("SELECT mediaId, journalType FROM journal_entry").use {
        buildMap { while (it.moveToNext()) put(it.getLong(0), it.getString(1)) }
    }

    @Test
    fun signedInRunAppliesTheAnswerItsJournalHintAndAcknowledgesIt() = runBlocking {
        // Signs in with the pair the server was started with, so the cloud calls are authorised.
        app.container.repository.signIn("demo", "secret")
        val open = media(
            "JOB7_20240517-001.jpg", at(17, 15, 0),
            text = "Blue Bottle Coffee\n123 Main Street\n2024-05-17 15:02\nClient meeting\nTotal $12.50\nVisa ****1234",
            receipt = ReceiptEntity(sourceMediaId = 0, receiptDate = at(17, 15, 0)),
        )
        // Taken three minutes after the receipt photo, with no text and no receipt, so it gets no
        // task; it is expected to come back as an association of the receipt.
        val photo = media("JOB7_20240517-002.jpg", at(17, 15, 3))
        // A receipt the user confirmed: its fields are the user's.
        val confirmed = media(
            "IMG_0900.jpg", at(19, 12, 0), text = "Corner Deli\n9 Elm Road\n2024-05-19\nTotal $8.00",
            receipt = ReceiptEntity(sourceMediaId = 0, receiptDate = at(19, 12, 0), vendor = "My Cafe", amountMinor = 700, reviewState = ReviewState.CONFIRMED),
        )
        // UNDISPATCHED subscribes to the bus at once, before the work is enqueued, so the notice
        // cannot be emitted before anyone listens.
        val notice = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { AiAnalysisNoticeBus.events.first() }

        WorkScheduler.enqueueCloudAi(app)
        // Waits until the open receipt has a journal context and all three media have journal
        // entries.
        runQueuedWork { db.journalDao().getReceiptContext(db.receiptDao().getBySourceMediaId(open)!!.id) != null && journalTypes().size == 3 }

        withTimeout(5_000) { notice.await() }
        // The stand-in hints the client meeting as business: the Business journal shows it, the rest stays in the family one.
        assertEquals(mapOf(open to "BUSINESS", photo to "FAMILY", confirmed to "FAMILY"), journalTypes())
        val receipt = db.receiptDao().getBySourceMediaId(open)!!
        // The card suffix is read from the masked "****1234" line.
        assertEquals(listOf("Blue Bottle Coffee", "USD", "Card", "1234"), listOf(receipt.vendor, receipt.currency, receipt.paymentMethod, receipt.cardLast4))
        // "Total $12.50" becomes 12.50 × 100 = 1250 minor units.
        assertEquals(1250L, receipt.amountMinor)
        // The receipt date moves from the seeded 15:00 to the 15:02 given in the OCR text.
        assertEquals(at(17, 15, 2), receipt.receiptDate)
        val analysis = db.documentAnalysisDao().get(open)!!
        assertEquals(listOf(DocumentType.RECEIPT, ClassificationSource.CLOUD_AI), listOf(analysis.documentType, analysis.classificationSource))
        assertEquals("MEALS", analysis.userCategoryCode)
        val link = db.associationDao().getOne(receipt.id, photo)!!
        assertEquals(AssociationStatus.CONFIRMED to "AI", link.status to link.confirmedBy)
        val kept = db.receiptDao().getBySourceMediaId(confirmed)!!
        // The confirmed receipt keeps the user's vendor and 700, not the 800 in its OCR text.
        assertEquals("My Cafe" to 700L, kept.vendor to kept.amountMinor)
        assertEquals(0L, db.processingTaskDao().activeCount(TaskType.CLOUD_AI))

        val received = server.received()
        val analysed = analysedTexts()
        assertTrue(analysed.any { it.startsWith("Blue Bottle Coffee") } && analysed.any { it.startsWith("Corner Deli") })
        val acks = received.filter { it["route"] == "/ai/apply-result" }.map { it["body"] as Map<*, *> }
        // Two acknowledgements are sent, one for each analysed receipt.
        assertEquals(2, acks.size)
        val ackOfOpen = acks.single { it["media_uid"] == "JOB7_20240517-001.jpg" }
        assertTrue((ackOfOpen["field_changes_applied"] as List<*>).containsAll(listOf("vendor", "amount", "receipt_date")))
        // The photo's media id is reported as the attached association.
        assertEquals(listOf(photo), (ackOfOpen["association_ids_attached"] as List<*>).map { (it as Number).toLong() })
        val ackOfConfirmed = acks.single { it["media_uid"] == "IMG_0900.jpg" }
        assertEquals(emptyList<Any>(), ackOfConfirmed["field_changes_applied"])
        // The confirmed receipt reports no field changes and lists its fields as locked.
        assertTrue("fields" in ackOfConfirmed["locked_sections"] as List<*>)
        // Once sent, the acknowledgements no longer wait in the ai_apply_receipt outbox.
        assertNull(db.openHelper.readableDatabase.query("SELECT id FROM ai_apply_receipt").use { if (it.moveToFirst()) it.getLong(0) else null })
    }

    @Test
    fun signedOutRefusalHoldsTheTasksAndSchedulesTheResume() = runBlocking {
        // No sign-in happens in this test, so the cloud call is refused.
        media("IMG_0100.jpg", at(17, 9, 0), text = "Blue Bottle Coffee\nTotal $4.00")
        val before = System.currentTimeMillis()
        val gate = app.getSharedPreferences("ezledger_prelogin_ai_gate", Context.MODE_PRIVATE)

        WorkScheduler.enqueueCloudAi(app)
        // Waits until the worker has written a hold time into the pre-login gate preferences.
        runQueuedWork { gate.getLong("auth_hold_until", 0L) > 0L }

        // The refused task stays ready instead of being dropped.
        assertEquals(1L, db.processingTaskDao().readyCount(TaskType.CLOUD_AI))
        // The hold lasts at least 15 × 60_000 = 900_000 ms past the test's start.
        assertTrue(gate.getLong("auth_hold_until", 0L) >= before + 15 * 60_000L)
        // While the hold lasts, a new start waits for its end too.
        WorkScheduler.enqueueCloudAi(app)
        // The second enqueue adds no new cloud run: the unique cloud work still holds just the one
        // succeeded run.
        val cloud = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-cloud-ai").get()
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), cloud.map { it.state })
        // The resume request is still ENQUEUED, waiting for the end of the hold.
        val resume = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-cloud-ai-auth-resume").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, resume.state)
    }

    @Test
    fun onceLocalWorkIsDoneAPhotoWithoutReceiptGoesToTheCloudOnlyWithSmartRecognitionOn() = runBlocking {
        app.container.repository.signIn("demo", "secret")
        // The photo has text but no receipt and no queued task, so any cloud call must come from
        // the drain.
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(identityHash = "IMG_0200.jpg", uri = "content://media/external/images/media/200", displayName = "IMG_0200.jpg",
                mimeType = "image/jpeg", kind = MediaKind.IMAGE, isImported = true, sourceCreatedAt = at(18, 9, 0)),
        )).single()
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = id, extractedText = "Office Depot\n2024-05-18\nPaper $23.40\nTotal $23.40"))
        val drains = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-pipeline-drain-v2").get() }

        // With smart recognition off, the drain ends without a CLOUD_AI task and without any
        // analyze request.
        app.container.repository.setAiSmartRecognitionEnabled(false)
        WorkScheduler.enqueuePipelineDrain(app, startKeepAlive = false)
        runQueuedWork { drains().any { it.state == WorkInfo.State.SUCCEEDED } }
        assertEquals(0L, db.processingTaskDao().activeCount(TaskType.CLOUD_AI))
        assertEquals(emptyList<String>(), analysedTexts())

        app.container.repository.setAiSmartRecognitionEnabled(true)
        WorkScheduler.enqueuePipelineDrain(app, startKeepAlive = false)
        runQueuedWork { db.receiptDao().getBySourceMediaId(id) != null }
        // "Total $23.40" becomes 2340 minor units.
        assertEquals("Office Depot" to 2340L, db.receiptDao().getBySourceMediaId(id)!!.let { it.vendor to it.amountMinor })
        assertTrue(analysedTexts().single().startsWith("Office Depot"))
    }

    @Test
    fun theOutboxSendsTheWaitingAcknowledgements() = runBlocking {
        app.container.repository.signIn("demo", "secret")
        // Seeds one pending acknowledgement for the signed-in user, aimed at this server's
        // apply-result route, with zero attempts.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO ai_apply_receipt (userId, endpoint, ackUid, payload, attempts, lastError, createdAt) VALUES (?, ?, 'ack-1', ?, 0, '', 0)",
            arrayOf<Any>(app.container.repository.authSession.value.user.id, server.baseUrl() + "/ai/apply-result", "{\"ack_uid\":\"ack-1\"}"),
        )

        WorkScheduler.enqueueAiApplyOutbox(app)
        // Waits for the outbox worker to post it, and the next line checks the sent ack_uid.
        runQueuedWork { server.received().any { it["route"] == "/ai/apply-result" } }

        assertEquals("ack-1", (server.received().single { it["route"] == "/ai/apply-result" }["body"] as Map<*, *>)["ack_uid"])
    }
}
