package com.prinefen.ezledger.data.repository

import androidx.room.withTransaction
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlinx.coroutines.flow.Flow

// The select-object screen: a receipt's linked media, its suggestions, every selectable object,
// and the user's save.

fun EzLedgerRepository.observeAssociatedMedia(receiptId: Long, status: AssociationStatus): Flow<List<MediaFileEntity>> =
    associationDao.observeAssociatedMedia(receiptId, status)

fun EzLedgerRepository.observeAssociationMediaRows(receiptId: Long, status: AssociationStatus): Flow<List<AssociationMediaRow>> =
    associationDao.observeAssociationMediaRows(receiptId, status)

fun EzLedgerRepository.selectableObjectCount(): Flow<Int> = mediaDao.observeSelectableObjectCount()

// page is 1-based.
fun EzLedgerRepository.selectableObjectPage(page: Int, pageSize: Int): Flow<List<MediaFileEntity>> =
    mediaDao.observeSelectableObjectPage(limit = pageSize, offset = (page - 1).coerceAtLeast(0) * pageSize)

/**
 * Makes the picked media the receipt's confirmed links, as the user's own: picked media become
 * CONFIRMED by USER, and a confirmed link left out becomes the user's removal (a SUGGESTED row
 * with score 0, created by USER), which the pipeline keeps and the picker does not show. Both are
 * protected from the association workers. An empty pick removes every confirmed link, and changes
 * nothing where none was confirmed. Returns how many links changed.
 */
suspend fun EzLedgerRepository.saveUserAssociations(receiptId: Long, pickedIds: Set<Long>): Int =
    database.withTransaction {
        val now = System.currentTimeMillis()
        val stored = associationDao.getForReceipt(receiptId).associateBy { it.mediaId }
        val confirmed = mediaDao.selectableObjectIds(pickedIds.toList(), receiptId).map { mediaId ->
            val existing = stored[mediaId]
            if (existing?.status == AssociationStatus.CONFIRMED && existing.confirmedBy == USER) return@map existing
            (existing ?: FileAssociationEntity(
                receiptId = receiptId,
                mediaId = mediaId,
                status = AssociationStatus.CONFIRMED,
                score = 100,
                reason = "USER_SELECTED",
                createdAt = now,
                updatedAt = now,
                relationType = "OTHER",
                createdBy = USER,
            )).copy(status = AssociationStatus.CONFIRMED, score = 100, confirmedBy = USER, updatedAt = now)
        }
        val removed = stored.values
            .filter { it.status == AssociationStatus.CONFIRMED && it.mediaId !in pickedIds }
            .map {
                it.copy(status = AssociationStatus.SUGGESTED, score = 0, reason = "USER_REMOVED", confirmedBy = "", createdBy = USER, updatedAt = now)
            }
        val changed = (confirmed + removed).filter { it != stored[it.mediaId] }
        associationDao.upsertAll(changed)
        changed.size
    }

private const val USER = "USER"
