package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.JournalSourceRow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Helpers that resolve a time for an association, build token lists for matching evidence
// (associations, merchants, locations), derive batch and sequence keys from file names, and
// compute dates, effective times and distances.
class CloudAiWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    private fun resolveAssociationCenterTime(
        receiptDate: Long,
        primaryText: String,
        exifTakenAt: Long,
        fileCreatedAt: Long,
        sourceCreatedAt: Long,
    ): Long {
        val fallback = listOf(exifTakenAt, fileCreatedAt, sourceCreatedAt, System.currentTimeMillis())
            .firstOrNull { it > 0L } ?: System.currentTimeMillis()
        if (receiptDate <= 0L) return fallback
        val calendarDate = Calendar.getInstance().apply { timeInMillis = receiptDate }
        val hasMeaningfulTime = calendarDate.get(Calendar.HOUR_OF_DAY) != 0 ||
            calendarDate.get(Calendar.MINUTE) != 0
        if (hasMeaningfulTime) return receiptDate

        val text = primaryText.take(8000)
        val timeMatch = Regex("").find(text)
        if (timeMatch != null) {
            val hour = timeMatch.groupValues[1].toIntOrNull()
            val minute = timeMatch.groupValues[2].toIntOrNull()
            if (hour != null && minute != null) {
                calendarDate.set(Calendar.HOUR_OF_DAY, hour)
                calendarDate.set(Calendar.MINUTE, minute)
                calendarDate.set(Calendar.SECOND, 0)
                calendarDate.set(Calendar.MILLISECOND, 0)
                return calendarDate.timeInMillis
            }
        }

        // Date-only receipt taken on the same day as the photo: use the photo's time.
        val exifDay = if (exifTakenAt > 0L) {
            SimpleDateFormat("", Locale.US).format(Date(receiptDate)) ==
                SimpleDateFormat("", Locale.US).format(Date(exifTakenAt))
        } else false
        if (exifDay) return exifTakenAt
        return receiptDate
    }

    private fun tokenizeAssociationValues(values: Iterable<String>, minLength: Int = 3): List<String> =
        values.flatMap { raw ->
            Regex("")
                .findAll(raw.lowercase(Locale.ROOT))
                .map { it.value.trim(*charArrayOf()) }
                .toList()
        }
            .filter {
                it.length >= minLength &&
                    it !in ASSOCIATION_STOP_WORDS &&
                    !Regex("").matches(it)
            }
            .distinct()

    private fun buildAssociationEvidenceTokens(
        amountMinor: Long,
        project: String,
        customer: String,
        visualLabels: String,
    ): List<String> {
        val specificLabels = visualLabels
            .split('|', ',', ';')
            .map { it.trim() }
            .filter { it.length >= 4 && it.lowercase(Locale.ROOT) !in GENERIC_VISUAL_LABELS }
        val values = buildList {
            add(project)
            add(customer)
            add(specificLabels.joinToString(" "))
            if (amountMinor > 0) add(String.format(Locale.US, "", amountMinor / 100.0))
        }
        return tokenizeAssociationValues(values, minLength = 4).take(24)
    }

    private fun buildMerchantEvidenceTokens(vendor: String, merchant: String): List<String> =
        tokenizeAssociationValues(listOf(vendor, merchant), minLength = 4)
            .filterNot { it in MERCHANT_STOP_WORDS }
            .take(16)

    private fun buildStrongAssociationEvidenceTokens(
        invoiceNumber: String,
        cardLast4: String,
        primaryText: String,
    ): List<String> {
        val values = mutableListOf<String>()
        if (invoiceNumber.trim().length >= 4) values.add(invoiceNumber.trim())
        if (Regex("").matches(cardLast4)) values.add(cardLast4)
        val text = primaryText.take(8000)
        Regex(
            """(?i)\b(?:order|invoice|inv|check|confirmation|confirm|serial|s/?n|model|sku|ticket|reference|ref|tracking|po)\s*(?:#|no\.?|number|:)?\s*([A-Z0-9][A-Z0-9._/-]{3,})""",
        )
            .findAll(text)
            .mapNotNullTo(values) { it.groupValues.getOrNull(1)?.takeIf(String::isNotBlank) }
        Regex("")
            .findAll(text)
            .map { it.value }
            .filter { token -> token.any(Char::isDigit) && !Regex("").matches(token) }
            .take(24)
            .forEach(values::add)
        return tokenizeAssociationValues(values, minLength = 4)
            .filter { token -> token.any(Char::isDigit) }
            .distinct()
            .take(28)
    }

    private fun buildLocationEvidenceTokens(address: String, primaryText: String): List<String> {
        val values = buildList {
            add(address)
            Regex("")
                .findAll(primaryText.take(8000))
                .take(4)
                .forEach { add(it.value) }
        }
        return tokenizeAssociationValues(values, minLength = 4)
            .filterNot { it in LOCATION_STOP_WORDS }
            .take(24)
    }

    private fun explicitBatchGroupKey(displayName: String): String {
        val stem = displayName.substringBeforeLast('.').uppercase(Locale.ROOT)
        return EXPLICIT_BATCH_GROUP
            .find(stem)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
    }

    private fun trailingSequenceNumber(displayName: String): Int {
        val stem = displayName.substringBeforeLast('.')
        return TRAILING_SEQUENCE.find(stem)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1
    }

    private fun normalizedDirectory(relativePath: String): String =
        relativePath
            .trim()
            .replace('\\', '/')
            .trim(*charArrayOf())
            .lowercase(Locale.ROOT)

    private fun formatIsoDate(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMs))

    private fun startOfLocalDay(value: Long): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = value
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    private fun journalRowEffectiveTime(row: JournalSourceRow): Long =
        listOf(
            row.contextConfirmedDate,
            row.receiptDate,
            row.pipelineSourceDate,
            row.exifTakenAt,
            row.fileCreatedAt,
            row.fileModifiedAt,
            row.sourceCreatedAt,
            row.discoveredAt,
        ).firstOrNull { it != null && it > 0L } ?: 0L

    // Haversine distance; -1 when a coordinate is missing or out of range.
    private fun geoDistanceMeters(
        lat1: Double?,
        lng1: Double?,
        lat2: Double?,
        lng2: Double?,
    ): Int {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return -1
        if (lat1 !in -90.0..90.0 || lat2 !in -90.0..90.0 ||
            lng1 !in -180.0..180.0 || lng2 !in -180.0..180.0
        ) return -1
        val earthRadiusMeters = 6_371_000.0
        val latitude1 = Math.toRadians(lat1)
        val latitude2 = Math.toRadians(lat2)
        val deltaLatitude = Math.toRadians(lat2 - lat1)
        val deltaLongitude = Math.toRadians(lng2 - lng1)
        val a = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
            cos(latitude1) * cos(latitude2) *
            sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        return (earthRadiusMeters * c).toInt().coerceAtLeast(0)
    }

    private fun tasksCountForMetric(normal: Int, historical: Int): Long =
        (normal + historical).toLong()

}
