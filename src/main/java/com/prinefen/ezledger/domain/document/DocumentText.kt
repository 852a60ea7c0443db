/*
 * Chooses how to pull text out of a file from its MediaKind and its display name's extension, then
 * opens the URI through the content resolver and returns the trimmed text cut to MAX_CHARS. PDFs
 * and raw text files are read whole into memory up to MAX_BYTES first. OOXML zips are streamed
 * entry by entry, and their text runs are pulled out with regexes rather than an XML parser.
 */
package com.prinefen.ezledger.domain.document

import android.content.Context
import android.net.Uri
import com.prinefen.ezledger.core.model.MediaKind
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * The text a text-bearing file holds: PDF (PDFBox), the Office Open XML formats (docx, xlsx, pptx:
 * the text runs of their XML parts) and plain text, CSV, HTML and e-mail files. Null for a file
 * whose format carries no readable text here (images, video, legacy binary Office files).
 */
object DocumentText {
    const val MAX_CHARS = 100_000
    private const val MAX_BYTES = 32L * 1024 * 1024

    private val OOXML_TEXT_PART = Regex("^(word/document|word/header\\d*|word/footer\\d*|xl/sharedStrings|xl/worksheets/sheet\\d+|ppt/slides/slide\\d+)\\.xml$")
    private val XML_TEXT = Regex("<(?:w:t|t|a:t|v)(?:\\s[^>]*)?>([^<]*)</(?:w:t|t|a:t|v)>")
    private val PARAGRAPH_END = Regex("</(?:w:p|a:p|row|si)>")
    private val TAG = Regex("<[^>]+>")

    fun read(context: Context, uri: String, kind: MediaKind, displayName: String): String? {
        // The extension is empty when the name has no dot. "Report.DOCX" gives "docx".
        val extension = displayName.substringAfterLast('.', "").lowercase()
        // Opening is deferred to the branch that reads, so a file that falls to the else branch is
        // never opened. A null stream throws IllegalStateException.
        val open = { context.contentResolver.openInputStream(Uri.parse(uri)) ?: error("cannot open $uri") }
        // PDF kind is tested first, so a PDF is parsed as PDF whatever its name. An OOXML
        // extension is tested before DOCUMENT kind, so a .docx is unzipped rather than decoded as
        // raw bytes.
        val text = when {
            kind == MediaKind.PDF -> open().use { input ->
                Loader.loadPDF(input.readLimited()).use { PDFTextStripper().getText(it) }
            }
            extension in setOf("docx", "xlsx", "pptx") -> open().use(::ooxmlText)
            kind == MediaKind.DOCUMENT || kind == MediaKind.EMAIL || extension == "csv" -> open().use { input ->
                val raw = String(input.readLimited(), Charsets.UTF_8)
                // Tags become a space rather than nothing, so the words of adjacent elements stay
                // apart. Character entities are left as written.
                if (extension in setOf("html", "htm", "xml")) raw.replace(TAG, " ") else raw
            }
            else -> return null
        }
        // The cut comes after the whole file has been extracted, so a long PDF is still stripped
        // in full.
        return text.trim().take(MAX_CHARS)
    }

    private fun InputStream.readLimited(): ByteArray {
        // Reading one byte past the limit detects an oversize file without reading all of it. 32
        // MiB plus one still fits in an Int.
        val bytes = readNBytes((MAX_BYTES + 1).toInt())
        // A file of exactly MAX_BYTES passes. One byte more throws IllegalArgumentException out of
        // read.
        require(bytes.size <= MAX_BYTES) { "file larger than $MAX_BYTES bytes" }
        return bytes
    }

    private fun ooxmlText(input: InputStream): String = buildString {
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.filter { OOXML_TEXT_PART.matches(it.name) }.forEach { _ ->
                val xml = String(zip.readBytes(), Charsets.UTF_8).replace(PARAGRAPH_END, "$0\n")
                xml.lineSequence().forEach { line ->
                    val runs = XML_TEXT.findAll(line).joinToString(" ") { unescape(it.groupValues[1]) }
                    if (runs.isNotBlank()) appendLine(runs)
                }
            }
        }
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
     */
    private fun unescape(text: String): String = text
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
