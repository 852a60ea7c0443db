/*
 * Room access to media_file rows and to the receipt, analysis, duplicate, watermark, metadata and
 * queue tables joined to them by media id. Every write comes as a pair: a @Transaction default
 * method that hands fenceOwnsClaim to TaskWriteFence.check and then delegates, and the raw
 * ...Unfenced statement it delegates to. The reads cover scan bookkeeping (moved, missing and
 * orphaned sources), id batches for background re-classification, live Flow counters, and
 * PagingSource lists for the screens. Many reads repeat the same derived expressions (merged
 * duplicate state, duplicate group key, date fallback chain), so a change to one copy must be made
 * in every copy.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.DocumentTypeCount
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialImportRow
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import kotlinx.coroutines.flow.Flow

// Queries on media_file and its analysis rows. Every write has a fenced default, which checks the
// task write fence before running its ...Unfenced query; MediaDao_Impl runs it in a transaction.
@Dao
interface MediaDao {
    /**
     * materialType and mode are matched as exact, case-sensitive strings against the literals in
     * the query. Room drives this source with LIMIT/OFFSET over the sorted result.
     */
    @Query(MATERIAL_IMPORTS_SQL)
    fun pagingMaterialImports(
        materialType: String,
        mode: String,
    ): PagingSource<Int, MaterialImportRow>

    /**
     * With IGNORE, an item that breaks a unique constraint is skipped instead of failing the
     * batch. Room then puts -1 in that item's position of the returned list, so a caller can tell
     * which inputs became new rows by index.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnoreUnfenced(items: List<MediaFileEntity>): List<Long>

    /**
     * Writes every column of the row whose primary key matches item. Any field the caller did not
     * set is written back exactly as item holds it. When no row has that key nothing is changed,
     * and no row is inserted.
     */
    @Update
    suspend fun updateUnfenced(`item`: MediaFileEntity)

    /**
     * Returns insertIgnoreUnfenced's result unchanged: one row id per input item, with -1 for an
     * item that was skipped as a duplicate.
     */
    @Transaction
    suspend fun insertIgnore(items: List<MediaFileEntity>): List<Long> {
        // The ownership query runs before the write and inside the same Room transaction as the
        // write. The fence is therefore read against the state the write commits over. Every
        // fenced wrapper below keeps this same two-step order.
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertIgnoreUnfenced(items)
    }

    /**
     * This is a whole-row write behind the fence. A column-specific method below avoids writing
     * back stale values for fields this caller did not reload.
     */
    @Transaction
    suspend fun update(`item`: MediaFileEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateUnfenced(item)
    }

    /**
     * Points a live row at its local copy. updateMaterializedUriUnfenced explains which columns
     * change and which stay.
     */
    @Transaction
    suspend fun updateMaterializedUri(id: Long, localUri: String, sizeBytes: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateMaterializedUriUnfenced(id, localUri, sizeBytes)
    }

    /**
     * Brings a row that already exists up to date with what a scan just read. It also clears the
     * row's missing counters and revives it if it was soft-deleted. The per-column rules are on
     * refreshScannedSourceUnfenced.
     */
    @Transaction
    suspend fun refreshScannedSource(
        id: Long,
        sourceStableId: String,
        sourceUri: String,
        displayName: String,
        mimeType: String,
        kind: MediaKind,
        sizeBytes: Long,
        sourceCreatedAt: Long,
        relativePath: String,
        seenAt: Long,
        scanId: Long,
        trackedByScan: Boolean,
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        refreshScannedSourceUnfenced(id, sourceStableId, sourceUri, displayName, mimeType, kind, sizeBytes, sourceCreatedAt, relativePath, seenAt, scanId, trackedByScan)
    }

    /**
     * Reactivates a row whose source was found changed. It sets a new uri and size, returns the
     * row to ACTIVE and resets the missing counters.
     */
    @Transaction
    suspend fun activateChangedSource(id: Long, sourceUri: String, sizeBytes: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        activateChangedSourceUnfenced(id, sourceUri, sizeBytes, now)
    }

    /**
     * Moves one live row to SNAPSHOT_ONLY and counts one more missed sighting. The counters follow
     * the same rule as markSourceMissingByIdUnfenced.
     */
    @Transaction
    suspend fun markSnapshotOnly(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markSnapshotOnlyUnfenced(id, now)
    }

    /**
     * Returns the number of rows updated. The result is 0 when no live row has this id, so a
     * soft-deleted or unknown id goes unchanged.
     */
    @Transaction
    suspend fun markSourceMissingById(id: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markSourceMissingByIdUnfenced(id, now)
    }

    /**
     * Bulk sweep after a scan generation. The result counts every row the sweep updated. That
     * includes rows that were already MISSING, because their missingScanCount is raised by one on
     * every call.
     */
    @Transaction
    suspend fun markUnseenMediaStoreSourcesMissing(
        scanId: Long,
        now: Long,
        generationStartedAt: Long,
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markUnseenMediaStoreSourcesMissingUnfenced(scanId, now, generationStartedAt)
    }

    /**
     * Hard delete: the rows leave media_file entirely, unlike markDeletedByIds and softDelete,
     * which only set isDeleted. An empty ids list deletes nothing.
     */
    @Transaction
    suspend fun deleteByIds(ids: List<Long>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteByIdsUnfenced(ids)
    }

    /**
     * Returns how many rows actually became imported. Ids that are already imported or
     * soft-deleted are skipped, so the result can be smaller than ids.size.
     */
    @Transaction
    suspend fun markImportedByIds(ids: List<Long>, now: Long, sessionId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markImportedByIdsUnfenced(ids, now, sessionId)
    }

    /**
     * Returns how many IMAGE rows that were not yet imported and were still PENDING, RUNNING or
     * FAILED were tagged with sessionId.
     */
    @Transaction
    suspend fun assignPendingImagesToImportSession(sessionId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return assignPendingImagesToImportSessionUnfenced(sessionId)
    }

    /**
     * Returns the number of rows updated. Ids that are already deleted are counted too, because
     * the statement does not filter on isDeleted.
     */
    @Transaction
    suspend fun markDeletedByIds(ids: List<Long>): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markDeletedByIdsUnfenced(ids)
    }

    /**
     * Records that classification gave up on this row. It also sets ocrState to NOT_REQUIRED, so
     * the row is not left waiting for OCR.
     */
    @Transaction
    suspend fun markClassificationFailed(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markClassificationFailedUnfenced(id)
    }

    /**
     * Returns 1 only the first time a row is marked. A repeat call for the same id returns 0 and
     * keeps the importedAt and importSessionId set on the first call.
     */
    @Transaction
    suspend fun markImported(id: Long, now: Long, sessionId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markImportedUnfenced(id, now, sessionId)
    }

    /**
     * Stores the verdict and score together with the classifierVersion that produced them. The
     * rule-upgrade selectors compare that version with a target version, so writing the target
     * version here takes a row out of their next batch.
     */
    @Transaction
    suspend fun updateClassification(
        id: Long,
        state: CandidateState,
        score: Float,
        classifierVersion: Int,
        ocrState: OcrState,
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateClassificationUnfenced(id, state, score, classifierVersion, ocrState)
    }

    /**
     * Changes only ocrState; ocrAccuracy keeps its old value. updateOcrOutcome writes both.
     */
    @Transaction
    suspend fun updateOcrState(id: Long, state: OcrState) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateOcrStateUnfenced(id, state)
    }

    /**
     * Writes the OCR state and its accuracy together, so the two never disagree about which OCR
     * run they describe.
     */
    @Transaction
    suspend fun updateOcrOutcome(id: Long, state: OcrState, accuracy: Int) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateOcrOutcomeUnfenced(id, state, accuracy)
    }

    /**
     * This method and the two markCloud methods are automatic verdicts, and they skip rows whose
     * manualKindOverride is set. They return Unit, so the caller cannot tell whether the row was
     * skipped.
     */
    @Transaction
    suspend fun markNotReceipt(id: Long, accuracy: Int) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markNotReceiptUnfenced(id, accuracy)
    }

    /**
     * Cloud verdict that the file is a receipt. It stores the cloud score as candidateScore and
     * marks OCR as SUCCESS with the given accuracy.
     */
    @Transaction
    suspend fun markCloudReceipt(id: Long, score: Float, accuracy: Int) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markCloudReceiptUnfenced(id, score, accuracy)
    }

    /**
     * Cloud verdict that the file is not a receipt. It is the same write as markCloudReceipt
     * except for the candidateState it stores.
     */
    @Transaction
    suspend fun markCloudNonReceipt(id: Long, score: Float, accuracy: Int) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markCloudNonReceiptUnfenced(id, score, accuracy)
    }

    /**
     * Forces receipt handling on a row. It imports the row, sets manualKindOverride so the
     * automatic mark methods and most selectors leave it alone, and sets ocrState to PENDING.
     */
    @Transaction
    suspend fun forceReceipt(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        forceReceiptUnfenced(id)
    }

    /**
     * Does the same as forceReceipt, and also sets importSessionId to NULL, which takes the row
     * out of any import session.
     */
    @Transaction
    suspend fun forceReceiptManual(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        forceReceiptManualUnfenced(id)
    }

    /**
     * Turns a receipt back into an IMAGE. The image needs no OCR, its score is set to 1.0, and
     * manualKindOverride stays set so later automatic passes do not reclassify it.
     */
    @Transaction
    suspend fun convertReceiptToImage(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        convertReceiptToImageUnfenced(id)
    }

    /**
     * Replaces the file behind an existing row and takes the row out of scan tracking. The column
     * rules are on replaceSourceUnfenced.
     */
    @Transaction
    suspend fun replaceSource(
        id: Long,
        uri: String,
        sourceStableId: String,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
        sourceCreatedAt: Long,
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        replaceSourceUnfenced(id, uri, sourceStableId, displayName, mimeType, sizeBytes, sourceCreatedAt)
    }

    /**
     * Sets isDeleted on this one row. The UPDATE touches only media_file; receipt and analysis
     * rows stay as they are.
     */
    @Transaction
    suspend fun softDelete(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        softDeleteUnfenced(id)
    }

    /**
     * Records the duplicate check's verdict behind the fence. upsertFileDuplicateUnfenced explains
     * which fields an existing row keeps.
     */
    @Transaction
    suspend fun upsertFileDuplicate(mediaId: Long, state: DuplicateState, groupKey: String, contentHash: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertFileDuplicateUnfenced(mediaId, state, groupKey, contentHash, now)
    }

    /**
     * The SQL text comes from TaskWriteFence.OWNERSHIP_SQL. Room binds the parameters by name, so
     * that text must use exactly :queue, :taskId, :token and :now. Every fenced wrapper passes
     * this method by reference to TaskWriteFence.check.
     */
    @Query(TaskWriteFence.OWNERSHIP_SQL)
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /**
     * Looks up by primary key only, so soft-deleted rows are returned as well. observeById, in
     * contrast, hides them. The result is null when no row has this id.
     */
    @Query("""
        SELECT * FROM media_file WHERE id = :id LIMIT 1
    """)
    suspend fun getById(id: Long): MediaFileEntity?

    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1
          AND uri NOT LIKE :internalPrefix || '%'
          AND (
              EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = media_file.id)
              OR EXISTS (
                  SELECT 1 FROM file_association fa
                  WHERE fa.mediaId = media_file.id AND fa.status = 'CONFIRMED'
              )
              OR EXISTS (
                  SELECT 1 FROM material_attribute ma
                  WHERE ma.mediaId = media_file.id
                    AND ma.materialTypeOverride IN ('RECEIPT','BILL','QUOTE')
              )
          )
        ORDER BY importedAt ASC, id ASC
        LIMIT :limit
    """)
    /**
     * Selects imported live rows that still point outside internalPrefix and that matter to the
     * ledger: a row has a receipt, a CONFIRMED association, or a RECEIPT, BILL or QUOTE override.
     * Rows come oldest import first, with id breaking ties, so repeated batches drain in a stable
     * order. A row drops out once its uri starts with internalPrefix. internalPrefix is used as a
     * LIKE pattern, so any % or _ inside it acts as a wildcard.
     */
    suspend fun getNeedsMaterialization(internalPrefix: String, limit: Int): List<MediaFileEntity>

    /**
     * Matches only the current uri, not sourceUri, and does not filter on isDeleted. When uris are
     * equal, LIMIT 1 returns any one of them.
     */
    @Query("""
        SELECT * FROM media_file WHERE uri = :uri LIMIT 1
    """)
    suspend fun getByUri(uri: String): MediaFileEntity?

    @Query("""
        SELECT * FROM media_file WHERE sourceStableId IN (:stableIds)
    """)
    /**
     * Does not filter on isDeleted. refreshScannedSourceUnfenced sets isDeleted back to 0 for any
     * row it refreshes. An empty list expands to IN () and matches nothing.
     */
    suspend fun getBySourceStableIds(stableIds: List<String>): List<MediaFileEntity>

    /**
     * Room binds the same list to both IN lists. A row matches by its current uri, which may be a
     * local copy, or by the sourceUri it was found at.
     */
    @Query("""
        SELECT * FROM media_file WHERE uri IN (:uris) OR sourceUri IN (:uris)
    """)
    suspend fun getByAnySourceUris(uris: List<String>): List<MediaFileEntity>

    /**
     * Counts live rows that scans track. It includes rows currently MISSING or SNAPSHOT_ONLY,
     * because sourceState is not tested.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND trackedByScan = 1
    """)
    suspend fun countTrackedSources(): Int

    /**
     * Finds tracked rows that look like the same file after a move. They have the same kind, byte
     * size and displayName, were not seen in this scan, and differ in both stable id and
     * sourceUri. For example, if scan 12 reads photo.jpg of 2048 bytes under a new stable id, a
     * live row with that name and size last seen in scan 11 under another uri is returned. Results
     * come most recently seen first.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND trackedByScan = 1
          AND kind = :kind
          AND sizeBytes = :sizeBytes
          AND displayName = :displayName
          AND lastSeenScanId != :scanId
          AND sourceStableId != :sourceStableId
          AND sourceUri != :sourceUri
        ORDER BY lastSeenAt DESC, id DESC
        LIMIT :limit
    """)
    suspend fun sourceMoveCandidates(
        kind: MediaKind,
        sizeBytes: Long,
        displayName: String,
        scanId: Long,
        sourceStableId: String,
        sourceUri: String,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * A narrower move search. It keeps only rows already MISSING after at least one missed scan,
     * so no scan id is needed to rule out a row seen in the current scan. Name, kind and size must
     * match exactly, and the stable id and uri must both differ.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND trackedByScan = 1 AND sourceState = 'MISSING'
          AND missingScanCount > 0
          AND kind = :kind
          AND sizeBytes = :sizeBytes
          AND displayName = :displayName
          AND sourceStableId != :sourceStableId
          AND sourceUri != :sourceUri
        ORDER BY lastSeenAt DESC, id DESC
        LIMIT :limit
    """)
    suspend fun confirmedMissingMoveCandidates(
        kind: MediaKind,
        sizeBytes: Long,
        displayName: String,
        sourceStableId: String,
        sourceUri: String,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * Finds live ACTIVE rows for the same name, size and kind in the same folder. Neither
     * trackedByScan nor the stable id is compared, so rows created outside a scan can match too.
     * Results come most recently seen first.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND sourceState = 'ACTIVE'
          AND kind = :kind AND sizeBytes = :sizeBytes
          AND displayName = :displayName AND relativePath = :relativePath
        ORDER BY lastSeenAt DESC, id DESC
        LIMIT :limit
    """)
    suspend fun activePhysicalCandidates(
        kind: MediaKind,
        sizeBytes: Long,
        displayName: String,
        relativePath: String,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * Every condition must hold for a row to be picked. It has been MISSING for at least
     * minMissingScans scans since a time at or before cutoff. It was never given a local copy
     * (sourceUri is empty or uri still equals sourceUri). It has no manual kind. No receipt,
     * association, link context or meaningful attribute refers to it. An attribute row whose
     * fields are all empty or zero does not protect the row. For example, missingScanCount 3 with
     * minimum 2 and missingSince 500 with cutoff 1000 qualifies; missingSince 0 never qualifies.
     */
    @Query("""
        SELECT id FROM media_file m
        WHERE m.isDeleted = 0
          AND m.sourceState = 'MISSING' AND m.trackedByScan = 1
          AND m.missingScanCount >= :minMissingScans
          AND m.missingSince > 0 AND m.missingSince <= :cutoff
          AND (m.sourceUri = '' OR m.uri = m.sourceUri)
          AND m.manualKindOverride = 0
          AND NOT EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id)
          AND NOT EXISTS (SELECT 1 FROM file_association fa WHERE fa.mediaId = m.id)
          AND NOT EXISTS (SELECT 1 FROM media_link_context mlc WHERE mlc.mediaId = m.id)
          AND NOT EXISTS (
              SELECT 1 FROM material_attribute ma WHERE ma.mediaId = m.id AND (
                  ma.materialTypeOverride != '' OR ma.manualReviewedAt > 0 OR ma.amountMinor > 0 OR
                  ma.categoryCode != '' OR ma.project != '' OR ma.seller != '' OR ma.payee != '' OR
                  ma.contacts != '' OR ma.note != ''
              )
          )
        ORDER BY m.missingSince ASC, m.id ASC
        LIMIT :limit
    """)
    suspend fun staleMissingOrphanIds(cutoff: Long, minMissingScans: Int, limit: Int): List<Long>

    /**
     * Selects live rows whose uri starts with either prefix, both used as LIKE patterns. Rows
     * whose lowercased relativePath contains the local-backup folder name are left out. Results
     * come in ascending id order, limit rows per call.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0
          AND (uri LIKE :legacyPrefixA || '%' OR uri LIKE :legacyPrefixB || '%')
          AND LOWER(relativePath) NOT LIKE '%ezledger_local_backup%'
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun legacyMaterializedSourceRows(
        legacyPrefixA: String,
        legacyPrefixB: String,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * Selects live rows that sit in the app's own backup or Download output folders, or whose name
     * starts with expense_association_. LOWER applies only to the column, so these patterns must
     * stay lowercase. The _ in the name pattern is a LIKE wildcard. generatedSourceCount must keep
     * this exact predicate.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND (
            LOWER(relativePath) LIKE '%ezledger_local_backup%' OR
            LOWER(relativePath) LIKE 'download/一秒记账/%' OR
            LOWER(relativePath) LIKE 'downloads/一秒记账/%' OR
            LOWER(relativePath) LIKE 'download/ezledger/%' OR
            LOWER(relativePath) LIKE 'downloads/ezledger/%' OR
            LOWER(displayName) LIKE 'expense_association_%'
        )
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun generatedSourceRows(limit: Int): List<MediaFileEntity>

    /**
     * Counts the rows of generatedSourceRows with the same predicate and no limit. Any edit to one
     * predicate belongs in the other as well.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file
        WHERE isDeleted = 0 AND (
            LOWER(relativePath) LIKE '%ezledger_local_backup%' OR
            LOWER(relativePath) LIKE 'download/一秒记账/%' OR
            LOWER(relativePath) LIKE 'downloads/一秒记账/%' OR
            LOWER(relativePath) LIKE 'download/ezledger/%' OR
            LOWER(relativePath) LIKE 'downloads/ezledger/%' OR
            LOWER(displayName) LIKE 'expense_association_%'
        )
    """)
    suspend fun generatedSourceCount(): Int

    /**
     * Counts live rows whose uri starts with prefix. prefix is a LIKE pattern, so % and _ inside
     * it are wildcards.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND uri LIKE :prefix || '%'
    """)
    suspend fun countByUriPrefix(prefix: String): Int

    /**
     * COALESCE turns the NULL that SUM gives over zero rows into 0, so the Long return never has
     * to carry NULL.
     */
    @Query("""
        SELECT COALESCE(SUM(sizeBytes),0) FROM media_file WHERE isDeleted = 0 AND uri LIKE :prefix || '%'
    """)
    suspend fun sumBytesByUriPrefix(prefix: String): Long

    /**
     * Counts every live row, whether imported or not and whatever its source state.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0
    """)
    suspend fun countIndexedForDiagnostics(): Int

    /**
     * Counts live rows whose last sighting was stamped with this scan id.
     * refreshScannedSourceUnfenced sets that stamp.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND lastSeenScanId = :scanId
    """)
    suspend fun countSeenInScan(scanId: Long): Int

    /**
     * Counts live rows that have been imported, regardless of kind.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND isImported = 1
    """)
    suspend fun countImportedForDiagnostics(): Int

    /**
     * A row counts when either its image analysis or its file_duplicate row carries a marked
     * duplicate state. COUNT(DISTINCT m.id) keeps a row counted once, even if the joins return it
     * more than once.
     */
    @Query("""
        SELECT COUNT(DISTINCT m.id) FROM media_file m
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        WHERE m.isDeleted = 0 AND (
            COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') OR
            COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
        )
    """)
    suspend fun countDuplicateMarkedForDiagnostics(): Int

    /**
     * Keyset batch over imported live files of the listed kinds, in ascending id order. Pass the
     * last id of the previous batch as afterId, starting from 0. Kinds outside the list, such as
     * OTHER, are never returned.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND id > :afterId
          AND kind IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun appSyncCandidates(afterId: Long, limit: Int): List<MediaFileEntity>

    /**
     * Returns one row per kind that has live files, with a total and an imported count; kinds with
     * no rows are absent, not zero. IMAGE rows with a receipt whose reviewState is not NOT_RECEIPT
     * are left out of IMAGE. For example, 10 live images of which 3 have such a receipt report an
     * IMAGE total of 7.
     */
    @Query("""
        SELECT m.kind AS kind,
               COUNT(*) AS totalCount,
               SUM(CASE WHEN m.isImported = 1 THEN 1 ELSE 0 END) AS importedCount
        FROM media_file m
        WHERE m.isDeleted = 0
          -- Accounting images are represented once by Dashboard.recognizedReceipts. Keeping them
          -- in IMAGE as well caused 109 receipts + 3208 photos > 3266 physical media.
          AND NOT (
              m.kind = 'IMAGE' AND EXISTS (
                  SELECT 1 FROM receipt r
                  WHERE r.sourceMediaId = m.id AND r.reviewState <> 'NOT_RECEIPT'
              )
          )
        GROUP BY m.kind
    """)
    fun observeKindProgress(): Flow<List<MediaKindProgress>>

    /**
     * Gives each file a date: the first non-zero value of receipt date, EXIF time, created time,
     * modified time and source creation time, or else discoveredAt. The range [start,
     * endExclusive) is half open. For example, exifTakenAt 0 and createdAt 1700 give 1700, which
     * lands in [1000, 2000) but not in [1700, 1700). Unlike observeKindProgress, images that have
     * receipts are not taken out of IMAGE.
     */
    @Query("""
        SELECT m.kind AS kind,
               COUNT(*) AS totalCount,
               SUM(CASE WHEN m.isImported = 1 THEN 1 ELSE 0 END) AS importedCount
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0
          AND COALESCE(
                NULLIF(r.receiptDate, 0),
                NULLIF(fm.exifTakenAt, 0),
                NULLIF(fm.createdAt, 0),
                NULLIF(fm.modifiedAt, 0),
                NULLIF(m.sourceCreatedAt, 0),
                m.discoveredAt
              ) >= :start
          AND COALESCE(
                NULLIF(r.receiptDate, 0),
                NULLIF(fm.exifTakenAt, 0),
                NULLIF(fm.createdAt, 0),
                NULLIF(fm.modifiedAt, 0),
                NULLIF(m.sourceCreatedAt, 0),
                m.discoveredAt
              ) < :endExclusive
        GROUP BY m.kind
    """)
    fun observeKindProgressBetween(start: Long, endExclusive: Long): Flow<List<MediaKindProgress>>

    /**
     * Emits the live row count again whenever media_file changes.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0
    """)
    fun observeTotalCount(): Flow<Int>

    /**
     * Counts live rows of one kind, imported or not. Room stores the enum as its name.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND kind = :kind
    """)
    fun observeCount(kind: MediaKind): Flow<Int>

    /**
     * Counts live rows of one kind that have been imported.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND kind = :kind AND isImported = 1
    """)
    fun observeImportedCount(kind: MediaKind): Flow<Int>

    /**
     * Uses the same kind and path filters as pagingImportedPhysicalQueue but not its
     * import_queue_number join. A row that has no queue number is counted here yet not paged
     * there. COALESCE keeps a NULL path or name from making NOT LIKE return NULL, which would drop
     * the row.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file m
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
    """)
    fun observeImportedPhysicalQueueCount(): Flow<Int>

    /**
     * Counts live IMAGE rows that have no real receipt and whose image category is not RECEIPT.
     * Imported and not-yet-imported rows both count. An image with no analysis row counts as
     * UNCLASSIFIED and is included.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE' AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT'
    """)
    fun observeNonReceiptImageTotal(): Flow<Int>

    /**
     * Same set as observeNonReceiptImageTotal, but only imported rows, and without those whose
     * image-analysis duplicate state is DISCARDED. A file_duplicate DISCARDED state is not
     * consulted here.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE' AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT'
          AND COALESCE(ia.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
    """)
    fun observeNonReceiptImageImported(): Flow<Int>

    /**
     * Uses the merged duplicate state: an image-analysis marked state first, then a file_duplicate
     * marked state, then any image-analysis state other than NOT_CHECKED, then the file_duplicate
     * state. Files whose merged state is marked are left out. pathPrefix is lowercased and used as
     * a LIKE prefix.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE' AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT'
          AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
          AND LOWER(m.relativePath) LIKE LOWER(:pathPrefix) || '%'
    """)
    fun observeNonReceiptImageCountByPath(pathPrefix: String): Flow<Int>

    /**
     * Selects imported files that analysis calls receipts but that have no receipt row yet. The
     * inner join drops files with no document_analysis. documentType RECEIPT always qualifies.
     * contentType RECEIPT qualifies only when the user has not corrected the file and the
     * typeLockMask bit is clear. Files already linked to a receipt, confirmed as an association,
     * or discarded as duplicates are left out.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND r.id IS NULL
          AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
          AND (
            da.documentType = 'RECEIPT'
            OR (
              COALESCE(da.userCorrected, 0) = 0
              AND (COALESCE(da.userAiLockMask, 0) & :typeLockMask) = 0
              AND da.contentType = 'RECEIPT'
            )
          )
          AND mlc.sourceReceiptId IS NULL
          AND NOT EXISTS (
            SELECT 1 FROM file_association fa
            WHERE fa.mediaId = m.id AND fa.status = 'CONFIRMED'
          )
          AND COALESCE(ia.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
          AND COALESCE(fd.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    suspend fun recognizedReceiptWithoutReceiptIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Selects imported images without a receipt, no user correction or lock, and no marked
     * duplicate state, which show any receipt-like signal. They are ranked by signal strength: a
     * receipt-layout label scores 6, image category RECEIPT 5, a likely or uncertain candidate 4,
     * failed OCR 3, document, paper or barcode labels 2, anything else 1. Ties go to the lower
     * ocrAccuracy and then the newest id. For example, two candidates of rank 4 with accuracy 30
     * and 80 come out 30 first.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE' AND r.id IS NULL
          AND COALESCE(m.manualKindOverride, 0) = 0
          AND COALESCE(da.userCorrected, 0) = 0
          AND (COALESCE(da.userAiLockMask, 0) & :typeLockMask) = 0
          AND mlc.sourceReceiptId IS NULL
          AND NOT EXISTS (
            SELECT 1 FROM file_association fa
            WHERE fa.mediaId = m.id AND fa.status = 'CONFIRMED'
          )
          AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
          AND COALESCE(fd.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
          AND (
            m.candidateState IN ('LIKELY_RECEIPT','UNCERTAIN','FAILED')
            OR COALESCE(ia.imageCategory, 'UNCLASSIFIED') IN ('RECEIPT','UNCLASSIFIED')
            OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%receipt-layout%'
            OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%receipt%'
            OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%document%'
            OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%paper%'
            OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%barcode%'
            OR COALESCE(m.ocrState, 'NOT_REQUIRED') = 'FAILED'
            OR (COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.confidence, 0) < 20)
          )
        ORDER BY
          CASE
            WHEN LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%receipt-layout%' THEN 6
            WHEN COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'RECEIPT' THEN 5
            WHEN m.candidateState IN ('LIKELY_RECEIPT','UNCERTAIN') THEN 4
            WHEN COALESCE(m.ocrState, 'NOT_REQUIRED') = 'FAILED' THEN 3
            WHEN LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%document%'
              OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%paper%'
              OR LOWER(COALESCE(da.localVisualLabels, '')) LIKE '%barcode%' THEN 2
            ELSE 1
          END DESC,
          COALESCE(m.ocrAccuracy, 0) ASC, m.id DESC
        LIMIT :limit
    """)
    suspend fun receiptRescueOcrCandidateIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Selects imported files whose analysis gives a managed document type (anything but UNKNOWN,
     * PERSONAL_PHOTO, BUSINESS_PHOTO and OTHER) but that have no receipt row. Discarded duplicates
     * are left out. A NULL documentType fails NOT IN and is left out as well.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND r.id IS NULL
          AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
          AND da.documentType NOT IN ('UNKNOWN','PERSONAL_PHOTO','BUSINESS_PHOTO','OTHER')
          AND COALESCE(ia.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
          AND COALESCE(fd.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    suspend fun importedManagedWithoutReceiptIds(limit: Int): List<Long>

    /**
     * Returns ids of live rows that are not imported, of any listed kind, in ascending id order,
     * at most limit of them. Room expands the enum list into the IN list by name.
     */
    @Query("""
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 0 AND kind IN (:kinds)
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun pendingUnimportedIdsByKinds(kinds: List<MediaKind>, limit: Int): List<Long>

    /**
     * Same as pendingUnimportedIdsByKinds, restricted to rows whose importSessionId equals
     * sessionId.
     */
    @Query("""
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 0 AND importSessionId = :sessionId
          AND kind IN (:kinds)
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun pendingUnimportedIdsForSessionByKinds(
        sessionId: Long,
        kinds: List<MediaKind>,
        limit: Int,
    ): List<Long>

    /**
     * Selects unimported IMAGE rows that are either likely or uncertain receipts, or already the
     * source of any receipt, whatever its reviewState.
     */
    @Query("""
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 0 AND kind = 'IMAGE'
          AND (
            candidateState IN ('LIKELY_RECEIPT','UNCERTAIN')
            OR EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = media_file.id)
          )
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun pendingReceiptCandidateIds(limit: Int): List<Long>

    /**
     * Lists each kind that has at least one imported live row, once per kind. The order is not
     * defined.
     */
    @Query("""
        SELECT DISTINCT kind FROM media_file WHERE isDeleted = 0 AND isImported = 1
    """)
    suspend fun importedKinds(): List<MediaKind>

    /**
     * Keyset batch of every live row, imported or not, in ascending id order. Pass the last id
     * returned as afterId for the next call.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND id > :afterId
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun activeForFormatAudit(afterId: Long, limit: Int): List<MediaFileEntity>

    /**
     * Selects imported IMAGE rows whose classification is PENDING or FAILED. There is no limit, so
     * the whole set comes back in one list.
     */
    @Query("""
        SELECT id FROM media_file WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE' AND candidateState IN ('PENDING','FAILED')
    """)
    suspend fun pendingImportedImageIds(): List<Long>

    /**
     * Keyset batch of imported image ids starting after afterId. Unlike
     * importedImageIdsWithoutMetadata, rows that already have metadata are returned too.
     */
    @Query("""
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE' AND id > :afterId
        ORDER BY id ASC
        LIMIT :limit
    """)
    suspend fun importedImageIdsForExifBackfill(afterId: Long, limit: Int): List<Long>

    // Imported images whose EXIF the backfill has not read yet: it gives each image it reads a file_metadata row.
    @Query("""
        SELECT m.id FROM media_file m
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND NOT EXISTS (SELECT 1 FROM file_metadata fm WHERE fm.mediaId = m.id)
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    /**
     * Takes no afterId. A row leaves the result once a file_metadata row exists for it, so each
     * call starts again from the lowest id that still lacks one.
     */
    suspend fun importedImageIdsWithoutMetadata(limit: Int): List<Long>

    /**
     * Selects imported images under a screenshot folder that are not yet categorized SCREENSHOT,
     * are not money documents, and are not locked by the user. The folder name must be followed by
     * a slash. For example, pictures/screenshots/a.png matches, while a relativePath of exactly
     * dcim/screenshots matches none of the four patterns.
     */
    @Query("""
        SELECT m.id
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND (
            LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'
          )
          AND r.id IS NULL
          AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('RECEIPT','INVOICE','BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
          AND COALESCE(ma.materialTypeOverride,'') NOT IN ('RECEIPT','BILL','QUOTE')
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ia.imageCategory,'UNCLASSIFIED') != 'SCREENSHOT'
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    suspend fun historicalScreenshotDirectoryIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Keyset batch of imported files of the listed kinds imported at a positive time no later than
     * cutoff. A row with importedAt 0 is never returned.
     */
    @Query("""
        SELECT m.id FROM media_file m
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.importedAt > 0 AND m.importedAt <= :cutoff
          AND m.id > :afterId
          AND m.kind IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE','OTHER')
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    suspend fun historicalImportedIdsBefore(cutoff: Long, afterId: Long, limit: Int): List<Long>

    /**
     * Selects imported images under the camera folder, including the bare path dcim/camera, that
     * were labelled screenshot by analysis or by override. Rows are left out when the user
     * corrected them, locked them or reviewed them.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND (
            LOWER(COALESCE(m.relativePath,'')) LIKE '%/dcim/camera/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'dcim/camera/%'
            OR LOWER(COALESCE(m.relativePath,'')) = 'dcim/camera'
          )
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND (
            COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
            OR COALESCE(ma.materialTypeOverride,'') = 'SCREENSHOT'
          )
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    suspend fun historicalCameraScreenshotIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Selects PENDING images that are imported or belong to an IMPORT session, skipping MISSING
     * sources. Rows with a known creation time come first, oldest first. The expression
     * (sourceCreatedAt <= 0) is 0 for a positive time and 1 otherwise. For example, times 300, 0
     * and 100 are ordered 100, 300, 0.
     */
    @Query("""
        SELECT m.id FROM media_file m
        WHERE m.isDeleted = 0 AND m.sourceState != 'MISSING' AND m.kind = 'IMAGE' AND m.candidateState = 'PENDING'
          AND (
              m.isImported = 1
              OR EXISTS (
                  SELECT 1 FROM scan_session s
                  WHERE s.id = m.importSessionId AND s.sessionType = 'IMPORT'
              )
          )
        ORDER BY (m.sourceCreatedAt <= 0) ASC, m.sourceCreatedAt ASC, m.discoveredAt ASC, m.id ASC
        LIMIT :limit
    """)
    suspend fun pendingImageIdsForSecondLayer(limit: Int): List<Long>

    /**
     * Keeps only the ids that are live, imported and not MISSING. Ids that are absent from
     * media_file simply do not come back.
     */
    @Query("""
        SELECT id FROM media_file WHERE id IN (:ids) AND isDeleted = 0 AND isImported = 1 AND sourceState != 'MISSING'
    """)
    suspend fun eligibleImportedIds(ids: List<Long>): List<Long>

    /**
     * Keeps ids of live, non-MISSING images that are imported or belong to an IMPORT session. This
     * is the same gate pendingImageIdsForSecondLayer applies, minus the PENDING test.
     */
    @Query("""
        SELECT m.id FROM media_file m
        WHERE m.id IN (:ids) AND m.isDeleted = 0 AND m.sourceState != 'MISSING' AND m.kind = 'IMAGE'
          AND (
              m.isImported = 1
              OR EXISTS (
                  SELECT 1 FROM scan_session s
                  WHERE s.id = m.importSessionId AND s.sessionType = 'IMPORT'
              )
          )
    """)
    suspend fun eligibleClassificationIds(ids: List<Long>): List<Long>

    /**
     * Holds only while the image is live, not yet imported, and tied to a scan_session of type
     * IMPORT. Once markImported sets isImported, this returns false for that row.
     */
    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM media_file m
            JOIN scan_session s ON s.id = m.importSessionId
            WHERE m.id = :mediaId AND m.isDeleted = 0 AND m.kind = 'IMAGE'
              AND m.isImported = 0 AND s.sessionType = 'IMPORT'
        )
    """)
    suspend fun isReceiptDiscoveryAuthorized(mediaId: Long): Boolean

    /**
     * Selects rows for re-classification under newer screenshot rules. It takes images below
     * targetVersion that carry any screenshot, money or receipt-text signal and have no manual
     * kind, correction, lock or review. The batch is fixed at 240 rows. A row drops out once
     * updateClassification stores targetVersion or higher. For example, with targetVersion 4, rows
     * at version 3 are returned.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND m.classifierVersion < :targetVersion
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND (
            COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'
            OR r.id IS NOT NULL
            OR COALESCE(da.documentType,'UNKNOWN') IN (
                'RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE'
            )
            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%ui-shell%'
            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%screen-capture%'
            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%web page%'
            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%computer screen%'
            OR (
                COALESCE(da.documentType,'UNKNOWN') IN ('UNKNOWN','PERSONAL_PHOTO','OTHER')
                AND (
                    LOWER(COALESCE(da.extractedText,'')) LIKE '%receipt%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%total sale%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%order total%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%sales tax%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%charged%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%approved%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%contactless%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%visa%'
                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%debit%'
                )
            )
          )
        ORDER BY m.id ASC
        LIMIT 240
    """)
    suspend fun screenshotRuleUpgradeImageIds(targetVersion: Int, typeLockMask: Long): List<Long>

    /**
     * Has no version filter. It picks images that the pipeline sourced as screenshots but whose
     * semantic type is not SCREENSHOT, and images with screen-like visual labels that are not yet
     * categorized SCREENSHOT. Both sets exclude manually handled rows. Newest ids come first, and
     * a row drops out only once its data changes.
     */
    @Query("""
        SELECT m.id
        FROM media_file m
        LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND (
            (COALESCE(ps.sourceType,'UNKNOWN') = 'SCREENSHOT' AND COALESCE(ps.semanticType,'UNKNOWN') <> 'SCREENSHOT')
            OR (COALESCE(ia.imageCategory,'UNCLASSIFIED') <> 'SCREENSHOT' AND (
                LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%ui-shell%'
                OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%screen-capture%'
                OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%web page%'
                OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%computer screen%'
            ))
          )
        ORDER BY m.id DESC
        LIMIT :limit
    """)
    suspend fun screenshotSemanticRecallImageIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Selects images below targetVersion that look like photos and have no watermark evidence from
     * LOCAL_SPATIAL_OCR, USER or CLOUD_AI. Evidence from any other source does not exclude a row.
     * The batch is fixed at 180 rows.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND m.classifierVersion < :targetVersion
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND (we.mediaId IS NULL OR we.source NOT IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI'))
          AND (
            COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'PHOTO'
            OR COALESCE(da.contentType,'UNKNOWN') = 'PHOTO'
            OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO'
          )
        ORDER BY m.id ASC
        LIMIT 180
    """)
    suspend fun watermarkRuleUpgradeImageIds(targetVersion: Int, typeLockMask: Long): List<Long>

    /**
     * Requires the file to have no watermark_evidence row at all, from any source. Photo-like and
     * receipt-like images both qualify. Newest ids come first.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND we.mediaId IS NULL
          AND (
            COALESCE(da.contentType,'UNKNOWN') = 'PHOTO'
            OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO'
            OR COALESCE(da.contentType,'UNKNOWN') = 'RECEIPT'
          )
        ORDER BY m.id DESC
        LIMIT :limit
    """)
    suspend fun compactFooterWatermarkUpgradeImageIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Keyset batch that walks down from beforeId. Pass the smallest id of the previous batch as
     * the next beforeId, starting from a value above every id.
     */
    @Query("""
        SELECT m.id FROM media_file m
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.id < :beforeId
          AND m.manualKindOverride = 0
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND we.mediaId IS NULL
          AND (
            COALESCE(da.contentType,'UNKNOWN') = 'PHOTO'
            OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO'
            OR COALESCE(da.contentType,'UNKNOWN') = 'RECEIPT'
          )
        ORDER BY m.id DESC
        LIMIT :limit
    """)
    suspend fun watermarkVisualRecallImageIdsBefore(
        typeLockMask: Long,
        beforeId: Long,
        limit: Int,
    ): List<Long>

    /**
     * Only evidence written by LOCAL_SPATIAL_OCR is re-checked here. The batch is fixed at 60, and
     * a row leaves it once its classifierVersion reaches targetVersion.
     */
    @Query("""
        SELECT m.id FROM media_file m
        JOIN watermark_evidence we ON we.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.classifierVersion < :targetVersion
          AND we.source = 'LOCAL_SPATIAL_OCR'
          -- Re-verify automatic watermark evidence even when an old USER type lock
          -- exists. True watermark survives and overrides the lock; a false automatic watermark
          -- is revoked by the current spatial detector so the manual classification can surface.
        ORDER BY m.id ASC
        LIMIT 60
    """)
    suspend fun watermarkEvidenceReverifyImageIds(targetVersion: Int): List<Long>

    /**
     * Selects images that analysis flagged with a likely timestamp watermark but that have no
     * confirmed evidence, once OCR has finished or was not needed. The source filter sits in the
     * join condition, so an image whose only evidence comes from another source still counts as
     * unconfirmed and is selected.
     */
    @Query("""
        SELECT m.id
        FROM media_file m
        JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        LEFT JOIN watermark_evidence we ON we.mediaId=m.id
          AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
        WHERE m.isDeleted=0 AND m.isImported=1 AND m.kind='IMAGE'
          AND ia.timestampWatermarkLikely=1
          AND we.mediaId IS NULL
          AND m.ocrState IN ('SUCCESS','NOT_REQUIRED','FAILED')
          AND COALESCE(da.userCorrected,0)=0
          AND (COALESCE(da.userAiLockMask,0) & :typeLockMask)=0
          AND COALESCE(ma.manualReviewedAt,0)=0
        ORDER BY m.id ASC
        LIMIT :limit
    """)
    suspend fun falseWatermarkSuspicionRepairIds(typeLockMask: Long, limit: Int): List<Long>

    /**
     * Counts PENDING and RUNNING images. pendingImageIdsForSecondLayer returns only PENDING ones
     * and also drops MISSING sources, so this count can be higher than what that query returns.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file m
        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE' AND m.candidateState IN ('PENDING','RUNNING')
          AND (m.isImported = 1 OR EXISTS (
              SELECT 1 FROM scan_session s WHERE s.id = m.importSessionId AND s.sessionType = 'IMPORT'
          ))
    """)
    fun observePendingSecondLayerCount(): Flow<Int>

    /**
     * Counts real receipts on imported, non-video files by document type. A file with no analysis
     * row counts as RECEIPT, and a type outside the listed set folds into OTHER. Bills, quotes,
     * utility bills and card statements are filtered out first, so CREDIT_CARD_STATEMENT never
     * appears even though it is in the list. Types are ordered by count, largest first, and then
     * by name.
     */
    @Query("""
        SELECT CASE
            WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
            ) THEN COALESCE(da.documentType, 'RECEIPT')
            ELSE 'OTHER'
        END AS documentType, COUNT(*) AS count
        FROM receipt r
        JOIN media_file m ON m.id = r.sourceMediaId
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind != 'VIDEO'
          AND r.reviewState != 'NOT_RECEIPT'
          AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
        GROUP BY CASE
            WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
            ) THEN COALESCE(da.documentType, 'RECEIPT')
            ELSE 'OTHER'
        END
        ORDER BY count DESC, documentType ASC
    """)
    fun observeReceiptDocumentTypeCounts(): Flow<List<DocumentTypeCount>>

    /**
     * Pages only files present in monetary_queue. Each mode string picks a lane: ALL, RECEIPT,
     * WAITING_ASSOCIATION and LINKED (settled receipts without or with a live confirmed
     * association), DUPLICATE, PROCESSING and REVIEW. Any other mode string returns nothing.
     * Outside DUPLICATE, undated rows sort last, then the oldest effective date comes first, then
     * the entry time, then id.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId,
            COALESCE(NULLIF(r.vendor,''), NULLIF(ma.seller,''), NULLIF(ma.payee,''), '') AS vendor,
            CASE WHEN r.id IS NOT NULL THEN r.amountMinor ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,
            COALESCE(NULLIF(r.currency,''), NULLIF(ma.currency,''), '') AS currency,
            CASE WHEN r.id IS NOT NULL THEN r.receiptDate ELSE NULLIF(ma.documentDate,0) END AS receiptDate,
            r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id=a.mediaId WHERE a.receiptId=r.id AND a.status='CONFIRMED' AND am.isDeleted=0 AND am.isImported=1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id=aa.mediaId WHERE aa.receiptId=r.id AND aa.status='CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%' AND aam.isDeleted=0 AND aam.isImported=1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual,0) AS needsManual,
            COALESCE(da.manualReasonMask,0) AS manualReasonMask,
            CASE WHEN COALESCE(da.userCorrected,0)=1 OR COALESCE(ma.manualReviewedAt,0)>0 THEN 1 ELSE 0 END AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType,'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject,''), NULLIF(da.userCategoryCode,''), NULLIF(ma.categoryCode,''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory,'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely,0) AS timestampWatermarkLikely,
            -- Queue chronology is source chronology, not a mutable OCR result. A corrected
            -- transaction date may change the detail record but must not make the queue card jump.
            COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS effectiveDate
        FROM monetary_queue mq
        JOIN media_file m ON m.id=mq.mediaId
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN file_metadata fm ON fm.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            :mode='ALL'
            OR (:mode='RECEIPT' AND r.id IS NOT NULL)
            OR (:mode='WAITING_ASSOCIATION' AND r.id IS NOT NULL
                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
                AND CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                AND (
                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)
                    OR COALESCE(da.userCorrected,0)=1
                    OR COALESCE(ma.manualReviewedAt,0)>0
                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
                ) AND NOT EXISTS (
                SELECT 1 FROM file_association qa
                JOIN media_file qam ON qam.id=qa.mediaId
                WHERE qa.receiptId=r.id AND qa.status='CONFIRMED' AND qam.isDeleted=0 AND qam.isImported=1
            ))
            OR (:mode='LINKED' AND r.id IS NOT NULL
                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
                AND CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                AND (
                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)
                    OR COALESCE(da.userCorrected,0)=1
                    OR COALESCE(ma.manualReviewedAt,0)>0
                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
                ) AND EXISTS (
                SELECT 1 FROM file_association qa
                JOIN media_file qam ON qam.id=qa.mediaId
                WHERE qa.receiptId=r.id AND qa.status='CONFIRMED' AND qam.isDeleted=0 AND qam.isImported=1
            ))
            OR (:mode='DUPLICATE' AND (
                COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                OR COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            ))
            OR (:mode='PROCESSING' AND (
                EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))
                OR m.candidateState IN ('PENDING','RUNNING')
                OR m.ocrState IN ('PENDING','RUNNING')
                OR COALESCE(da.parseState,'NOT_REQUIRED') IN ('PENDING','RUNNING')
            ))
            OR (:mode='REVIEW' AND
                NOT EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))
                AND (COALESCE(da.needsManual,0)=1 OR COALESCE(r.reviewState,'')='NEEDS_CONFIRMATION')
                AND COALESCE(da.userCorrected,0)=0
                AND COALESCE(ma.manualReviewedAt,0)=0
                AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER')
            )
          )
        ORDER BY
            CASE WHEN :mode='DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') ELSE '' END ASC,
            CASE WHEN :mode='DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END='PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            CASE WHEN COALESCE(NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt)<=0 THEN 1 ELSE 0 END ASC,
            COALESCE(NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt) ASC,
            mq.enteredAt ASC,
            m.id ASC
    """)
    fun pagingMonetaryQueue(mode: String): PagingSource<Int, ImportItemRow>

    /**
     * Returns one row over the whole queue, and each count repeats the matching
     * pagingMonetaryQueue lane condition, so an edit to a lane belongs in both places.
     * COALESCE(SUM, 0) makes an empty queue report zeros instead of NULL. amountMinor adds receipt
     * amounts, or attribute amounts when there is no receipt, without regard to currency.
     */
    @Query("""
        SELECT
            COUNT(*) AS totalCount,
            COALESCE(SUM(CASE WHEN (
                EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))
                OR m.candidateState IN ('PENDING','RUNNING')
                OR m.ocrState IN ('PENDING','RUNNING')
                OR COALESCE(da.parseState,'NOT_REQUIRED') IN ('PENDING','RUNNING')
            ) THEN 1 ELSE 0 END),0) AS processingCount,
            COALESCE(SUM(CASE WHEN
                NOT EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))
                AND (COALESCE(da.needsManual,0)=1 OR COALESCE(r.reviewState,'')='NEEDS_CONFIRMATION')
                AND COALESCE(da.userCorrected,0)=0
                AND COALESCE(ma.manualReviewedAt,0)=0
                AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER')
            THEN 1 ELSE 0 END),0) AS reviewCount,
            COALESCE(SUM(CASE WHEN r.id IS NOT NULL THEN 1 ELSE 0 END),0) AS receiptCount,
            COALESCE(SUM(CASE WHEN r.id IS NOT NULL
                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
                AND CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                AND (
                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)
                    OR COALESCE(da.userCorrected,0)=1
                    OR COALESCE(ma.manualReviewedAt,0)>0
                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
                ) AND NOT EXISTS (
                SELECT 1 FROM file_association sa
                JOIN media_file sam ON sam.id=sa.mediaId
                WHERE sa.receiptId=r.id AND sa.status='CONFIRMED' AND sam.isDeleted=0 AND sam.isImported=1
            ) THEN 1 ELSE 0 END),0) AS waitingAssociationCount,
            COALESCE(SUM(CASE WHEN r.id IS NOT NULL
                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
                AND CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                AND (
                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)
                    OR COALESCE(da.userCorrected,0)=1
                    OR COALESCE(ma.manualReviewedAt,0)>0
                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
                ) AND EXISTS (
                SELECT 1 FROM file_association sa
                JOIN media_file sam ON sam.id=sa.mediaId
                WHERE sa.receiptId=r.id AND sa.status='CONFIRMED' AND sam.isDeleted=0 AND sam.isImported=1
            ) THEN 1 ELSE 0 END),0) AS linkedCount,
            COALESCE(SUM(CASE WHEN (
                COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                OR COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            ) THEN 1 ELSE 0 END),0) AS duplicateCount,
            COALESCE(SUM(CASE WHEN r.id IS NOT NULL THEN r.amountMinor ELSE COALESCE(ma.amountMinor,0) END),0) AS amountMinor
        FROM monetary_queue mq
        JOIN media_file m ON m.id=mq.mediaId
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
    """)
    fun observeMonetaryQueueSummary(): Flow<MonetaryQueueSummary?>

    // A file made a money item (a receipt made from it, or typed receipt or invoice) enters the
    // monetary queue; one already in it keeps the time it first entered.
    @Transaction
    suspend fun enterMonetaryQueue(mediaId: Long, enteredAt: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        enterMonetaryQueueUnfenced(mediaId, enteredAt)
    }

    @Query("INSERT OR IGNORE INTO monetary_queue (mediaId, enteredAt) VALUES (:mediaId, :enteredAt)")
    suspend fun enterMonetaryQueueUnfenced(mediaId: Long, enteredAt: Long)

    /**
     * Lists real receipts on imported non-video files, plus, in DUPLICATE mode only, files whose
     * duplicate group has a PREFERRED or KEEP money member. An empty documentTypeFilter turns the
     * type filter off. Outside DUPLICATE, rows run newest effective date first; here the receipt
     * date leads the date chain. In DUPLICATE mode rows are grouped by key, with the kept member
     * first and pending review next.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId WHERE a.receiptId = r.id AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id = aa.mediaId WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%' AND aam.isDeleted = 0 AND aam.isImported = 1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END AS documentType,
            COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'RECEIPT') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(
                NULLIF(ia.duplicateGroupKey,''),
                NULLIF(fd.duplicateGroupKey,''),
                NULLIF(ia.contentHash,''),
                NULLIF(fd.contentHash,''),
                ''
            ) AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(r.receiptDate, 0), NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind != 'VIDEO'
          AND (
              -- Normal Receipt lanes are canonical Receipt rows only. A provisional
              -- document_analysis=RECEIPT row is still being recognized and belongs to the Home
              -- OCR progress, not Receipt > ALL/MANUAL yet. This keeps Receipt tab total identical
              -- to the Home/OCR denominator. Duplicate mode retains sibling projection support.
              (r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT')
              OR (:mode='DUPLICATE' AND EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')<>''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'') = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (COALESCE(gma.materialTypeOverride,'')='RECEIPT' OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') OR gr.id IS NOT NULL)
          ))
          )
          -- Confirmed watermark evidence is a protected primary classification.
          -- A stale Receipt row or manual type override must not pull the same image back into
          -- Receipt/Photo. Manual priority still applies to ordinary files, but not to a verified
          -- watermark image (customer rule 2026-10-02).
          AND NOT (
              m.kind='IMAGE' AND EXISTS (
                  SELECT 1 FROM watermark_evidence we
                  WHERE we.mediaId=m.id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
              )
          )
          AND COALESCE(da.documentType, CASE WHEN r.id IS NOT NULL THEN 'RECEIPT' ELSE 'UNKNOWN' END) NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
          AND (
            :documentTypeFilter = '' OR
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END = :documentTypeFilter
          )
          AND (
            (:mode = 'ALL')
            OR (:mode = 'NORMAL' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'AVAILABLE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            ))
            OR (:mode = 'WAITING_ASSOCIATION' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND NOT EXISTS (
                SELECT 1 FROM file_association fa
                JOIN media_file am ON am.id = fa.mediaId
                WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (:mode = 'MANUAL' AND (r.reviewState = 'NEEDS_CONFIRMATION' OR COALESCE(da.needsManual,0) = 1) AND COALESCE(da.userCorrected,0) = 0 AND COALESCE(ma.manualReviewedAt,0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'LINKED' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND EXISTS (
                SELECT 1 FROM file_association fal
                JOIN media_file am ON am.id = fal.mediaId
                WHERE fal.receiptId = r.id AND fal.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (:mode = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN :mode = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') ELSE '' END ASC,
            CASE WHEN :mode = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            CASE WHEN :mode != 'DUPLICATE' THEN COALESCE(NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) ELSE 0 END DESC,
            CASE WHEN :mode != 'DUPLICATE' THEN r.id ELSE 0 END DESC,
            CASE WHEN :mode = 'DUPLICATE' THEN r.id ELSE 0 END DESC
    """)
    fun pagingReceiptImports(
        mode: String,
        documentTypeFilter: String,
    ): PagingSource<Int, ImportItemRow>

    // The number of rows pagingReceiptImports(mode, "") pages; MediaDao_Impl counts over the same text.
    @Query("""
        SELECT COUNT(*)
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind != 'VIDEO'
          AND (
              -- Normal Receipt lanes are canonical Receipt rows only. A provisional
              -- document_analysis=RECEIPT row is still being recognized and belongs to the Home
              -- OCR progress, not Receipt > ALL/MANUAL yet. This keeps Receipt tab total identical
              -- to the Home/OCR denominator. Duplicate mode retains sibling projection support.
              (r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT')
              OR (:mode='DUPLICATE' AND EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')<>''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'') = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (COALESCE(gma.materialTypeOverride,'')='RECEIPT' OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') OR gr.id IS NOT NULL)
          ))
          )
          -- Confirmed watermark evidence is a protected primary classification.
          -- A stale Receipt row or manual type override must not pull the same image back into
          -- Receipt/Photo. Manual priority still applies to ordinary files, but not to a verified
          -- watermark image (customer rule 2026-10-02).
          AND NOT (
              m.kind='IMAGE' AND EXISTS (
                  SELECT 1 FROM watermark_evidence we
                  WHERE we.mediaId=m.id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
              )
          )
          AND COALESCE(da.documentType, CASE WHEN r.id IS NOT NULL THEN 'RECEIPT' ELSE 'UNKNOWN' END) NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
          AND (
            '' = '' OR
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END = ''
          )
          AND (
            (:mode = 'ALL')
            OR (:mode = 'NORMAL' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'AVAILABLE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            ))
            OR (:mode = 'WAITING_ASSOCIATION' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND NOT EXISTS (
                SELECT 1 FROM file_association fa
                JOIN media_file am ON am.id = fa.mediaId
                WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (:mode = 'MANUAL' AND (r.reviewState = 'NEEDS_CONFIRMATION' OR COALESCE(da.needsManual,0) = 1) AND COALESCE(da.userCorrected,0) = 0 AND COALESCE(ma.manualReviewedAt,0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'LINKED' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND EXISTS (
                SELECT 1 FROM file_association fal
                JOIN media_file am ON am.id = fal.mediaId
                WHERE fal.receiptId = r.id AND fal.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (:mode = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
    """)
    /**
     * The literal '' = '' stands where pagingReceiptImports compares :documentTypeFilter = '', so
     * the type filter always passes. Every other predicate is copied verbatim, and an edit to
     * either query must be made in both.
     */
    fun observeReceiptImportCount(mode: String): Flow<Int>

    /**
     * Lists imported files of one kind that have no real receipt. NORMAL and AVAILABLE use the
     * first non-null of the image-analysis and file_duplicate states, defaulting to UNIQUE; only
     * DUPLICATE uses the merged state. For example, with the image-analysis state NOT_CHECKED and
     * the file_duplicate state DISCARDED, NORMAL sees NOT_CHECKED and shows the file.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            (SELECT ia.imageCategory FROM image_analysis ia WHERE ia.mediaId = m.id) AS imageCategory,
            COALESCE(
                (SELECT ia.duplicateState FROM image_analysis ia WHERE ia.mediaId = m.id),
                (SELECT fd.duplicateState FROM file_duplicate fd WHERE fd.mediaId = m.id)
            ) AS duplicateState,
            COALESCE(
                (SELECT ia.duplicateGroupKey FROM image_analysis ia WHERE ia.mediaId = m.id),
                (SELECT fd.duplicateGroupKey FROM file_duplicate fd WHERE fd.mediaId = m.id)
            ) AS duplicateGroupKey,
            COALESCE((SELECT ia.timestampWatermarkLikely FROM image_analysis ia WHERE ia.mediaId = m.id), 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = :kind
          AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND (
            (:mode = 'ALL')
            OR (:mode = 'NORMAL' AND COALESCE(ia.duplicateState, fd.duplicateState, 'UNIQUE') NOT IN ('PENDING_REVIEW','DISCARDED'))
            OR (:mode = 'AVAILABLE' AND COALESCE(ia.duplicateState, fd.duplicateState, 'UNIQUE') NOT IN ('PENDING_REVIEW','DISCARDED') AND (COALESCE(da.needsManual,0) = 0 OR COALESCE(da.userCorrected,0) = 1 OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')))
            OR (:mode = 'MANUAL' AND COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER'))
            OR (:mode = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN :mode = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') ELSE '' END ASC,
            CASE WHEN :mode = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            m.importedAt DESC, m.id DESC
    """)
    fun pagingByKind(kind: MediaKind, mode: String): PagingSource<Int, ImportItemRow>

    /**
     * Lists imported images that are not money documents, have no confirmed watermark, and have no
     * sibling in their duplicate group that is a kept money item. PHOTO, SCREENSHOT and OTHER
     * filter on image category, and all three hide marked duplicates. ALL, MANUAL and AVAILABLE
     * leave out images categorized RECEIPT.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
          -- Confirmed watermarks have one canonical primary location. The legacy
          -- image/photo projection also excludes them so a Room/Paging path cannot leak the same
          -- file back into Photo after Watermark confirmation.
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we_photo
              WHERE we_photo.mediaId=m.id AND we_photo.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
          AND NOT EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId = gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId = gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId = gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId = gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId = gm.id AND gr.reviewState != 'NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') <> ''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')
                    = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (
                    COALESCE(gma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE')
                    OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    OR gr.id IS NOT NULL
                )
          )
          AND (
            (:mode = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'MANUAL' AND COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT')
            OR (:mode = 'ALL' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT')
            OR (:mode = 'AVAILABLE' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND (COALESCE(da.needsManual,0) = 0 OR COALESCE(da.userCorrected,0) = 1 OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')))
            OR (:mode = 'PHOTO' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'PHOTO' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'SCREENSHOT' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'SCREENSHOT' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'OTHER' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') IN ('PHOTO','SCREENSHOT','OTHER','UNCLASSIFIED') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN :mode = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') ELSE '' END ASC,
            CASE WHEN :mode = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            m.importedAt DESC, m.id DESC
    """)
    fun pagingImages(mode: String): PagingSource<Int, ImportItemRow>

    /**
     * Pages only rows that have an import_queue_number, highest queue number first. Unlike the
     * other lists, importedAt appears in the effectiveDate chain ahead of discoveredAt.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId
                WHERE a.receiptId = r.id AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id = aa.mediaId
                WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%'
                  AND aam.isDeleted = 0 AND aam.isImported = 1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy, '') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), NULLIF(ma.categoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0),
                NULLIF(m.sourceCreatedAt,0), NULLIF(m.importedAt,0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        JOIN import_queue_number iqn ON iqn.mediaId = m.id
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
        ORDER BY iqn.queueNumber DESC
    """)
    fun pagingImportedPhysicalQueue(): PagingSource<Int, ImportItemRow>

    /**
     * Lists imported files whose kind lies outside the ten named kinds. The duplicate fields come
     * from image_analysis only, so a file_duplicate verdict is not shown in these rows.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            (SELECT ia.imageCategory FROM image_analysis ia WHERE ia.mediaId = m.id) AS imageCategory,
            (SELECT ia.duplicateState FROM image_analysis ia WHERE ia.mediaId = m.id) AS duplicateState,
            (SELECT ia.duplicateGroupKey FROM image_analysis ia WHERE ia.mediaId = m.id) AS duplicateGroupKey,
            COALESCE((SELECT ia.timestampWatermarkLikely FROM image_analysis ia WHERE ia.mediaId = m.id), 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind NOT IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        ORDER BY COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) DESC, m.id DESC
    """)
    fun pagingOther(): PagingSource<Int, ImportItemRow>

    /**
     * WATERMARK lists images with confirmed evidence. Screenshots are kept out unless the user
     * supplied the evidence or set a WATERMARK override. DUPLICATE lists files whose merged state
     * is DISCARDED and that are not confirmed watermarks; only there does subtype narrow the list.
     * Any other state string returns no rows.
     */
    @Query("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual,0) AS needsManual,
            COALESCE(da.manualReasonMask,0) AS manualReasonMask,
            COALESCE(da.userCorrected,0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType,'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject,''), NULLIF(da.userCategoryCode,''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory,'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely,0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(r.receiptDate,0),NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN file_metadata fm ON fm.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            (:state='WATERMARK'
                AND m.kind='IMAGE'
                -- Only confirmed evidence is Watermark truth. Every confirmed watermark
                -- has Watermark as its protected primary UI location, even if the image is also a
                -- hidden duplicate. Manual type edits cannot release a verified watermark.
                AND EXISTS (
                    SELECT 1 FROM watermark_evidence we
                    WHERE we.mediaId=m.id
                      AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                )
                -- Screenshot hard guard: automatic OCR/Cloud watermark evidence cannot
                -- move a known screenshot into Watermark. USER evidence/override remains authoritative.
                AND (COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                     OR COALESCE(ma.materialTypeOverride,'')='WATERMARK'
                     OR EXISTS (SELECT 1 FROM watermark_evidence weu WHERE weu.mediaId=m.id AND weu.source='USER'))
            )
            OR (:state='DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'DISCARDED'
                AND NOT (
                    m.kind='IMAGE' AND EXISTS (
                        SELECT 1 FROM watermark_evidence we2
                        WHERE we2.mediaId=m.id
                          AND we2.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                    )
                )
            )
          )
          AND (
            :state != 'DUPLICATE' OR :subtype = 'ALL'
            OR (:subtype='RECEIPT' AND r.id IS NOT NULL)
            OR (:subtype='BILL' AND COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT'))
            OR (:subtype='QUOTE' AND COALESCE(da.documentType,'UNKNOWN')='QUOTE')
            OR (:subtype='SCREENSHOT' AND m.kind='IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED')='SCREENSHOT')
            OR (:subtype='PHOTO' AND m.kind IN ('IMAGE','RECEIPT') AND r.id IS NULL
                AND COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE','RECEIPT'))
            OR (:subtype='VIDEO' AND m.kind='VIDEO')
            OR (:subtype='PDF' AND m.kind='PDF')
            OR (:subtype='WORD' AND m.kind='WORD')
            OR (:subtype='EXCEL' AND m.kind='EXCEL')
            OR (:subtype='OTHER' AND m.kind NOT IN ('IMAGE','RECEIPT','VIDEO','PDF','WORD','EXCEL'))
          )
        ORDER BY effectiveDate DESC, m.id DESC
    """)
    fun pagingSpecialImports(state: String, subtype: String): PagingSource<Int, ImportItemRow>

    /**
     * Counts what pagingSpecialImports pages for the same state and subtype, so the two WHERE
     * clauses must stay identical.
     */
    @Query("""
        SELECT COUNT(*)
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            (:state='WATERMARK'
                AND m.kind='IMAGE'
                -- Only confirmed evidence is Watermark truth. Every confirmed watermark
                -- has Watermark as its protected primary UI location, even if the image is also a
                -- hidden duplicate. Manual type edits cannot release a verified watermark.
                AND EXISTS (
                    SELECT 1 FROM watermark_evidence we
                    WHERE we.mediaId=m.id
                      AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                )
                -- Screenshot hard guard: automatic OCR/Cloud watermark evidence cannot
                -- move a known screenshot into Watermark. USER evidence/override remains authoritative.
                AND (COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                     OR COALESCE(ma.materialTypeOverride,'')='WATERMARK'
                     OR EXISTS (SELECT 1 FROM watermark_evidence weu WHERE weu.mediaId=m.id AND weu.source='USER'))
            )
            OR (:state='DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'DISCARDED'
                AND NOT (
                    m.kind='IMAGE' AND EXISTS (
                        SELECT 1 FROM watermark_evidence we2
                        WHERE we2.mediaId=m.id
                          AND we2.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                    )
                )
            )
          )
          AND (
            :state != 'DUPLICATE' OR :subtype = 'ALL'
            OR (:subtype='RECEIPT' AND r.id IS NOT NULL)
            OR (:subtype='BILL' AND COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT'))
            OR (:subtype='QUOTE' AND COALESCE(da.documentType,'UNKNOWN')='QUOTE')
            OR (:subtype='SCREENSHOT' AND m.kind='IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED')='SCREENSHOT')
            OR (:subtype='PHOTO' AND m.kind IN ('IMAGE','RECEIPT') AND r.id IS NULL
                AND COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE','RECEIPT'))
            OR (:subtype='VIDEO' AND m.kind='VIDEO')
            OR (:subtype='PDF' AND m.kind='PDF')
            OR (:subtype='WORD' AND m.kind='WORD')
            OR (:subtype='EXCEL' AND m.kind='EXCEL')
            OR (:subtype='OTHER' AND m.kind NOT IN ('IMAGE','RECEIPT','VIDEO','PDF','WORD','EXCEL'))
          )
    """)
    fun observeSpecialImportCount(state: String, subtype: String): Flow<Int>

    /**
     * Newest source creation first, with id breaking ties. The Flow emits again on every change to
     * media_file.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = :kind
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT :limit
    """)
    fun observeRecentByKind(kind: MediaKind, limit: Int): Flow<List<MediaFileEntity>>

    /**
     * Lists imported images in one classification state, newest first, at most limit of them.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE' AND candidateState = :state
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT :limit
    """)
    suspend fun getImagesByCandidateState(state: CandidateState, limit: Int): List<MediaFileEntity>

    /**
     * Looks only at rows of kind RECEIPT. Images that merely have a receipt row are not included.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'RECEIPT' AND ocrState = :state
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT :limit
    """)
    suspend fun getReceiptsByOcrState(state: OcrState, limit: Int): List<MediaFileEntity>

    /**
     * Counts files that can be attached to a receipt. They are imported, live and not MISSING, and
     * never a receipt themselves by kind, receipt row, image category, override or document type.
     * Discarded duplicates are left out as well.
     */
    @Query("""
        SELECT COUNT(*) FROM media_file
        WHERE isDeleted=0 AND isImported=1 AND sourceState!='MISSING'
          AND kind!='RECEIPT'
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState!='NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState='DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState='DISCARDED')
    """)
    fun observeSelectableObjectCount(): Flow<Int>

    /**
     * Emits one OFFSET page of the set counted by observeSelectableObjectCount, newest first. A
     * new page list is emitted whenever the set changes.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted=0 AND isImported=1 AND sourceState!='MISSING'
          AND kind!='RECEIPT'
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState!='NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState='DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState='DISCARDED')
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT :limit OFFSET :offset
    """)
    fun observeSelectableObjectPage(limit: Int, offset: Int): Flow<List<MediaFileEntity>>

    /**
     * The same set as a PagingSource. COALESCE to -1 means an unknown receiptId excludes no extra
     * row. With a real receipt, that receipt's own source file is also left out.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1
          AND sourceState != 'MISSING'
          AND kind != 'RECEIPT'
          AND id != COALESCE((SELECT sourceMediaId FROM receipt WHERE id=:receiptId), -1)
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState = 'DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState = 'DISCARDED')
        ORDER BY sourceCreatedAt DESC, id DESC
    """)
    fun pagingSelectableObjects(receiptId: Long): PagingSource<Int, MediaFileEntity>

    /**
     * Filters mediaIds down to those pagingSelectableObjects would show for the same receiptId.
     * Ids that fail any test are silently dropped.
     */
    @Query("""
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 1
          AND sourceState != 'MISSING'
          AND kind != 'RECEIPT'
          AND id IN (:mediaIds)
          AND id != COALESCE((SELECT sourceMediaId FROM receipt WHERE id=:receiptId), -1)
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState = 'DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState = 'DISCARDED')
    """)
    suspend fun selectableObjectIds(mediaIds: List<Long>, receiptId: Long): List<Long>

    /**
     * The same filter as selectableObjectIds but without the receipt's-own-source exclusion,
     * because no receiptId is taken.
     */
    @Query("""
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 1
          AND sourceState != 'MISSING'
          AND kind != 'RECEIPT'
          AND id IN (:mediaIds)
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType = 'RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState = 'DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState = 'DISCARDED')
    """)
    suspend fun associationEligibleObjectIds(mediaIds: List<Long>): List<Long>

    /**
     * Finds association candidates dated within the inclusive range [from, to], nearest to center
     * first, with newer ids breaking ties. Money items, screenshots by category, folder, name or
     * visual label, unsettled duplicates and files already confirmed for this receipt are left
     * out. For example, with center 1000, a file dated 900 (distance 100) comes before one dated
     * 1250 (distance 250).
     */
    @Query("""
        SELECT m.* FROM media_file m
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
          AND m.candidateState != 'LIKELY_RECEIPT'
          AND COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) BETWEEN :from AND :to
          AND m.id != :excludeMediaId
          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM monetary_queue)
          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory IN ('RECEIPT','SCREENSHOT'))
          AND NOT (m.kind = 'IMAGE' AND (
              LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshots/%'
              OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE 'screenshots/%'
              OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshot/%'
              OR LOWER(m.displayName) LIKE 'screenshot%'
              OR LOWER(m.displayName) LIKE 'screen_shot%'
              OR LOWER(m.displayName) LIKE 'screen-shot%'
          ))
          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
          AND m.id NOT IN (
              SELECT mediaId FROM document_analysis
              WHERE LOWER(COALESCE(localVisualLabels,'')) LIKE '%ui-shell%'
                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%screen-capture%'
                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%app-ui%'
                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%chat-ui%'
                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%browser-ui%'
                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%system-ui%'
          )
          AND m.id NOT IN (SELECT mediaId FROM file_association WHERE status = 'CONFIRMED' AND receiptId = :receiptId)
          AND m.id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - :center) ASC, m.id DESC
        LIMIT :limit
    """)
    suspend fun findNearbyAssociationCandidates(
        from: Long,
        to: Long,
        center: Long,
        excludeMediaId: Long,
        receiptId: Long,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * Counts candidates in the same window that still have unfinished analysis tasks: those at or
     * above priorityFloor, or an OCR task on a file whose labels look like a document. LIMIT
     * applies after that filter, so the result is at most limit. For example, with limit 20 and 35
     * matching files, it returns 20.
     */
    @Query("""
        SELECT COUNT(*) FROM (
            SELECT m.id FROM media_file m
            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1
              AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
              AND m.candidateState != 'LIKELY_RECEIPT'
              AND COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) BETWEEN :from AND :to
              AND m.id != :excludeMediaId
              AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
              AND m.id NOT IN (SELECT mediaId FROM monetary_queue)
              AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory IN ('RECEIPT','SCREENSHOT'))
              AND NOT (m.kind = 'IMAGE' AND (
                  LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshots/%'
                  OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE 'screenshots/%'
                  OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshot/%'
                  OR LOWER(m.displayName) LIKE 'screenshot%'
                  OR LOWER(m.displayName) LIKE 'screen_shot%'
                  OR LOWER(m.displayName) LIKE 'screen-shot%'
              ))
              AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
              AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
              AND m.id NOT IN (
                  SELECT mediaId FROM document_analysis
                  WHERE LOWER(COALESCE(localVisualLabels,'')) LIKE '%ui-shell%'
                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%screen-capture%'
                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%app-ui%'
                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%chat-ui%'
                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%browser-ui%'
                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%system-ui%'
              )
              AND m.id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
              AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
              AND EXISTS (
                  SELECT 1 FROM processing_task pt
                  WHERE pt.mediaId = m.id
                    AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT')
                    AND pt.state IN ('PENDING','RUNNING')
                    AND (
                        pt.priority >= :priorityFloor
                        OR (
                            pt.taskType = 'OCR'
                            AND EXISTS (
                                SELECT 1 FROM document_analysis daRisk
                                WHERE daRisk.mediaId = m.id
                                  AND COALESCE(daRisk.documentType,'UNKNOWN') IN ('UNKNOWN','PERSONAL_PHOTO','OTHER')
                                  AND (
                                      LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%receipt%'
                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%document%'
                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%paper%'
                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%form%'
                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%barcode%'
                                  )
                            )
                        )
                    )
              )
            ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - :center) ASC, m.id DESC
            LIMIT :limit
        )
    """)
    suspend fun countNearbyAssociationCandidateDependencies(
        from: Long,
        to: Long,
        center: Long,
        excludeMediaId: Long,
        priorityFloor: Int,
        limit: Int,
    ): Int

    /**
     * Finds files that are themselves live receipt sources, nearest to center first. DISTINCT
     * keeps a file with several receipt rows to a single result.
     */
    @Query("""
        SELECT DISTINCT m.* FROM media_file m
        JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND r.reviewState != 'NOT_RECEIPT'
          AND COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) BETWEEN :from AND :to
          AND m.id != :excludeMediaId
          AND m.id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - :center) ASC, m.id DESC
        LIMIT :limit
    """)
    suspend fun findNearbyReceiptSourceCandidates(
        from: Long,
        to: Long,
        center: Long,
        excludeMediaId: Long,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * Compares sourceCreatedAt only, with no metadata fallback. A zero time is therefore far from
     * any real center. A file that is the source of any receipt, including a NOT_RECEIPT one, is
     * left out.
     */
    @Query("""
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE'
          AND sourceCreatedAt BETWEEN :from AND :to
          AND id NOT IN (SELECT sourceMediaId FROM receipt)
          AND id NOT IN (SELECT mediaId FROM file_association WHERE status = 'CONFIRMED' AND receiptId = :receiptId)
          AND id NOT IN (
              SELECT mediaId FROM file_duplicate
              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
          )
          AND id NOT IN (
              SELECT mediaId FROM image_analysis
              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
          )
        ORDER BY ABS(sourceCreatedAt - :center) ASC
        LIMIT :limit
    """)
    suspend fun findNearbyObjects(
        from: Long,
        to: Long,
        center: Long,
        receiptId: Long,
        limit: Int,
    ): List<MediaFileEntity>

    /**
     * Hides soft-deleted rows and orders newest source creation first. Ids that do not exist
     * simply do not appear.
     */
    @Query("""
        SELECT * FROM media_file WHERE id IN (:ids) AND isDeleted = 0 ORDER BY sourceCreatedAt DESC
    """)
    fun observeByIds(ids: List<Long>): Flow<List<MediaFileEntity>>

    /**
     * Includes soft-deleted rows and gives no order, so callers must not rely on the position of
     * rows.
     */
    @Query("""
        SELECT * FROM media_file WHERE id IN (:ids)
    """)
    suspend fun getByIds(ids: List<Long>): List<MediaFileEntity>

    /**
     * The query is placed inside LIKE wildcards, so % or _ typed by the user also act as
     * wildcards. SQLite LIKE ignores case for ASCII letters by default.
     */
    @Query("""
        SELECT * FROM media_file WHERE isDeleted = 0 AND isImported = 1 AND displayName LIKE '%' || :query || '%' ORDER BY sourceCreatedAt DESC
    """)
    fun pagingSearch(query: String): PagingSource<Int, MediaFileEntity>

    /**
     * Emits null while the row is absent or soft-deleted, and emits again when either changes.
     */
    @Query("""
        SELECT * FROM media_file WHERE id = :id AND isDeleted = 0 LIMIT 1
    """)
    fun observeById(id: Long): Flow<MediaFileEntity?>

    // Confirmed watermark overlays of other live media captured within maxDeltaMs of takenAt,
    // nearest first (OcrWorker hands them to the watermark rules as nearby evidence).
    @Query("""
        SELECT we.* FROM watermark_evidence we
        JOIN media_file m ON m.id = we.mediaId
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND we.mediaId != :ownMediaId
          AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          AND ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - :takenAt) <= :maxDeltaMs
        ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - :takenAt) ASC, we.mediaId DESC
    """)
    /**
     * The distance bound is inclusive. For example, with takenAt 10000 and maxDeltaMs 2000,
     * evidence dated 11500 (distance 1500) comes before 8000 (distance 2000), and 7900 is left
     * out. A media with several confirmed evidence rows appears once per row.
     */
    suspend fun recentNearbyWatermarks(takenAt: Long, ownMediaId: Long, maxDeltaMs: Long): List<WatermarkEvidenceEntity>

    /**
     * Builds the same per-file projection as MATERIAL_IMPORTS_SQL and then sums it into one row.
     * Each count repeats one paging mode's test, so a change to a mode belongs in both places.
     * Here the sibling tests for PHOTO and for BILL and QUOTE apply whatever the mode. confidence
     * takes the first non-zero score, clamped to 0–100; for example, a candidateScore of 0.734
     * gives CAST(73.4) = 73.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END),0) AS itemCount,
               COALESCE(SUM(CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN q.amountMinor ELSE 0 END),0) AS amountMinor,
               COUNT(DISTINCT CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND TRIM(q.seller) != '' THEN q.seller END) AS sellerCount,
               COALESCE(SUM(CASE
                   WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                    AND (q.needsManual = 0 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                    AND (q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                   THEN 1 ELSE 0 END),0) AS availableCount,
               COALESCE(SUM(CASE
                   WHEN q.duplicateState IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END),0) AS duplicateCount,
               COALESCE(SUM(CASE
                   WHEN q.needsManual = 1 AND q.userCorrected = 0 AND q.manualReviewedAt = 0
                    AND q.manualReviewResolvedBy NOT IN ('AI','USER')
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS manualCount,
               COALESCE(SUM(CASE
                   WHEN q.materialType IN ('BILL','QUOTE') AND q.associationCount = 0
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS waitingAssociationCount,
               COALESCE(SUM(CASE
                   WHEN q.materialType IN ('BILL','QUOTE') AND q.associationCount > 0
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS linkedCount
        FROM (
            SELECT
                m.id AS media_id,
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
                END) AS physicalSourceType,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT'
                    THEN COALESCE(r.amountMinor,0) ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,
                COALESCE(NULLIF(ma.seller,''), NULLIF(r.vendor,''), '') AS seller,
                CASE WHEN r.id IS NOT NULL THEN
                    (SELECT COUNT(*) FROM file_association fa WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED')
                ELSE
                    (SELECT COUNT(*) FROM file_association fa2 WHERE fa2.mediaId = m.id AND fa2.status = 'CONFIRMED') +
                    CASE WHEN mlc.sourceReceiptId IS NOT NULL OR mlc.projectId IS NOT NULL OR mlc.customerId IS NOT NULL OR mlc.eventId IS NOT NULL OR mlc.journalId IS NOT NULL THEN 1 ELSE 0 END
                END AS associationCount,
                COALESCE(da.needsManual,0) AS needsManual,
                CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
                COALESCE(ma.manualReviewedAt,0) AS manualReviewedAt,
                COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
                MIN(100, MAX(0, COALESCE(NULLIF(da.classificationConfidence,0), NULLIF(da.cloudConfidence,0), NULLIF(da.confidence,0), NULLIF(m.ocrAccuracy,0), CAST(m.candidateScore * 100 AS INTEGER), 0))) AS confidence,
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END AS duplicateState,
                COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1
        ) q
        WHERE (
            (:materialType = 'SCREENSHOT' AND q.physicalSourceType = 'SCREENSHOT')
            OR (:materialType = 'PHOTO' AND q.physicalSourceType = 'CAMERA_PHOTO' AND q.materialType NOT IN ('RECEIPT','BILL','QUOTE')
                AND NOT EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND (
                      COALESCE(gma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE')
                      OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                      OR gr.id IS NOT NULL
                  )
            ))
            OR (:materialType NOT IN ('SCREENSHOT','PHOTO') AND q.materialType = :materialType AND q.materialType != 'RECEIPT')
            OR (:materialType IN ('BILL','QUOTE') AND EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND CASE
                      WHEN COALESCE(gma.materialTypeOverride,'')!='' THEN gma.materialTypeOverride
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                      WHEN COALESCE(gda.documentType,'UNKNOWN')='QUOTE' THEN 'QUOTE'
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                      WHEN gr.id IS NOT NULL THEN 'RECEIPT'
                      ELSE 'OTHER' END = :materialType
            ))
        )
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we
              WHERE we.mediaId=q.media_id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
    """)
    fun observeMaterialSummary(materialType: String): Flow<MaterialTypeSummary>

    /** Every imported file of the ledger with its material type, amount and category fields, newest first. */
    @Query(CATEGORY_FILES_SQL)
    fun observeCategoryFiles(): Flow<List<CategoryFileRow>>

    /**
     * Leaves sourceUri untouched, so uri differs from sourceUri afterwards.
     * refreshScannedSourceUnfenced and staleMissingOrphanIds read exactly that difference as the
     * sign of a local copy. Soft-deleted rows are not changed.
     */
    @Query("""
        UPDATE media_file SET uri = :localUri, sizeBytes = :sizeBytes
        WHERE id = :id AND isDeleted = 0
    """)
    suspend fun updateMaterializedUriUnfenced(id: Long, localUri: String, sizeBytes: Long)

    @Query("""
        UPDATE media_file SET
            uri = CASE WHEN sourceUri = '' OR uri = sourceUri THEN :sourceUri ELSE uri END,
            sourceUri = :sourceUri,
            sourceStableId = :sourceStableId,
            displayName = :displayName,
            mimeType = :mimeType,
            kind = :kind,
            sizeBytes = :sizeBytes,
            sourceCreatedAt = :sourceCreatedAt,
            relativePath = :relativePath,
            lastSeenAt = :seenAt,
            lastSeenScanId = :scanId,
            missingSince = 0,
            missingScanCount = 0,
            sourceState = 'ACTIVE',
            trackedByScan = CASE WHEN trackedByScan = 1 OR :trackedByScan = 1 THEN 1 ELSE 0 END,
            importSessionId = CASE WHEN isImported = 0 THEN :scanId ELSE importSessionId END,
            isDeleted = 0
        WHERE id = :id
    """)
    suspend fun refreshScannedSourceUnfenced(
        id: Long,
        sourceStableId: String,
        sourceUri: String,
        displayName: String,
        mimeType: String,
        kind: MediaKind,
        sizeBytes: Long,
        sourceCreatedAt: Long,
        relativePath: String,
        seenAt: Long,
        scanId: Long,
        trackedByScan: Boolean,
    )

    /**
     * Writes the given sourceUri into uri, even for a row with a local copy, but leaves the
     * sourceUri column as it was. lastSeenScanId is not stamped, so the bulk missing sweep relies
     * on lastSeenAt alone to skip this row.
     */
    @Query("""
        UPDATE media_file SET uri = :sourceUri, sizeBytes = :sizeBytes, sourceState = 'ACTIVE', missingSince = 0, missingScanCount = 0, lastSeenAt = :now WHERE id = :id
    """)
    suspend fun activateChangedSourceUnfenced(
        id: Long,
        sourceUri: String,
        sizeBytes: Long,
        now: Long,
    )

    /**
     * missingSince keeps the time of the first miss, while the count rises on every call. For
     * example, a row missed at 1000 and again at 2000 ends with missingSince 1000 and a count
     * raised by 2.
     */
    @Query("""
        UPDATE media_file SET
            sourceState = 'SNAPSHOT_ONLY',
            missingSince = CASE WHEN missingSince = 0 THEN :now ELSE missingSince END,
            missingScanCount = missingScanCount + 1,
            lastSeenAt = :now
        WHERE id = :id AND isDeleted = 0
    """)
    suspend fun markSnapshotOnlyUnfenced(id: Long, now: Long)

    /**
     * Uses the same counter rule as markSnapshotOnlyUnfenced but sets MISSING. lastSeenAt moves to
     * now, so the next bulk sweep with an earlier generation start skips this row.
     */
    @Query("""
        UPDATE media_file SET
            sourceState = 'MISSING',
            missingSince = CASE WHEN missingSince = 0 THEN :now ELSE missingSince END,
            missingScanCount = missingScanCount + 1,
            lastSeenAt = :now
        WHERE id = :id AND isDeleted = 0
    """)
    suspend fun markSourceMissingByIdUnfenced(id: Long, now: Long): Int

    @Query("""
        UPDATE media_file SET
            sourceState = 'MISSING',
            missingSince = CASE WHEN missingSince = 0 THEN :now ELSE missingSince END,
            missingScanCount = missingScanCount + 1
        WHERE isDeleted = 0 AND trackedByScan = 1 AND sourceStableId != ''
          AND lastSeenScanId != :scanId
          AND lastSeenAt < :generationStartedAt
          AND (sourceUri LIKE 'content://%' OR sourceUri LIKE 'file://%')
    """)
    suspend fun markUnseenMediaStoreSourcesMissingUnfenced(
        scanId: Long,
        now: Long,
        generationStartedAt: Long,
    ): Int

    /**
     * Removes rows by id whether they are live or soft-deleted. An empty list deletes nothing.
     */
    @Query("""
        DELETE FROM media_file WHERE id IN (:ids)
    """)
    suspend fun deleteByIdsUnfenced(ids: List<Long>)

    /**
     * Changes only live unimported rows, and the return value is the number actually changed.
     */
    @Query("""
        UPDATE media_file SET isImported = 1, importedAt = :now, importSessionId = :sessionId
        WHERE isDeleted = 0 AND isImported = 0 AND id IN (:ids)
    """)
    suspend fun markImportedByIdsUnfenced(ids: List<Long>, now: Long, sessionId: Long): Int

    /**
     * Tags every not-yet-imported image that is still PENDING, RUNNING or FAILED with the session,
     * whatever session it had before.
     */
    @Query("""
        UPDATE media_file SET importSessionId = :sessionId
        WHERE isDeleted = 0 AND isImported = 0 AND kind = 'IMAGE'
          AND candidateState IN ('PENDING','RUNNING','FAILED')
    """)
    suspend fun assignPendingImagesToImportSessionUnfenced(sessionId: Long): Int

    /**
     * Changes rows whether or not they were already deleted; the result counts both.
     */
    @Query("""
        UPDATE media_file SET isDeleted = 1 WHERE id IN (:ids)
    """)
    suspend fun markDeletedByIdsUnfenced(ids: List<Long>): Int

    /**
     * Sets both states unconditionally, including on rows with manualKindOverride.
     */
    @Query("""
        UPDATE media_file SET candidateState = 'FAILED', ocrState = 'NOT_REQUIRED' WHERE id = :id
    """)
    suspend fun markClassificationFailedUnfenced(id: Long)

    /**
     * The isImported = 0 guard makes a repeat call a no-op that returns 0.
     */
    @Query("""
        UPDATE media_file SET isImported = 1, importedAt = :now, importSessionId = :sessionId WHERE id = :id AND isImported = 0
    """)
    suspend fun markImportedUnfenced(id: Long, now: Long, sessionId: Long): Int

    /**
     * Unlike the mark methods, this UPDATE has no manualKindOverride guard. It overwrites the
     * stored verdict on any row with this id.
     */
    @Query("""
        UPDATE media_file SET
            candidateState = :state,
            candidateScore = :score,
            classifierVersion = :classifierVersion,
            ocrState = :ocrState
        WHERE id = :id
    """)
    suspend fun updateClassificationUnfenced(
        id: Long,
        state: CandidateState,
        score: Float,
        classifierVersion: Int,
        ocrState: OcrState,
    )

    /**
     * Changes only ocrState on this row; ocrAccuracy and the classification fields stay as they
     * were.
     */
    @Query("""
        UPDATE media_file SET ocrState = :state WHERE id = :id
    """)
    suspend fun updateOcrStateUnfenced(id: Long, state: OcrState)

    /**
     * Writes the OCR state and its accuracy in one UPDATE, so readers never see one without the
     * other.
     */
    @Query("""
        UPDATE media_file SET ocrState = :state, ocrAccuracy = :accuracy WHERE id = :id
    """)
    suspend fun updateOcrOutcomeUnfenced(id: Long, state: OcrState, accuracy: Int)

    /**
     * The manualKindOverride = 0 guard turns the call into a no-op for rows the user has typed.
     */
    @Query("""
        UPDATE media_file SET candidateState = 'LIKELY_NON_RECEIPT', ocrState = 'SUCCESS', ocrAccuracy = :accuracy WHERE id = :id AND manualKindOverride = 0
    """)
    suspend fun markNotReceiptUnfenced(id: Long, accuracy: Int)

    /**
     * Stores the cloud score in candidateScore, overwriting the local classifier's score;
     * classifierVersion is not changed.
     */
    @Query("""
        UPDATE media_file SET candidateState = 'LIKELY_RECEIPT', candidateScore = :score, ocrState = 'SUCCESS', ocrAccuracy = :accuracy WHERE id = :id AND manualKindOverride = 0
    """)
    suspend fun markCloudReceiptUnfenced(id: Long, score: Float, accuracy: Int)

    /**
     * Mirrors markCloudReceiptUnfenced with the opposite verdict, under the same manual-override
     * guard.
     */
    @Query("""
        UPDATE media_file SET candidateState = 'LIKELY_NON_RECEIPT', candidateScore = :score, ocrState = 'SUCCESS', ocrAccuracy = :accuracy WHERE id = :id AND manualKindOverride = 0
    """)
    suspend fun markCloudNonReceiptUnfenced(id: Long, score: Float, accuracy: Int)

    /**
     * Leaves importSessionId as it is. forceReceiptManualUnfenced is the variant that clears it.
     */
    @Query("""
        UPDATE media_file SET isImported = 1, manualKindOverride = 1, candidateState = 'LIKELY_RECEIPT', ocrState = 'PENDING' WHERE id = :id
    """)
    suspend fun forceReceiptUnfenced(id: Long)

    /**
     * Setting importSessionId to NULL also removes the row from session-based selectors such as
     * pendingUnimportedIdsForSessionByKinds.
     */
    @Query("""
        UPDATE media_file SET isImported = 1, manualKindOverride = 1, candidateState = 'LIKELY_RECEIPT', ocrState = 'PENDING', importSessionId = NULL WHERE id = :id
    """)
    suspend fun forceReceiptManualUnfenced(id: Long)

    /**
     * Also changes kind to IMAGE, so the row moves out of RECEIPT-kind queries such as
     * getReceiptsByOcrState.
     */
    @Query("""
        UPDATE media_file SET
            kind = 'IMAGE',
            isImported = 1,
            manualKindOverride = 1,
            candidateState = 'LIKELY_NON_RECEIPT',
            candidateScore = 1.0,
            ocrState = 'NOT_REQUIRED',
            ocrAccuracy = 0
        WHERE id = :id
    """)
    suspend fun convertReceiptToImageUnfenced(id: Long)

    /**
     * Points both uri and sourceUri at the new file, and uses sourceCreatedAt as the last-seen
     * time. Setting trackedByScan and lastSeenScanId to 0 keeps the bulk missing sweep and the
     * move searches from touching the row until a scan refresh turns tracking back on.
     */
    @Query("""
        UPDATE media_file SET uri = :uri, sourceUri = :uri, sourceStableId = :sourceStableId,
            displayName = :displayName, mimeType = :mimeType, sizeBytes = :sizeBytes,
            sourceCreatedAt = :sourceCreatedAt, lastSeenAt = :sourceCreatedAt, lastSeenScanId = 0,
            missingSince = 0, missingScanCount = 0, sourceState = 'ACTIVE', trackedByScan = 0
        WHERE id = :id
    """)
    suspend fun replaceSourceUnfenced(
        id: Long,
        uri: String,
        sourceStableId: String,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
        sourceCreatedAt: Long,
    )

    /**
     * Single-row soft delete; the row and everything that refers to it stay in the database.
     */
    @Query("""
        UPDATE media_file SET isDeleted = 1 WHERE id = :id
    """)
    suspend fun softDeleteUnfenced(id: Long)

    // The duplicate check's verdict on a file; a decision the user took (KEEP, DISCARDED) stays.
    @Query("""
        INSERT INTO file_duplicate (mediaId, duplicateState, duplicateGroupKey, contentHash, updatedAt)
        VALUES (:mediaId, :state, :groupKey, :contentHash, :now)
        ON CONFLICT(mediaId) DO UPDATE SET
            duplicateState = CASE WHEN duplicateState IN ('KEEP','DISCARDED') THEN duplicateState ELSE excluded.duplicateState END,
            duplicateGroupKey = excluded.duplicateGroupKey,
            contentHash = excluded.contentHash,
            updatedAt = excluded.updatedAt
    """)
    /**
     * When no row exists for mediaId, a new one is inserted as given. For example, if the stored
     * state is DISCARDED and the new verdict is PENDING_REVIEW, the state stays DISCARDED while
     * the group key, hash and time take the new values. A stored PREFERRED or PENDING_REVIEW state
     * is overwritten.
     */
    suspend fun upsertFileDuplicateUnfenced(mediaId: Long, state: DuplicateState, groupKey: String, contentHash: String, now: Long)
}

// The materials list behind pagingMaterialImports; MediaDao_Impl runs this same text.
/**
 * Both duplicate subqueries rebuild the outer duplicateGroupKey and duplicateState expressions
 * term by term, so a change to either must be copied into all three places or group matching
 * drifts.
 */
internal const val MATERIAL_IMPORTS_SQL = """
        SELECT * FROM (
            SELECT
                m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
                m.displayName AS media_displayName, m.mimeType AS media_mimeType,
                m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
                m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
                m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
                m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
                m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
                m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
                m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
                m.isDeleted AS media_isDeleted,
                m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
                m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
                m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
                m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
                r.id AS receiptId,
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
                END) AS physicalSourceType,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT'
                    THEN COALESCE(r.amountMinor,0) ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,
                COALESCE(NULLIF(CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN r.currency ELSE ma.currency END,''),'USD') AS currency,
                COALESCE(NULLIF(ma.categoryCode,''), NULLIF(da.businessCategoryCode,''), NULLIF(da.userCategoryCode,''), '') AS categoryCode,
                COALESCE(NULLIF(ma.seller,''), NULLIF(r.vendor,''), '') AS seller,
                COALESCE(ma.payee,'') AS payee,
                COALESCE(ma.contacts,'') AS contacts,
                COALESCE(NULLIF(ma.documentDate,0), NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS documentDate,
                COALESCE(NULLIF(ma.fileNameOverride,''), m.displayName) AS fileName,
                COALESCE(ma.note,'') AS note,
                CASE WHEN r.id IS NOT NULL THEN
                    (SELECT COUNT(*) FROM file_association fa WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED')
                ELSE
                    (SELECT COUNT(*) FROM file_association fa2 WHERE fa2.mediaId = m.id AND fa2.status = 'CONFIRMED') +
                    CASE WHEN mlc.sourceReceiptId IS NOT NULL OR mlc.projectId IS NOT NULL OR mlc.customerId IS NOT NULL OR mlc.eventId IS NOT NULL OR mlc.journalId IS NOT NULL THEN 1 ELSE 0 END
                END AS associationCount,
                COALESCE(da.needsManual,0) AS needsManual,
                CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
                COALESCE(ma.manualReviewedAt,0) AS manualReviewedAt,
                COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
                MIN(100, MAX(0, COALESCE(NULLIF(da.classificationConfidence,0), NULLIF(da.cloudConfidence,0), NULLIF(da.confidence,0), NULLIF(m.ocrAccuracy,0), CAST(m.candidateScore * 100 AS INTEGER), 0))) AS confidence,
                COALESCE(da.documentType,'UNKNOWN') AS documentType,
                ia.imageCategory AS imageCategory,
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END AS duplicateState,
                COALESCE(
                    NULLIF(ia.duplicateGroupKey,''),
                    NULLIF(fd.duplicateGroupKey,''),
                    NULLIF(ia.contentHash,''),
                    NULLIF(fd.contentHash,''),
                    ''
                ) AS duplicateGroupKey,
                COALESCE(NULLIF(ma.documentDate,0), NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS effectiveDate
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1
        ) q
        WHERE (
            (:materialType = 'SCREENSHOT' AND q.physicalSourceType = 'SCREENSHOT')
            OR (:materialType = 'PHOTO' AND q.physicalSourceType = 'CAMERA_PHOTO' AND q.materialType NOT IN ('RECEIPT','BILL','QUOTE')
                AND NOT (:mode='DUPLICATE' AND EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND (
                      COALESCE(gma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE')
                      OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                      OR gr.id IS NOT NULL
                  )
            )))
            OR (:materialType NOT IN ('SCREENSHOT','PHOTO') AND q.materialType = :materialType AND q.materialType != 'RECEIPT')
            OR (:mode='DUPLICATE' AND :materialType IN ('BILL','QUOTE') AND EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND CASE
                      WHEN COALESCE(gma.materialTypeOverride,'')!='' THEN gma.materialTypeOverride
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                      WHEN COALESCE(gda.documentType,'UNKNOWN')='QUOTE' THEN 'QUOTE'
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                      WHEN gr.id IS NOT NULL THEN 'RECEIPT'
                      ELSE 'OTHER' END = :materialType
            ))
        )
          -- Confirmed Watermark is a protected first-level location. A manual
          -- Receipt/Photo/Bill/Quote override cannot release it into a normal semantic tab.
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we
              WHERE we.mediaId=q.media_id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
          AND (
            (:mode = 'DUPLICATE' AND q.duplicateState IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'ALL')
            OR (:mode = 'NORMAL' AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND (
                q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0
            ))
            OR (:mode = 'AVAILABLE' AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                AND (q.needsManual = 0 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                AND (q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
            )
            OR (:mode = 'WAITING_ASSOCIATION' AND q.materialType IN ('BILL','QUOTE') AND q.associationCount = 0 AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'LINKED' AND q.materialType IN ('BILL','QUOTE') AND q.associationCount > 0 AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'MANUAL' AND q.needsManual = 1 AND q.userCorrected = 0 AND q.manualReviewedAt = 0 AND q.manualReviewResolvedBy NOT IN ('AI','USER') AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN :mode = 'DUPLICATE' THEN COALESCE(q.duplicateGroupKey,'') ELSE '' END ASC,
            CASE WHEN :mode = 'DUPLICATE' THEN CASE
                WHEN q.duplicateState IN ('PREFERRED','KEEP') THEN 0
                WHEN q.duplicateState = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            CASE WHEN :mode != 'DUPLICATE' THEN q.effectiveDate ELSE 0 END DESC,
            q.media_id DESC
    """

// The files of the categories screen. The material type and amount follow the materials list
// (MATERIAL_IMPORTS_SQL); a file's first receipt stands for it, so each file is one row.
internal const val CATEGORY_FILES_SQL = """
        SELECT
            m.id AS mediaId, m.uri AS uri,
            COALESCE(NULLIF(ma.fileNameOverride,''), m.displayName) AS displayName,
            m.kind AS kind,
            CASE
                WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                WHEN m.kind = 'PDF' THEN 'PDF'
                WHEN m.kind = 'WORD' THEN 'WORD'
                WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                ELSE 'OTHER'
            END AS materialType,
            COALESCE(NULLIF(ma.documentDate,0), NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS eventDate,
            m.sizeBytes AS sizeBytes,
            CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT'
                THEN COALESCE(r.amountMinor,0) ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,
            NULLIF(CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN r.currency ELSE ma.currency END,'') AS currency,
            COALESCE(NULLIF(ma.categoryCode,''), NULLIF(da.businessCategoryCode,''), NULLIF(da.userCategoryCode,''), '') AS businessCategoryCode,
            COALESCE(da.documentType,'UNKNOWN') AS documentType,
            COALESCE(da.localVisualLabels,'') AS localVisualLabels,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState
        FROM media_file m
        LEFT JOIN receipt r ON r.id = (SELECT MIN(r2.id) FROM receipt r2 WHERE r2.sourceMediaId = m.id)
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
        ORDER BY eventDate DESC, m.id DESC
"""
