package com.prinefen.ezledger.ui.screens.categories

import com.prinefen.ezledger.util.WatermarkEvidenceParser

/**
 * What marks a watermark as the same across photos: its text less the date, time and weekday that
 * change from shot to shot (the place or project name stays).
 */
internal object WatermarkMarkerBlocklist {
    private val blocked = listOf(WatermarkEvidenceParser.DATE, WatermarkEvidenceParser.TIME, WatermarkEvidenceParser.WEEKDAY)

    /** The text as shown for a group, or null when nothing but date and time is left. */
    fun displayTextOrNull(text: String): String? =
        blocked.fold(text) { rest, pattern -> pattern.replace(rest, " ") }
            .replace(Regex("\\s+"), " ").trim().trim(',', '，', '|', '-', '·').trim()
            .takeIf { normalizedTokenOrNull(it) != null }

    /** The text's letters and digits in lower case, so spacing and punctuation variants match. */
    fun normalizedTokenOrNull(text: String): String? =
        text.filter { it.isLetterOrDigit() }.lowercase().takeIf { it.length >= 2 }
}
