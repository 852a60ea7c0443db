package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.ReceiptContextRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The data of the categories, material detail, statistics and projects/customers screens.

/** Every imported file with its material type and category fields, as the categories screen groups them. */
fun EzLedgerRepository.categoryFiles(): Flow<List<CategoryFileRow>> = mediaDao.observeCategoryFiles()

/** The watermark evidence of every photo, less what only the system guessed. */
fun EzLedgerRepository.observeAllWatermarkEvidence(): Flow<List<WatermarkEvidenceEntity>> =
    watermarkEvidenceDao.observeAll().map { all -> all.filter { it.source != EvidenceSource.SYSTEM.name } }

fun EzLedgerRepository.observeMediaFile(mediaId: Long): Flow<MediaFileEntity?> = mediaDao.observeById(mediaId)

/** The receipts a file belongs to: the one made from it and those it is a confirmed link of. */
fun EzLedgerRepository.linkedReceipts(mediaId: Long): Flow<List<ReceiptEntity>> = receiptDao.observeLinkedToMedia(mediaId)

/** The recognized receipts with their project, customer and category code, newest first. */
fun EzLedgerRepository.receiptsWithContext(): Flow<List<ReceiptContextRow>> = receiptDao.observeRecognizedWithContext()
