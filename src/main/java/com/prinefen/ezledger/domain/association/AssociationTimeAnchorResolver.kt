/*
 * Chooses one epoch-millis anchor time for a receipt and wraps two MediaDao queries that search a
 * window around such an anchor. resolve(source) gathers dates and text from the source context,
 * and the full resolve walks a fixed order of preference. That order is a locked stored date, then
 * a payment time parsed by OcrParser, then a stored date with a time of day, then a time of day
 * found in the text, and finally capture timestamps. A value of 0 or less means absent everywhere.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.UserAiLock
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.ai.OcrParser
import java.util.Calendar
import kotlin.math.abs

object AssociationTimeAnchorResolver {
    /**
     * Asks the DAO for candidates between center - window and center + window, passing center as
     * well.
     */
    suspend fun findCandidates(
        dao: MediaDao,
        center: Long,
        window: Long,
        sourceMediaId: Long,
        receiptId: Long,
        limit: Int,
    ): List<MediaFileEntity> = dao.findNearbyAssociationCandidates(
        center - window,
        center + window,
        center,
        sourceMediaId,
        receiptId,
        limit,
    )

    /**
     * Uses the same bounds as findCandidates but returns a count of dependencies, filtered by
     * priorityFloor and limit.
     */
    suspend fun countDependencies(
        dao: MediaDao,
        center: Long,
        window: Long,
        sourceMediaId: Long,
        priorityFloor: Int,
        limit: Int,
    ): Int = dao.countNearbyAssociationCandidateDependencies(
        center - window,
        center + window,
        center,
        sourceMediaId,
        priorityFloor,
        limit,
    )

    /**
     * A missing analysis or metadata becomes 0L, which resolve treats as absent. Blank extracted
     * text falls back to the receipt's OCR text.
     */
    fun resolve(source: AssociationSourceContext): Long = resolve(
        receiptDate = source.receipt.receiptDate,
        primaryText = source.analysis?.extractedText.orEmpty().ifBlank { source.receipt.ocrText },
        exifTakenAt = source.metadata?.exifTakenAt ?: 0L,
        watermarkTime = source.fallbackWatermarkTime ?: 0L,
        fileCreatedAt = source.metadata?.createdAt ?: 0L,
        sourceCreatedAt = source.media.sourceCreatedAt,
        preferStoredReceiptDate = source.analysis?.let { analysis ->
            // A user-corrected or locked receipt date wins over anything parsed from text.
            analysis.userCorrected || UserAiLock.has(analysis.userAiLockMask, 2L)
        } ?: false,
    )

    fun resolve(
        receiptDate: Long,
        primaryText: String,
        exifTakenAt: Long,
        watermarkTime: Long,
        fileCreatedAt: Long,
        sourceCreatedAt: Long,
        preferStoredReceiptDate: Boolean = false,
    ): Long {
        if (preferStoredReceiptDate && receiptDate > 0L) return receiptDate
        // The first positive capture time is passed to OcrParser as a preference. OcrParser always
        // receives 0L for exifTakenAt.
        val capturePreferenceAt = sequenceOf(
            exifTakenAt,
            fileCreatedAt,
            sourceCreatedAt,
        ).firstOrNull { it > 0L } ?: 0L
        val recognizedPaymentAt = OcrParser.paymentDateTime(
            text = primaryText,
            exifTakenAt = 0L,
            capturePreferenceAt = capturePreferenceAt,
        )
        if (recognizedPaymentAt > 0L) {
            val recognizedCalendar = Calendar.getInstance().apply { timeInMillis = recognizedPaymentAt }
            // A parsed time of exactly 00:00:00 local time counts as date-only. In that case an
            // EXIF time on the same local day is returned instead, because it carries a real time.
            val hasSpecificTime = !(
                recognizedCalendar.get(Calendar.HOUR_OF_DAY) == 0 &&
                    recognizedCalendar.get(Calendar.MINUTE) == 0 &&
                    recognizedCalendar.get(Calendar.SECOND) == 0
                )
            if (hasSpecificTime) return recognizedPaymentAt
            if (exifTakenAt > 0L && sameLocalDay(recognizedPaymentAt, exifTakenAt)) return exifTakenAt
            return recognizedPaymentAt
        }
        // A receipt date within two minutes of a capture time was most likely filled in from that capture time.
        val fallbackLike = receiptDate > 0L && sequenceOf(
            exifTakenAt,
            fileCreatedAt,
            sourceCreatedAt,
        ).any { value -> value > 0L && abs(receiptDate - value) <= 120_000L }
        // A stored date with a nonzero hour or minute is returned as is. Seconds are not checked,
        // so a time such as 00:00:30 still counts as date-only.
        if (receiptDate > 0L && !fallbackLike) {
            val calendar = Calendar.getInstance().apply { timeInMillis = receiptDate }
            val hasTime = calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0
            if (hasTime) return receiptDate
        }
        // The current time ends the chain, so fallbackTime is always positive.
        val fallbackTime = sequenceOf(
            exifTakenAt,
            watermarkTime,
            fileCreatedAt,
            sourceCreatedAt,
            receiptDate,
            System.currentTimeMillis(),
        ).firstOrNull { it > 0L } ?: System.currentTimeMillis()

        if (receiptDate <= 0L || fallbackLike) return fallbackTime

        val calendar = Calendar.getInstance().apply { timeInMillis = receiptDate }

        // Only the first 8,000 characters are searched for a time of day.
        val text = primaryText.take(8_000)
        // This pattern finds the first 12-hour time, such as "7:05 PM" or "12:30 a.m.".
        val ampmRegex = Regex("""(?i)(?<!\d)(1[0-2]|0?[1-9]):([0-5]\d)(?::([0-5]\d))?\s*([AP])\.?M\.?(?![A-Za-z])""")
        val ampmMatch = ampmRegex.find(text)
        val ampmHour = ampmMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
        val ampmMinute = ampmMatch?.groupValues?.getOrNull(2)?.toIntOrNull()
        val ampmSecond = ampmMatch?.groupValues?.getOrNull(3)?.toIntOrNull() ?: 0
        val ampm = ampmMatch?.groupValues?.getOrNull(4)?.uppercase()
        if (ampmHour != null && ampmMinute != null && ampm in setOf("A", "P")) {
            // Worked examples: "7:05 PM" gives (7 % 12) + 12 = 19, so the time is 19:05:00. "12:30
            // AM" gives 0, so the time is 00:30:00.
            val normalized24Hour = (ampmHour % 12) + if (ampm == "P") 12 else 0
            calendar.set(Calendar.HOUR_OF_DAY, normalized24Hour)
            calendar.set(Calendar.MINUTE, ampmMinute)
            calendar.set(Calendar.SECOND, ampmSecond)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }

        // This pattern finds the first 24-hour time, such as "14:30:15". The lookarounds reject
        // matches that touch other digits, as in "123:45".
        val regex = Regex("""(?<!\d)([01]?\d|2[0-3]):([0-5]\d)(?::([0-5]\d))?(?!\d)""")
        val match = regex.find(text)
        val hour = match?.groupValues?.getOrNull(1)?.toIntOrNull()
        val minute = match?.groupValues?.getOrNull(2)?.toIntOrNull()
        val second = match?.groupValues?.getOrNull(3)?.toIntOrNull() ?: 0
        // When the text has no time, an EXIF time on the same local day as the receipt date is
        // used. Otherwise the date-only receiptDate is returned unchanged.
        if (hour == null || minute == null) {
            if (exifTakenAt > 0L) {
                val receiptCalendar = Calendar.getInstance().apply { timeInMillis = receiptDate }
                val exifCalendar = Calendar.getInstance().apply { timeInMillis = exifTakenAt }
                if (
                    receiptCalendar.get(Calendar.YEAR) == exifCalendar.get(Calendar.YEAR) &&
                    receiptCalendar.get(Calendar.DAY_OF_YEAR) == exifCalendar.get(Calendar.DAY_OF_YEAR)
                ) {
                    return exifTakenAt
                }
            }
            return receiptDate
        }

        // The found time is applied to the receipt's day in the default time zone, with
        // milliseconds cleared.
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Returns false if either value is not positive. Otherwise it compares year and day-of-year in
     * the default time zone.
     */
    private fun sameLocalDay(first: Long, second: Long): Boolean {
        if (first <= 0L || second <= 0L) return false
        val firstCalendar = Calendar.getInstance().apply { timeInMillis = first }
        val secondCalendar = Calendar.getInstance().apply { timeInMillis = second }
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) &&
            firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR)
    }
}
