/*
 * Robolectric UI test that runs the full app from the journal into a receipt import limited to one
 * day. It writes two confirmed receipts on consecutive days straight into the application's
 * database. It then opens the journal, picks the first day and follows that day's receipt count
 * into the import list. Scrolling the list shows whether a row exists: only the chosen day's
 * receipt must be reachable there. After another top-level navigation, both receipts must be
 * reachable again. The helpers and the screens go through the same application container, so they
 * see the same rows.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalLinkedImportTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The real application: its container gives the helpers their database and gives EzLedgerApp
     * its repository.
     */
    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()

    /**
     * Returns epoch millis for a day of the current month at a whole hour, in the default time
     * zone, with minutes and smaller fields zeroed. For example, day(3, 9) is 09:00 on the 3rd,
     * and day(3) is midnight of the 3rd, the value the journal heading is formatted from.
     */
    private fun day(dayOfMonth: Int, hour: Int = 0): Long =
        Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Inserts an imported image media row and a confirmed receipt for 500 minor units EUR that
     * points to it. The nanoTime suffix keeps identity hashes distinct, so insertIgnore does not
     * drop a second row, and single() takes the one returned id.
     */
    private fun receipt(vendor: String, date: Long) = runBlocking {
        val database = app.container.database
        val mediaId = database.mediaDao().insertIgnore(listOf(
            MediaFileEntity(identityHash = "$vendor-${System.nanoTime()}", uri = "content://media/$vendor", displayName = "$vendor.jpg", mimeType = "image/jpeg", kind = MediaKind.IMAGE, isImported = true, discoveredAt = date),
        )).single()
        database.receiptDao().insert(ReceiptEntity(sourceMediaId = mediaId, vendor = vendor, amountMinor = 500, currency = "EUR", receiptDate = date, reviewState = ReviewState.CONFIRMED))
    }

    // Scrolls the import list (the screen's vertical grid) to a row with the text, if it has one.
    private fun reaches(text: String) = runCatching {
        // runCatching turns a failed scroll, when no row matches, into false. The first node that
        // has a scroll-to-node action is the one scrolled.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, so polling this never
     * throws, unlike an assertion.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun importForADayShowsThatDayOnlyUntilTheNextTopLevelMove() {
        receipt("Bakery Third", day(3, 9))
        receipt("Florist Fourth", day(4, 9))
        compose.setContent { EzLedgerTheme { EzLedgerApp(app.container.repository, {}, { _, _ -> }) } }
        compose.onNodeWithText(I18n.t("nav.journal")).performClick()
        // The journal loads asynchronously, so this waits up to 20 s for the heading of the 3rd,
        // formatted with the same formatter the screen uses.
        compose.waitUntil(20_000) { shows(LocalizedFormatters.dateWithWeekday(day(3))) }
        // Invokes the heading's click action directly through semantics.
        compose.onNodeWithText(LocalizedFormatters.dateWithWeekday(day(3)), substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { shows("Bakery Third") }
        // The receipt count shown for that day, here 1, is the way into the scoped import list.
        compose.onNodeWithText("${I18n.t("journal.receipts")} 1").performClick()
        // The import list holds that day's receipt only.
        compose.waitUntil(20_000) { reaches("Bakery Third") }
        // This is checked only after Bakery Third has been reached, so the list has loaded before
        // the absence is asserted.
        assertFalse(reaches("Florist Fourth"))

        // Any other top-level move drops the scope: the receipt tab lists every receipt again.
        compose.onNodeWithText(I18n.t("nav.journal")).performClick()
        // More than one node can carry the receipts label, so the first one is clicked.
        compose.onAllNodesWithText(I18n.t("nav.receipts")).onFirst().performClick()
        compose.waitUntil(20_000) { reaches("Florist Fourth") }
        // Bakery Third must come back as well, which shows the scope was dropped rather than
        // switched to the other day.
        assertTrue(reaches("Bakery Third"))
    }
}
