/*
 * Wraps every receipt write on ReceiptDao so that TaskWriteFence.check runs, with a bound
 * reference to the DAO's fenceOwnsClaim, before the matching Unfenced DAO method is called.
 * Callers pass the DAO in explicitly, so this one stateless object serves any ReceiptDao instance.
 * Arguments flow through unchanged. DAO results are handed back only by insert and the three
 * Int-returning bulk updates, and the other writes return Unit. The three media-id queries near
 * the end are reads: they skip the fence and only add default row limits.
 */
package com.prinefen.ezledger.data.local.dao

import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ReceiptEntity

/**
 * Guards for mutating call sites: each write first passes the task write fence,
 * checked against the DAO's claim ownership, before its unfenced counterpart runs.
 */
internal object ReceiptDaoDefaults {
    suspend fun insert(dao: ReceiptDao, receipt: ReceiptEntity): Long {
        // The fence check has to come before the write, because if check throws, the unfenced
        // insert is never reached. Moving the delegate call above it would let the row be written
        // before ownership is checked. The method reference is passed as a function value, so
        // check decides when fenceOwnsClaim is invoked.
        TaskWriteFence.check(dao::fenceOwnsClaim)
        // The Long from the DAO is returned unchanged.
        return dao.insertUnfenced(receipt)
    }

