/*
 * Compose tests of the import screen over the app's database on a phone-sized screen. They cover
 * the photo tab and a type change, the receipt tab's paging at twenty receipts a page, and
 * importing through the folder picker, which a test MediaStore provider backs with a temporary
 * folder. Before each test the tables are cleared and a fresh synchronous WorkManager is
 * installed. Media rows are inserted through the DAO, and their creation times set the card order.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MediaStoreFolderProvider

// The import screen over the app's real database, filled through its DAOs, on a phone-sized screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ImportScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * Getters, so each access reads the container of the current application.
     */
    private val repository get() = app.container.repository
    private val database get() = app.container.database

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { database.clearAllTables() }

    // An import queues the pipeline's work: on this test's own WorkManager, not one an earlier test left.
    @Before
    fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /**
     * identityHash and the URI both come from the name; the receipt test sets fileUid to R01..R21
     * and expects it in the card titles.
     */
    private fun media(name: String, createdAt: Long, fileUid: String = "", kind: MediaKind = MediaKind.IMAGE): Long = runBlocking {
        database.mediaDao().insertIgnore(
            listOf(
                MediaFileEntity(
                    identityHash = name, fileUid = fileUid, uri = "content://media/external/images/media/$name",
                    displayName = name, mimeType = "image/jpeg", kind = kind, sourceCreatedAt = createdAt, isImported = true,
                ),
            ),
        ).single()
    }

    /**
     * Wraps the screen in the app theme and ignores receipt clicks.
     */
    private fun show(tab: ImportTab) = compose.setContent {
        EzLedgerTheme { ImportScreen(repository, initialTab = tab, onReceipt = {}) }
    }

    /**
     * Matches the exact text, unlike the substring waits in the other screen tests.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun thePhotoTabListsImportedPhotosAndATypeChangeMovesOneToBills() {
        // beach.jpg has the later creation time, so its card is the newest and comes first.
        media("beach.jpg", createdAt = 2_000_000L)
        media("menu.jpg", createdAt = 1_000_000L)
        show(ImportTab.IMAGE)
        // The tab counter shows both seeded photos.
        waitFor("照片 · 2")
        waitFor("menu.jpg")
        compose.onAllNodesWithText("menu.jpg")[0].assertExists()

        // The newest card comes first; its preview opens the preview dialog, whose button changes the type.
        compose.onAllNodesWithText("IMG")[0].performClick()
        waitFor(I18n.t("common.modify"))
        compose.onNodeWithText(I18n.t("common.modify")).performClick()
        waitFor("账单")
        compose.onNodeWithText("账单").performClick()
        compose.onNodeWithText(I18n.t("common.ok")).performClick()
        // The bill counter reaching 1 marks the change as saved.
        waitFor("账单 · 1")
        // Once the change is saved the preview shows the file again, as it now stands (a close that came
        // before that is followed by it): closed until it stays closed.
        compose.waitUntil(20_000) {
            // The also block clicks close whenever a dialog is open; the condition holds only on a
            // pass that finds no close button and no beach.jpg node.
            compose.onAllNodesWithText(I18n.t("common.close")).fetchSemanticsNodes().isNotEmpty().also { open ->
                if (open) compose.onNodeWithText(I18n.t("common.close")).performClick()
            }.not() && compose.onAllNodesWithText("beach.jpg").fetchSemanticsNodes().isEmpty()
        }

        // The photo counter drops to 1 and beach.jpg leaves the photo tab.
        waitFor("照片 · 1")
        waitGone("beach.jpg")
        compose.onNodeWithText("账单 · 1").performClick()
        waitFor("beach.jpg")
    }

    @Test
    fun theReceiptTabShowsTwentyReceiptsAPageAndTheRestOnTheNext() {
        // Twenty-one confirmed receipts, with receipt dates one day (86 400 000 ms) apart and
        // amounts 100 to 2 100 minor units; %02d pads the labels to R01..R21.
        runBlocking {
            (1..21).forEach { n ->
                val mediaId = media("r$n.jpg", createdAt = 0L, fileUid = "R%02d".format(n))
                database.receiptDao().insertUnfenced(
                    ReceiptEntity(sourceMediaId = mediaId, receiptDate = n * 86_400_000L, amountMinor = 100L * n, reviewState = ReviewState.CONFIRMED),
                )
            }
        }
        show(ImportTab.RECEIPT)
        // The first node that can scroll to an index is taken as the grid.
        val grid = compose.onAllNodes(hasScrollToIndexAction())[0]
        // R21, the latest receipt date, shows on the first page, so receipts run newest first.
        waitFor("票据 R21")
        // Six header rows, the page's twenty cards, then the pager.
        grid.performScrollToIndex(26)
        // 21 receipts at 20 a page give page 1 of 2.
        compose.onNodeWithText("${I18n.t("pagination.page_number", "page" to 1)} / 2").assertExists()
        compose.onNodeWithText("›").performClick()
        // Index 6 is the first card after the header rows, here the lone card of page 2.
        grid.performScrollToIndex(6)
        waitFor("票据 R01")
        waitGone("票据 R21")
    }

    @Test
    fun filesTickedInThePickerAreImportedIntoTheTab() {
        val storage = temp.newFolder("storage")
        // The file holds 4 000 bytes counting up from 0; only its name and folder matter to the
        // picker.
        File(storage, "DCIM/Camera/IMG_0001.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4_000) { it.toByte() }) }
        // Serves the temporary storage folder as media store content for the picker.
        MediaStoreFolderProvider.install(app, storage)
        show(ImportTab.IMAGE)
        compose.onNodeWithText(I18n.t("import.click_upload_image")).performClick()
        waitFor("IMG_0001.jpg")
        compose.onAllNodesWithText("IMG_0001.jpg")[0].performClick()
        // The import button's label carries the ticked count, here 1.
        compose.onNodeWithText(I18n.t("picker.import", "count" to 1)).performClick()
        // The photo counter shows the one imported file.
        waitFor("照片 · 1")
        waitFor("IMG_0001.jpg")
    }
}
