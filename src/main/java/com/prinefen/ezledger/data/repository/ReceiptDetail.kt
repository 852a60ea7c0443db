package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** The receipt as stored, or null while there is none under [receiptId]. */
fun EzLedgerRepository.observeReceipt(receiptId: Long): Flow<ReceiptEntity?> = receiptDao.observeById(receiptId)

/** The receipt's own file first (unless deleted), then the files confirmed as linked to it. */
fun EzLedgerRepository.observeReceiptMedia(receiptId: Long): Flow<List<MediaFileEntity>> =
    combine(receiptDao.observeById(receiptId), observeAssociatedMedia(receiptId, AssociationStatus.CONFIRMED)) { receipt, linked ->
        listOfNotNull(receipt?.let { mediaDao.getById(it.sourceMediaId) }?.takeUnless { it.isDeleted }) + linked
    }

/** Saves the user's edit of the receipt's date, vendor, amount, currency and subject; the review state stays. */
suspend fun EzLedgerRepository.saveReceiptFields(receipt: ReceiptEntity) {
    receiptDao.updateFields(
        receipt.id, receipt.receiptDate, receipt.vendor.trim(), receipt.amountMinor, receipt.currency.trim().uppercase(),
        receipt.subject.trim(), receipt.reviewState, System.currentTimeMillis(),
    )
}
