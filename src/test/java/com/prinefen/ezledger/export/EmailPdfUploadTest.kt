/*
 * A Compose UI test of e-mailing the statistics report through a local HTTP server that the test
 * starts. Setup points ApiBase at that server through a system property and clears the runtime
 * config cache, and teardown stops the server and removes the property. The test first sends while
 * signed out, then signs in and checks that the server received a PDF for the typed address, then
 * sends an empty address to see the server's refusal text.
 */
package com.prinefen.ezledger.export

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.signIn
import com.prinefen.ezledger.ui.screens.statistics.StatisticsScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VendorApiServer

// The statistics screen's e-mail report, against the API stand-in.
@RunWith(RobolectricTestRunner::class)
class EmailPdfUploadTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private lateinit var server: VendorApiServer

    @Before
    fun start() {
        // With a synchronous executor, any work enqueued during the test runs at once on the
        // calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Port 0 takes a free port, the map holds the one account the server accepts, and uploaded
        // files are kept under the temporary folder.
        server = VendorApiServer.start(0, mapOf("demo" to "secret"), temp.newFolder("server").toPath())
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
        // Config cached under an earlier base URL is dropped so that it is not reused with this
        // server.
        WpRuntimeConfigApi.clearCache()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(ApiBase.PROPERTY)
    }

    /**
     * Replaces the address, clicks send and waits up to 20 seconds for any node containing the
     * expected answer.
     */
    private fun send(address: String, answer: String) {
        compose.onNodeWithText(I18n.t("statistics.email_address")).performTextReplacement(address)
        compose.onNodeWithText(I18n.t("statistics.email_send")).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText(answer, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theStatisticsAreSentAsAPdfToTheAddressGivenAndARefusalShowsTheServersMessage() {
        val repository = app.container.repository
        compose.setContent { StatisticsScreen(repository, businessDataVisible = true) }
        // Opens the e-mail form before any send.
        compose.onNodeWithText(I18n.t("statistics.email_report")).performClick()
        send("boss@example.com", I18n.t("error.email_login_required"))
        // The signed-out attempt is stopped on the device: the server records no request.
        assertTrue(server.received().isEmpty())

        runBlocking { repository.signIn("demo", "secret") }
        send("boss@example.com", "queued for boss@example.com")
        // single fails if the e-mail route was hit zero times or more than once; body is the
        // request as the server decoded it.
        @Suppress("UNCHECKED_CAST")
        val sent = server.received().single { it["route"] == "/ledger-reports/email" }["body"] as Map<String, Any?>
        assertEquals("boss@example.com", sent["to"])
        // ISO-8859-1 maps each byte to one char, so the binary file can be read as text to check
        // the PDF header.
        assertTrue(File(sent["stored_file"] as String).readText(Charsets.ISO_8859_1).startsWith("%PDF-"))

        // An empty address gets the server's own refusal message on screen.
        send("", "Recipient is not a valid e-mail address")
    }
}
