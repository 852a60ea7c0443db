package com.prinefen.ezledger.export

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File

private const val PAGE_WIDTH = 595 // A4 in points
private const val PAGE_HEIGHT = 842
private const val MARGIN = 40f

/**
 * Writes a report as a PDF (Android's PdfDocument): the title, then each section's title and its
 * label/value lines, on as many A4 pages as they take.
 */
internal fun writeReportPdf(file: File, title: String, sections: List<Pair<String, List<Pair<String, String>>>>): File {
    val document = PdfDocument()
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = Color.DKGRAY }
    val bold = Paint(text).apply { typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
    var page: PdfDocument.Page? = null
    var y = 0f
    // A line of the given height, on a new page when this one is full.
    fun line(height: Float, draw: (Canvas, Float) -> Unit) {
        if (page == null || y + height > PAGE_HEIGHT - MARGIN) {
            page?.let(document::finishPage)
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, document.pages.size + 1).create())
            y = MARGIN
        }
        y += height
        draw(page!!.canvas, y)
    }
    line(28f) { canvas, at -> canvas.drawText(title, MARGIN, at, Paint(bold).apply { textSize = 18f }) }
    sections.forEach { (heading, lines) ->
        line(26f) { canvas, at -> canvas.drawText(heading, MARGIN, at, Paint(bold).apply { textSize = 13f }) }
        lines.forEach { (label, value) ->
            line(16f) { canvas, at ->
                canvas.drawText(label, MARGIN, at, text)
                canvas.drawText(value, PAGE_WIDTH - MARGIN - bold.measureText(value), at, bold)
            }
        }
    }
    page?.let(document::finishPage)
    try {
        file.outputStream().use(document::writeTo)
    } finally {
        document.close()
    }
    return file
}
