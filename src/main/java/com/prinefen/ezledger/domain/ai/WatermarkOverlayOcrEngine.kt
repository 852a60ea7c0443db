package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Rect
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import java.io.Closeable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode

/**
 * Spatial check of a photo: is a date/time stamp burned in at its top or bottom edge, the way camera and watermark
 * apps place it, rather than printed among a document's own lines? Reads only the two edge bands (Tesseract, see
 * [TesseractOcr]) and checks for cancellation between them, so the caller's timeout ends it. [upright]: the photo is
 * turned upright by its EXIF tag first.
 */
class WatermarkOverlayOcrEngine(private val context: Context, private val upright: Boolean = true) : Closeable {
    /** [rawText] is the stamp's text when [confirmed], else the edge text read; [confidence] is 0..100. */
    data class Result(
        val confirmed: Boolean,
        val reason: String,
        val rawText: String,
        val confidence: Int
    )

    private var ocr: TesseractOcr? = null

    suspend fun inspect(uri: String, trustedCameraPrior: Boolean): Result {
        val bitmap = BitmapDecoder.decode(context, uri, MAX_EDGE, upright) ?: return Result(false, "DECODE_FAILED", "", 0)
        val image = try {
            GrayImage.of(bitmap)
        } finally {
            bitmap.recycle()
        }
        val tesseract = ocr ?: TesseractOcr().also { ocr = it }
        val bandHeight = (image.height * BAND_FRACTION).toInt()
        val bands = listOf(
            Band.TOP to Rect(0, 0, image.width, bandHeight),
            Band.BOTTOM to Rect(0, image.height - bandHeight, image.width, image.height)
        ).map { (band, rect) ->
            currentCoroutineContext().ensureActive()
            band to tesseract.read(image, rect, TessPageSegMode.PSM_SPARSE_TEXT)
        }
        return decide(bands, image.width, image.height, trustedCameraPrior)
    }

    override fun close() {
        ocr?.close()
        ocr = null
    }

    internal enum class Band { TOP, BOTTOM }

    internal companion object {
        const val MAX_EDGE = 1600
        const val BAND_FRACTION = 0.3
        /** A stamp must reach this close to its edge (fraction of the height). */
        const val EDGE_FRACTION = 0.12
        /** More lines without a date, time or weekday than this in its band make the stamp a document's own date line. */
        const val MAX_OTHER_LINES = 3
        const val MIN_CONFIDENCE = 45

        /**
         * Groups each band's lines into blocks (lines less than 1.5 line heights apart) and confirms the first block
         * that reads as a timestamp (date and time; with [trustedCameraPrior] a time with a date or weekday), reaches
         * the edge, has little other text in its band (a brand or address line may stand beside it) and was read with
         * enough confidence.
         */
        fun decide(bands: List<Pair<Band, List<OcrLine>>>, width: Int, height: Int, trustedCameraPrior: Boolean): Result {
            val edgeText = bands.flatMap { it.second }.joinToString("\n") { it.text }
            if (edgeText.isBlank()) return Result(false, "NO_EDGE_TEXT", "", 0)
            var rejection = "NO_TIMESTAMP_AT_EDGE"
            for ((band, lines) in bands) {
                for (block in blocks(lines)) {
                    val text = block.joinToString("\n") { it.text }
                    val stamp = WatermarkEvidenceParser.TIME.containsMatchIn(text) &&
                        (WatermarkEvidenceParser.DATE.containsMatchIn(text) ||
                            trustedCameraPrior && WatermarkEvidenceParser.hasOverlayAnchorCandidate(text))
                    if (!stamp) continue
                    val top = block.minOf { it.box.top }
                    val bottom = block.maxOf { it.box.bottom }
                    val atEdge = if (band == Band.TOP) top <= height * EDGE_FRACTION else bottom >= height * (1 - EDGE_FRACTION)
                    val confidence = block.sumOf { it.confidence } / block.size
                    rejection = when {
                        !atEdge -> "TIMESTAMP_AWAY_FROM_EDGE"
                        lines.count { !datedOrTimed(it.text) } > MAX_OTHER_LINES -> "DOCUMENT_TEXT_AROUND_TIMESTAMP"
                        confidence < MIN_CONFIDENCE -> "LOW_CONFIDENCE"
                        else -> {
                            val centre = (block.minOf { it.box.left } + block.maxOf { it.box.right }) / 2
                            val side = when {
                                centre < width / 3 -> "LEFT"
                                centre > width * 2 / 3 -> "RIGHT"
                                else -> "CENTER"
                            }
                            return Result(true, "EDGE_TIMESTAMP_${band}_$side", text, confidence)
                        }
                    }
                }
            }
            return Result(false, rejection, edgeText, 0)
        }

        private fun datedOrTimed(text: String) = WatermarkEvidenceParser.TIME.containsMatchIn(text) ||
            WatermarkEvidenceParser.DATE.containsMatchIn(text) || WatermarkEvidenceParser.WEEKDAY.containsMatchIn(text)

        private fun blocks(lines: List<OcrLine>): List<List<OcrLine>> {
            val blocks = mutableListOf<MutableList<OcrLine>>()
            lines.sortedBy { it.box.top }.forEach { line ->
                val last = blocks.lastOrNull()?.last()
                if (last != null && line.box.top - last.box.bottom < 1.5 * last.box.height()) blocks.last() += line
                else blocks += mutableListOf(line)
            }
            return blocks
        }
    }
}
