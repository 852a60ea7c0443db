package com.prinefen.ezledger.domain.ai

import android.graphics.Bitmap
import android.graphics.Rect
import com.sun.jna.Pointer
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.IntBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.ITessAPI.TessBaseAPI
import net.sourceforge.tess4j.ITessAPI.TessOcrEngineMode
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode
import net.sourceforge.tess4j.TessAPI

/** One recognised text line: its text, its box in image pixels and Tesseract's mean word confidence (0..100). */
data class OcrLine(
    val text: String,
    val box: Rect,
    val confidence: Int
)

/** An 8-bit grey copy of a bitmap, the form Tesseract reads. */
internal class GrayImage(val width: Int, val height: Int, val pixels: ByteBuffer) {
    fun crop(region: Rect): GrayImage {
        val copy = ByteBuffer.allocateDirect(region.width() * region.height())
        val row = ByteArray(region.width())
        for (y in region.top until region.bottom) {
            pixels.position(y * width + region.left)
            pixels.get(row)
            copy.put(row)
        }
        pixels.rewind()
        copy.flip()
        return GrayImage(region.width(), region.height(), copy)
    }

    companion object {
        fun of(bitmap: Bitmap): GrayImage {
            val width = bitmap.width
            val height = bitmap.height
            val row = IntArray(width)
            val pixels = ByteBuffer.allocateDirect(width * height)
            for (y in 0 until height) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1)
                for (color in row) {
                    val gray = (299 * ((color shr 16) and 0xFF) + 587 * ((color shr 8) and 0xFF) + 114 * (color and 0xFF)) / 1000
                    pixels.put(gray.toByte())
                }
            }
            pixels.flip()
            return GrayImage(width, height, pixels)
        }
    }
}

/**
 * One Tesseract instance (tess4j's JNA mapping of the system's libtesseract.so.5; JNA finds the versioned name, so no
 * -dev package is needed), English plus Simplified Chinese where
 * that language data is installed. Not thread-safe: each engine owns one and closes it.
 */
internal class TesseractOcr : Closeable {
    // The interface mapping binds each C function on first call, so functions newer than the installed
    // libtesseract (tess4j 5.13 targets 5.4; Debian 12 ships 5.3) do no harm while unused.
    private val api: TessAPI = TessAPI.INSTANCE
    private val handle: TessBaseAPI
    val languages: String
    val engineName: String

    init {
        val tessdata = tessdataDirectory()
            ?: throw IllegalStateException("No Tesseract language data: install tesseract-ocr-eng or set TESSDATA_PREFIX")
        languages = listOf("eng", "chi_sim").filter { File(tessdata, "$it.traineddata").isFile }.joinToString("+")
        handle = api.TessBaseAPICreate()
        if (api.TessBaseAPIInit2(handle, tessdata.path, languages, TessOcrEngineMode.OEM_LSTM_ONLY) != 0) {
            api.TessBaseAPIDelete(handle)
            throw IllegalStateException("Tesseract could not load $languages from $tessdata")
        }
        engineName = "tesseract-${api.TessVersion()}"
    }

    /** Recognises [image], or only [region] of it, and returns its text lines top to bottom (boxes in image pixels). */
    fun read(image: GrayImage, region: Rect? = null, pageSegMode: Int = TessPageSegMode.PSM_AUTO): List<OcrLine> {
        // A region is read as a cropped copy: Tesseract 5.3's own SetRectangle finds the lines but misreads them.
        if (region != null) {
            return read(image.crop(region), pageSegMode = pageSegMode).map { line ->
                line.copy(box = Rect(line.box).apply { offset(region.left, region.top) })
            }
        }
        api.TessBaseAPISetPageSegMode(handle, pageSegMode)
        api.TessBaseAPISetImage(handle, image.pixels, image.width, image.height, 1, image.width)
        api.TessBaseAPISetSourceResolution(handle, 300)
        try {
            if (api.TessBaseAPIRecognize(handle, null) != 0) return emptyList()
            val iterator = api.TessBaseAPIGetIterator(handle) ?: return emptyList()
            try {
                val page = api.TessResultIteratorGetPageIterator(iterator)
                val level = TessPageIteratorLevel.RIL_TEXTLINE
                val lines = mutableListOf<OcrLine>()
                val edges = Array(4) { IntBuffer.allocate(1) }
                api.TessPageIteratorBegin(page)
                do {
                    val text = utf8(api.TessResultIteratorGetUTF8Text(iterator, level)).trim()
                    if (text.isEmpty()) continue
                    api.TessPageIteratorBoundingBox(page, level, edges[0], edges[1], edges[2], edges[3])
                    val box = Rect(edges[0].get(0), edges[1].get(0), edges[2].get(0), edges[3].get(0))
                    lines += OcrLine(text, box, api.TessResultIteratorConfidence(iterator, level).toInt().coerceIn(0, 100))
                } while (api.TessPageIteratorNext(page, level) == ITessAPI.TRUE)
                return lines
            } finally {
                api.TessResultIteratorDelete(iterator)
            }
        } finally {
            api.TessBaseAPIClear(handle)
        }
    }

    override fun close() {
        api.TessBaseAPIEnd(handle)
        api.TessBaseAPIDelete(handle)
    }

    private fun utf8(pointer: Pointer?): String {
        pointer ?: return ""
        return try {
            pointer.getString(0, "UTF-8")
        } finally {
            api.TessDeleteText(pointer)
        }
    }

    companion object {
        /**
         * The tessdata folder: TESSDATA_PREFIX (Tesseract's own variable) when it holds eng.traineddata, else the
         * distributions' places (Debian/Ubuntu /usr/share/tesseract-ocr/<version>/tessdata, newest first; Fedora and
         * Arch /usr/share/tessdata; source builds /usr/local/share/tessdata).
         */
        fun tessdataDirectory(): File? {
            val versioned = File("/usr/share/tesseract-ocr").listFiles().orEmpty()
                .sortedByDescending { it.name }
                .map { File(it, "tessdata") }
            return (listOfNotNull(System.getenv("TESSDATA_PREFIX")?.let(::File)) + versioned +
                listOf(File("/usr/share/tessdata"), File("/usr/local/share/tessdata")))
                .firstOrNull { File(it, "eng.traineddata").isFile }
        }
    }
}
