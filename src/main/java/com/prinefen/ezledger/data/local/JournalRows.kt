package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity

// What the journal projection reads for one imported file: its candidate dates (a document's stated
// date as its pipeline source date), the receipt made from it (receiptId null when none), its
// physical source type, the journal type of its link context and its place (watermark location
// text, else resolved GPS name).
data class JournalProjectionSource(
    val dates: JournalSourceRow,
    val kind: MediaKind,
    val displayName: String,
    val receiptId: Long?,
    val vendor: String,
    val amountMinor: Long,
    val currency: String,
    val sourceType: String,
    val journalType: String,
    val place: String,
)

/**
 * One summary per day that has entries, in day order: receipts are the day's activities and
 * expenses (per currency), the other entries are counted by source type, places once per name.
 */
fun journalDaySummaries(entries: List<JournalEntryEntity>): List<JournalDaySummary> =
    entries.groupBy { it.day }.toSortedMap().map { (day, dayEntries) ->
        val (receipts, files) = dayEntries.partition { it.receiptId != null }
        JournalDaySummary(
            date = day,
            activityCount = receipts.size,
            placeCount = dayEntries.map { it.place.trim() }.filter { it.isNotEmpty() }.distinct().size,
            phonePhotoCount = files.count { it.sourceType == "CAMERA_PHOTO" },
            screenshotCount = files.count { it.sourceType == "SCREENSHOT" },
            otherFileCount = files.count { it.sourceType !in setOf("CAMERA_PHOTO", "SCREENSHOT", "VIDEO") },
            videoCount = files.count { it.sourceType == "VIDEO" },
            currencyTotals = receipts.groupBy { it.currency.trim().uppercase() }.mapValues { (_, items) -> items.sumOf { it.amountMinor } },
        )
    }
