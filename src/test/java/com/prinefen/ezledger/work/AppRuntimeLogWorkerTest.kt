/*
 * Robolectric test of the start-up runtime log and the post-login log against a local
 * VendorApiServer. Signed out, a queued runtime log sends nothing and the built-in rule config
 * stays in place. After signIn, draining the queue must send the runtime log and then diagnostics,
 * both tagged POST_LOGIN, with the recorded APP_OPEN metric in the log. The rule config given to
 * the server must also be installed. Setup and teardown match the data sync test: a test
 * WorkManager, a server on a free port, the ApiBase property and a cleared runtime config cache.
 */
package com.prinefen.ezledger.work

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.data.repository.signIn
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class AppRuntimeLogWorkerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private lateinit var server: VendorApiServer

    @Before
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = VendorApiServer.start(0, mapOf("demo" to "secret"), temp.root.toPath())
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
        WpRuntimeConfigApi.clearCache()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(ApiBase.PROPERTY)
    }

    @Test
    fun afterASignInTheLogAndDiagnosticsAreSentAndTheServedRulesInstalledButNothingSignedOut() = runBlocking {
        // Recorded before any log is built, so it must appear among the post-login log's metrics.
        RuntimeMetrics.record(app, "user_action", "APP_OPEN")
        // The server will offer this rule config under this version string; the config turns
        // watermark recognition off.
        server.setRuleConfig("""{"recognition":{"watermark":{"enabled":false}}}""", "2026.11.1")
        // The stand-in's logging config wants a session: signed out, the start-up log sends nothing.
        WorkScheduler.enqueueAppRuntimeLog(app)
        runQueuedWork(app)
        assertTrue(server.received().isEmpty())
        // Nothing was installed while signed out.
        assertEquals("builtin", EzLedgerRuleConfig.current().configVersion)

        app.container.repository.signIn("demo", "secret")
        // Runs the post-login work that signIn queued.
        runQueuedWork(app)
        // The order is checked: the log first, then diagnostics, and nothing left over from the
        // signed-out run.
        assertEquals(listOf("/app-runtime-log", "/app-diagnostics"), server.received().map { it["route"] })
        @Suppress("UNCHECKED_CAST")
        val log = server.received().first()["body"] as Map<String, Any?>
        assertEquals("POST_LOGIN", log["reason"])
        @Suppress("UNCHECKED_CAST")
        assertTrue((log["metrics"] as List<Map<String, Any?>>).any { it["capability"] == "user_action" && it["phase"] == "APP_OPEN" })
        @Suppress("UNCHECKED_CAST")
        assertEquals("POST_LOGIN", (server.received()[1]["body"] as Map<String, Any?>)["event_type"])
        // The log's answer named a rule config other than the built-in one: it was fetched and installed.
        assertEquals("2026.11.1", EzLedgerRuleConfig.current().configVersion)
        // The served config's watermark flag reached the installed rule config.
        assertFalse(EzLedgerRuleConfig.current().recognition.watermark.enabled)
    }
}
