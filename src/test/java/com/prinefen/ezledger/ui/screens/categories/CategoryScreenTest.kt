/*
 * Compose tests of the categories, material detail and statistics screens. They seed the app's
 * Room database directly through its DAOs and clear every table before each test. The helpers
 * insert media files, analyses and receipts and return each new row id, so later rows can point at
 * it. Each test composes a screen and waits for the seeded text to appear. It then clicks through
 * and checks both the folders or totals on screen and the database flags the actions set.
 */
package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen
import com.prinefen.ezledger.ui.screens.statistics.StatisticsScreen
import com.prinefen.ezledger.util.formatMoney
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The categories, material detail and statistics screens over the real repository of the application.
// A screen large enough that every folder and tab chip is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h3000dp")
class CategoryScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * Getters, so each access reads the container of the current application.
     */
    private val repository get() = app.container.repository
    private val database get() = repository.database

    /**
     * Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher.
     */
    @Before
    fun setUp() = runBlocking(Dispatchers.IO) { database.clearAllTables() }

    /**
     * identityHash is set to the name, so every seeded file in a test gets its own name;
     * insertIgnore returns one id per row and single takes it.
     */
    private fun file(name: String, kind: MediaKind = MediaKind.IMAGE): Long = runBlocking {
        database.mediaDao().insertIgnore(
            listOf(MediaFileEntity(identityHash = name, uri = "content://test/$name", displayName = name, mimeType = "image/jpeg", kind = kind, isImported = true)),
        ).single()
    }

    /**
     * Stores a taxonomy code or comma-separated visual labels for one media row.
     */
    private fun analysis(mediaId: Long, code: String = "", labels: String = "") = runBlocking {
        database.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = mediaId, businessCategoryCode = code, localVisualLabels = labels))
    }

    /**
     * Each receipt gets its own source image named after the vendor.
     */
    private fun receipt(vendor: String, amountMinor: Long, currency: String, state: ReviewState = ReviewState.CONFIRMED) = runBlocking {
        database.receiptDao().insert(ReceiptEntity(sourceMediaId = file("$vendor.jpg"), vendor = vendor, amountMinor = amountMinor, currency = currency, reviewState = state))
    }

    /**
     * Matches substrings, so text inside a longer label also counts.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun photosFallIntoTheFoldersTheirCodeAndLabelsName() {
        analysis(file("hotel.jpg"), code = "TRAVEL_HOTEL")
        analysis(file("kid.jpg"), labels = "person, smile")
        analysis(file("receipt-box.jpg"), code = "PHOTO_PURCHASED_ITEM")
        val discarded = file("copy.jpg")
        // The DISCARDED duplicate state on its image analysis is what keeps this file out of every
        // folder.
        runBlocking { database.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = discarded, duplicateState = DuplicateState.DISCARDED)) }

        compose.setContent { CategoryScreen(repository, initialTab = ImportTab.IMAGE, onReceipt = {}) }
        waitForText("hotel.jpg")
        // Keyword rule, visual-label rule, exact taxonomy code; the discarded duplicate is in no folder.
        compose.onNodeWithText("出行地点").assertExists()
        compose.onNodeWithText("家庭生活").assertExists()
        compose.onNodeWithText("购买物品").assertExists()
        // No seeded photo maps to this folder, so it is not shown.
        compose.onNodeWithText("其他照片").assertDoesNotExist()
        compose.onAllNodesWithText("copy.jpg").fetchSemanticsNodes().let { check(it.isEmpty()) { "discarded duplicate listed" } }
    }

    @Test
    fun aTypeChangedOnTheMaterialPageMovesTheFileToThatCategory() {
        file("invoice-photo.jpg")
        // Observable state switches between the category list and the material page inside one
        // setContent, as navigation would.
        var openMaterial by mutableStateOf<Long?>(null)
        compose.setContent {
            val mediaId = openMaterial
            if (mediaId == null) CategoryScreen(repository, initialTab = ImportTab.IMAGE, onReceipt = {}, onMaterial = { openMaterial = it })
            else MaterialDetailScreen(repository, mediaId, onBack = { openMaterial = null })
        }
        waitForText("invoice-photo.jpg")
        // The card's title (after the placeholder thumbnail's) opens the material page.
        compose.onAllNodesWithText("invoice-photo.jpg", useUnmergedTree = true).onLast().performClick()
        // The button is enabled once the file's current type is known.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(I18n.t("import.change_file_type")) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(I18n.t("import.change_file_type")).performClick()
        // Waits for the type list to show BILL before choosing it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(MaterialType.BILL.label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(MaterialType.BILL.label).performClick()
        compose.onNodeWithText(I18n.t("common.ok")).performClick()
        // Waits until the question text is gone before checking the page.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(I18n.t("import.select_file_type_question")).fetchSemanticsNodes().isEmpty() }
        waitForText(MaterialType.BILL.label)
        // The back label carries the ‹ prefix, so the full string is matched.
        compose.onNodeWithText("‹ ${I18n.t("common.back")}").performClick()

        // Back on the photo tab the file is gone; the bill tab lists it in its pending folder.
        waitForText(I18n.t("category.tab_bill"))
        // The photo tab no longer lists the file.
        compose.onAllNodesWithText("invoice-photo.jpg").fetchSemanticsNodes().let { check(it.isEmpty()) { "file still a photo" } }
        compose.onNodeWithText(I18n.t("category.tab_bill")).performClick()
        waitForText("invoice-photo.jpg")
        compose.onNodeWithText("待归类账单").assertExists()
    }

    @Test
    fun aFileDeletedFromItsFolderOrFromTheWatermarkPageLeavesTheLedger() {
        // Only the video is listed on the video tab, and onNodeWithContentDescription requires
        // exactly one match, so the one delete button belongs to it.
        val video = file("site-visit.mp4", MediaKind.VIDEO)
        val stamped = file("stamped.jpg")
        // Evidence with this source and text is what puts the image on the watermark tab.
        runBlocking { database.watermarkEvidenceDao().upsert(WatermarkEvidenceEntity(mediaId = stamped, source = "LOCAL_SPATIAL_OCR", text = "2024-05-17 14:32 West Lake")) }
        compose.setContent { CategoryScreen(repository, initialTab = ImportTab.VIDEO, onReceipt = {}) }
        waitForText("site-visit.mp4")
        compose.onNodeWithContentDescription(I18n.t("common.delete")).performClick()
        waitForText(I18n.t("category.empty_default"))
        // Deletion only flags the row: getById still finds it, with isDeleted set.
        check(runBlocking { database.mediaDao().getById(video)!!.isDeleted })

        compose.onNodeWithText(I18n.t("category.tab_watermark")).performClick()
        waitForText("West Lake")
        compose.onNodeWithContentDescription(I18n.t("common.delete")).performClick()
        waitForText("暂无符合标准的水印证据")
        check(runBlocking { database.mediaDao().getById(stamped)!!.isDeleted })
    }

    @Test
    fun statisticsTotalTheRecognizedReceiptsPerCurrencyAndHideWithTheBusinessData() {
        // Amounts are in minor units: 1 250 + 2 000 = 3 250 USD, while the NOT_RECEIPT row of 9
        // 900 is left out of both the count of 3 and the total.
        receipt("Cafe", 1_250, "USD")
        receipt("Taxi", 2_000, "USD")
        receipt("Noodles", 3_800, "CNY")
        receipt("Not a receipt", 9_900, "USD", ReviewState.NOT_RECEIPT)
        var visible by mutableStateOf(true)
        compose.setContent { StatisticsScreen(repository, businessDataVisible = visible) }

        waitForText(I18n.t("history.total_count", "count" to 3))
        compose.onNodeWithText(formatMoney(3_250, "USD")).assertExists()
        compose.onNodeWithText(formatMoney(3_800, "CNY")).assertExists()

        // Changing the state recomposes the screen, which swaps the totals for the hidden-data
        // notice.
        visible = false
        compose.onNodeWithText(I18n.t("home.business_hidden")).assertExists()
        compose.onNodeWithText(formatMoney(3_250, "USD")).assertDoesNotExist()
    }
}
