/*
 * Rebuilds the whole journal projection in a single pass. It pages through the projection sources,
 * maps each row with a usable date to an entry stamped with this run's time, and then deletes
 * every entry with an older stamp. The companion's mutex serializes all reconcile calls, whether
 * they come from this worker or from direct callers. The worker only runs reconcile and records
 * how many entries it wrote.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import java.util.Calendar
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Rebuilds the journal projection (journal_entry): every imported file goes on the local day of
 * its most reliable date, a receipt's file with the receipt's vendor and amount.
 */
class JournalProjectionReconcileWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val entries = reconcile(AppDatabase.getInstance(applicationContext))
        RuntimeMetrics.record(applicationContext, "journal_projection", "RECONCILED", detail = "entries=$entries")
        return Result.success()
    }

    companion object {
        private const val PAGE_SIZE = 200
        /**
         * Held for a whole reconcile, so one run's final delete cannot fall between another run's
         * page writes.
         */
        private val lock = Mutex()

        /**
         * Upserts the entry of every file that has a date and then drops the entries this run did
         * not write (files deleted, un-imported or without any date). Returns the entry count.
         */
        suspend fun reconcile(db: AppDatabase): Int = lock.withLock {
            val dao = db.journalDao()
            // This run's stamp: every entry written below gets updatedAt = runAt, and any entry
            // still older than runAt at the end was not rewritten.
            val runAt = System.currentTimeMillis()
            var afterId = 0L
            var written = 0
            while (true) {
                // Keyset paging: the first page starts after id 0, and each later page starts
                // after the last mediaId of the previous page.
                val page = dao.projectionSources(afterId, PAGE_SIZE)
                // With no sources at all, nothing is written, and the delete below clears every
                // entry.
                if (page.isEmpty()) break
                afterId = page.last().dates.mediaId
                val entries = page.mapNotNull { source ->
                    val date = effectiveTime(source.dates).takeIf { it > 0L } ?: return@mapNotNull null
                    val isReceipt = source.receiptId != null
                    // A journalType of " business " becomes BUSINESS; any other value, blank
                    // included, becomes FAMILY. A receipt with a blank vendor takes the file's
                    // display name as its title.
                    JournalEntryEntity(
                        mediaId = source.dates.mediaId,
                        receiptId = source.receiptId,
                        day = startOfLocalDay(date),
                        journalType = if (source.journalType.trim().uppercase() == "BUSINESS") "BUSINESS" else "FAMILY",
                        kind = source.kind,
                        sourceType = if (isReceipt) "RECEIPT" else source.sourceType,
                        title = if (isReceipt) source.vendor.ifBlank { source.displayName } else source.displayName,
                        amountMinor = source.amountMinor,
                        currency = source.currency,
                        place = source.place.trim(),
                        updatedAt = runAt,
                    )
                }
                dao.upsertEntries(entries)
                written += entries.size
            }
            // Strictly older than runAt, so the entries written in this run survive.
            dao.deleteEntriesUpdatedBefore(runAt)
            written
        }

        // The first positive date, most reliable first (the order of JournalSourceRow).
        private fun effectiveTime(row: JournalSourceRow): Long =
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

        /**
         * Uses the device's default time zone: 14:35:20.500 local becomes 00:00:00.000 of that
         * same local day.
         */
        private fun startOfLocalDay(value: Long): Long =
            Calendar.getInstance().apply {
                timeInMillis = value
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
    }
}
