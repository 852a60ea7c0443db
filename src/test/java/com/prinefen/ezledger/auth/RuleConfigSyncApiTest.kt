/*
 * Runs RuleConfigSyncApi against a local VendorApiServer. A served config is installed and becomes
 * current, and serving the same one again reports no change. Malformed JSON is refused with its
 * own code, and an install whose approved hash does not match is refused as well. After both
 * refusals the earlier config stays current and is exactly what restore reloads.
 */
package com.prinefen.ezledger.auth

import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.EzLedgerApplication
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
class RuleConfigSyncApiTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private lateinit var server: VendorApiServer

    @Before
    fun start() {
        // Port 0 lets the server pick a free port; it gets no users and keeps its files in the
        // temporary folder.
        server = VendorApiServer.start(0, emptyMap(), temp.root.toPath())
        // Pointing ApiBase.PROPERTY at the server makes sync contact it; stop() clears the
        // property again so later tests start without it.
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(ApiBase.PROPERTY)
    }

    @Test
    fun theServedConfigIsInstalledAndABadOneIsRefused() = runBlocking {
        // Sets watermark recognition off and the photo time window to 600,000 ms (10 minutes), so
        // the installed values can be checked one by one below.
        server.setRuleConfig("""{"recognition":{"watermark":{"enabled":false}},"association":{"photoTimeWindowMs":600000}}""", "2026.10.2")
        val accepted = RuleConfigSyncApi.sync(app, "")
        // Comparing pairs makes a failure report success and code together.
        assertEquals(true to "OK", accepted.success to accepted.code)
        assertTrue(accepted.changed)
        val rules = EzLedgerRuleConfig.current()
        assertEquals("2026.10.2", rules.configVersion)
        assertFalse(rules.recognition.watermark.enabled)
        assertEquals(600_000L, rules.association.photoTimeWindowMs)
        // Served again, the same config changes nothing.
        assertFalse(RuleConfigSyncApi.sync(app, "").changed)

        // Malformed JSON is refused with code INVALID_RULE_CONFIG.
        server.setRuleConfig("[not an object", "2026.10.3")
        val refused = RuleConfigSyncApi.sync(app, "")
        assertEquals(false to "INVALID_RULE_CONFIG", refused.success to refused.code)
        // A config whose hash is not the approved one is not installed either.
        assertFalse(EzLedgerRuleConfig.installServerApproved(app, "{}", "2026.10.4", "0".repeat(64), false))
        // The refusal reason is recorded in loadStatus, and the config from the first sync is
        // still the current one.
        assertEquals("sha256 mismatch", EzLedgerRuleConfig.loadStatus().error)
        assertEquals("2026.10.2", EzLedgerRuleConfig.current().configVersion)

        // The installed config is what a restarted process runs with.
        EzLedgerRuleConfig.restore(app)
        assertEquals(rules, EzLedgerRuleConfig.current())
    }
}
