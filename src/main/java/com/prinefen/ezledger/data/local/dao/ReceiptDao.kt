/*
 * Defines the Room data access for receipts. Reads join receipt with media_file and the analysis
 * and link tables, and come back as one-shot suspend results, as Flows that Room re-emits when a
 * table they read changes, or as paging sources. Several reads count a receipt as recognized only
 * when its reviewState is not NOT_RECEIPT and its media file is imported and not deleted. Each
 * write is declared twice: an Unfenced query that changes rows directly, and a @Transaction method
 * that hands this DAO to ReceiptDaoDefaults, so the fence check and the write share one
 * transaction. Callers outside the defaults should use the fenced names.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.ReceiptContextRow
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.flow.Flow

// Each write has a fenced default (ReceiptDaoDefaults) that passes TaskWriteFence before its
// unfenced query runs. A receipt shows its "new" badge while newBadgeClearedAt is null.
@Dao
interface ReceiptDao {
    /**
     * Runs the shared ownership query. Going by the form of that query run elsewhere, it yields
     * true only when the row with taskId in the queue named 'processing' or 'media_change' is
     * RUNNING, holds token and has a lease ending after now; any other queue name gives false.
     */
    @Query(TaskWriteFence.OWNERSHIP_SQL)
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /**
     * When several receipts come from one media file, the lowest id wins; null when none exists.
     */
    @Query("SELECT * FROM receipt WHERE sourceMediaId = :mediaId ORDER BY id LIMIT 1")
    suspend fun getBySourceMediaId(mediaId: Long): ReceiptEntity?

    // The latest recognized receipts of imported media, newest receipt date first.
    @Query(
        "SELECT r.* FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE r.reviewState != 'NOT_RECEIPT' " +
            "AND m.isDeleted = 0 AND m.isImported = 1 ORDER BY r.receiptDate DESC, r.id DESC LIMIT :limit"
    )
    /**
     * Receipts with the same receiptDate keep a stable order because the higher id comes first.
     */
    fun observeRecent(limit: Int): Flow<List<ReceiptEntity>>

    /**
     * Emits null while no row has this id, including after the receipt is deleted, rather than
     * ending the flow.
     */
    @Query("SELECT * FROM receipt WHERE id = :id")
    fun observeById(id: Long): Flow<ReceiptEntity?>

    // The receipt list by the words of a plain search and a filter code of the list screen.
    @Query(ReceiptListSql.FILTERED)
    fun pagingFiltered(words: String, filter: String, monthStart: Long, nextMonthStart: Long): PagingSource<Int, ReceiptListRow>

    // The receipt list by structured search criteria; blank texts, zero dates and null amounts set no bound.
    @Query(ReceiptListSql.SEMANTIC)
    fun pagingSemantic(
        words: String,
        vendor: String,
        fromDate: Long,
        toDate: Long,
        minAmount: Long?,
        maxAmount: Long?,
        paymentMethod: String,
    ): PagingSource<Int, ReceiptListRow>

    // The sum of the recognized receipts of imported media dated in [start, endExclusive).
    @Query(
        "SELECT COALESCE(SUM(r.amountMinor), 0) FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId " +
            "WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 " +
            "AND r.receiptDate >= :start AND r.receiptDate < :endExclusive"
    )
    /**
     * COALESCE makes an empty range emit 0 instead of null, so the Flow stays non-null; receipts
     * of 1250 and 800 minor units in the range emit 2050.
     */
    fun observeRecognizedAmountBetween(start: Long, endExclusive: Long): Flow<Long>

    // The recognized receipts whose media was imported in [start, endExclusive).
    @Query(
        "SELECT COUNT(*) FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId " +
            "WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 " +
            "AND m.importedAt >= :start AND m.importedAt < :endExclusive"
    )
    /**
     * Unlike the amount sum, this filters on the media file's importedAt, not on receiptDate, so a
     * receipt dated last year but imported this month counts here.
     */
    fun observeImportedRecognizedCountBetween(start: Long, endExclusive: Long): Flow<Int>

    // The recognized receipts of imported media with their project, customer and category, newest first.
    @Query(
        "SELECT r.*, COALESCE(rlc.projectId, mlc.projectId) AS projectId, COALESCE(rlc.customerId, mlc.customerId) AS customerId, " +
            "COALESCE(ma.project, '') AS project, " +
            "COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), NULLIF(ma.categoryCode, ''), '') AS categoryCode " +
            "FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId " +
            "LEFT JOIN receipt_link_context rlc ON rlc.receiptId = r.id LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id " +
            "LEFT JOIN material_attribute ma ON ma.mediaId = m.id LEFT JOIN document_analysis da ON da.mediaId = m.id " +
            "WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 ORDER BY r.receiptDate DESC, r.id DESC"
    )
    /**
     * Project and customer ids prefer the receipt's own link context over its media's. The
     * category falls through on empty or missing values, in order: subject, user category,
     * analysed category. A receipt with an empty subject and a user category of MEALS gets MEALS.
     * When none is set, the result is an empty string, never null.
     */
    fun observeRecognizedWithContext(): Flow<List<ReceiptContextRow>>

    // The receipts a file belongs to: the one made from it and those it is a confirmed link of.
    @Query(
        "SELECT * FROM receipt WHERE reviewState != 'NOT_RECEIPT' AND (sourceMediaId = :mediaId " +
            "OR id IN (SELECT receiptId FROM file_association WHERE mediaId = :mediaId AND status = 'CONFIRMED')) " +
            "ORDER BY receiptDate DESC, id DESC"
    )
    /**
     * The OR is evaluated per row, so a receipt that is both made from the file and
     * confirmed-linked to it appears once.
     */
    fun observeLinkedToMedia(mediaId: Long): Flow<List<ReceiptEntity>>

    /**
     * Returns the new row id; this skips the fence, so the fenced insert is the one to call.
     */
    @Insert
    suspend fun insertUnfenced(receipt: ReceiptEntity): Long

    /**
     * Matches the row by primary key and writes every column of the entity, overwriting any change
     * made since it was read.
     */
    @Update
    suspend fun updateUnfenced(receipt: ReceiptEntity)

    /**
     * Returns the number of changed rows, 0 when no receipt has receiptId.
     */
    @Query("UPDATE receipt SET receiptDate = :receiptDate, updatedAt = :now WHERE id = :receiptId")
    suspend fun updateReceiptDateUnfenced(receiptId: Long, receiptDate: Long, now: Long): Int

    /**
     * Like every write here that sets updatedAt, this restarts the window that expireNewBadges
     * measures.
     */
    @Query("UPDATE receipt SET currency = :currency, updatedAt = :now WHERE id = :id")
    suspend fun updateCurrencyUnfenced(id: Long, currency: String, now: Long)

    /**
     * A null tax or subtotal is written as NULL and clears the stored value; the amount is always
     * set.
     */
    @Query("UPDATE receipt SET amountMinor = :amountMinor, taxMinor = :taxMinor, subtotalMinor = :subtotalMinor, updatedAt = :now WHERE id = :id")
    suspend fun updateOcrFinancialFieldsUnfenced(id: Long, amountMinor: Long, taxMinor: Long?, subtotalMinor: Long?, now: Long)

    // Receipts waiting for association but dated after today go back to manual confirmation.
    @Query("UPDATE receipt SET reviewState = 'NEEDS_CONFIRMATION', updatedAt = :now WHERE reviewState = 'ASSOCIATION_PENDING' AND receiptDate >= :tomorrowStart")
    suspend fun markUnreviewedFutureDatesForManualUnfenced(tomorrowStart: Long, now: Long): Int

    // Receipts the user has not settled whose source file is gone or deleted stop counting as receipts.
    @Query("UPDATE receipt SET reviewState = 'NOT_RECEIPT', updatedAt = :now WHERE reviewState IN ('NEEDS_CONFIRMATION','ASSOCIATION_PENDING') AND NOT EXISTS (SELECT 1 FROM media_file m WHERE m.id = receipt.sourceMediaId AND m.isDeleted = 0)")
    suspend fun invalidateIneligibleSourceReceiptsUnfenced(now: Long): Int

    /**
     * Sets any state with no guard on the current one, so it can also move a receipt out of
     * NOT_RECEIPT.
     */
    @Query("UPDATE receipt SET reviewState = :state, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateReviewStateUnfenced(id: Long, state: ReviewState, updatedAt: Long)

    /**
     * Clearing completedAt keeps it meaningful only while the receipt stays COMPLETED.
     */
    @Query("UPDATE receipt SET reviewState = 'ASSOCIATION_PENDING', completedAt = NULL, updatedAt = :updatedAt WHERE id = :id")
    suspend fun reopenForAssociationUnfenced(id: Long, updatedAt: Long)

    /**
     * NOT_RECEIPT rows stay untouched. An empty list expands to an empty IN set, which SQLite
     * treats as matching nothing.
     */
    @Query("UPDATE receipt SET reviewState = 'ASSOCIATION_PENDING', completedAt = NULL, updatedAt = :updatedAt WHERE reviewState != 'NOT_RECEIPT' AND sourceMediaId IN (:mediaIds)")
    suspend fun reopenForAssociationBySourceMediaIdsUnfenced(mediaIds: List<Long>, updatedAt: Long)

    /**
     * completedAt and updatedAt get the same now, unlike the migration variant below, which also
     * clears the badge.
     */
    @Query("UPDATE receipt SET reviewState = 'COMPLETED', completedAt = :now, updatedAt = :now WHERE id = :id")
    suspend fun markCompletedUnfenced(id: Long, now: Long)

    // A receipt completed by a migration is not new to the user.
    @Query("UPDATE receipt SET reviewState = 'COMPLETED', completedAt = :now, updatedAt = :now, newBadgeClearedAt = COALESCE(newBadgeClearedAt, :now) WHERE id = :id")
    suspend fun markMigratedCompletedUnfenced(id: Long, now: Long)

    /**
     * completedAt is written as given, so passing null clears it even when state is COMPLETED.
     */
    @Query("UPDATE receipt SET receiptDate = :receiptDate, vendor = :vendor, amountMinor = :amountMinor, currency = :currency, subject = :subject, reviewState = :state, updatedAt = :updatedAt, completedAt = :completedAt WHERE id = :id")
    suspend fun updateAndCompleteUnfenced(
        id: Long,
        receiptDate: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        state: ReviewState,
        updatedAt: Long,
        completedAt: Long?,
    )

    /**
     * Leaves completedAt as stored, so changing state here does not stamp or clear the completion
     * time.
     */
    @Query("UPDATE receipt SET receiptDate = :date, vendor = :vendor, amountMinor = :amountMinor, currency = :currency, subject = :subject, reviewState = :state, updatedAt = :now WHERE id = :id")
    suspend fun updateFieldsUnfenced(
        id: Long,
        date: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        state: ReviewState,
        now: Long,
    )

    /**
     * Leaves reviewState untouched.
     */
    @Query("UPDATE receipt SET receiptDate = :date, amountMinor = :amountMinor, updatedAt = :now WHERE id = :id")
    suspend fun updateDateAmountUnfenced(id: Long, date: Long, amountMinor: Long, now: Long)

    /**
     * Every nullable argument overwrites its column, so null erases an existing payment method,
     * card digits or invoice number.
     */
    @Query("UPDATE receipt SET receiptDate = :date, vendor = :vendor, amountMinor = :amountMinor, currency = :currency, subject = :subject, taxMinor = :taxMinor, subtotalMinor = :subtotalMinor, paymentMethod = :paymentMethod, cardLast4 = :cardLast4, invoiceNumber = :invoiceNumber, reviewState = :state, updatedAt = :now WHERE id = :id")
    suspend fun updateExtendedFieldsUnfenced(
        id: Long,
        date: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        taxMinor: Long?,
        subtotalMinor: Long?,
        paymentMethod: String?,
        cardLast4: String?,
        invoiceNumber: String?,
        state: ReviewState,
        now: Long,
    )

    /**
     * The IS NULL guard keeps the first clearing time; a second call changes nothing.
     */
    @Query("UPDATE receipt SET newBadgeClearedAt = :now WHERE id = :id AND newBadgeClearedAt IS NULL")
    suspend fun clearNewBadgeUnfenced(id: Long, now: Long)

    // The group is every media file sharing the duplicate group key (or content hash) of mediaId.
    @Query(
        "UPDATE receipt SET newBadgeClearedAt = :now WHERE newBadgeClearedAt IS NULL AND (sourceMediaId = :mediaId OR sourceMediaId IN (" +
            "SELECT ia.mediaId FROM image_analysis ia WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(ia.contentHash,'')) IN (" +
            "SELECT COALESCE(NULLIF(g.duplicateGroupKey,''), NULLIF(g.contentHash,'')) FROM image_analysis g WHERE g.mediaId = :mediaId " +
            "UNION SELECT COALESCE(NULLIF(f.duplicateGroupKey,''), NULLIF(f.contentHash,'')) FROM file_duplicate f WHERE f.mediaId = :mediaId) " +
            "UNION SELECT fd.mediaId FROM file_duplicate fd WHERE COALESCE(NULLIF(fd.duplicateGroupKey,''), NULLIF(fd.contentHash,'')) IN (" +
            "SELECT COALESCE(NULLIF(g.duplicateGroupKey,''), NULLIF(g.contentHash,'')) FROM image_analysis g WHERE g.mediaId = :mediaId " +
            "UNION SELECT COALESCE(NULLIF(f.duplicateGroupKey,''), NULLIF(f.contentHash,'')) FROM file_duplicate f WHERE f.mediaId = :mediaId)))",
    )
    /**
     * NULLIF turns empty keys into NULL, which IN never matches. A file with neither a group key
     * nor a hash therefore clears only the receipts made from itself. Keys are gathered from both
     * image_analysis and file_duplicate, and member files are looked up in both tables.
     */
    suspend fun clearNewBadgesForDuplicateGroupUnfenced(mediaId: Long, now: Long)

    /**
     * Affects only receipts whose badge is still showing, so earlier clearing times survive.
     */
    @Query("UPDATE receipt SET newBadgeClearedAt = :now WHERE newBadgeClearedAt IS NULL")
    suspend fun clearAllActiveNewBadgesUnfenced(now: Long)

    /**
     * Sets the badge again even on receipts already cleared, discarding their clearing times.
     */
    @Query("UPDATE receipt SET newBadgeClearedAt = NULL WHERE sourceMediaId IN (:mediaIds)")
    suspend fun activateNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>)

    /**
     * An empty list matches nothing.
     */
    @Query("UPDATE receipt SET newBadgeClearedAt = :now WHERE newBadgeClearedAt IS NULL AND sourceMediaId IN (:mediaIds)")
    suspend fun clearNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>, now: Long)

    // A badge expires once its receipt has not changed since cutoff.
    @Query("UPDATE receipt SET newBadgeClearedAt = :now WHERE newBadgeClearedAt IS NULL AND updatedAt < :cutoff")
    suspend fun expireNewBadgesUnfenced(cutoff: Long, now: Long)

    /**
     * Changes every receipt made from the media file, not only the first one that
     * getBySourceMediaId returns.
     */
    @Query("UPDATE receipt SET subject = :subject, updatedAt = :now WHERE sourceMediaId = :mediaId")
    suspend fun updateSubjectBySourceMediaIdUnfenced(mediaId: Long, subject: String, now: Long)

    /**
     * Deleting an id that does not exist changes nothing and raises no error.
     */
    @Query("DELETE FROM receipt WHERE id = :id")
    suspend fun deleteByIdUnfenced(id: Long)

    /**
     * Removes all receipts made from the file, however many there are.
     */
    @Query("DELETE FROM receipt WHERE sourceMediaId = :mediaId")
    suspend fun deleteBySourceMediaIdUnfenced(mediaId: Long)

    // Open receipts whose source the analysis took for a photo and the user has not locked.
    @Query("SELECT r.sourceMediaId FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId LEFT JOIN document_analysis da ON da.mediaId = m.id LEFT JOIN image_analysis ia ON ia.mediaId = m.id WHERE m.isDeleted = 0 AND r.reviewState IN ('NEEDS_CONFIRMATION','ASSOCIATION_PENDING') AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.userAiLockMask, 0) = 0 AND (COALESCE(ia.imageCategory, '') = 'PHOTO' OR COALESCE(da.documentType, '') IN ('PERSONAL_PHOTO','BUSINESS_PHOTO')) ORDER BY r.id LIMIT :limit")
    suspend fun unlockedPhotoReceiptMediaIds(limit: Int): List<Long>

    // Open receipts the user has not locked that have not changed since cutoff, oldest first.
    @Query("SELECT r.sourceMediaId FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId LEFT JOIN document_analysis da ON da.mediaId = m.id WHERE m.isDeleted = 0 AND r.reviewState IN ('NEEDS_CONFIRMATION','ASSOCIATION_PENDING') AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.userAiLockMask, 0) = 0 AND r.updatedAt < :cutoff ORDER BY r.updatedAt, r.id LIMIT :limit")
    suspend fun unlockedStaleCanonicalReceiptMediaIds(cutoff: Long, limit: Int): List<Long>

    // Receipts created in [since, now] that have no confirmed association yet, newest first.
    @Query("SELECT r.sourceMediaId FROM receipt r WHERE r.reviewState != 'NOT_RECEIPT' AND r.createdAt BETWEEN :since AND :now AND NOT EXISTS (SELECT 1 FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') ORDER BY r.createdAt DESC, r.id DESC LIMIT :limit")
    suspend fun recentUnassociatedMediaIds(since: Long, now: Long, limit: Int): List<Long>

    /**
     * Room wraps the default body in one transaction, so the fence check and the insert inside it
     * commit or roll back together.
     */
    @Transaction
    suspend fun insert(receipt: ReceiptEntity): Long = ReceiptDaoDefaults.insert(this, receipt)

    /**
     * Passes the whole entity through the fence before updateUnfenced writes all its columns.
     */
    @Transaction
    suspend fun update(receipt: ReceiptEntity) = ReceiptDaoDefaults.update(this, receipt)

    /**
     * Returns what the defaults return for the fenced date write.
     */
    @Transaction
    suspend fun updateReceiptDate(receiptId: Long, receiptDate: Long, now: Long): Int =
        ReceiptDaoDefaults.updateReceiptDate(this, receiptId, receiptDate, now)

    /**
     * Fenced counterpart of updateCurrencyUnfenced.
     */
    @Transaction
    suspend fun updateCurrency(id: Long, currency: String, now: Long) = ReceiptDaoDefaults.updateCurrency(this, id, currency, now)

    /**
     * Fenced counterpart of the OCR financial write; null tax or subtotal still clears the column.
     */
    @Transaction
    suspend fun updateOcrFinancialFields(id: Long, amountMinor: Long, taxMinor: Long?, subtotalMinor: Long?, now: Long) =
        ReceiptDaoDefaults.updateOcrFinancialFields(this, id, amountMinor, taxMinor, subtotalMinor, now)

    /**
     * Fenced counterpart of moving future-dated pending receipts back to manual confirmation.
     */
    @Transaction
    suspend fun markUnreviewedFutureDatesForManual(tomorrowStart: Long, now: Long): Int =
        ReceiptDaoDefaults.markUnreviewedFutureDatesForManual(this, tomorrowStart, now)

    /**
     * The default now is read from the wall clock when the call is made, not when the transaction
     * commits.
     */
    @Transaction
    suspend fun invalidateIneligibleSourceReceipts(now: Long = System.currentTimeMillis()): Int =
        ReceiptDaoDefaults.invalidateIneligibleSourceReceipts(this, now)

    /**
     * Fenced counterpart of the unguarded state write.
     */
    @Transaction
    suspend fun updateReviewState(id: Long, state: ReviewState, updatedAt: Long) =
        ReceiptDaoDefaults.updateReviewState(this, id, state, updatedAt)

    /**
     * Fenced reopening of one receipt for association.
     */
    @Transaction
    suspend fun reopenForAssociation(id: Long, updatedAt: Long) = ReceiptDaoDefaults.reopenForAssociation(this, id, updatedAt)

    /**
     * Fenced reopening of the receipts made from the listed files.
     */
    @Transaction
    suspend fun reopenForAssociationBySourceMediaIds(mediaIds: List<Long>, updatedAt: Long) =
        ReceiptDaoDefaults.reopenForAssociationBySourceMediaIds(this, mediaIds, updatedAt)

    /**
     * Fenced completion that leaves the new badge as it is.
     */
    @Transaction
    suspend fun markCompleted(id: Long, now: Long) = ReceiptDaoDefaults.markCompleted(this, id, now)

    /**
     * Fenced completion that also clears a still-showing badge.
     */
    @Transaction
    suspend fun markMigratedCompleted(id: Long, now: Long) = ReceiptDaoDefaults.markMigratedCompleted(this, id, now)

    /**
     * Arguments pass through to the defaults in declaration order.
     */
    @Transaction
    suspend fun updateAndComplete(
        id: Long,
        receiptDate: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        state: ReviewState,
        updatedAt: Long,
        completedAt: Long?,
    ) = ReceiptDaoDefaults.updateAndComplete(this, id, receiptDate, vendor, amountMinor, currency, subject, state, updatedAt, completedAt)

    /**
     * Arguments pass through to the defaults in declaration order; completedAt is not among them.
     */
    @Transaction
    suspend fun updateFields(
        id: Long,
        date: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        state: ReviewState,
        now: Long,
    ) = ReceiptDaoDefaults.updateFields(this, id, date, vendor, amountMinor, currency, subject, state, now)

    /**
     * Fenced counterpart of the date and amount write.
     */
    @Transaction
    suspend fun updateDateAmount(id: Long, date: Long, amountMinor: Long, now: Long) =
        ReceiptDaoDefaults.updateDateAmount(this, id, date, amountMinor, now)

    /**
     * Arguments pass through in declaration order, so reordering parameters here or in the
     * defaults must stay in step.
     */
    @Transaction
    suspend fun updateExtendedFields(
        id: Long,
        date: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        taxMinor: Long?,
        subtotalMinor: Long?,
        paymentMethod: String?,
        cardLast4: String?,
        invoiceNumber: String?,
        state: ReviewState,
        now: Long,
    ) = ReceiptDaoDefaults.updateExtendedFields(
        this, id, date, vendor, amountMinor, currency, subject, taxMinor, subtotalMinor, paymentMethod, cardLast4, invoiceNumber, state, now,
    )

    /**
     * Fenced clearing of one badge.
     */
    @Transaction
    suspend fun clearNewBadge(id: Long, now: Long) = ReceiptDaoDefaults.clearNewBadge(this, id, now)

    /**
     * Fenced clearing of badges across the duplicate group of mediaId.
     */
    @Transaction
    suspend fun clearNewBadgesForDuplicateGroup(mediaId: Long, now: Long) =
        ReceiptDaoDefaults.clearNewBadgesForDuplicateGroup(this, mediaId, now)

    /**
     * Fenced clearing of every still-showing badge.
     */
    @Transaction
    suspend fun clearAllActiveNewBadges(now: Long) = ReceiptDaoDefaults.clearAllActiveNewBadges(this, now)

    /**
     * Fenced reactivation of badges for the listed files.
     */
    @Transaction
    suspend fun activateNewBadgesForMediaIds(mediaIds: List<Long>) = ReceiptDaoDefaults.activateNewBadgesForMediaIds(this, mediaIds)

    /**
     * Fenced clearing of badges for the listed files.
     */
    @Transaction
    suspend fun clearNewBadgesForMediaIds(mediaIds: List<Long>, now: Long) =
        ReceiptDaoDefaults.clearNewBadgesForMediaIds(this, mediaIds, now)

    /**
     * Fenced expiry by updatedAt cutoff.
     */
    @Transaction
    suspend fun expireNewBadges(cutoff: Long, now: Long) = ReceiptDaoDefaults.expireNewBadges(this, cutoff, now)

    /**
     * Fenced subject change for all receipts made from the file.
     */
    @Transaction
    suspend fun updateSubjectBySourceMediaId(mediaId: Long, subject: String, now: Long) =
        ReceiptDaoDefaults.updateSubjectBySourceMediaId(this, mediaId, subject, now)

    /**
     * Fenced deletion by id.
     */
    @Transaction
    suspend fun deleteById(id: Long) = ReceiptDaoDefaults.deleteById(this, id)

    /**
     * Fenced deletion of all receipts made from the file.
     */
    @Transaction
    suspend fun deleteBySourceMediaId(mediaId: Long) = ReceiptDaoDefaults.deleteBySourceMediaId(this, mediaId)
}
