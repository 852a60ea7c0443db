/*
 * Robolectric tests of signing in to the app user API, served by a local VendorApiServer. Before
 * each test, a fresh test WorkManager is set up and a server starts on a free port with one known
 * account. The server's base URL reaches the client through the ApiBase system property, and
 * teardown stops the server and clears the property. One test goes through the UI from the OCR
 * button to the resumed import, then checks the stored session through a new AppContainer. The
 * other tests drive password change and sign-out through repository calls, and check that a smart
 * recognition setting persists.
 */
package com.prinefen.ezledger.ui.screens.more

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.AppContainer
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.auth.AppUserApi
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.changePassword
import com.prinefen.ezledger.data.repository.signIn
import com.prinefen.ezledger.data.repository.signOut
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VendorApiServer

// Signs in against the vendor API stand-in, started inside the Robolectric sandbox so that it
// speaks the same TLS as the client.
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The real application, whose container is shared by the repository, the preferences and the
     * screens.
     */
    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * A getter, so each use reads the container's repository at that moment.
     */
    private val repository get() = app.container.repository
    /**
     * Started before each test and stopped after it.
     */
    private lateinit var server: VendorApiServer

    @Before
    fun startServer() {
        // A sign-in queues the post-login log: on this test's own WorkManager, where it waits.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Port 0 lets the server pick a free port. The map holds the only accepted user name and
        // password, and the server is given the rule's temporary folder.
        server = VendorApiServer.start(0, mapOf("demo" to "secret"), folder.root.toPath())
        // Every sign-in in these tests reaches the server through this property.
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so that later tests do not inherit this server's address.
        System.clearProperty(ApiBase.PROPERTY)
    }

    /**
     * Polls up to 10 s for a node whose text matches exactly; fetchSemanticsNodes does not throw
     * while none exists.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theOcrButtonSignsInAtMoreRefusingAWrongPasswordThenResumesTheImportAndKeepsTheSession() {
        // Holds the arguments of the import callback passed to EzLedgerApp. It stays null until
        // the app resumes the import.
        var resumed: Pair<Set<MediaKind>, Boolean>? = null
        compose.setContent { EzLedgerTheme { EzLedgerApp(repository, {}, { kinds, explicit -> resumed = kinds to explicit }) } }
        // Tapping OCR while signed out leads to the sign-in prompt on the More page.
        compose.onNodeWithContentDescription(I18n.t("brand.ocr")).performClick()
        compose.onNodeWithText(I18n.t("more.sign_in_to_import")).assertIsDisplayed()

        compose.onNodeWithText(I18n.t("more.username")).performTextInput("demo")
        compose.onNodeWithText(I18n.t("more.password")).performTextInput("wrong")
        // The button is scrolled into view before it is clicked.
        compose.onNodeWithText(I18n.t("home.login")).performScrollTo().performClick()
        waitForText("Unknown user name or wrong password")
        // The refused attempt must leave the session signed out.
        assertFalse(repository.authSession.value.isLoggedIn)

        // Replacement rather than input, because input would append the new password to the wrong
        // one still in the field.
        compose.onNodeWithText(I18n.t("more.password")).performTextReplacement("secret")
        compose.onNodeWithText(I18n.t("home.login")).performScrollTo().performClick()
        compose.waitUntil(10_000) { resumed != null }
        // The resumed import covers every media kind except OTHER, with the second callback
        // argument true.
        assertEquals(MediaKind.entries.toSet() - MediaKind.OTHER to true, resumed)
        compose.onNodeWithText(I18n.t("home.title")).assertIsDisplayed()

        // The signed-in page leads to the profile, which shows the user the server described.
        compose.onNodeWithText(I18n.t("nav.more")).performClick()
        compose.onNodeWithText(I18n.t("more.profile")).performScrollTo().performClick()
        compose.onNodeWithText("${I18n.t("profile.username")}: demo").assertIsDisplayed()

        // A new AppContainer reads the stored preferences again, as after a restart.
        val restarted = AppContainer(app).preferences
        assertEquals("demo", restarted.authSession.value.user.username)
        assertTrue(restarted.authSession.value.isLoggedIn)
        // The business data owner id must equal the signed-in user's id.
        assertEquals(restarted.authSession.value.user.id, restarted.businessDataOwnerId.value)
    }

    @Test
    fun aChangedPasswordSignsInAfterSignOutAndTheOldOneNoLonger() = runBlocking {
        repository.signIn("demo", "secret")
        // A wrong old password throws AppUserApi.Refused with status 403. The cast fails the test
        // if something else is thrown or nothing is thrown.
        val wrongOld = runCatching { repository.changePassword("nope", "fresh") }.exceptionOrNull() as AppUserApi.Refused
        assertEquals(403, wrongOld.status)
        repository.changePassword("secret", "fresh")
        repository.signOut()
        assertFalse(repository.authSession.value.isLoggedIn)
        // Signed out, the owner's business data is hidden.
        withTimeout(5_000) { repository.businessDataVisible.first { !it } }
        // The replaced password now gets 401, while the wrong old password in changePassword got
        // 403.
        assertEquals(401, (runCatching { repository.signIn("demo", "secret") }.exceptionOrNull() as AppUserApi.Refused).status)
        assertTrue(repository.signIn("demo", "fresh").isLoggedIn)
    }

    @Test
    fun smartRecognitionTurnedOffInItsSettingsShowsInTheHeaderAndSurvivesARestart() {
        // Signed in through the repository first, so the header offers the AI toggle in its on
        // state.
        runBlocking { repository.signIn("demo", "secret") }
        compose.setContent { EzLedgerTheme { EzLedgerApp(repository, {}, { _, _ -> }) } }
        compose.onNodeWithContentDescription(I18n.t("brand.ai_on")).performClick()
        compose.onNodeWithText(I18n.t("smart_recognition.ai")).performClick()
        // Waits for the stored preference itself, not only the UI, before going back.
        compose.waitUntil(20_000) { !app.container.preferences.settings.value.aiSmartRecognitionEnabled }
        compose.onNodeWithContentDescription(I18n.t("common.back")).performClick()
        compose.onNodeWithContentDescription(I18n.t("brand.ai_off")).assertIsDisplayed()
        // A new AppContainer reads the stored setting again, so the change must have been
        // persisted.
        assertFalse(AppContainer(app).preferences.settings.value.aiSmartRecognitionEnabled)
    }
}
