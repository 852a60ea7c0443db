/*
 * Robolectric tests of the on-device OCR engines. Each case draws a PNG with java.awt into a
 * temporary folder and hands its file URI to ReceiptOcrEngine or WatermarkOverlayOcrEngine. It
 * then checks the recognised text, the line boxes and the verdict. The receipt image serves both
 * engine tests, so the watermark engine is also shown to refuse a printed date that lies away from
 * the image edge. The last test skips recognition and feeds hand-built OcrLine bands to the
 * engine's static decide, fixing which reason string each layout yields.
 */
package com.prinefen.ezledger.domain.ai

import android.app.Application
import android.graphics.Rect
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric supplies the Android Uri, Rect and context the engines take, and Config replaces the
 * manifest's application class with a plain Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalOcrEnginesTest {
    /**
     * TemporaryFolder.newFile throws if the name already exists, so receiptPng can run only once
     * per test; the folder and its PNGs are removed after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so each use asks the current Robolectric application for its context instead of
     * holding one across tests.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** A PNG drawn with java.awt: [paint] draws on a white or photo-like background of the given size. */
    private fun png(name: String, width: Int, height: Int, photo: Boolean, paint: (java.awt.Graphics2D) -> Unit): String {
        // TYPE_INT_RGB has no alpha, so any pixel that is not painted stays black; both background
        // branches below fill the whole frame for the even sizes used here.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        if (photo) {
            // Sky, ground and a few shapes: a scene with no text.
            g.color = Color(120, 170, 220); g.fillRect(0, 0, width, height / 2)
            g.color = Color(90, 130, 70); g.fillRect(0, height / 2, width, height / 2)
            g.color = Color(200, 160, 90); g.fillOval(width / 5, height / 3, width / 3, height / 3)
            g.color = Color(160, 60, 50); g.fillRect(width * 3 / 5, height / 4, width / 5, height / 2)
        } else {
            g.color = Color.WHITE; g.fillRect(0, 0, width, height)
        }
        // The caller paints after the background, so its text lands on top of the scene or the
        // white page.
        paint(g)
        g.dispose()
        // dispose comes before the write; the returned string is a file URI, the form recognize
        // and inspect take.
        val file = folder.newFile(name)
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file).toString()
    }

    /**
     * A 900x1100 white page: the TOTAL baseline at y=580 with 36-point glyphs puts its box top a
     * little above 580, inside the 500..600 window checked below, and the date line at y=260 lies
     * far from either edge.
     */
    private fun receiptPng() = png("receipt.png", 900, 1100, photo = false) { g ->
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 44)
        g.drawString("CORNER GROCERY", 80, 140)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 36)
        g.drawString("Date: 2024-05-17 14:32", 80, 260)
        g.drawString("Apples            3.50", 80, 380)
        g.drawString("Bread             2.25", 80, 460)
        g.drawString("TOTAL             5.75", 80, 580)
    }

    @Test
    fun receiptEngineReadsTotalAndDate() {
        val uri = receiptPng()
        // use closes the engine once recognize returns or throws.
        val result = ReceiptOcrEngine(context).use { it.recognize(uri) }
        assertTrue(result.text, result.text.contains("5.75"))
        assertTrue(result.text, result.text.contains("2024-05-17"))
        // Ties the text to its drawn place: the line holding TOTAL must have a box top between 500
        // and 600.
        assertTrue(result.lines.any { "TOTAL" in it.text && it.box.top in 500..600 })
    }

    @Test
    fun watermarkEngineConfirmsCornerStampAndRefusesPlainPhoto() = runBlocking {
        // Black text two pixels below and to the right of white text gives a shadowed stamp; at
        // x=790, baseline 860 on a 1200x900 frame it sits in the bottom-right corner, 40 pixels
        // above the bottom edge.
        val stamped = png("stamped.png", 1200, 900, photo = true) { g ->
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 40)
            g.color = Color.BLACK
            g.drawString("2024-05-17 14:32", 792, 862)
            g.color = Color.WHITE
            g.drawString("2024-05-17 14:32", 790, 860)
        }
        // The same scene with nothing painted, which must stay unconfirmed even when the camera
        // prior is true.
        val plain = png("plain.png", 1200, 900, photo = true) { }
        // One engine instance serves all four inspections, including the one cut off by the
        // timeout.
        WatermarkOverlayOcrEngine(context).use { engine ->
            val confirmed = engine.inspect(stamped, trustedCameraPrior = false)
            // The result's toString is the failure message, so a refusal shows its fields.
            assertTrue(confirmed.toString(), confirmed.confirmed)
            assertEquals("EDGE_TIMESTAMP_BOTTOM_RIGHT", confirmed.reason)
            assertTrue(confirmed.rawText.contains("2024-05-17"))
            assertFalse(engine.inspect(plain, trustedCameraPrior = true).confirmed)
            // A receipt's own printed date line is no overlay.
            assertEquals("TIMESTAMP_AWAY_FROM_EDGE", engine.inspect(receiptPng(), trustedCameraPrior = true).reason)
            // The worker's timeout: the check stops at the next band once its coroutine is cancelled.
            assertNull(withTimeoutOrNull(1) { engine.inspect(stamped, trustedCameraPrior = false) })
        }
    }

    @Test
    fun watermarkDecisionNeedsALoneConfidentStampAtTheEdge() {
        // Each synthetic line is a 300x40 box; the default left of 800 places it on the right side
        // of the 1200-wide frame passed to decide.
        fun line(text: String, top: Int, confidence: Int = 90, left: Int = 800) = OcrLine(text, Rect(left, top, left + 300, top + 40), confidence)
        // Collapses a decision to one string, the reason with an OK prefix when confirmed, so one
        // assertion checks both the verdict and the reason.
        fun decide(bands: List<Pair<WatermarkOverlayOcrEngine.Band, List<OcrLine>>>, prior: Boolean = false) =
            WatermarkOverlayOcrEngine.decide(bands, 1200, 1000, prior).let { if (it.confirmed) "OK " + it.reason else it.reason }
        val top = WatermarkOverlayOcrEngine.Band.TOP
        val bottom = WatermarkOverlayOcrEngine.Band.BOTTOM
        // A lone line with confidence 90 and top 30 in the top band of a 1200x1000 frame is
        // confirmed as top-right.
        assertEquals("OK EDGE_TIMESTAMP_TOP_RIGHT", decide(listOf(top to listOf(line("2024-05-17 14:32", 30)))))
        // A receipt's printed date line: below the edge margin, or among the document's other lines.
        assertEquals("TIMESTAMP_AWAY_FROM_EDGE", decide(listOf(top to listOf(line("SHOP", 20), line("Date: 2024-05-17 14:32", 200)))))
        // Four item rows at tops 720, 770, 820 and 870 sit above a timestamp at 940; these nearby
        // lines refuse the stamp.
        val document = (0 until 4).map { line("Item $it 3.50", 720 + 50 * it) } + line("2024-05-17 14:32", 940)
        assertEquals("DOCUMENT_TEXT_AROUND_TIMESTAMP", decide(listOf(bottom to document)))
        // Position and text match, but confidence 30, against the default 90, is refused.
        assertEquals("LOW_CONFIDENCE", decide(listOf(bottom to listOf(line("2024-05-17 14:32", 940, confidence = 30)))))
        // A time with a weekday (two lines of one block) counts only after a camera-like text pass.
        val weekday = listOf(bottom to listOf(line("14:32", 890, left = 40), line("星期五 上海", 935, left = 40)))
        // Without the prior, a time and a weekday split over two lines at left 40 are not a stamp;
        // with it, the same lines confirm bottom-left.
        assertEquals("NO_TIMESTAMP_AT_EDGE", decide(weekday))
        assertEquals("OK EDGE_TIMESTAMP_BOTTOM_LEFT", decide(weekday, prior = true))
        // Empty bands on both edges give their own reason, apart from edge text that has no
        // timestamp.
        assertEquals("NO_EDGE_TEXT", decide(listOf(top to emptyList(), bottom to emptyList())))
    }
}
