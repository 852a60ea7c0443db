package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import javax.annotation.processing.Generated

@Suppress("UNCHECKED_CAST")
@Generated(value = ["androidx.room.RoomProcessor"])
public class MediaDao_Impl(
  private val __db: RoomDatabase,
) : MediaDao {
  private val __roomConverters: RoomConverters = RoomConverters()

  private fun getBySourceStableIdsLambda(
    _sql: String,
    sourceStableIds: List<String>,
    impl: MediaDao_Impl,
    _connection: SQLiteConnection,
  ): List<MediaFileEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    return try {
      var _argIndex: Int = 1
      for (_item: String in sourceStableIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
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
        val _item_1: MediaFileEntity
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
        _tmpKind = impl.__roomConverters.toMediaKind(_tmp)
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
        _tmpCandidateState = impl.__roomConverters.toCandidateState(_tmp_1)
        val _tmpCandidateScore: Float
        _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
        val _tmpClassifierVersion: Int
        _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
        val _tmpOcrState: OcrState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
        _tmpOcrState = impl.__roomConverters.toOcrState(_tmp_2)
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
        _item_1 =
            MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        _result.add(_item_1)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getByAnySourceUris(uris: List<String>): List<MediaFileEntity> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM media_file WHERE uri IN (")
    val _inputSize = uris.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") OR sourceUri IN (")
    val _inputSize_1 = uris.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    val _sql = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getByAnySourceUrisLambda(_sql, uris, _inputSize, this@MediaDao_Impl, _connection)
    }
  }

  private fun getByAnySourceUrisLambda(
    _sql: String,
    uris: List<String>,
    _inputSize: Int,
    impl: MediaDao_Impl,
    _connection: SQLiteConnection,
  ): List<MediaFileEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    return try {
      var _argIndex: Int = 1
      for (_item: String in uris) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // The same uris are bound a second time for the sourceUri IN (...) list.
      _argIndex = 1 + _inputSize
      for (_item_1: String in uris) {
        _stmt.bindText(_argIndex, _item_1)
        _argIndex++
      }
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
        val _item_2: MediaFileEntity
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
        _tmpKind = impl.__roomConverters.toMediaKind(_tmp)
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
        _tmpCandidateState = impl.__roomConverters.toCandidateState(_tmp_1)
        val _tmpCandidateScore: Float
        _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
        val _tmpClassifierVersion: Int
        _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
        val _tmpOcrState: OcrState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
        _tmpOcrState = impl.__roomConverters.toOcrState(_tmp_2)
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
        _item_2 =
            MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        _result.add(_item_2)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun countTrackedSources(): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE isDeleted = 0 AND trackedByScan = 1"
    return performSuspending(__db, true, false) { _connection ->
      countTrackedSourcesLambda(_sql, _connection)
    }
  }

  private fun countTrackedSourcesLambda(_sql: String, _connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    return try {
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

  public override suspend fun sourceMoveCandidates(
    kind: MediaKind,
    sizeBytes: Long,
    displayName: String,
    scanId: Long,
    sourceStableId: String,
    sourceUri: String,
    limit: Int,
  ): List<MediaFileEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM media_file
        |        WHERE isDeleted = 0 AND trackedByScan = 1
        |          AND kind = ?
        |          AND sizeBytes = ?
        |          AND displayName = ?
        |          AND lastSeenScanId != ?
        |          AND sourceStableId != ?
        |          AND sourceUri != ?
        |        ORDER BY lastSeenAt DESC, id DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      sourceMoveCandidatesLambda(_sql, this@MediaDao_Impl, kind, sizeBytes, displayName, scanId, sourceStableId, sourceUri, limit, _connection)
    }
  }
}
