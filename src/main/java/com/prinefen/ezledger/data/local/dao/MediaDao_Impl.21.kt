package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

// Generated Room DAO implementation for media files.
// These queries select media files eligible for receipt association,
// including the paging source, the id lookups and the nearby-candidate query with its row mapping.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  /**
   * A single converter instance is shared by every query in this DAO to map stored text to the
   * kind, candidate and OCR enums.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
  }

  /**
   * Paging depends on a total order. The id DESC tiebreaker keeps rows with equal sourceCreatedAt
   * from shifting or repeating between LIMIT/OFFSET pages.
   */
  public override fun pagingSelectableObjects(receiptId: Long): PagingSource<Int, MediaFileEntity> {
    // COALESCE turns a missing receipt or a NULL sourceMediaId into -1. Without it, "id != NULL"
    // would be NULL for every row and the page would come back empty.
    val _sql: String = """
        |
        |        SELECT * FROM media_file
        |        WHERE isDeleted = 0 AND isImported = 1
        |          AND sourceState != 'MISSING'
        |          AND kind != 'RECEIPT'
        |          AND id != COALESCE((SELECT sourceMediaId FROM receipt WHERE id=?), -1)
        |          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
        |          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
        |          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
        |          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType = 'RECEIPT')
        |          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState = 'DISCARDED')
        |          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState = 'DISCARDED')
        |        ORDER BY sourceCreatedAt DESC, id DESC
        |    
        """.trimMargin()
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, receiptId)
    })
    val _statement: RoomRawQuery = _rawQuery
    // The table names passed here are the ones whose writes invalidate this paging source. Any
    // table added to the query must also be listed, or the list will not refresh when that table
    // changes.
    return object : LimitOffsetPagingSource<MediaFileEntity>(_statement, __db, "media_file", "receipt",
        "image_analysis", "material_attribute", "document_analysis", "file_duplicate") {
      /**
       * limitOffsetQuery wraps the SQL above with the page's LIMIT and OFFSET. Invoking its
       * binding function rebinds receiptId, since the statement is newly prepared for every page.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<MediaFileEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Columns are looked up by name, once per page, so the mapping does not depend on column
          // order in media_file. A missing column throws before any row is read.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt, "identityHash")
          val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
          val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
          val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
          val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
          val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
          val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
          val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
          val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
          val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
          val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
          val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt, "importSessionId")
          val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
          val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt, "candidateScore")
          val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt, "classifierVersion")
          val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt, "ocrState")
          val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
          val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt, "manualKindOverride")
          val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt, "isImported")
          val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
          val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt, "sourceStableId")
          val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
          val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
          val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt, "lastSeenScanId")
          val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
          val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt, "missingScanCount")
          val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt, "sourceState")
          val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt, "trackedByScan")
          val _result: MutableList<MediaFileEntity> = mutableListOf<MediaFileEntity>()
          while (_stmt.step()) {
            val _item: MediaFileEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpIdentityHash: String
            _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
            val _tmpFileUid: String
            _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
            val _tmpUri: String
            _tmpUri = _stmt.getText(_columnIndexOfUri)
            val _tmpDisplayName: String
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
            val _tmpMimeType: String
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
            val _tmpKind: MediaKind
            val _tmp: String
            _tmp = _stmt.getText(_columnIndexOfKind)
            _tmpKind = __roomConverters.toMediaKind(_tmp)
            val _tmpSizeBytes: Long
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
            val _tmpSourceCreatedAt: Long
            _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
            val _tmpDiscoveredAt: Long
            _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
            val _tmpImportedAt: Long
            _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
            val _tmpRelativePath: String
            _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
            // importSessionId is the only nullable column in the mapping, so it alone is checked
            // for NULL before reading.
            val _tmpImportSessionId: Long?
            if (_stmt.isNull(_columnIndexOfImportSessionId)) {
              _tmpImportSessionId = null
            } else {
              _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
            }
            val _tmpCandidateState: CandidateState
            val _tmp_1: String
            _tmp_1 = _stmt.getText(_columnIndexOfCandidateState)
            _tmpCandidateState = __roomConverters.toCandidateState(_tmp_1)
            val _tmpCandidateScore: Float
            // candidateScore is read as a double and narrowed to Float, which can lose precision
            // beyond about seven significant digits.
            _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
            val _tmpClassifierVersion: Int
            _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
            val _tmpOcrState: OcrState
            val _tmp_2: String
            _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
            _tmpOcrState = __roomConverters.toOcrState(_tmp_2)
            val _tmpOcrAccuracy: Int
            _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
            val _tmpManualKindOverride: Boolean
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
            // Booleans are stored as integers. Any nonzero value reads as true, not just 1.
            _tmpManualKindOverride = _tmp_3 != 0
            val _tmpIsImported: Boolean
            val _tmp_4: Int
            _tmp_4 = _stmt.getLong(_columnIndexOfIsImported).toInt()
            _tmpIsImported = _tmp_4 != 0
            val _tmpIsDeleted: Boolean
            val _tmp_5: Int
            _tmp_5 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
            _tmpIsDeleted = _tmp_5 != 0
            val _tmpSourceStableId: String
            _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
            val _tmpSourceUri: String
            _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
            val _tmpLastSeenAt: Long
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
            val _tmpLastSeenScanId: Long
            _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
            val _tmpMissingSince: Long
            _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
            val _tmpMissingScanCount: Int
            _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
            val _tmpSourceState: String
            // sourceState is kept as raw text, not converted, so the queries compare it directly
            // against 'MISSING'.
            _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
            val _tmpTrackedByScan: Boolean
            val _tmp_6: Int
            _tmp_6 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
            _tmpTrackedByScan = _tmp_6 != 0
            _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
            _result.add(_item)
          }
          _result
        } finally {
          // Closing in finally releases the statement even when mapping a row throws.
          _stmt.close()
        }
      }
    }
  }

  /**
   * Filters the given ids down to those selectable for receiptId, using the same rules as
   * pagingSelectableObjects. There is no ORDER BY, so result order is unspecified. Duplicate input
   * ids yield each row at most once because IN is a membership test.
   */
  public override suspend fun selectableObjectIds(mediaIds: List<Long>, receiptId: Long): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT id FROM media_file")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE isDeleted = 0 AND isImported = 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND sourceState != 'MISSING'")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND kind != 'RECEIPT'")
    _stringBuilder.append("\n")
    // One placeholder is added per id. An empty list yields "IN ()", which SQLite accepts and
    // which matches nothing, so the result is empty. The number of ids plus one must stay within
    // SQLite's host-parameter limit.
    _stringBuilder.append("          AND id IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id != COALESCE((SELECT sourceMediaId FROM receipt WHERE id=")
    _stringBuilder.append("?")
    _stringBuilder.append("), -1)")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType = 'RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState = 'DISCARDED')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState = 'DISCARDED')")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    // The arguments open a read-only connection without wrapping the query in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // The receipt placeholder follows the IN list, so its index is always mediaIds.size + 1.
        // With three ids, they take 1 to 3 and receiptId takes 4.
        _argIndex = _inputSize + 1
        _stmt.bindLong(_argIndex, receiptId)
        val _result: MutableList<Long> = mutableListOf<Long>()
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

  /**
   * Applies the same eligibility rules as selectableObjectIds but without excluding the given
   * receipt's own source media. The only parameters are the ids in the IN list.
   */
  public override suspend fun associationEligibleObjectIds(mediaIds: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT id FROM media_file")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE isDeleted = 0 AND isImported = 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND sourceState != 'MISSING'")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND kind != 'RECEIPT'")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id IN (")
    // An empty mediaIds produces "IN ()", which SQLite accepts and which matches nothing, so the
    // method returns an empty list.
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType = 'RECEIPT')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState = 'DISCARDED')")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState = 'DISCARDED')")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<Long> = mutableListOf<Long>()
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

  /**
   * Unlike the selectable queries, this one admits only the listed kinds. It also drops likely
   * receipts, screenshots, invoices, queued monetary items, media already confirmed for this
   * receipt, and duplicates that are pending review or discarded.
   */
  public override suspend fun findNearbyAssociationCandidates(
    from: Long,
    to: Long,
    center: Long,
    excludeMediaId: Long,
    receiptId: Long,
    limit: Int,
  ): List<MediaFileEntity> {
    // Each candidate's effective timestamp is the first nonzero value among exifTakenAt,
    // createdAt, modifiedAt and sourceCreatedAt, with discoveredAt as the final fallback even when
    // it is zero. The LEFT JOIN keeps media with no file_metadata row; their fm columns are NULL
    // and fall through. The range test is inclusive: with from=1000 and to=2000, timestamps 1000
    // and 2000 both qualify. Rows are ordered closest to center first, and ties go to the higher
    // id. Example: with center=1500, times 1400 and 1650 give distances 100 and 150, so 1400 comes
    // first.
    val _sql: String = """
        |
        |        SELECT m.* FROM media_file m
        |        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        |        WHERE m.isDeleted = 0 AND m.isImported = 1
        |          AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
        |          AND m.candidateState != 'LIKELY_RECEIPT'
        |          AND COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) BETWEEN ? AND ?
        |          AND m.id != ?
        |          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM monetary_queue)
        |          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory IN ('RECEIPT','SCREENSHOT'))
        |          AND NOT (m.kind = 'IMAGE' AND (
        |              LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshots/%'
        |              OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE 'screenshots/%'
        |              OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshot/%'
        |              OR LOWER(m.displayName) LIKE 'screenshot%'
        |              OR LOWER(m.displayName) LIKE 'screen_shot%'
        |              OR LOWER(m.displayName) LIKE 'screen-shot%'
        |          ))
        |          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
        |          AND m.id NOT IN (
        |              SELECT mediaId FROM document_analysis
        |              WHERE LOWER(COALESCE(localVisualLabels,'')) LIKE '%ui-shell%'
        |                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%screen-capture%'
        |                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%app-ui%'
        |                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%chat-ui%'
        |                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%browser-ui%'
        |                 OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%system-ui%'
        |          )
        |          AND m.id NOT IN (SELECT mediaId FROM file_association WHERE status = 'CONFIRMED' AND receiptId = ?)
        |          AND m.id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        |          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        |        ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - ?) ASC, m.id DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    // The arguments open a read-only connection without wrapping the query in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // Binding happens inside the try so the statement is still closed if a bind throws.
      try {
        // Parameters are bound in the order their placeholders appear in the SQL: from, to,
        // excludeMediaId, receiptId, center, limit. center is bound fifth because its placeholder
        // sits in ORDER BY. Moving any clause means renumbering these binds.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = 3
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, center)
        _argIndex = 6
        // SQLite treats a negative LIMIT as no limit, so a negative value returns every match.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name because "m.*" fixes no column positions. A renamed or
        // missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt, "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt, "trackedByScan")
        val _result: MutableList<MediaFileEntity> = mutableListOf<MediaFileEntity>()
        while (_stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          // importSessionId is the only nullable column in the mapping, so it alone is checked for
          // NULL before reading.
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_1)
          val _tmpCandidateScore: Float
          // candidateScore is read as a double and narrowed to Float, which can lose precision
          // beyond about seven significant digits.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_2)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          // Booleans are stored as integers. Any nonzero value reads as true, not just 1.
          _tmpManualKindOverride = _tmp_3 != 0
          val _tmpIsImported: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_4 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_5 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_6 != 0
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }
}
