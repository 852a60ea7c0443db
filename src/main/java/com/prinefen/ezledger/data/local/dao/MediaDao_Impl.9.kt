package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * Suppressions cover the double-underscore and leading-underscore local names used throughout this
 * class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
  }

  // Files the app wrote itself: local backups, files in its download folders and
  // expense association exports.
  public override suspend fun generatedSourceRows(limit: Int): List<MediaFileEntity> {
    // relativePath and displayName are lowercased before matching, so every pattern here must be
    // written in lowercase. In LIKE, each underscore matches any single character, not only a
    // literal underscore. This WHERE clause must stay identical to the one in
    // generatedSourceCount, or the count and the rows will disagree.
    val _sql: String = """
        |
        |        SELECT * FROM media_file
        |        WHERE isDeleted = 0 AND (
        |            LOWER(relativePath) LIKE '%ezledger_local_backup%' OR
        |            LOWER(relativePath) LIKE 'download/一秒记账/%' OR
        |            LOWER(relativePath) LIKE 'downloads/一秒记账/%' OR
        |            LOWER(relativePath) LIKE 'download/ezledger/%' OR
        |            LOWER(relativePath) LIKE 'downloads/ezledger/%' OR
        |            LOWER(displayName) LIKE 'expense_association_%'
        |        )
        |        ORDER BY id ASC
        |        LIMIT ?
        |
    """.trimMargin()
    // The flags make this a read-only call with no explicit transaction. The statement is
    // prepared, stepped and closed inside the block, so nothing outlives the connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind indexes start at 1. A negative limit makes SQLite return every matching row.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name, so the column order of SELECT * does not matter. A column
        // missing from the table throws here, before any row is read.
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
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt,
            "manualKindOverride")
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
        val _result: MutableList<MediaFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          // Only importSessionId is null-checked. Every other column is read as if it can never be
          // NULL.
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
          // The score is stored as a double and narrowed to Float. Extra precision is dropped.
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
          // Booleans are stored as integers, and any nonzero value reads as true.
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
          // The arguments are passed by position, so they must follow the constructor order of
          // MediaFileEntity exactly.
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement even when a converter throws on an unknown enum
        // name.
        _stmt.close()
      }
    }
  }

  public override suspend fun generatedSourceCount(): Int {
    // This must match the filter in generatedSourceRows.
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM media_file
        |        WHERE isDeleted = 0 AND (
        |            LOWER(relativePath) LIKE '%ezledger_local_backup%' OR
        |            LOWER(relativePath) LIKE 'download/一秒记账/%' OR
        |            LOWER(relativePath) LIKE 'downloads/一秒记账/%' OR
        |            LOWER(relativePath) LIKE 'download/ezledger/%' OR
        |            LOWER(relativePath) LIKE 'downloads/ezledger/%' OR
        |            LOWER(displayName) LIKE 'expense_association_%'
        |        )
        |
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row. The 0 branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // A count above Int.MAX_VALUE would wrap when narrowed to Int.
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

  public override suspend fun countByUriPrefix(prefix: String): Int {
    // The prefix is used as a LIKE pattern without escaping. Any % or _ inside it acts as a
    // wildcard. For example, the prefix "a_b" also counts URIs starting with "axb".
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND uri LIKE ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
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

  public override suspend fun sumBytesByUriPrefix(prefix: String): Long {
    // SUM over zero rows gives NULL, and COALESCE turns that into 0. With no matches the result is
    // 0, not an error.
    val _sql: String =
        "SELECT COALESCE(SUM(sizeBytes),0) FROM media_file WHERE isDeleted = 0 AND uri LIKE ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countIndexedForDiagnostics(): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0"
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun countSeenInScan(scanId: Long): Int {
    // Only rows whose lastSeenScanId equals this scan are counted. Rows last seen in an earlier
    // scan are left out.
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND lastSeenScanId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, scanId)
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

  public override suspend fun countImportedForDiagnostics(): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND isImported = 1"
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun countDuplicateMarkedForDiagnostics(): Int {
    // Each LEFT JOIN can produce several rows for one media file. COUNT(DISTINCT m.id) counts each
    // file once. A file with no image_analysis or file_duplicate row falls back to 'NOT_CHECKED',
    // so it is not counted. A file counts if either table marks it with one of the four listed
    // states.
    val _sql: String = """
        |
        |        SELECT COUNT(DISTINCT m.id) FROM media_file m
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        |        WHERE m.isDeleted = 0 AND (
        |            COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') OR
        |            COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
        |        )
        |
    """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun appSyncCandidates(afterId: Long, limit: Int): List<MediaFileEntity> {
    // This is keyset paging. Pass the largest id from the previous page as afterId, because rows
    // are returned in ascending id order. Unlike OFFSET, rows inserted or deleted between pages do
    // not shift the window. The kind list holds the stored enum names and must match what the
    // converters write.
    val _sql: String = """
        |
        |        SELECT * FROM media_file
        |        WHERE isDeleted = 0 AND isImported = 1 AND id > ?
        |          AND kind IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        |        ORDER BY id ASC
        |        LIMIT ?
        |
    """.trimMargin()
    // Row reading is delegated to appSyncCandidatesLambda0. It is given the same connection and
    // runs inside the same read-only block.
    return performSuspending(__db, true, false) { _connection ->
      appSyncCandidatesLambda0(_sql, afterId, limit, this@MediaDao_Impl,
          _connection)
    }
  }

}
