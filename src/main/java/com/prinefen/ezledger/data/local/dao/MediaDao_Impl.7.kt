package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val db: RoomDatabase

  private val roomConverters: RoomConverters
  init {
    this.db = __db
    // Each DAO instance owns one RoomConverters, used both to encode query arguments and to decode
    // rows.
    this.roomConverters = RoomConverters()
  }

  /**
   * Returns missing rows whose kind, size and name match the given values but whose sourceStableId
   * and sourceUri both differ. Rows come most recently seen first, at most limit of them.
   */
  public override suspend fun confirmedMissingMoveCandidates(
    kind: MediaKind,
    sizeBytes: Long,
    displayName: String,
    sourceStableId: String,
    sourceUri: String,
    limit: Int,
  ): List<MediaFileEntity> {
    // A row qualifies only if it is not soft-deleted, is tracked by scans, is marked 'MISSING' and
    // has missed at least one scan. It must match kind, size and name exactly but differ in both
    // sourceStableId and sourceUri, so a row for the passed-in source is never returned as its own
    // candidate. Newest lastSeenAt comes first, and id DESC breaks ties so the same data always
    // yields the same order and the same cut at LIMIT.
    val _sql: String = "\n        SELECT * FROM media_file\n        WHERE isDeleted = 0 AND trackedByScan = 1 AND sourceState = 'MISSING'\n          AND missingScanCount > 0\n          AND kind = ?\n          AND sizeBytes = ?\n          AND displayName = ?\n          AND sourceStableId != ?\n          AND sourceUri != ?\n        ORDER BY lastSeenAt DESC, id DESC\n        LIMIT ?\n    "
    // The flags ask Room for a read-only connection without a transaction. The list the block
    // returns becomes the result.
    return performSuspending(db, true, false) { _connection ->
      confirmedMissingMoveCandidatesQuery(_sql, this, kind, sizeBytes, displayName, sourceStableId, sourceUri, limit, _connection)
    }
  }

  /**
   * Returns active rows sharing kind, size, name and relativePath, most recently seen first, at
   * most limit of them.
   */
  public override suspend fun activePhysicalCandidates(
    kind: MediaKind,
    sizeBytes: Long,
    displayName: String,
    relativePath: String,
    limit: Int,
  ): List<MediaFileEntity> {
    // Only live 'ACTIVE' rows at the same relativePath with equal kind, size and name match.
    // Unlike the missing-row query, stable id and uri are not compared here. The ordering matches
    // that query: newest lastSeenAt first, then id DESC so ties cut at LIMIT the same way each
    // time.
    val _sql: String = "\n        SELECT * FROM media_file\n        WHERE isDeleted = 0 AND sourceState = 'ACTIVE'\n          AND kind = ? AND sizeBytes = ?\n          AND displayName = ? AND relativePath = ?\n        ORDER BY lastSeenAt DESC, id DESC\n        LIMIT ?\n    "
    return performSuspending(db, true, false) { _connection ->
      activePhysicalCandidatesQuery(_sql, this, kind, sizeBytes, displayName, relativePath, limit, _connection)
    }
  }

  public companion object {
    // Binds the query arguments in order and maps every result row to a MediaFileEntity.
    private fun sourceMoveCandidatesQuery(
      sql: String,
      dao: MediaDao_Impl,
      kind: MediaKind,
      sizeBytes: Long,
      displayName: String,
      scanId: Long,
      sourceStableId: String,
      sourceUri: String,
      limit: Int,
      connection: SQLiteConnection,
    ): List<MediaFileEntity> {
      val _stmt: SQLiteStatement = connection.prepare(sql)
      var _argIndex: Int = 1
      try {
        // kind is written with the same converter that decodes it on read, so the compared text
        // matches the stored form.
        val _tmp: String = dao.roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex = 3
        _stmt.bindText(_argIndex, displayName)
        _argIndex = 4
        // scanId is bound fourth, so the SQL handed in must list its placeholders as kind,
        // sizeBytes, displayName, scanId, sourceStableId, sourceUri, limit. Any other order binds
        // values to the wrong columns without an error.
        _stmt.bindLong(_argIndex, scanId)
        _argIndex = 5
        _stmt.bindText(_argIndex, sourceStableId)
        val _argIndex_1: Int = 6
        _stmt.bindText(_argIndex_1, sourceUri)
        val _argIndex_2: Int = 7
        // SQLite treats a negative LIMIT as no limit, and a limit of 0 yields an empty list.
        _stmt.bindLong(_argIndex_2, limit.toLong())
        // Indexes are resolved by name once, before the row loop. A column absent from the result
        // throws here, before any row is read, so the selection must cover every entity field.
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
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = dao.roomConverters.toMediaKind(_tmp_1)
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
          // importSessionId is the only column checked for NULL, and it maps to null rather than
          // 0.
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = dao.roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          // The stored value is read as Double and narrowed to Float, so precision beyond Float is
          // lost.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Int fields are read as Long and narrowed with toInt(), which keeps only the low 32
          // bits. Stored values must stay within Int range to read back unchanged.
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = dao.roomConverters.toOcrState(_tmp_3)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          // Flags are stored as integers and any nonzero value reads as true. This matches the
          // "isDeleted = 0" and "trackedByScan = 1" filters in the queries.
          _tmpManualKindOverride = _tmp_4 != 0
          val _tmpIsImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_5 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_6 != 0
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
          // sourceState stays a raw string, and the queries compare it to the literals 'MISSING'
          // and 'ACTIVE'. Stored values must use exactly that spelling and case to be found.
          val _tmpSourceState: String
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_7 != 0
          // Arguments are positional and must follow MediaFileEntity's constructor parameter
          // order. Reordering the entity's fields requires reordering this list.
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        // With no matching rows the result is an empty list, never null.
        return _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or a
        // converter throws.
        _stmt.close()
      }
    }

    // Binds the query arguments in order and maps every result row to a MediaFileEntity.
    private fun confirmedMissingMoveCandidatesQuery(
      sql: String,
      dao: MediaDao_Impl,
      kind: MediaKind,
      sizeBytes: Long,
      displayName: String,
      sourceStableId: String,
      sourceUri: String,
      limit: Int,
      connection: SQLiteConnection,
    ): List<MediaFileEntity> {
      val _stmt: SQLiteStatement = connection.prepare(sql)
      var _argIndex: Int = 1
      try {
        // kind is written with the same converter that decodes it on read, so the compared text
        // matches the stored form.
        val _tmp: String = dao.roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex = 3
        _stmt.bindText(_argIndex, displayName)
        _argIndex = 4
        // Placeholders are 1-based and follow the WHERE clause order: kind, sizeBytes,
        // displayName, sourceStableId, sourceUri, then limit as the sixth.
        _stmt.bindText(_argIndex, sourceStableId)
        val _argIndex_1: Int = 5
        _stmt.bindText(_argIndex_1, sourceUri)
        val _argIndex_2: Int = 6
        // SQLite treats a negative LIMIT as no limit, and a limit of 0 yields an empty list.
        _stmt.bindLong(_argIndex_2, limit.toLong())
        // Same name-based lookup as above; it throws on the first column the result lacks.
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
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = dao.roomConverters.toMediaKind(_tmp_1)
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
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = dao.roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = dao.roomConverters.toOcrState(_tmp_3)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp_4 != 0
          val _tmpIsImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_5 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_6 != 0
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
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_7 != 0
          // Same positional order as the constructor; both row mappers must change together with
          // the entity.
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        return _result
      } finally {
        // Closing in finally releases the statement on every exit path, including exceptions.
        _stmt.close()
      }
    }

  }
}
