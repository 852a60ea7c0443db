/*
 * Reads and rewrites the rows that tie a media file to a receipt, each with a status ('CONFIRMED'
 * or 'SUGGESTED'), a score and who created or confirmed it. Each write wrapper is a @Transaction
 * that hands fenceOwnsClaim to TaskWriteFence.check before its query, so the check and the write
 * commit or roll back together. The ownership reads list a media file's links with confirmed ones
 * first, then by score, so callers can pick one owner and confirm, demote or delete the rest. The
 * observed media queries hide files that are themselves receipt-like, deleted, missing or held as
 * duplicates.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlinx.coroutines.flow.Flow

// Links between receipts and the media around them (file_association). Every write has a fenced
// default, which checks the task write fence before running its ...Unfenced query.
@Dao
interface AssociationDao {
    /**
     * REPLACE resolves a unique-key conflict by deleting the old row and inserting the new one, so
     * columns are taken wholly from the passed entity rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllUnfenced(items: List<FileAssociationEntity>)

    @Transaction
    suspend fun upsertAll(items: List<FileAssociationEntity>) {
        // The check runs before the write, so a throwing check means the write never runs, and the
        // surrounding transaction rolls back.
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertAllUnfenced(items)
    }

    @Transaction
    suspend fun deleteForReceipt(receiptId: Long, status: AssociationStatus) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteForReceiptUnfenced(receiptId, status)
    }

    @Transaction
    suspend fun deleteLocalSuggestionsForReceipt(receiptId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteLocalSuggestionsForReceiptUnfenced(receiptId)
    }

    @Transaction
    suspend fun deleteConfirmedMediaIds(receiptId: Long, mediaIds: List<Long>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteConfirmedMediaIdsUnfenced(receiptId, mediaIds)
    }

    @Transaction
    suspend fun deleteAllForReceipt(receiptId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteAllForReceiptUnfenced(receiptId)
    }

    /**
     * Removes rival local suggestions of any score, sparing keepReceiptId's link, confirmed links
     * and suggestions made by anything other than LOCAL_RULE; returns how many went.
     */
    @Transaction
    suspend fun deleteOtherLocalSuggestionsForMedia(mediaId: Long, keepReceiptId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteOtherLocalSuggestionsForMediaUnfenced(mediaId, keepReceiptId)
    }

    /**
     * Returns 0 when the row is no longer a LOCAL_RULE suggestion, which lets the caller see that
     * the link changed before it got here.
     */
    @Transaction
    suspend fun confirmSuggestedLocalOwner(associationId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return confirmSuggestedLocalOwnerUnfenced(associationId, now)
    }

    /**
     * Unlike deleteOtherLocalSuggestionsForMedia, this keeps stronger rivals: with maxScore 70, a
     * rival scoring 70 is deleted and one scoring 71 stays.
     */
    @Transaction
    suspend fun deleteWeakerLocalSuggestionsForMedia(
        mediaId: Long,
        keepReceiptId: Long,
        maxScore: Int,
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteWeakerLocalSuggestionsForMediaUnfenced(mediaId, keepReceiptId, maxScore)
    }

    @Transaction
    suspend fun updateRelationType(
        receiptId: Long,
        mediaId: Long,
        relationType: String,
        updatedAt: Long,
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateRelationTypeUnfenced(receiptId, mediaId, relationType, updatedAt)
    }

    @Transaction
    suspend fun deleteByMediaId(mediaId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteByMediaIdUnfenced(mediaId)
    }

    @Transaction
    suspend fun deleteReceiptToReceiptLinks(): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteReceiptToReceiptLinksUnfenced()
    }

    @Transaction
    suspend fun deleteOne(receiptId: Long, mediaId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteOneUnfenced(receiptId, mediaId)
    }

    /**
     * Returns 0, deleting nothing, when the link is user-confirmed or absent.
     */
    @Transaction
    suspend fun deleteOneMachineOwned(receiptId: Long, mediaId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteOneMachineOwnedUnfenced(receiptId, mediaId)
    }

    @Transaction
    suspend fun deleteMachineLinksByMediaId(mediaId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteMachineLinksByMediaIdUnfenced(mediaId)
    }

    @Transaction
    suspend fun deleteUnsafeLegacyLocalAutoLinks(associationLockMask: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteUnsafeLegacyLocalAutoLinksUnfenced(associationLockMask)
    }

    @Transaction
    suspend fun demoteMachineConfirmedToSuggested(associationId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return demoteMachineConfirmedToSuggestedUnfenced(associationId, now)
    }

    /**
     * Passed to TaskWriteFence.check rather than called by the wrappers themselves; it runs the
     * shared ownership SQL for one claim's queue, task id and lease token at time now.
     */
    @Query(TaskWriteFence.OWNERSHIP_SQL)
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    @Query("""
        SELECT * FROM file_association WHERE receiptId = :receiptId AND mediaId = :mediaId LIMIT 1
    """)
    /**
     * LIMIT 1 gives at most one row; null when the receipt and media are not linked.
     */
    suspend fun getOne(receiptId: Long, mediaId: Long): FileAssociationEntity?

    @Query("""
        SELECT DISTINCT receiptId FROM file_association WHERE mediaId = :mediaId AND status = 'CONFIRMED'
    """)
    suspend fun confirmedReceiptIdsForMedia(mediaId: Long): List<Long>

    @Query("""
        SELECT * FROM file_association WHERE mediaId = :mediaId AND receiptId != :excludeReceiptId AND status IN ('CONFIRMED','SUGGESTED') ORDER BY CASE status WHEN 'CONFIRMED' THEN 0 ELSE 1 END, score DESC
    """)
    /**
     * Confirmed links sort ahead of any suggestion, whatever the scores. For example, r2 CONFIRMED
     * at 40 comes before r1 SUGGESTED at 90.
     */
    suspend fun competingLinksForMedia(
        mediaId: Long,
        excludeReceiptId: Long,
    ): List<FileAssociationEntity>

    @Query("""
        SELECT * FROM file_association WHERE mediaId = :mediaId AND status = 'CONFIRMED' ORDER BY score DESC, updatedAt DESC
    """)
    /**
     * Equal scores fall back to the most recently updated link first.
     */
    suspend fun confirmedLinksForMedia(mediaId: Long): List<FileAssociationEntity>

    @Query("""
        SELECT * FROM file_association WHERE mediaId = :mediaId AND status IN ('CONFIRMED','SUGGESTED') ORDER BY CASE status WHEN 'CONFIRMED' THEN 0 ELSE 1 END, score DESC, updatedAt DESC
    """)
    suspend fun ownershipLinksForMedia(mediaId: Long): List<FileAssociationEntity>

    @Query("""
        SELECT mediaId
        FROM file_association
        WHERE status = 'SUGGESTED'
          AND createdBy = 'LOCAL_RULE'
          AND reason LIKE '%;auto_eligible=1%'
        GROUP BY mediaId
        ORDER BY MAX(updatedAt) DESC
        LIMIT :limit
    """)
    /**
     * Eligibility is read from a ';auto_eligible=1' marker inside reason. Each media id appears
     * once, with the one whose newest LOCAL_RULE suggestion changed latest coming first, and limit
     * caps the batch.
     */
    suspend fun localAutoEligibleSuggestedMediaIds(limit: Int): List<Long>

    @Query("""
        SELECT mediaId
        FROM file_association
        WHERE status = 'SUGGESTED'
          AND createdBy = 'LOCAL_RULE'
        GROUP BY mediaId
        ORDER BY MAX(updatedAt) DESC
        LIMIT :limit
    """)
    suspend fun localSuggestedMediaIds(limit: Int): List<Long>

    @Query("""
        SELECT COUNT(*) FROM file_association WHERE receiptId = :receiptId AND status = 'CONFIRMED' AND confirmedBy NOT IN ('USER','AI')
    """)
    /**
     * Links confirmed by USER or AI are left out, so a LOCAL_RULE confirmation counts.
     */
    suspend fun machineConfirmedCount(receiptId: Long): Int

    @Query("""
        SELECT mediaId
        FROM file_association
        WHERE status = 'CONFIRMED'
        GROUP BY mediaId
        HAVING COUNT(DISTINCT receiptId) > 1
           AND SUM(CASE WHEN confirmedBy != 'USER' THEN 1 ELSE 0 END) > 0
        ORDER BY MAX(updatedAt) DESC
        LIMIT :limit
    """)
    /**
     * A media id qualifies when it is confirmed to two or more receipts and at least one of those
     * confirmations is not by USER. Media confirmed to r1 by USER and to r2 by LOCAL_RULE is
     * returned; the same media confirmed to both by USER is not.
     */
    suspend fun machineConflictedMediaIds(limit: Int): List<Long>

    @Query("""
        SELECT DISTINCT a.receiptId
        FROM file_association a
        JOIN media_file m ON m.id = a.mediaId
        LEFT JOIN receipt childReceipt ON childReceipt.sourceMediaId = a.mediaId AND childReceipt.reviewState != 'NOT_RECEIPT'
        LEFT JOIN material_attribute ma ON ma.mediaId = a.mediaId
        LEFT JOIN document_analysis da ON da.mediaId = a.mediaId
        LEFT JOIN image_analysis ia ON ia.mediaId = a.mediaId
        WHERE childReceipt.id IS NOT NULL
           OR m.kind = 'RECEIPT'
           OR m.candidateState = 'LIKELY_RECEIPT'
           OR COALESCE(ma.materialTypeOverride,'') = 'RECEIPT'
           OR COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE')
           OR COALESCE(ia.imageCategory,'UNKNOWN') = 'RECEIPT'
    """)
    /**
     * Uses the same receipt-like test as deleteReceiptToReceiptLinksUnfenced: the media has its
     * own receipt not marked NOT_RECEIPT, or is typed, overridden, analysed or classified as a
     * receipt (or invoice). COALESCE makes a missing analysis row count as not matching.
     */
    suspend fun ownerReceiptIdsWithReceiptAttachments(): List<Long>

    @Query("""
        SELECT m.* FROM media_file m
        JOIN file_association a ON a.mediaId = m.id
        WHERE a.receiptId = :receiptId AND a.status = :status AND m.isDeleted = 0
          AND m.sourceState != 'MISSING'
          AND m.kind != 'RECEIPT'
          AND COALESCE(m.candidateState,'UNSCANNED') != 'LIKELY_RECEIPT'
          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
          AND m.id NOT IN (
              SELECT mediaId FROM file_duplicate
              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
          )
          AND m.id NOT IN (
              SELECT mediaId FROM image_analysis
              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
          )
        ORDER BY a.score DESC, m.sourceCreatedAt DESC
    """)
    /**
     * Excludes attachments that are receipt-like by any of the same tests, deleted, missing, or
     * held as PENDING_REVIEW or DISCARDED duplicates, in either duplicate table. Results are
     * ordered by link score, then newest source file; the Flow emits again when any table read
     * here changes.
     */
    fun observeAssociatedMedia(
        receiptId: Long,
        status: AssociationStatus,
    ): Flow<List<MediaFileEntity>>

    @Query("""
        SELECT m.*,
               a.score AS associationScore,
               a.reason AS associationReason,
               a.relationType AS associationRelationType
        FROM media_file m
        JOIN file_association a ON a.mediaId = m.id
        WHERE a.receiptId = :receiptId AND a.status = :status AND m.isDeleted = 0
          AND m.sourceState != 'MISSING'
          AND m.kind != 'RECEIPT'
          AND COALESCE(m.candidateState,'UNSCANNED') != 'LIKELY_RECEIPT'
          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
          AND m.id NOT IN (
              SELECT mediaId FROM file_duplicate
              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
          )
          AND m.id NOT IN (
              SELECT mediaId FROM image_analysis
              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
          )
        ORDER BY a.score DESC, m.sourceCreatedAt DESC
    """)
    /**
     * Same filters and order as observeAssociatedMedia, with the link's columns aliased to fill
     * AssociationMediaRow; the two WHERE clauses must change together.
     */
    fun observeAssociationMediaRows(
        receiptId: Long,
        status: AssociationStatus,
    ): Flow<List<AssociationMediaRow>>

    @Query("""
        SELECT COUNT(*) FROM file_association a
        JOIN media_file m ON m.id = a.mediaId
        WHERE a.receiptId = :receiptId AND a.status = 'CONFIRMED'
          AND m.isDeleted = 0 AND m.sourceState != 'MISSING'
          AND m.kind != 'RECEIPT'
          AND COALESCE(m.candidateState,'UNSCANNED') != 'LIKELY_RECEIPT'
          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
    """)
    /**
     * Applies the receipt-like exclusions but not the duplicate ones, so this count can exceed the
     * size of the CONFIRMED list that observeAssociatedMedia emits.
     */
    suspend fun confirmedCount(receiptId: Long): Int

    @Query("""
        SELECT DISTINCT r.sourceMediaId
        FROM file_association a
        JOIN receipt r ON r.id = a.receiptId
        LEFT JOIN document_analysis da ON da.mediaId = r.sourceMediaId
        WHERE (
                (a.status = 'CONFIRMED' AND a.reason IN ('LOCAL_OCR_AUTO:TIME_NEAR','LOCAL_OCR_AUTO:TIME_AND_CONTENT'))
                OR (a.status = 'SUGGESTED' AND a.reason IN ('TIME_NEAR','TIME_AND_CONTENT'))
              )
          AND COALESCE(da.userCorrected, 0) = 0
          AND (COALESCE(da.userAiLockMask, 0) & :associationLockMask) = 0
    """)
    /**
     * Rows with no document_analysis count as uncorrected and unlocked. A set lock bit spares a
     * receipt's links: with associationLockMask 4 and userAiLockMask 6, 6 & 4 = 4, so that source
     * is skipped. Uses the same filter as deleteUnsafeLegacyLocalAutoLinksUnfenced, so it lists
     * the source media whose links that delete removes.
     */
    suspend fun unsafeLegacyLocalAutoSourceIds(associationLockMask: Long): List<Long>

    @Query("""
        SELECT COUNT(DISTINCT a.receiptId) FROM file_association a JOIN receipt r ON r.id = a.receiptId WHERE a.status = 'CONFIRMED' AND r.reviewState = 'COMPLETED'
    """)
    /**
     * Counts receipts, not links: a completed receipt with three confirmed links adds 1.
     */
    fun observeCompletedAssociationCount(): Flow<Int>

    @Query("""
        SELECT * FROM file_association WHERE receiptId = :receiptId ORDER BY status DESC, score DESC
    """)
    /**
     * status is compared as text, so DESC puts 'SUGGESTED' before 'CONFIRMED'; within each status,
     * higher scores come first.
     */
    suspend fun getForReceipt(receiptId: Long): List<FileAssociationEntity>

    @Query("""
        SELECT * FROM file_association WHERE status='CONFIRMED' AND confirmedBy != 'USER' ORDER BY id ASC LIMIT :limit
    """)
    /**
     * Ordering by id keeps batches stable across calls. AI-confirmed links are included here,
     * unlike machineConfirmedCount.
     */
    suspend fun machineConfirmedLinks(limit: Int): List<FileAssociationEntity>

    @Query("""
        SELECT mediaId FROM file_association WHERE receiptId = :receiptId AND status = :status
    """)
    fun observeMediaIds(receiptId: Long, status: AssociationStatus): Flow<List<Long>>

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId AND status = :status
    """)
    suspend fun deleteForReceiptUnfenced(receiptId: Long, status: AssociationStatus)

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'
    """)
    suspend fun deleteLocalSuggestionsForReceiptUnfenced(receiptId: Long)

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId AND status = 'CONFIRMED' AND mediaId IN (:mediaIds)
    """)
    suspend fun deleteConfirmedMediaIdsUnfenced(receiptId: Long, mediaIds: List<Long>)

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId
    """)
    suspend fun deleteAllForReceiptUnfenced(receiptId: Long)

    @Query("""
        DELETE FROM file_association
        WHERE mediaId = :mediaId
          AND receiptId != :keepReceiptId
          AND status = 'SUGGESTED'
          AND createdBy = 'LOCAL_RULE'
    """)
    suspend fun deleteOtherLocalSuggestionsForMediaUnfenced(mediaId: Long, keepReceiptId: Long): Int

    @Query("""
        UPDATE file_association SET
            status = 'CONFIRMED', confirmedBy = 'LOCAL_RULE', createdBy = 'LOCAL_RULE',
            aiReviewStatus = 'LOCAL_CONFIRMED', updatedAt = :now,
            reason = CASE WHEN reason LIKE 'LOCAL_AUTO_CONFIRMED:%' THEN reason ELSE 'LOCAL_AUTO_CONFIRMED:' || reason END
        WHERE id = :associationId AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'
    """)
    /**
     * The prefix is added only once: reason 'TIME_NEAR' becomes 'LOCAL_AUTO_CONFIRMED:TIME_NEAR'
     * and is not prefixed again. createdBy and confirmedBy are both set to LOCAL_RULE.
     */
    suspend fun confirmSuggestedLocalOwnerUnfenced(associationId: Long, now: Long): Int

    @Query("""
        DELETE FROM file_association WHERE mediaId = :mediaId AND receiptId != :keepReceiptId AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE' AND score <= :maxScore
    """)
    suspend fun deleteWeakerLocalSuggestionsForMediaUnfenced(
        mediaId: Long,
        keepReceiptId: Long,
        maxScore: Int,
    ): Int

    @Query("""
        UPDATE file_association SET relationType = :relationType, updatedAt = :updatedAt WHERE receiptId = :receiptId AND mediaId = :mediaId
    """)
    /**
     * Touches every row for this receipt and media pair and inserts none, so a missing link stays
     * missing.
     */
    suspend fun updateRelationTypeUnfenced(
        receiptId: Long,
        mediaId: Long,
        relationType: String,
        updatedAt: Long,
    )

    @Query("""
        DELETE FROM file_association WHERE mediaId = :mediaId
    """)
    suspend fun deleteByMediaIdUnfenced(mediaId: Long)

    @Query("""
        DELETE FROM file_association
        WHERE mediaId IN (
            SELECT m.id
            FROM media_file m
            LEFT JOIN receipt childReceipt ON childReceipt.sourceMediaId = m.id AND childReceipt.reviewState != 'NOT_RECEIPT'
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            WHERE childReceipt.id IS NOT NULL
               OR m.kind = 'RECEIPT'
               OR m.candidateState = 'LIKELY_RECEIPT'
               OR COALESCE(ma.materialTypeOverride,'') = 'RECEIPT'
               OR COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE')
               OR COALESCE(ia.imageCategory,'UNKNOWN') = 'RECEIPT'
        )
    """)
    /**
     * Deletes every link whose media is receipt-like, whatever its status and whoever confirmed
     * it, including USER. Returns the number removed.
     */
    suspend fun deleteReceiptToReceiptLinksUnfenced(): Int

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId AND mediaId = :mediaId
    """)
    suspend fun deleteOneUnfenced(receiptId: Long, mediaId: Long)

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId AND confirmedBy != 'USER'
    """)
    /**
     * confirmedBy != 'USER' also matches suggestions, whose confirmedBy is '' after demotion, so
     * these deletes remove machine suggestions as well as machine confirmations.
     */
    suspend fun deleteMachineOwnedForReceiptUnfenced(receiptId: Long): Int

    @Query("""
        DELETE FROM file_association WHERE receiptId = :receiptId AND mediaId = :mediaId AND confirmedBy != 'USER'
    """)
    suspend fun deleteOneMachineOwnedUnfenced(receiptId: Long, mediaId: Long): Int

    @Query("""
        DELETE FROM file_association WHERE mediaId = :mediaId AND confirmedBy != 'USER'
    """)
    suspend fun deleteMachineLinksByMediaIdUnfenced(mediaId: Long): Int

    @Query("""
        DELETE FROM file_association
        WHERE id IN (
            SELECT a.id
            FROM file_association a
            JOIN receipt r ON r.id = a.receiptId
            LEFT JOIN document_analysis da ON da.mediaId = r.sourceMediaId
            WHERE (
                    (a.status = 'CONFIRMED' AND a.reason IN ('LOCAL_OCR_AUTO:TIME_NEAR','LOCAL_OCR_AUTO:TIME_AND_CONTENT'))
                    OR (a.status = 'SUGGESTED' AND a.reason IN ('TIME_NEAR','TIME_AND_CONTENT'))
                  )
              AND COALESCE(da.userCorrected, 0) = 0
              AND (COALESCE(da.userAiLockMask, 0) & :associationLockMask) = 0
        )
    """)
    /**
     * Its WHERE clause repeats unsafeLegacyLocalAutoSourceIds; changing one without the other
     * makes the listed sources and the deleted links disagree.
     */
    suspend fun deleteUnsafeLegacyLocalAutoLinksUnfenced(associationLockMask: Long): Int

    @Query("""
        UPDATE file_association
        SET status='SUGGESTED',
            confirmedBy='',
            createdBy='LOCAL_RULE',
            aiReviewStatus='LOCAL_REVALIDATED',
            updatedAt=:now,
            reason=CASE WHEN reason LIKE '%REVALIDATED_TO_SUGGESTED:%' THEN reason ELSE 'REVALIDATED_TO_SUGGESTED:' || reason END
        WHERE id=:associationId
          AND status='CONFIRMED'
          AND confirmedBy!='USER'
    """)
    /**
     * The marker is tested anywhere in reason, not only as a prefix:
     * 'LOCAL_AUTO_CONFIRMED:TIME_NEAR' becomes
     * 'REVALIDATED_TO_SUGGESTED:LOCAL_AUTO_CONFIRMED:TIME_NEAR'. Returns 0 for user-confirmed
     * links and for links already suggested.
     */
    suspend fun demoteMachineConfirmedToSuggestedUnfenced(associationId: Long, now: Long): Int
}
