/*
 * Drives the app shell EzLedgerApp over the real application container: rows written straight into
 * its Room database must show on Home, the watermark entry must open its page with the bottom bar
 * still there, the top bar's smart-recognize action must follow its setting and queue a cloud
 * task, and a language and region saved in settings must be read back by a fresh container. Each
 * test seeds data first, then sets content and polls with waitUntil for up to 20 seconds, because
 * the repository delivers its data asynchronously rather than on the first composition.
 */
package com.prinefen.ezledger

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.repository.setShowSmartRecognizeUnclassifiedImports
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.screens.settings.LanguageSettingsScreen
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import com.prinefen.ezledger.util.formatMoney
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs with the real EzLedgerApplication of the manifest and its container.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * createComposeRule hosts the content in a plain activity, so MainActivity never starts and
     * each test composes the shell or a screen itself.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * The Robolectric application is the manifest's EzLedgerApplication, so the container here is
     * the same database, repository and preferences the composed UI reads.
     */
    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()

    @Test
    fun homeShowsTheReceiptsTheRepositoryHolds() {
        // Writes go to the database directly, leaving the repository to pick them up the way it
        // would pick up the app's own writes.
        val database = app.container.database
        runBlocking {
            // insertIgnore returns the ids of the inserted rows; single() takes the one id, which
            // the receipt then references as its sourceMediaId.
            val mediaId = database.mediaDao().insertIgnore(
                listOf(
                    MediaFileEntity(
                        identityHash = "home-${System.nanoTime()}", uri = "content://media/external/images/media/7",
                        displayName = "receipt.jpg", mimeType = "image/jpeg", kind = MediaKind.IMAGE, isImported = true,
                        importedAt = System.currentTimeMillis(),
                    ),
                ),
            ).single()
            // amountMinor is in minor units, so 1250 is 12.50 CNY; receiptDate 86_400_000 ms is
            // one day after the epoch, which is why the photos tile, counting by date, leaves this
            // receipt out.
            database.receiptDao().insert(
                ReceiptEntity(
                    sourceMediaId = mediaId, vendor = "Corner Cafe", amountMinor = 1250, currency = "CNY", receiptDate = 86_400_000L,
                    reviewState = ReviewState.CONFIRMED,
                ),
            )
        }
        // The two lambdas are callbacks the shell takes; here they do nothing.
        compose.setContent { EzLedgerTheme { EzLedgerApp(app.container.repository, {}, { _, _ -> }) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Corner Cafe").fetchSemanticsNodes().isNotEmpty() }
        // The expected amount is built with formatMoney instead of a literal, so the assertion
        // follows that function's formatting.
        compose.onNodeWithText(formatMoney(1250, "CNY")).assertExists()
        // Imported today, dated long ago: the receipts tile counts it, the photos tile (by its date) does not.
        compose.onNodeWithText("1 / 1").assertExists()
    }

    @Test
    fun homesWatermarkEntryOpensTheWatermarkPageWithTheBottomBar() {
        compose.setContent { EzLedgerTheme { EzLedgerApp(app.container.repository, {}, { _, _ -> }) } }
        // Labels are looked up through I18n.t, so these assertions hold in whatever language is
        // current.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(I18n.t("home.watermark_items")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(I18n.t("home.watermark_items")).performScrollTo().performClick()
        // Nothing watermark-related is seeded, so the page shows its empty-state text, matched
        // here literally.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("暂无符合标准的水印证据").fetchSemanticsNodes().isNotEmpty() }
        // The bottom bar's More item must stay displayed on the watermark page.
        compose.onNodeWithText(I18n.t("nav.more")).assertIsDisplayed()
    }

    @Test
    fun theTopBarOffersSmartRecognitionForUnsortedImportsOnlyWhenItsSettingIsOn() {
        val database = app.container.database
        // The media row is imported and gets a DocumentAnalysisEntity holding only its mediaId,
        // which makes it the unsorted import the top-bar action works on.
        val mediaId = runBlocking {
            database.mediaDao().insertIgnore(
                listOf(
                    MediaFileEntity(
                        identityHash = "unsorted-${System.nanoTime()}", uri = "content://media/external/images/media/8",
                        displayName = "unsorted.jpg", mimeType = "image/jpeg", kind = MediaKind.IMAGE, isImported = true,
                    ),
                ),
            ).single().also { database.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = it)) }
        }
        compose.setContent { EzLedgerTheme { EzLedgerApp(app.container.repository, {}, { _, _ -> }) } }
        val button = I18n.t("brand.smart_recognize_unclassified")
        // Waiting for the OCR action first ensures the top bar is composed; without it, the
        // absence check below would pass trivially.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(I18n.t("brand.ocr")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithContentDescription(button).fetchSemanticsNodes().isEmpty())

        // The setting is changed only through the repository; the top bar must react on its own,
        // with no further action from the test.
        runBlocking { app.container.repository.setShowSmartRecognizeUnclassifiedImports(true) }
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(button).performClick()
        // The click must leave exactly one active CLOUD_AI task for that media; it is polled
        // because queueing happens after the click returns.
        compose.waitUntil(20_000) { runBlocking { database.processingTaskDao().activeCountForMedia(mediaId, TaskType.CLOUD_AI) } == 1 }
    }

    @Test
    fun aLanguageAndRegionSavedInSettingsSurviveARestart() {
        val repository = app.container.repository
        // Because reopened is Compose state, flipping it swaps the settings screen for the whole
        // shell, composed from scratch.
        var reopened by mutableStateOf(false)
        compose.setContent {
            EzLedgerTheme {
                if (reopened) EzLedgerApp(repository, {}, { _, _ -> })
                else LanguageSettingsScreen(repository, app.container.preferences.settings.value.localeSettings, onBack = {})
            }
        }
        compose.onNodeWithText(I18n.t("language.option.zh_cn")).performClick()
        // The choice previews at once, so the region and the button read in Chinese now.
        compose.onNodeWithText("日本").performScrollTo().performClick()
        compose.onNodeWithText("保存").performClick()
        // Saving completes asynchronously; the live settings flow shows zh-CN once it has.
        compose.waitUntil(20_000) { app.container.preferences.settings.value.localeSettings.languageCode == "zh-CN" }

        // A second AppContainer over the same application reads preferences back from storage, as
        // a restarted process would; the time zone Asia/Tokyo follows from the chosen region,
        // since no time zone was picked.
        val restarted = AppContainer(app).preferences.settings.value
        assertEquals("zh-CN", restarted.localeSettings.languageCode)
        assertEquals("JP", restarted.localeSettings.regionCode)
        assertEquals("Asia/Tokyo", restarted.localeSettings.timeZoneId)
        assertTrue(restarted.languageSelected)
        // The shell composed afresh, as after an activity restart: Home, the top bar and the bottom bar read in Chinese.
        compose.runOnIdle { reopened = true }
        // Home's Chinese title is awaited first; the top-bar and bottom-bar texts are then checked
        // at once.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("概览").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("一秒记账").assertExists()
        compose.onNodeWithText("首页").assertExists()
    }
}
