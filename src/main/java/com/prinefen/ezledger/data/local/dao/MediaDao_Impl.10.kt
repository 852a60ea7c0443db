package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.RoomConverters
import kotlinx.coroutines.flow.Flow

@Suppress(
  "NAME_SHADOWING",
  "UNCHECKED_CAST",
  "ktlint:standard:max-line-length",
  "ktlint:standard:property-naming",
)
/**
 * Room implementation of MediaDao. The observe methods return Flows that re-query when any table
 * in their list changes. The suspend methods each run one read-only query outside a transaction.
 * Only rows with isDeleted = 0 are ever counted or returned.
 */
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters

  init {
    this.__db = __db
    this.__roomConverters = RoomConverters()
  }

  /**
   * Kinds with no live files produce no row, so the list can be empty or miss kinds. IMAGE leaves
   * out images whose receipt has a reviewState other than NOT_RECEIPT.
   */
  public override fun observeKindProgress(): Flow<List<MediaKindProgress>> {
    val _sql: String = """
        SELECT m.kind AS kind,
               COUNT(*) AS totalCount,
               SUM(CASE WHEN m.isImported = 1 THEN 1 ELSE 0 END) AS importedCount
        FROM media_file m
        WHERE m.isDeleted = 0
          -- Accounting images are represented once by Dashboard.recognizedReceipts. Keeping them
          -- in IMAGE as well caused 109 receipts + 3208 photos > 3266 physical media on 0.3.2.43.
          AND NOT (
              m.kind = 'IMAGE' AND EXISTS (
                  SELECT 1 FROM receipt r
                  WHERE r.sourceMediaId = m.id AND r.reviewState <> 'NOT_RECEIPT'
              )
          )
        GROUP BY m.kind
    """
    // The query re-runs whenever media_file or receipt changes. Without receipt in this list,
    // IMAGE counts would go stale after receipts are reviewed.
    return createFlow(__db, false, arrayOf("media_file", "receipt")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKind: Int = 0
        val _columnIndexOfTotalCount: Int = 1
        val _columnIndexOfImportedCount: Int = 2
        val _result: MutableList<MediaKindProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaKindProgress
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpTotalCount: Int
          // Counts are read as Long and narrowed to Int.
          _tmpTotalCount = _stmt.getLong(_columnIndexOfTotalCount).toInt()
          val _tmpImportedCount: Int
          _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
          _item = MediaKindProgress(_tmpKind,_tmpTotalCount,_tmpImportedCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) counts joined rows, so totals equal file counts only while each media file has at
   * most one receipt row and one file_metadata row. Unlike observeKindProgress, images backed by a
   * receipt stay in IMAGE here.
   */
  public override fun observeKindProgressBetween(start: Long, endExclusive: Long):
      Flow<List<MediaKindProgress>> {
    // Each file is dated by the first non-zero value among receiptDate, exifTakenAt, createdAt,
    // modifiedAt and sourceCreatedAt, falling back to discoveredAt. Zero counts as missing: with
    // receiptDate 0 and exifTakenAt 1000, the file is dated 1000. The range includes start and
    // excludes endExclusive. Both COALESCE chains must stay identical, or the two bounds would
    // test different dates.
    val _sql: String = """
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
              ) >= ?
          AND COALESCE(
                NULLIF(r.receiptDate, 0),
                NULLIF(fm.exifTakenAt, 0),
                NULLIF(fm.createdAt, 0),
                NULLIF(fm.modifiedAt, 0),
                NULLIF(m.sourceCreatedAt, 0),
                m.discoveredAt
              ) < ?
        GROUP BY m.kind
    """
    // file_metadata is watched too, because its dates decide which range a file falls in.
    return createFlow(__db, false, arrayOf("media_file", "receipt", "file_metadata")) { _connection
        ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusive)
        val _columnIndexOfKind: Int = 0
        val _columnIndexOfTotalCount: Int = 1
        val _columnIndexOfImportedCount: Int = 2
        val _result: MutableList<MediaKindProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaKindProgress
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpTotalCount: Int
          _tmpTotalCount = _stmt.getLong(_columnIndexOfTotalCount).toInt()
          val _tmpImportedCount: Int
          _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
          _item = MediaKindProgress(_tmpKind,_tmpTotalCount,_tmpImportedCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTotalCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0"
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so the 0 branch is only a
        // fallback.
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

  public override fun observeCount(kind: MediaKind): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND kind = ?"
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String = __roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        val _result: Int
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeImportedCount(kind: MediaKind): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND kind = ? AND isImported = 1"
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String = __roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        val _result: Int
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeImportedPhysicalQueueCount(): Flow<Int> {
    // COALESCE to '' keeps rows whose path or name is null, because NOT LIKE on null yields null
    // and would drop them. The patterns are lowercase because the column is lowered first. In
    // LIKE, an underscore matches any single character.
    val _sql: String = """
        SELECT COUNT(*) FROM media_file m
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
    """
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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

  /**
   * An image counts as non-receipt when it has no receipt row, or one marked NOT_RECEIPT, and its
   * image_analysis category is not RECEIPT. A missing analysis row reads as UNCLASSIFIED and is
   * kept. Discarded duplicates stay in this total but are left out of
   * observeNonReceiptImageImported.
   */
  public override fun observeNonReceiptImageTotal(): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE' AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT'
    """
    return createFlow(__db, false, arrayOf("media_file", "receipt", "image_analysis")) { _connection
        ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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

  public override fun observeNonReceiptImageImported(): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE' AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT'
          AND COALESCE(ia.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
    """
    return createFlow(__db, false, arrayOf("media_file", "receipt", "image_analysis")) { _connection
        ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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

  /**
   * The prefix match ignores ASCII case and adds no separator, so "DCIM/Camera" also matches
   * "dcim/camera2/x.jpg". Percent and underscore inside pathPrefix act as wildcards, an empty
   * prefix matches every path, and a null relativePath never matches.
   */
  public override fun observeNonReceiptImageCountByPath(pathPrefix: String): Flow<Int> {
    // The CASE picks one duplicate state. It takes a decided state (PENDING_REVIEW, PREFERRED,
    // KEEP, DISCARDED) from image_analysis first, then one from file_duplicate, then any other
    // image_analysis state, and otherwise the file_duplicate state. A decided state always wins
    // and is then rejected, so an image counts only when neither table holds one of those four
    // states.
    val _sql: String = """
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
          AND LOWER(m.relativePath) LIKE LOWER(?) || '%'
    """
    return createFlow(__db, false, arrayOf("media_file", "receipt", "image_analysis",
        "file_duplicate")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, pathPrefix)
        val _result: Int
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

  /**
   * Returns ids of imported files that still have no receipt row, lowest id first. As receipts get
   * created, later calls move on to the remaining ids. A negative limit means no limit in SQLite.
   */
  public override suspend fun recognizedReceiptWithoutReceiptIds(typeLockMask: Long, limit: Int):
      List<Long> {
    // The inner join means only files with a document_analysis row qualify. documentType RECEIPT
    // is enough on its own. contentType RECEIPT counts only without a user correction and when
    // userAiLockMask shares no bit with typeLockMask: lock mask 4 with typeLockMask 4 gives 4 & 4
    // = 4, so contentType is ignored.
    val _sql: String = """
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
              AND (COALESCE(da.userAiLockMask, 0) & ?) = 0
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

  /**
   * Files are never picked if they have a manual kind override, a user correction, a lock bit
   * shared with typeLockMask, a confirmed association or a source receipt link.
   */
  public override suspend fun receiptRescueOcrCandidateIds(typeLockMask: Long, limit: Int):
      List<Long> {
    // Rows are ranked by the first tier that matches. A receipt-layout label is 6, RECEIPT
    // category 5, LIKELY_RECEIPT or UNCERTAIN 4, failed OCR 3, a document, paper or barcode label
    // 2, and anything else 1. Within a tier, lower ocrAccuracy comes first (null counts as 0),
    // then newer ids.
    val _sql: String = """
        SELECT m.id FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE' AND r.id IS NULL
          AND COALESCE(m.manualKindOverride, 0) = 0
          AND COALESCE(da.userCorrected, 0) = 0
          AND (COALESCE(da.userAiLockMask, 0) & ?) = 0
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
}
