/*
 * Gathers and serves the journal: projectionSources pages through imported, non-deleted files,
 * joining receipt, link context, pipeline, metadata, image and watermark data into one row per
 * match; upsertEntries writes journal_entry rows, deleteEntriesUpdatedBefore drops entries not
 * stamped since a cutoff, and observeEntries streams one journal type for days in the half-open
 * range from to to.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.JournalProjectionSource
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface JournalDao {
    @Query("SELECT * FROM receipt_link_context WHERE receiptId = :receiptId")
    suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity?

    @Query("SELECT * FROM media_link_context WHERE mediaId = :mediaId")
    suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity?

    // Imported, non-deleted files after afterId, by id.
    @Query("""
        SELECT m.id AS mediaId, m.kind AS kind, m.displayName AS displayName,
            COALESCE(NULLIF(rlc.confirmedDate,0), mlc.confirmedDate) AS contextConfirmedDate,
            r.id AS receiptId, r.receiptDate AS receiptDate, COALESCE(r.vendor,'') AS vendor,
            COALESCE(r.amountMinor,0) AS amountMinor, COALESCE(r.currency,'') AS currency,
            COALESCE(NULLIF(ps.sourceDate,0), NULLIF(ma.documentDate,0)) AS pipelineSourceDate, fm.exifTakenAt AS exifTakenAt,
            fm.createdAt AS fileCreatedAt, fm.modifiedAt AS fileModifiedAt,
            m.sourceCreatedAt AS sourceCreatedAt, m.discoveredAt AS discoveredAt,
            COALESCE(NULLIF(rlc.journalType,''), mlc.journalType, '') AS journalType,
            COALESCE(NULLIF(TRIM(we.locationText),''), NULLIF(fm.placeName,''), '') AS place,
            COALESCE(NULLIF(ps.sourceType,''), CASE
                WHEN m.kind = 'IMAGE' AND (
                    COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
                    OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
                    OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
                    OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
                    OR LOWER(COALESCE(m.displayName,'')) LIKE 'screenshot%'
                ) THEN 'SCREENSHOT'
                WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'CAMERA_PHOTO'
                WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                WHEN m.kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE') THEN 'DOCUMENT'
                ELSE 'OTHER'
            END) AS sourceType
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        LEFT JOIN receipt_link_context rlc ON rlc.receiptId = r.id
        LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
        LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.id > :afterId
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    /**
     * Pass the last mediaId seen as afterId to fetch the next page. A receipt marked NOT_RECEIPT
     * is not joined, so the file gets a null receiptId, vendor '' and amountMinor 0. Zero dates
     * fall through: a receipt context date of 0 yields the media context date. Place takes trimmed
     * watermark text, then placeName, then ''. With no pipeline sourceType, an IMAGE at
     * 'DCIM/Screenshots/a.png' lowercases to match '%/screenshots/%' and becomes SCREENSHOT; any
     * other IMAGE or RECEIPT becomes CAMERA_PHOTO.
     */
    suspend fun projectionSources(afterId: Long, limit: Int): List<JournalProjectionSource>

    /**
     * An entry whose key is already stored replaces that row, so writing a file's entry again
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntries(entries: List<JournalEntryEntity>)

    /**
     * Only strictly older stamps are removed: with a cutoff of 100, an entry at 99 goes and one at
     * 100 stays.
     */
    @Query("DELETE FROM journal_entry WHERE updatedAt < :updatedAt")
    suspend fun deleteEntriesUpdatedBefore(updatedAt: Long)

    // Receipts first within a day.
    @Query("SELECT * FROM journal_entry WHERE journalType = :journalType AND day >= :from AND day < :to ORDER BY day ASC, receiptId IS NULL ASC, mediaId ASC")
    fun observeEntries(journalType: String, from: Long, to: Long): Flow<List<JournalEntryEntity>>
}
