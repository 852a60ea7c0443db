package com.prinefen.ezledger.export

import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.data.repository.signIn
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

@RunWith(RobolectricTestRunner::class)
class EmailPdfUploadTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private lateinit var server: VendorApiServer

    @Before
    fun start() {
        server = VendorApiServer.start(0, mapOf("demo" to "secret"), temp.newFolder("server").toPath())
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
        WpRuntimeConfigApi.clearCache()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(ApiBase.PROPERTY)
    }

    @Test
    fun theReportIsSentAndARefusedRecipientGetsTheServersMessage() = runBlocking {
        val session = app.container.repository.signIn("demo", "secret")
        val pdf = File(temp.root, "March.pdf").apply { writeBytes("%PDF-1.4\n".toByteArray() + ByteArray(5_000) { it.toByte() }) }

        assertTrue(uploadEmailPdf(session, pdf, "boss@example.com").isSuccess)
        @Suppress("UNCHECKED_CAST")
        val sent = server.received().single { it["route"] == "/ledger-reports/email" }["body"] as Map<String, Any?>
        assertEquals("boss@example.com" to "March", sent["to"] to sent["report_name"])
        assertEquals(pdf.readBytes().toList(), File(sent["stored_file"] as String).readBytes().toList())

        val refused = uploadEmailPdf(session, pdf, "boss").exceptionOrNull()
        assertEquals("Recipient is not a valid e-mail address: boss", refused?.message)
    }
}
