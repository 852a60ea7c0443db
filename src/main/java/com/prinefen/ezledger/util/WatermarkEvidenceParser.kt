package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import java.util.Calendar
import java.util.TimeZone

/** Reads the date, time and place that a camera or watermark app burns into a photo from its OCR text. */
object WatermarkEvidenceParser {
    /** The parts of a watermark as stored; blank where the overlay lacks one. */
    data class Evidence(
        val dateText: String,
        val timeText: String,
        val locationText: String,
        val rawText: String
    )

    /** Year-month-day of a 20xx year, with -, . or / or 年月日. */
    internal val DATE = Regex("(?<!\\d)(20\\d{2})\\s*[-./年]\\s*(\\d{1,2})\\s*[-./月]\\s*(\\d{1,2})(?!\\d)\\s*日?")
    /** H:MM or HH:MM, optional seconds; full-width colon and OCR's ';' for ':' allowed; optional AM/PM or 上午/下午. */
    internal val TIME = Regex(
        "(上午|下午|晚上|凌晨)?\\s*(?<![\\d:])([01]?\\d|2[0-3])\\s*[:：;]\\s*([0-5]\\d)(?:\\s*[:：;]\\s*([0-5]\\d))?(?![\\d:])(\\s*[AaPp]\\.?[Mm]\\.?)?"
    )
    internal val WEEKDAY = Regex(
        "(?i)(星期[一二三四五六日天]|周[一二三四五六日天]|\\b(?:mon|tue|wed|thu|fri|sat|sun)(?:day|sday|nesday|rsday|urday)?\\b)"
    )

    /**
     * The watermark evidence row for a media from an overlay's text: its date, its time (searched outside the date)
     * and, as the place, its lines that hold neither. Null when the text holds no date and no time.
     */
    fun parse(mediaId: Long, rawText: String, engine: String, confidence: Int, updatedAt: Long, source: EvidenceSource): WatermarkEvidenceEntity? {
        val date = DATE.find(rawText)
        val time = TIME.find(if (date == null) rawText else rawText.replace(date.value, " "))
        if (date == null && time == null) return null
        val location = rawText.lines().map(String::trim)
            .filter { it.isNotEmpty() && !DATE.containsMatchIn(it) && !TIME.containsMatchIn(it) && !WEEKDAY.matches(it) }
            .joinToString(" ")
        val dateText = date?.value?.trim().orEmpty()
        val timeText = time?.value?.trim().orEmpty()
        return WatermarkEvidenceEntity(
            mediaId = mediaId,
            source = source.name,
            engine = engine,
            confidence = confidence,
            text = listOf(dateText, timeText, location).filter { it.isNotEmpty() }.joinToString(" "),
            dateText = dateText,
            timeText = timeText,
            locationText = location,
            rawText = rawText,
            updatedAt = updatedAt
        )
    }

    /** True when the text holds a clock time together with a date or a weekday, the core of a timestamp overlay. */
    fun hasOverlayAnchorCandidate(text: String): Boolean =
        TIME.containsMatchIn(text) && (DATE.containsMatchIn(text) || WEEKDAY.containsMatchIn(text))

    /**
     * The moment the watermark shows, in [timeZoneId] (blank: the device's zone): its date and time parts, or those
     * found in its raw text. A date without a time gives local midnight; no date gives 0.
     */
    fun timestampMillis(evidence: Evidence, timeZoneId: String): Long {
        val date = DATE.find(evidence.dateText) ?: DATE.find(evidence.rawText) ?: return 0L
        val time = TIME.find(evidence.timeText) ?: TIME.find(evidence.rawText.replace(date.value, " "))
        val zone = if (timeZoneId.isBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(timeZoneId)
        return localMillis(date, time, zone)
    }

    /** Millis of a [DATE] match and an optional [TIME] match in [zone]; 0 when the date does not exist. */
    internal fun localMillis(date: MatchResult, time: MatchResult?, zone: TimeZone): Long {
        val (year, month, day) = date.destructured
        return localMillis(year.toInt(), month.toInt(), day.toInt(), time, zone)
    }

    internal fun localMillis(year: Int, month: Int, day: Int, time: MatchResult?, zone: TimeZone): Long {
        if (month !in 1..12 || day !in 1..31) return 0L
        val calendar = Calendar.getInstance(zone).apply {
            clear()
            isLenient = false
            set(year, month - 1, day, hour24(time), time?.groupValues?.get(3)?.toInt() ?: 0, time?.groupValues?.get(4)?.toIntOrNull() ?: 0)
        }
        return runCatching { calendar.timeInMillis }.getOrDefault(0L)
    }

    private fun hour24(time: MatchResult?): Int {
        time ?: return 0
        val hour = time.groupValues[2].toInt()
        val suffix = time.groupValues[5].replace(".", "").trim().lowercase()
        val afternoon = suffix == "pm" || time.groupValues[1] == "下午" || time.groupValues[1] == "晚上"
        val morning = suffix == "am" || time.groupValues[1] == "上午" || time.groupValues[1] == "凌晨"
        return when {
            afternoon && hour in 1..11 -> hour + 12
            morning && hour == 12 -> 0
            else -> hour
        }
    }
}
