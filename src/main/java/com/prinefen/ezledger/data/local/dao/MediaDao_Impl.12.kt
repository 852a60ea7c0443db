package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.DBUtil
import androidx.room.util.StringUtil
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun historicalScreenshotDirectoryIds(typeLockMask: Long, limit: Int):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id
        |        FROM media_file m
        |        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        |        LEFT JOIN document_analysis da ON da.mediaId = m.id
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
        |          AND m.manualKindOverride = 0
        |          AND (
        |            LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'
        |          )
        |          AND r.id IS NULL
        |          AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('RECEIPT','INVOICE','BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
        |          AND COALESCE(ma.materialTypeOverride,'') NOT IN ('RECEIPT','BILL','QUOTE')
        |          AND COALESCE(da.userCorrected,0) = 0
        |          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
        |          AND COALESCE(ia.imageCategory,'UNCLASSIFIED') != 'SCREENSHOT'
        |        ORDER BY m.id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun historicalImportedIdsBefore(
    cutoff: Long,
    afterId: Long,
    limit: Int,
  ): List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id FROM media_file m
        |        WHERE m.isDeleted = 0 AND m.isImported = 1
        |          AND m.importedAt > 0 AND m.importedAt <= ?
        |          AND m.id > ?
        |          AND m.kind IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE','OTHER')
        |        ORDER BY m.id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterId)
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

  public override suspend fun historicalCameraScreenshotIds(typeLockMask: Long, limit: Int):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id FROM media_file m
        |        LEFT JOIN document_analysis da ON da.mediaId = m.id
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
        |          AND m.manualKindOverride = 0
        |          AND (
        |            LOWER(COALESCE(m.relativePath,'')) LIKE '%/dcim/camera/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'dcim/camera/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) = 'dcim/camera'
        |          )
        |          AND COALESCE(da.userCorrected,0) = 0
        |          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
        |          AND COALESCE(ma.manualReviewedAt,0) = 0
        |          AND (
        |            COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
        |            OR COALESCE(ma.materialTypeOverride,'') = 'SCREENSHOT'
        |          )
        |        ORDER BY m.id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun pendingImageIdsForSecondLayer(limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id FROM media_file m
        |        WHERE m.isDeleted = 0 AND m.sourceState != 'MISSING' AND m.kind = 'IMAGE' AND m.candidateState = 'PENDING'
        |          AND (
        |              m.isImported = 1
        |              OR EXISTS (
        |                  SELECT 1 FROM scan_session s
        |                  WHERE s.id = m.importSessionId AND s.sessionType = 'IMPORT'
        |              )
        |          )
        |        ORDER BY (m.sourceCreatedAt <= 0) ASC, m.sourceCreatedAt ASC, m.discoveredAt ASC, m.id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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

  public override suspend fun eligibleImportedIds(ids: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id FROM media_file WHERE id IN (")
    val _inputSize: Int = ids.size
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND isImported = 1 AND sourceState != 'MISSING'")
    val _sql: String = _stringBuilder.toString()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Long
          _item_1 = _stmt.getLong(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun eligibleClassificationIds(ids: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT m.id FROM media_file m")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE m.id IN (")
    val _inputSize: Int = ids.size
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND m.isDeleted = 0 AND m.sourceState != 'MISSING' AND m.kind = 'IMAGE'")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND (")
    _stringBuilder.append("\n")
    _stringBuilder.append("              m.isImported = 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("              OR EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                  SELECT 1 FROM scan_session s")
    _stringBuilder.append("\n")
    _stringBuilder.append("                  WHERE s.id = m.importSessionId AND s.sessionType = 'IMPORT'")
    _stringBuilder.append("\n")
    _stringBuilder.append("              )")
    _stringBuilder.append("\n")
    _stringBuilder.append("          )")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Long
          _item_1 = _stmt.getLong(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isReceiptDiscoveryAuthorized(mediaId: Long): Boolean {
    val _sql: String = """
        |
        |        SELECT EXISTS(
        |            SELECT 1 FROM media_file m
        |            JOIN scan_session s ON s.id = m.importSessionId
        |            WHERE m.id = ? AND m.isDeleted = 0 AND m.kind = 'IMAGE'
        |              AND m.isImported = 0 AND s.sessionType = 'IMPORT'
        |        )
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun screenshotRuleUpgradeImageIds(targetVersion: Int, typeLockMask: Long):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id FROM media_file m
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN document_analysis da ON da.mediaId = m.id
        |        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        |        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        |        WHERE m.isDeleted = 0
        |          AND m.isImported = 1
        |          AND m.kind = 'IMAGE'
        |          AND m.manualKindOverride = 0
        |          AND m.classifierVersion < ?
        |          AND COALESCE(da.userCorrected,0) = 0
        |          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
        |          AND COALESCE(ma.manualReviewedAt,0) = 0
        |          AND (
        |            COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
        |            OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'
        |            OR r.id IS NOT NULL
        |            OR COALESCE(da.documentType,'UNKNOWN') IN (
        |                'RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE'
        |            )
        |            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%ui-shell%'
        |            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%screen-capture%'
        |            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%web page%'
        |            OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%computer screen%'
        |            OR (
        |                COALESCE(da.documentType,'UNKNOWN') IN ('UNKNOWN','PERSONAL_PHOTO','OTHER')
        |                AND (
        |                    LOWER(COALESCE(da.extractedText,'')) LIKE '%receipt%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%total sale%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%order total%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%sales tax%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%charged%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%approved%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%contactless%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%visa%'
        |                    OR LOWER(COALESCE(da.extractedText,'')) LIKE '%debit%'
        |                )
        |            )
        |          )
        |        ORDER BY m.id ASC
        |        LIMIT 240
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, targetVersion.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, typeLockMask)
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

  public override suspend fun screenshotSemanticRecallImageIds(typeLockMask: Long, limit: Int):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id
        |        FROM media_file m
        |        LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN document_analysis da ON da.mediaId = m.id
        |        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        |        WHERE m.isDeleted = 0
        |          AND m.isImported = 1
        |          AND m.kind = 'IMAGE'
        |          AND m.manualKindOverride = 0
        |          AND COALESCE(da.userCorrected,0) = 0
        |          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
        |          AND COALESCE(ma.manualReviewedAt,0) = 0
        |          AND (
        |            (COALESCE(ps.sourceType,'UNKNOWN') = 'SCREENSHOT' AND COALESCE(ps.semanticType,'UNKNOWN') <> 'SCREENSHOT')
        |            OR (COALESCE(ia.imageCategory,'UNCLASSIFIED') <> 'SCREENSHOT' AND (
        |                LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%ui-shell%'
        |                OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%screen-capture%'
        |                OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%web page%'
        |                OR LOWER(COALESCE(da.localVisualLabels,'')) LIKE '%computer screen%'
        |            ))
        |          )
        |        ORDER BY m.id DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun watermarkRuleUpgradeImageIds(targetVersion: Int, typeLockMask: Long):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT m.id FROM media_file m
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN document_analysis da ON da.mediaId = m.id
        |        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        |        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        |        WHERE m.isDeleted = 0
        |          AND m.isImported = 1
        |          AND m.kind = 'IMAGE'
        |          AND m.manualKindOverride = 0
        |          AND m.classifierVersion < ?
        |          AND COALESCE(da.userCorrected,0) = 0
        |          AND (COALESCE(da.userAiLockMask,0) & ?) = 0
        |          AND COALESCE(ma.manualReviewedAt,0) = 0
        |          AND (we.mediaId IS NULL OR we.source NOT IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI'))
        |          AND (
        |            COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'PHOTO'
        |            OR COALESCE(da.contentType,'UNKNOWN') = 'PHOTO'
        |            OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO'
        |          )
        |        ORDER BY m.id ASC
        |        LIMIT 180
        |    
        """.trimMargin()
    return DBUtil.performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, targetVersion.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, typeLockMask)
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
