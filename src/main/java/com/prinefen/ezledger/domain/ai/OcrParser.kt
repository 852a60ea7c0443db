package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.util.WatermarkEvidenceParser
import java.util.TimeZone
import kotlin.math.abs

/** Reads facts out of receipt OCR text. */
object OcrParser {
    /** Month/day/year or day/month/year (/, . or -); which one is decided against the capture time. */
    private val NUMERIC_DATE = Regex("(?<![\\d.,/-])(\\d{1,2})\\s*([/.-])\\s*(\\d{1,2})\\s*\\2\\s*(20\\d{2}|\\d{2})(?![\\d.,/-])")
    private val PAYMENT_LABEL = Regex(
        "(?i)(支付时间|付款时间|交易时间|消费时间|下单时间|创建时间|日期|时间|\\b(?:paid|payment|transaction|purchase|date|time)\\b)"
    )

    /**
     * The payment moment that the text states, in the device's time zone, or 0 when it states none. A labelled line
     * (payment/transaction time, date) wins over an unlabelled one and a date with a time over a bare date; among
     * equals the one closest to [capturePreferenceAt] (else [exifTakenAt]) wins, else the first. A moment more than
     * a day after that capture time, or before 2000, is not a payment on this receipt. A bare date gives local midnight.
     */
    fun paymentDateTime(text: String, exifTakenAt: Long, capturePreferenceAt: Long): Long {
        val reference = capturePreferenceAt.takeIf { it > 0L } ?: exifTakenAt.takeIf { it > 0L } ?: 0L
        val zone = TimeZone.getDefault()
        val latest = if (reference > 0L) reference + DAY_MS else Long.MAX_VALUE
        val lines = text.lines()
        val candidates = mutableListOf<Candidate>()
        lines.forEachIndexed { index, line ->
            val labelled = PAYMENT_LABEL.containsMatchIn(line) || index > 0 && PAYMENT_LABEL.containsMatchIn(lines[index - 1]) &&
                !WatermarkEvidenceParser.DATE.containsMatchIn(lines[index - 1]) && !NUMERIC_DATE.containsMatchIn(lines[index - 1])
            WatermarkEvidenceParser.DATE.findAll(line).forEach { date ->
                val time = timeAfter(line, date.range.last + 1, lines.getOrNull(index + 1))
                candidates += Candidate(WatermarkEvidenceParser.localMillis(date, time, zone), labelled, time != null, index)
            }
            NUMERIC_DATE.findAll(line).forEach { date ->
                val (first, _, second, yearText) = date.destructured
                val year = yearText.toInt().let { if (it < 100) 2000 + it else it }
                val time = timeAfter(line, date.range.last + 1, lines.getOrNull(index + 1))
                listOf(first.toInt() to second.toInt(), second.toInt() to first.toInt()).distinct().forEach { (month, day) ->
                    candidates += Candidate(WatermarkEvidenceParser.localMillis(year, month, day, time, zone), labelled, time != null, index)
                }
            }
        }
        val plausible = candidates.filter { it.millis >= YEAR_2000_MS && it.millis <= latest }
        return plausible.minWithOrNull(
            compareByDescending<Candidate> { it.labelled }
                .thenByDescending { it.hasTime }
                .thenBy { if (reference > 0L) abs(reference - it.millis) else 0L }
                .thenBy { it.line }
        )?.millis ?: 0L
    }

    /** A time after the date on its own line, else one that opens the next line. */
    private fun timeAfter(line: String, from: Int, nextLine: String?): MatchResult? =
        WatermarkEvidenceParser.TIME.find(line, from)
            ?: nextLine?.let { next -> WatermarkEvidenceParser.TIME.find(next)?.takeIf { next.substring(0, it.range.first).isBlank() } }

    private data class Candidate(val millis: Long, val labelled: Boolean, val hasTime: Boolean, val line: Int)

    private const val DAY_MS = 24L * 60 * 60 * 1000
    private const val YEAR_2000_MS = 946_684_800_000L
}
