package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Room-generated implementation of MediaDao; each query maps its result rows into MediaFileEntity.
@Suppress(
    "UnnecessaryOptInAnnotation",
    "RemoveRedundantQualifierName",
    "WildcardImport",
    "UNCHECKED_CAST",
    "KotlinRedundantDiagnosticSuppress",
    "LocalVariableName",
    "REDUNDANT_PROJECTION",
    "DEPRECATION",
)
public class MediaDao_Impl(
  __db: RoomDatabase
) : MediaDao {
  private val __db: RoomDatabase

  /**
   * Holds the enum text converters that each query uses while mapping rows.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    // Copies the constructor argument into the property of the same name, which every query uses
    // to reach the database.
    this.__db = __db
  }

  override suspend fun findNearbyObjects(
    from: Long,
    to: Long,
    receiptId: Long,
    center: Long,
    limit: Int,
  ): List<MediaFileEntity> {
    // The inner joins keep only media files that at least one receipt_item points to. A file
    // linked by several items comes back once per item. BETWEEN includes both ends, so when from
    // is greater than to the list is empty. Rows whose receipt_item id equals the third argument
    // are left out. Results run nearest first: with center 1000 and source times 900, 1050 and
    // 1200, the order is 1050 (50 away), 900 (100 away), then 1200 (200 away). Rows at equal
    // distance have no set order among themselves.
    val _sql: String =
        "SELECT m.* FROM media_file m INNER JOIN receipt_item i ON i.mediaId = m.id INNER JOIN receipt r ON r.id = i.receiptId WHERE m.kind = 'OBJECT' AND m.isDeleted = 0 AND m.sourceCreatedAt BETWEEN ? AND ? AND i.id <> ? ORDER BY ABS(m.sourceCreatedAt - ?) ASC LIMIT ?"
    // This runs as a read-only call outside a transaction. The finally block closes the statement
    // even when binding or row mapping throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind positions are 1-based and must follow the order of the ? marks in the SQL: from,
        // to, the excluded item id, center, then limit. Reordering the query means reordering
        // these binds.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = 3
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, center)
        _argIndex = 5
        // SQLite reads a negative LIMIT as no limit and a LIMIT of zero as no rows, so callers
        // control the cap entirely through this value.
        _stmt.bindLong(_argIndex, limit.toLong())
        // m.* returns only media_file columns, so "id" here is the media row's id and not the id
        // of receipt_item or receipt. If any listed column is absent from the result, this throws
        // before a single row is read.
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
        // Column indexes are looked up once per run, before the rows are walked, and every row
        // reuses them.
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
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          // The kind column holds text that RoomConverters turns back into MediaKind. The
          // candidate and OCR state columns below follow the same pattern.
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
          // getLong gives 0 for a NULL column, so this null check is what keeps a missing import
          // session apart from a session whose id is 0.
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
          // The score is read as a double and narrowed to Float, so any precision beyond Float is
          // dropped.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Integer columns come back as Long, and toInt keeps only the low 32 bits, so a stored
          // value outside the Int range wraps instead of failing.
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
          // Flags are stored as integers, and any non-zero value reads as true, not only 1.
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
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        // The list is the value of the block, so it is returned only after every row has been
        // mapped.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun observeByIds(ids: List<Long>): Flow<List<MediaFileEntity>> {
    // The IN list gets one placeholder per id, so the SQL text depends on ids.size and is fixed
    // when the flow is built. Each re-run of the query binds the same list again. SQLite caps the
    // number of host parameters in one statement, so a very large list fails when the statement is
    // prepared. With an empty list, IN () matches nothing and the flow emits empty lists.
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM media_file WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Soft-deleted rows and ids with no row drop out without error, so the result can be shorter
    // than ids. A repeated id still yields its row only once. Rows come newest first by
    // sourceCreatedAt.
    _stringBuilder.append(") AND isDeleted = 0 ORDER BY sourceCreatedAt DESC")
    val _sql: String = _stringBuilder.toString()
    // The query runs again whenever media_file changes. Only that table is watched, and no
    // transaction is used.
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order to the placeholders appended above, starting at position 1.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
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
          _item_1 =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This has the same filter as observeByIds but runs once. Because there is no ORDER BY, rows
   * come back in no set order, which need not match the order of ids.
   */
  override suspend fun getByIds(ids: List<Long>): List<MediaFileEntity> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM media_file WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0")
    val _sql: String = _stringBuilder.toString()
    // This is a one-shot read-only query outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        try {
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
            _item_1 =
                MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
            _result.add(_item_1)
          }
          _result
        } finally {
          _stmt.close()
        }
    }
  }

  public companion object {
    /**
     * No converter classes are listed because the only one in use, RoomConverters, is created by
     * this class itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