    suspend fun update(dao: ReceiptDao, receipt: ReceiptEntity) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateUnfenced(receipt)
    }

    suspend fun updateReceiptDate(
        dao: ReceiptDao,
        receiptId: Long,
        receiptDate: Long,
        now: Long
    ): Int {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        // The Int from the DAO is returned unchanged, as in the other Int-returning wrappers.
        return dao.updateReceiptDateUnfenced(receiptId, receiptDate, now)
    }

    suspend fun updateCurrency(dao: ReceiptDao, id: Long, currency: String, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateCurrencyUnfenced(id, currency, now)
    }

    suspend fun updateOcrFinancialFields(
        dao: ReceiptDao,
        id: Long,
        amountMinor: Long,
        taxMinor: Long?,
        subtotalMinor: Long?,
        now: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateOcrFinancialFieldsUnfenced(id, amountMinor, taxMinor, subtotalMinor, now)
    }

    suspend fun markUnreviewedFutureDatesForManual(
        dao: ReceiptDao,
        tomorrowStart: Long,
        now: Long
    ): Int {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        return dao.markUnreviewedFutureDatesForManualUnfenced(tomorrowStart, now)
    }

    /**
     * now defaults to System.currentTimeMillis(), which is evaluated afresh on each call that
     * omits it, before the fence check runs.
     */
    suspend fun invalidateIneligibleSourceReceipts(
        dao: ReceiptDao,
        now: Long = System.currentTimeMillis()
    ): Int {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        return dao.invalidateIneligibleSourceReceiptsUnfenced(now)
    }

    suspend fun updateReviewState(
        dao: ReceiptDao,
        id: Long,
        state: ReviewState,
        updatedAt: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateReviewStateUnfenced(id, state, updatedAt)
    }

    suspend fun reopenForAssociation(dao: ReceiptDao, id: Long, updatedAt: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.reopenForAssociationUnfenced(id, updatedAt)
    }

    /**
     * An empty mediaIds list is not filtered here and reaches the DAO unchanged.
     */
    suspend fun reopenForAssociationBySourceMediaIds(
        dao: ReceiptDao,
        mediaIds: List<Long>,
        updatedAt: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.reopenForAssociationBySourceMediaIdsUnfenced(mediaIds, updatedAt)
    }

    suspend fun markCompleted(dao: ReceiptDao, id: Long, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.markCompletedUnfenced(id, now)
    }

    suspend fun markMigratedCompleted(dao: ReceiptDao, id: Long, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.markMigratedCompletedUnfenced(id, now)
    }

    /**
     * Arguments are forwarded by position, so their order here must match
     * updateAndCompleteUnfenced exactly. Several neighbours share a type: receiptDate and
     * updatedAt are Long, and vendor, currency and subject are String. A swap between them would
     * therefore still compile. completedAt stays nullable and is forwarded even when it is null.
     */
    suspend fun updateAndComplete(
        dao: ReceiptDao,
        id: Long,
        receiptDate: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        state: ReviewState,
        updatedAt: Long,
        completedAt: Long?
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateAndCompleteUnfenced(
            id,
            receiptDate,
            vendor,
            amountMinor,
            currency,
            subject,
            state,
            updatedAt,
            completedAt
        )
    }

    suspend fun updateFields(
        dao: ReceiptDao,
        id: Long,
        date: Long,
        vendor: String,
        amountMinor: Long,
        currency: String,
        subject: String,
        state: ReviewState,
        now: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateFieldsUnfenced(
            id,
            date,
            vendor,
            amountMinor,
            currency,
            subject,
            state,
            now
        )
    }

    suspend fun updateDateAmount(
        dao: ReceiptDao,
        id: Long,
        date: Long,
        amountMinor: Long,
        now: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateDateAmountUnfenced(id, date, amountMinor, now)
    }

    /**
     * This uses the same positional forwarding as updateAndComplete, with thirteen values.
     * taxMinor, subtotalMinor, paymentMethod, cardLast4 and invoiceNumber are nullable and are
     * passed through without defaults.
     */
    suspend fun updateExtendedFields(
        dao: ReceiptDao,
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
        now: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateExtendedFieldsUnfenced(
            id,
            date,
            vendor,
            amountMinor,
            currency,
            subject,
            taxMinor,
            subtotalMinor,
            paymentMethod,
            cardLast4,
            invoiceNumber,
            state,
            now
        )
    }

    suspend fun clearNewBadge(dao: ReceiptDao, id: Long, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.clearNewBadgeUnfenced(id, now)
    }

    suspend fun clearNewBadgesForDuplicateGroup(dao: ReceiptDao, mediaId: Long, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.clearNewBadgesForDuplicateGroupUnfenced(mediaId, now)
    }

    suspend fun clearAllActiveNewBadges(dao: ReceiptDao, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.clearAllActiveNewBadgesUnfenced(now)
    }

    /**
     * Unlike the badge-clearing methods, this one takes no timestamp, so none is forwarded to the
     * DAO.
     */
    suspend fun activateNewBadgesForMediaIds(dao: ReceiptDao, mediaIds: List<Long>) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.activateNewBadgesForMediaIdsUnfenced(mediaIds)
    }

    suspend fun clearNewBadgesForMediaIds(dao: ReceiptDao, mediaIds: List<Long>, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.clearNewBadgesForMediaIdsUnfenced(mediaIds, now)
    }

    suspend fun expireNewBadges(dao: ReceiptDao, cutoff: Long, now: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.expireNewBadgesUnfenced(cutoff, now)
    }

    suspend fun updateSubjectBySourceMediaId(
        dao: ReceiptDao,
        mediaId: Long,
        subject: String,
        now: Long
    ) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.updateSubjectBySourceMediaIdUnfenced(mediaId, subject, now)
    }

    /**
     * This is a read path with no fence check, since nothing is written. The expression body
     * infers its return type from the DAO query, and limit defaults to 1_000 ids.
     */
    suspend fun unlockedPhotoReceiptMediaIds(dao: ReceiptDao, limit: Int = 1_000) =
        dao.unlockedPhotoReceiptMediaIds(limit)

    /**
     * This read is also unfenced: limit defaults to 120, and cutoff is forwarded unchanged.
     */
    suspend fun unlockedStaleCanonicalReceiptMediaIds(
        dao: ReceiptDao,
        cutoff: Long,
        limit: Int = 120
    ) = dao.unlockedStaleCanonicalReceiptMediaIds(cutoff, limit)

    /**
     * This unfenced read has a default limit of 160, and since and now are forwarded in that
     * order.
     */
    suspend fun recentUnassociatedMediaIds(
        dao: ReceiptDao,
        since: Long,
        now: Long,
        limit: Int = 160
    ) = dao.recentUnassociatedMediaIds(since, now, limit)

    suspend fun deleteById(dao: ReceiptDao, id: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.deleteByIdUnfenced(id)
    }

    /**
     * This deletes by source media id after the same fence check. It returns nothing, so callers
     * cannot tell from here how many rows matched.
     */
    suspend fun deleteBySourceMediaId(dao: ReceiptDao, mediaId: Long) {
        TaskWriteFence.check(dao::fenceOwnsClaim)
        dao.deleteBySourceMediaIdUnfenced(mediaId)
    }
}
