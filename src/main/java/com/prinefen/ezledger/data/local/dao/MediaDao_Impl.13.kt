package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.data.local.DocumentTypeCount
import com.prinefen.ezledger.data.local.RoomConverters
import kotlinx.coroutines.flow.Flow

@Suppress("ANNOTATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "UNUSED_EXPRESSION", "USELESS_CAST")
internal class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
  }

  /**
   * Returns the newest eligible images first, up to limit. Callers page further back with
   * watermarkVisualRecallImageIdsBefore.
   */
  override suspend fun compactFooterWatermarkUpgradeImageIds(
    typeLockMask: Long,
    limit: Int,
  ): List<Long> {
    val _sql: String = """
        SELECT m.id FROM media_file m
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.manualKindOverride = 0
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND we.mediaId IS NULL
          AND (
            COALESCE(da.contentType,'UNKNOWN') = 'PHOTO'
            OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO'
            OR COALESCE(da.contentType,'UNKNOWN') = 'RECEIPT'
          )
        ORDER BY m.id DESC
        LIMIT ?
    """
    // The block runs read-only and outside a transaction, suspending rather than blocking the
    // caller.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order follows the order of ? in the SQL: first the mask, then the limit.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, typeLockMask)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when step() throws.
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging. Pass the smallest id from the previous page as beforeId. With DESC order, each
   * page continues strictly below it without repeating rows.
   */
  override suspend fun watermarkVisualRecallImageIdsBefore(
    typeLockMask: Long,
    beforeId: Long,
    limit: Int,
  ): List<Long> {
    val _sql: String = """
        SELECT m.id FROM media_file m
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.id < ?
          AND m.manualKindOverride = 0
          AND COALESCE(da.userCorrected,0) = 0
          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
          AND COALESCE(ma.manualReviewedAt,0) = 0
          AND we.mediaId IS NULL
          AND (
            COALESCE(da.contentType,'UNKNOWN') = 'PHOTO'
            OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO'
            OR COALESCE(da.contentType,'UNKNOWN') = 'RECEIPT'
          )
        ORDER BY m.id DESC
        LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // m.id < ? comes before the mask in the SQL, so beforeId takes slot 1 and the mask shifts
        // to slot 2.
        _stmt.bindLong(_argIndex, beforeId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, typeLockMask)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects only images that already have LOCAL_SPATIAL_OCR evidence and an older
   * classifierVersion. No lock, correction or review filter applies here. Each call returns at
   * most 60 ids, oldest first.
   */
  override suspend fun watermarkEvidenceReverifyImageIds(targetVersion: Int): List<Long> {
    val _sql: String = """
        SELECT m.id FROM media_file m
        JOIN watermark_evidence we ON we.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0
          AND m.isImported = 1
          AND m.kind = 'IMAGE'
          AND m.classifierVersion < ?
          AND we.source = 'LOCAL_SPATIAL_OCR'
          -- v0.3.6.1: re-verify automatic watermark evidence even when an old USER type lock
          -- exists. True watermark survives and overrides the lock; a false automatic watermark
          -- is revoked by the current spatial detector so the manual classification can surface.
        ORDER BY m.id ASC
        LIMIT 60
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, targetVersion.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The source filter sits in the ON clause, not in WHERE. Evidence from other sources therefore
   * does not exclude an image, and only evidence from these three sources counts as already
   * resolved.
   */
  override suspend fun falseWatermarkSuspicionRepairIds(typeLockMask: Long, limit: Int): List<Long> {
    val _sql: String = """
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
          AND (COALESCE(da.userAiLockMask,0) & ?)=0
          AND COALESCE(ma.manualReviewedAt,0)=0
        ORDER BY m.id ASC
        LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, typeLockMask)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun observePendingSecondLayerCount(): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM media_file m
        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE' AND m.candidateState IN ('PENDING','RUNNING')
          AND (m.isImported = 1 OR EXISTS (
              SELECT 1 FROM scan_session s WHERE s.id = m.importSessionId AND s.sessionType = 'IMPORT'
          ))
    """
    // The query re-runs whenever media_file or scan_session changes. This covers images not yet
    // marked imported but belonging to an IMPORT session.
    return createFlow(__db, false, arrayOf("media_file", "scan_session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row. The else branch only guards an empty cursor.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun observeReceiptDocumentTypeCounts(): Flow<List<DocumentTypeCount>> {
    // A missing analysis row counts as RECEIPT. Any type outside the listed set is folded into
    // OTHER.
    val _sql: String = """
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
    """
    // Changes to receipt, media_file or document_analysis re-emit the list.
    return createFlow(__db, false, arrayOf("receipt", "media_file", "document_analysis")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDocumentType: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<DocumentTypeCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: DocumentTypeCount
          val _tmpDocumentType: DocumentType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDocumentType)
          _tmpDocumentType = __roomConverters.toDocumentType(_tmp)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = DocumentTypeCount(_tmpDocumentType, _tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
