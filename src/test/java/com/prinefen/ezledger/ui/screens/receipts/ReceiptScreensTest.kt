/*
 * Robolectric tests of the receipt list, search and detail screens over the application's real
 * repository and database. Helpers write media, receipts and optional confirmed file links
 * straight into the database, each dated at noon in the app's configured zone. One test switches
 * the list filter through Compose state and compares the listed vendors, amounts and counts with
 * the expected rows. Another signs in to a local VendorApiServer to run a server-parsed search
 * from home, then makes the server unreachable to get a local parse. The last edits an amount on
 * the detail screen and reads it back from the database.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.repository.interpretReceiptSearch
import com.prinefen.ezledger.data.repository.signIn
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import com.prinefen.ezledger.util.formatMoney
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VendorApiServer

// The receipt screens over the real repository of the real application.
@RunWith(RobolectricTestRunner::class)
class ReceiptScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private val repository get() = app.container.repository
    /**
     * Read on each use from I18n's locale settings, so test dates follow the app's zone rather
     * than the JVM default.
     */
    private val zone get() = ZoneId.of(I18n.localeSettings().timeZoneId)

    // The application's database outlives each test; every test starts and ends with an empty one.
    @Before
    @After
    fun emptyDatabase() = runBlocking(Dispatchers.IO) { app.container.database.clearAllTables() }

    // A sign-in queues the post-login log: on this test's own WorkManager, where it waits.
    @Before
    fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /**
     * Gives the epoch millis of noon on the given day in the app zone, which keeps the instant
     * away from midnight, where day boundaries lie.
     */
    private fun at(day: LocalDate): Long = day.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * Every media row shares one uri; the nanoTime suffix keeps identity hashes distinct so
     * insertIgnore keeps each row.
     */
    private fun media(name: String): Long = runBlocking {
        app.container.database.mediaDao().insertIgnore(
            listOf(MediaFileEntity(identityHash = "$name-${System.nanoTime()}", uri = "content://media/external/images/media/0", displayName = name, mimeType = "image/jpeg", kind = MediaKind.IMAGE, isImported = true)),
        ).single()
    }

    /**
     * Inserts a CNY receipt whose source media is named after the vendor and returns the receipt
     * id. When linkedFile is given, a second media row is linked to the receipt as a CONFIRMED
     * association with score 90 and reason USER.
     */
    private fun receipt(vendor: String, amountMinor: Long, state: ReviewState, date: Long, subject: String = "", ocrText: String = "", linkedFile: String? = null): Long =
        runBlocking {
            val database = app.container.database
            val id = database.receiptDao().insert(
                ReceiptEntity(sourceMediaId = media("$vendor.jpg"), vendor = vendor, amountMinor = amountMinor, currency = "CNY", reviewState = state, receiptDate = date, subject = subject, ocrText = ocrText),
            )
            if (linkedFile != null) {
                database.associationDao().upsertAll(listOf(FileAssociationEntity(receiptId = id, mediaId = media(linkedFile), status = AssociationStatus.CONFIRMED, score = 90, reason = "USER", createdAt = 1, updatedAt = 1)))
            }
            id
        }

    /**
     * Waits up to 20 s for a node whose text matches exactly.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks without asserting, so it is also used to prove that a vendor or amount is absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachFilterAndThePlainSearchNarrowTheList() {
        val today = LocalDate.now(zone)
        // A pending receipt with a link counts as completed; the other pending one has none.
        receipt("Corner Coffee", 1250, ReviewState.ASSOCIATION_PENDING, at(today), linkedFile = "table.jpg")
        // withDayOfMonth(1).minusDays(1) is the last day of the previous month. For example, on
        // any 15th it gives the last day of the month before, so this receipt counts as HISTORY
        // and not as THIS_MONTH.
        receipt("Corner Coffee", 3000, ReviewState.NEEDS_CONFIRMATION, at(today.withDayOfMonth(1).minusDays(1)))
        receipt("Book Shop", 3000, ReviewState.ASSOCIATION_PENDING, at(today), subject = "Project")
        // A Compose state, so assigning a new code recomposes the screen with a new initialFilter.
        var filter by mutableStateOf("ALL")
        compose.setContent { EzLedgerTheme { ReceiptListScreen(repository, initialFilter = filter, onReceipt = {}) } }
        // All three receipts are listed before any filter is applied.
        waitFor(I18n.t("history.total_count", "count" to 3))

        // For each filter code, these are the vendor and amount rows the filter must leave. MANUAL
        // keeps only the NEEDS_CONFIRMATION receipt, COMPLETED keeps only the pending receipt that
        // has a link, and PROJECT keeps only the receipt with a subject.
        val expected = mapOf(
            "MANUAL" to listOf("Corner Coffee" to 3000L),
            "ASSOCIATION_PENDING" to listOf("Book Shop" to 3000L),
            "COMPLETED" to listOf("Corner Coffee" to 1250L),
            "THIS_MONTH" to listOf("Corner Coffee" to 1250L, "Book Shop" to 3000L),
            "HISTORY" to listOf("Corner Coffee" to 3000L),
            "PROJECT" to listOf("Book Shop" to 3000L),
        )
        for ((code, rows) in expected) {
            filter = code
            // The label key is the lowercased code; for example, THIS_MONTH reads
            // receipt.filter.this_month.
            val label = I18n.t("receipt.filter.${code.lowercase()}")
            waitFor(I18n.t("history.filtered_count", "filter" to label, "count" to rows.size))
            // Vendors are compared as sets, so two Corner Coffee rows count once; the filter code
            // is the failure message.
            assertEquals(code, rows.map { it.first }.toSet(), setOf("Corner Coffee", "Book Shop").filter(::shown).toSet())
            // Amounts are found by their formatted text; for example, 1250 minor units is looked
            // up as formatMoney(1250, "CNY").
            assertEquals(code, rows.map { it.second }.toSet(), setOf(1250L, 3000L).filter { shown(formatMoney(it, "CNY")) }.toSet())
        }

        filter = "ALL"
        // The words are typed in lowercase and in reverse order, and the count of 1 expects only
        // Book Shop to match.
        compose.onNode(hasSetTextAction()).performTextInput("shop book")
        waitFor(I18n.t("history.total_count", "count" to 1))
        compose.onNodeWithText("Book Shop").assertExists()
        // The field is cleared first, because performTextInput appends to what the field already
        // holds.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("bakery")
        // No seeded receipt contains bakery, so the empty state must show.
        waitFor(I18n.t("receipt.empty"))
    }

    @Test
    fun anAiSearchFromHomeListsWhatTheServerParsedAndAFailedParseFallsBackToTheWords() {
        // This server exists only in this test; the finally block stops it and clears the
        // property.
        val server = VendorApiServer.start(0, mapOf("demo" to "secret"), Files.createTempDirectory("api"))
        try {
            System.setProperty(ApiBase.PROPERTY, server.baseUrl())
            runBlocking { repository.signIn("demo", "secret") }
            // Monday of this week, minus one week, plus two days: the Wednesday of last week, at
            // noon in the zone.
            val lastWeek = at(LocalDate.now(zone).with(DayOfWeek.MONDAY).minusWeeks(1).plusDays(2))
            receipt("Corner Coffee", 1250, ReviewState.CONFIRMED, lastWeek)
            receipt("Corner Coffee", 800, ReviewState.CONFIRMED, lastWeek)
            receipt("Book Shop", 3000, ReviewState.CONFIRMED, lastWeek)
            // A receipt from the same vendor dated today, outside last week, which must be
            // excluded.
            receipt("Corner Coffee", 1500, ReviewState.CONFIRMED, at(LocalDate.now(zone)))
            compose.setContent { EzLedgerTheme { EzLedgerApp(repository, {}, { _, _ -> }) } }
            // With coffee as vendor, over 10 as more than 1000 minor units and last week as the
            // date range, only 1250 remains: 800 is too small, 3000 is another vendor and 1500 is
            // from this week.
            compose.onNode(hasSetTextAction()).performTextInput("coffee over 10 last week")
            compose.onNodeWithContentDescription(I18n.t("home.search")).performClick()

            waitFor(I18n.t("history.total_count", "count" to 1))
            // This banner shows that the server's parse, not the plain words, drove the list.
            compose.onNodeWithText(I18n.t("receipt.semantic_search_active")).assertExists()
            compose.onNodeWithText(formatMoney(1250, "CNY")).assertExists()
            listOf(800L, 3000L, 1500L).forEach { assertEquals(false, shown(formatMoney(it, "CNY"))) }

            // Points the API base at a port that does not answer, so interpretReceiptSearch cannot
            // reach the server.
            System.setProperty(ApiBase.PROPERTY, "https://127.0.0.1:1")
            val local = runBlocking { repository.interpretReceiptSearch("Book Shop") }
            // The fallback reports the parser as LOCAL and keeps the query text as the keywords.
            assertEquals("LOCAL" to "Book Shop", local.parser to local.keywords)
        } finally {
            server.stop()
            System.clearProperty(ApiBase.PROPERTY)
        }
    }

    @Test
    fun aReceiptOpensFromTheListShowsItsFieldsAndFilesAndASavedAmountIsListed() {
        // The OCR text must appear on the detail screen as written.
        val ocrText = "CORNER COFFEE LATTE 12.50 THANK YOU"
        val id = receipt("Corner Coffee", 1250, ReviewState.CONFIRMED, at(LocalDate.now(zone)), ocrText = ocrText, linkedFile = "table.jpg")
        compose.setContent { EzLedgerTheme { EzLedgerApp(repository, {}, { _, _ -> }) } }
        // The receipts brand button opens the list holding the one receipt.
        compose.onNodeWithContentDescription(I18n.t("brand.receipts")).performClick()
        waitFor(I18n.t("history.total_count", "count" to 1))
        // Lets the list settle before the amount row is clicked.
        compose.waitForIdle()
        compose.onNodeWithText(formatMoney(1250, "CNY")).performClick()

        waitFor(I18n.t("receipt.detail.title"))
        waitFor("table.jpg")
        waitFor("Corner Coffee.jpg")
        compose.onNodeWithText(ocrText).assertExists()
        compose.onNodeWithText(ReviewState.CONFIRMED.displayName).assertExists()
        // The editable field labelled with the amount label; 1250 minor units shows there as
        // 12.50.
        val amount = compose.onNode(hasSetTextAction() and hasText(I18n.t("receipt.detail.amount")))
        amount.assert(hasText("12.50"))
        amount.performTextClearance()
        compose.onNodeWithText(I18n.t("common.save")).performScrollTo().performClick()
        // An empty amount is refused with the invalid message, and the stored amount stays 1250.
        waitFor(I18n.t("receipt.detail.invalid"))
        assertEquals(1250L, runBlocking { app.container.database.receiptDao().observeById(id).first()!!.amountMinor })

        // 20.00 is stored as 2000 minor units.
        amount.performTextInput("20.00")
        compose.onNodeWithText(I18n.t("common.save")).performScrollTo().performClick()
        waitFor(I18n.t("receipt.detail.saved"))
        assertEquals(2000L, runBlocking { app.container.database.receiptDao().observeById(id).first()!!.amountMinor })

        compose.onNodeWithContentDescription(I18n.t("common.back")).performScrollTo().performClick()
        // Back on the list, the row shows the new amount.
        waitFor(formatMoney(2000, "CNY"))
    }
}
