/*
 * Launches MainActivity through an Android Compose rule and checks the first start. It must reach
 * Home with the bottom bar, mark the language as selected, and leave AI smart recognition off.
 * After a recreate it must return to Home without showing the local-test preparation text.
 */
package com.prinefen.ezledger

import android.util.Log
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.core.i18n.I18n
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /**
     * The watcher's starting hook runs before the activity launches. It adds the shared-storage
     * directory the activity checks and installs a synchronous test WorkManager.
     */
    private val workManager = object : TestWatcher() {
        override fun starting(description: Description) {
            // The device's shared storage, which MainActivity's all-files-access check reads.
            org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0")
            WorkManagerTestInitHelper.initializeTestWorkManager(
                ApplicationProvider.getApplicationContext(),
                Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build(),
            )
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The RuleChain makes the watcher the outer rule, so its setup completes before the Compose
     * rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(workManager).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theFirstStartShowsHomeAndASecondStartGoesStraightThere() {
        waitForText(I18n.t("home.title"))
        compose.onNodeWithText(I18n.t("nav.more")).assertIsDisplayed()
        val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
        assertTrue(app.container.preferences.settings.value.languageSelected)
        assertFalse(app.container.preferences.settings.value.aiSmartRecognitionEnabled)
        // Advances Compose's clock 4 seconds before the recreate, letting any pending delay of up
        // to that length on that clock elapse.
        compose.mainClock.advanceTimeBy(4_000)
        compose.activityRule.scenario.recreate()
        waitForText(I18n.t("home.title"))
        // On the second start the local-test preparation text must never be shown.
        assertTrue(compose.onAllNodesWithText("正在准备本地测试环境…").fetchSemanticsNodes().isEmpty())
    }
}
