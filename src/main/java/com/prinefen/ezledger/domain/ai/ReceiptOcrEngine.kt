package com.prinefen.ezledger.domain.ai

import android.content.Context
import java.io.Closeable
import java.io.IOException
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode

/**
 * Local OCR of one receipt or document image (Tesseract through tess4j, see [TesseractOcr]). One engine serves a
 * whole batch; close it when the batch is done. [upright]: images are turned upright by their EXIF tag first.
 */
class ReceiptOcrEngine(private val context: Context, private val upright: Boolean = true) : Closeable {
    /** A quality or preprocessing decision taken on the way, stored as its code. */
    data class Decision(val code: String)

    /**
     * [text] holds the lines top to bottom; [engineTexts] the text of each pass by pass name; [actualSteps] the
     * preprocessing that ran; [lines] the line geometry in pixels of the decoded image ([width] × [height]).
     */
    data class Result(
        val text: String,
        val engine: String,
        val engineTexts: Map<String, String>,
        val actualSteps: List<String>,
        val decisions: List<Decision>,
        val flags: List<String>,
        val lines: List<OcrLine>,
        val width: Int,
        val height: Int
    )

    private var ocr: TesseractOcr? = null

    @Synchronized
    fun recognize(uri: String): Result {
        val bitmap = BitmapDecoder.decode(context, uri, MAX_EDGE, upright) ?: throw IOException("image could not be decoded")
        val image = try {
            GrayImage.of(bitmap)
        } finally {
            bitmap.recycle()
        }
        val tesseract = ocr ?: TesseractOcr().also { ocr = it }
        val engine = "${tesseract.engineName}:${tesseract.languages}"
        val steps = mutableListOf("DECODE_MAX_EDGE_$MAX_EDGE", "GRAYSCALE", "PAGE_AUTO")
        val decisions = mutableListOf<Decision>()
        val engineTexts = linkedMapOf<String, String>()
        var lines = tesseract.read(image)
        engineTexts["$engine:auto"] = lines.joinToString("\n") { it.text }
        // Layout analysis can drop scattered text (a photographed slip, a screen); a sparse pass is tried when the
        // automatic page gives too little, and kept when it finds more.
        if (lines.size < SPARSE_RETRY_BELOW_LINES) {
            steps += "PAGE_SPARSE_TEXT"
            val sparse = tesseract.read(image, pageSegMode = TessPageSegMode.PSM_SPARSE_TEXT)
            engineTexts["$engine:sparse"] = sparse.joinToString("\n") { it.text }
            if (sparse.sumOf { it.text.length } > lines.sumOf { it.text.length }) {
                decisions += Decision("SPARSE_TEXT_PREFERRED")
                lines = sparse
            }
        }
        val flags = mutableListOf<String>()
        if (lines.isEmpty()) {
            decisions += Decision("NO_TEXT")
        } else if (lines.sumOf { it.confidence * it.text.length } < LOW_CONFIDENCE * lines.sumOf { it.text.length }) {
            decisions += Decision("LOW_CONFIDENCE")
            flags += "OCR_LOW_CONFIDENCE"
        }
        return Result(
            text = lines.joinToString("\n") { it.text },
            engine = engine,
            engineTexts = engineTexts,
            actualSteps = steps,
            decisions = decisions,
            flags = flags,
            lines = lines,
            width = image.width,
            height = image.height
        )
    }

    @Synchronized
    override fun close() {
        ocr?.close()
        ocr = null
    }

    private companion object {
        const val MAX_EDGE = 2400
        const val SPARSE_RETRY_BELOW_LINES = 3
        const val LOW_CONFIDENCE = 60
    }
}
