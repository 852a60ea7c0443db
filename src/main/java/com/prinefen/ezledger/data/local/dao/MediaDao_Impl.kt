package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.DocumentTypeCount
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialImportRow
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMediaFileEntity: EntityInsertAdapter<MediaFileEntity>

  private val __updateAdapterOfMediaFileEntity: EntityDeleteOrUpdateAdapter<MediaFileEntity>

  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
    this.__insertAdapterOfMediaFileEntity = object : EntityInsertAdapter<MediaFileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_file` (`id`,`identityHash`,`fileUid`,`uri`,`displayName`,`mimeType`,`kind`,`sizeBytes`,`sourceCreatedAt`,`discoveredAt`,`importedAt`,`relativePath`,`importSessionId`,`candidateState`,`candidateScore`,`classifierVersion`,`ocrState`,`ocrAccuracy`,`manualKindOverride`,`isImported`,`isDeleted`,`sourceStableId`,`sourceUri`,`lastSeenAt`,`lastSeenScanId`,`missingSince`,`missingScanCount`,`sourceState`,`trackedByScan`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identityHash)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.uri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        val _tmp: String = __roomConverters.fromMediaKind(entity.kind)
        statement.bindText(7, _tmp)
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.sourceCreatedAt)
        statement.bindLong(10, entity.discoveredAt)
        statement.bindLong(11, entity.importedAt)
        statement.bindText(12, entity.relativePath)
        val _tmpImportSessionId: Long? = entity.importSessionId
        if (_tmpImportSessionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportSessionId)
        }
        val _tmp_1: String = __roomConverters.fromCandidateState(entity.candidateState)
        statement.bindText(14, _tmp_1)
        statement.bindDouble(15, entity.candidateScore.toDouble())
        statement.bindLong(16, entity.classifierVersion.toLong())
        val _tmp_2: String = __roomConverters.fromOcrState(entity.ocrState)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.ocrAccuracy.toLong())
        val _tmp_3: Int = if (entity.manualKindOverride) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isImported) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        statement.bindText(22, entity.sourceStableId)
        statement.bindText(23, entity.sourceUri)
        statement.bindLong(24, entity.lastSeenAt)
        statement.bindLong(25, entity.lastSeenScanId)
        statement.bindLong(26, entity.missingSince)
        statement.bindLong(27, entity.missingScanCount.toLong())
        statement.bindText(28, entity.sourceState)
        val _tmp_6: Int = if (entity.trackedByScan) 1 else 0
        statement.bindLong(29, _tmp_6.toLong())
      }
    }
    this.__updateAdapterOfMediaFileEntity = object : EntityDeleteOrUpdateAdapter<MediaFileEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `media_file` SET `id` = ?,`identityHash` = ?,`fileUid` = ?,`uri` = ?,`displayName` = ?,`mimeType` = ?,`kind` = ?,`sizeBytes` = ?,`sourceCreatedAt` = ?,`discoveredAt` = ?,`importedAt` = ?,`relativePath` = ?,`importSessionId` = ?,`candidateState` = ?,`candidateScore` = ?,`classifierVersion` = ?,`ocrState` = ?,`ocrAccuracy` = ?,`manualKindOverride` = ?,`isImported` = ?,`isDeleted` = ?,`sourceStableId` = ?,`sourceUri` = ?,`lastSeenAt` = ?,`lastSeenScanId` = ?,`missingSince` = ?,`missingScanCount` = ?,`sourceState` = ?,`trackedByScan` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MediaFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identityHash)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.uri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        val _tmp: String = __roomConverters.fromMediaKind(entity.kind)
        statement.bindText(7, _tmp)
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.sourceCreatedAt)
        statement.bindLong(10, entity.discoveredAt)
        statement.bindLong(11, entity.importedAt)
        statement.bindText(12, entity.relativePath)
        val _tmpImportSessionId: Long? = entity.importSessionId
        if (_tmpImportSessionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportSessionId)
        }
        val _tmp_1: String = __roomConverters.fromCandidateState(entity.candidateState)
        statement.bindText(14, _tmp_1)
        statement.bindDouble(15, entity.candidateScore.toDouble())
        statement.bindLong(16, entity.classifierVersion.toLong())
        val _tmp_2: String = __roomConverters.fromOcrState(entity.ocrState)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.ocrAccuracy.toLong())
        val _tmp_3: Int = if (entity.manualKindOverride) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isImported) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        statement.bindText(22, entity.sourceStableId)
        statement.bindText(23, entity.sourceUri)
        statement.bindLong(24, entity.lastSeenAt)
        statement.bindLong(25, entity.lastSeenScanId)
        statement.bindLong(26, entity.missingSince)
        statement.bindLong(27, entity.missingScanCount.toLong())
        statement.bindText(28, entity.sourceState)
        val _tmp_6: Int = if (entity.trackedByScan) 1 else 0
        statement.bindLong(29, _tmp_6.toLong())
        statement.bindLong(30, entity.id)
      }
    }
  }

  override suspend fun insertIgnoreUnfenced(items: List<MediaFileEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfMediaFileEntity.insertAndReturnIdsList(_connection, items)
    _result
  }

  override suspend fun updateUnfenced(`item`: MediaFileEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfMediaFileEntity.handle(_connection, item)
    }
  }

  override suspend fun insertIgnore(items: List<MediaFileEntity>): List<Long> =
      performInTransactionSuspending(__db) {
    super@MediaDao_Impl.insertIgnore(items)
  }

  override suspend fun update(`item`: MediaFileEntity): Unit = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.update(item)
  }

  override suspend fun updateMaterializedUri(
    id: Long,
    localUri: String,
    sizeBytes: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.updateMaterializedUri(id, localUri, sizeBytes)
  }

  // Transactional overrides: each one runs the interface's default implementation
  // inside a suspending database transaction.

  /**
   * Any override added here needs the same wrapping, or a failure midway would leave its earlier
   * writes in place.
   */
  override suspend fun refreshScannedSource(
    id: Long,
    sourceStableId: String,
    sourceUri: String,
    displayName: String,
    mimeType: String,
    kind: MediaKind,
    sizeBytes: Long,
    sourceCreatedAt: Long,
    relativePath: String,
    seenAt: Long,
    scanId: Long,
    trackedByScan: Boolean,
  ) {
    // If the default body throws, every write it made is rolled back together and the exception
    // reaches the caller.
    return performInTransactionSuspending(__db) {
      // The qualified super call reaches the interface default; a plain call would re-enter this
      // override and recurse without end.
      super@MediaDao_Impl.refreshScannedSource(id,
          sourceStableId, sourceUri, displayName, mimeType, kind, sizeBytes, sourceCreatedAt,
          relativePath, seenAt, scanId, trackedByScan)
    }
  }

  override suspend fun activateChangedSource(
    id: Long,
    sourceUri: String,
    sizeBytes: Long,
    now: Long,
  ) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.activateChangedSource(id,
          sourceUri, sizeBytes, now)
    }
  }

  override suspend fun markSnapshotOnly(id: Long, now: Long) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markSnapshotOnly(id, now)
    }
  }

  override suspend fun markSourceMissingById(id: Long, now: Long): Int {
    // The count from the default body is returned unchanged once the transaction commits.
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markSourceMissingById(id, now)
    }
  }

  override suspend fun markUnseenMediaStoreSourcesMissing(
    scanId: Long,
    now: Long,
    generationStartedAt: Long,
  ): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markUnseenMediaStoreSourcesMissing(
          scanId, now, generationStartedAt)
    }
  }

  override suspend fun deleteByIds(ids: List<Long>) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.deleteByIds(ids)
    }
  }

  override suspend fun markImportedByIds(
    ids: List<Long>,
    now: Long,
    sessionId: Long,
  ): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markImportedByIds(ids, now, sessionId)
    }
  }

  override suspend fun assignPendingImagesToImportSession(sessionId: Long): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.assignPendingImagesToImportSession(sessionId)
    }
  }

  override suspend fun markDeletedByIds(ids: List<Long>): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markDeletedByIds(ids)
    }
  }

  override suspend fun markClassificationFailed(id: Long) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markClassificationFailed(id)
    }
  }

  // Each write below runs the default implementation from MediaDao inside a database transaction.

  public override suspend fun markImported(
    id: Long,
    now: Long,
    sessionId: Long,
  ): Int = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.markImported(id, now, sessionId)
  }

  public override suspend fun updateClassification(
    id: Long,
    state: CandidateState,
    score: Float,
    classifierVersion: Int,
    ocrState: OcrState,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.updateClassification(id, state, score, classifierVersion, ocrState)
    }
  }

  public override suspend fun updateOcrState(id: Long, state: OcrState): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.updateOcrState(id, state)
    }
  }

  public override suspend fun updateOcrOutcome(
    id: Long,
    state: OcrState,
    accuracy: Int,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.updateOcrOutcome(id, state, accuracy)
    }
  }

  public override suspend fun markNotReceipt(id: Long, accuracy: Int): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markNotReceipt(id, accuracy)
    }
  }

  public override suspend fun markCloudReceipt(
    id: Long,
    score: Float,
    accuracy: Int,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markCloudReceipt(id, score, accuracy)
    }
  }

  public override suspend fun markCloudNonReceipt(
    id: Long,
    score: Float,
    accuracy: Int,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markCloudNonReceipt(id, score, accuracy)
    }
  }

  public override suspend fun forceReceipt(id: Long): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.forceReceipt(id)
    }
  }

  public override suspend fun forceReceiptManual(id: Long): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.forceReceiptManual(id)
    }
  }

  public override suspend fun convertReceiptToImage(id: Long): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.convertReceiptToImage(id)
    }
  }

  // Runs the interface's default implementation inside a transaction.
  override suspend fun replaceSource(
    id: Long,
    uri: String,
    sourceStableId: String,
    displayName: String,
    mimeType: String,
    sizeBytes: Long,
    sourceCreatedAt: Long,
  ): Unit = performInTransactionSuspending(__db,) {
    super@MediaDao_Impl.replaceSource(id,uri,sourceStableId,displayName,mimeType,sizeBytes,sourceCreatedAt)
  }

  /**
   * Wraps the interface's default body in a transaction, so all of its statements commit together
   * or none do.
   */
  override suspend fun softDelete(id: Long): Unit = performInTransactionSuspending(__db,) {
    super@MediaDao_Impl.softDelete(id)
  }

  /**
   * True only when the claim row in the named queue is RUNNING, carries this exact token, and has
   * a lease ending strictly after now. A lease ending exactly at now counts as lost. Any queue
   * name other than 'processing' or 'media_change' falls to ELSE 0 and yields false, so a typo
   * fails closed.
   */
  override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // Each CASE branch has its own four placeholders because positional parameters cannot be
    // shared between branches. That is why queue, taskId, token and now are each bound twice, in
    // the same order in both halves.
    val _sql: String =
        "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // The flags open a read-only connection without starting a transaction. The answer can
    // therefore be stale as soon as it returns, and a caller that writes based on it should repeat
    // the token check in that write.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind positions must follow the order of the placeholders in the SQL. Reordering the
        // query without updating these indexes would compare the wrong values.
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // The CASE expression always yields exactly one row, so the else branch is only a
        // fallback. It still reports false rather than ownership.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          // EXISTS returns 0 or 1, so any nonzero value means the claim is still held.
          _result = _tmp != 0
        } else  {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun getById(id: Long): MediaFileEntity? {
    // The id is unique, so LIMIT 1 just stops after the first match. No match returns null.
    val _sql: String = "SELECT * FROM media_file WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // Indexes are resolved once before stepping, then reused for every row read.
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
        val _result: MediaFileEntity?
        if (_stmt.step()) {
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
          val _tmpKindText: String
          _tmpKindText = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmpKindText)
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
          val _tmpCandidateStateText: String
          _tmpCandidateStateText = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmpCandidateStateText)
          val _tmpCandidateScore: Float
          // The score is stored as REAL and narrowed to Float, so it can lose precision beyond
          // about seven significant digits.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // toInt keeps only the low 32 bits. A stored value above Int.MAX_VALUE would wrap, for
          // example 2147483648 reads as -2147483648.
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmpOcrStateText: String
          _tmpOcrStateText = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmpOcrStateText)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          // Boolean columns are stored as integers. Any nonzero value reads as true, not just 1.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp != 0
          val _tmpIsImported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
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
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_3 != 0
          // Arguments are passed by position and must match the MediaFileEntity constructor order
          // exactly. Adding a field means updating this call and the one in
          // getNeedsMaterialization.
          _result =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        } else  {
          _result = null
        }
        _result
      } finally {
        // The statement is released here whether a row was found, no row existed, or reading
        // threw.
        _stmt.close()
      }
    }
  }

  override suspend fun getNeedsMaterialization(internalPrefix: String, limit: Int):
      List<MediaFileEntity> {
    // A file qualifies if it is live, imported, and its uri does not start with internalPrefix. It
    // must also be referenced by a receipt, a CONFIRMED file association, or a material override
    // of RECEIPT, BILL or QUOTE. Only one of those three references is needed.
    val _sql: String =
        "\n        SELECT * FROM media_file\n        WHERE isDeleted = 0 AND isImported = 1\n          AND uri NOT LIKE ? || '%'\n          AND (\n              EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = media_file.id)\n              OR EXISTS (\n                  SELECT 1 FROM file_association fa\n                  WHERE fa.mediaId = media_file.id AND fa.status = 'CONFIRMED'\n              )\n              OR EXISTS (\n                  SELECT 1 FROM material_attribute ma\n                  WHERE ma.mediaId = media_file.id\n                    AND ma.materialTypeOverride IN ('RECEIPT','BILL','QUOTE')\n              )\n          )\n        ORDER BY importedAt ASC, id ASC\n        LIMIT ?\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, internalPrefix)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no limit and LIMIT 0 as no rows. A limit of -1 returns
        // every match, and 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name, so their order in the table does not matter. A missing
        // column throws here, before any row is read.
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
        // Rows are collected in the order the query returns them. No matches gives an empty list,
        // never null.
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
          val _tmpKindText: String
          _tmpKindText = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmpKindText)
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
          val _tmpCandidateStateText: String
          _tmpCandidateStateText = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmpCandidateStateText)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmpOcrStateText: String
          _tmpOcrStateText = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmpOcrStateText)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp != 0
          val _tmpIsImported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_1 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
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
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_3 != 0
          // Positional constructor call, and it must stay in step with the one in getById.
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when the loop exits early on an exception.
        _stmt.close()
      }
    }
  }

  override suspend fun getByUri(uri: String): MediaFileEntity? {
    // With LIMIT 1 and no ORDER BY, if several rows share the same uri, SQLite decides which one
    // comes back.
    val _sql: String = "SELECT * FROM media_file WHERE uri = ? LIMIT 1"
    // The two flags ask for a read-only operation that runs outside a transaction. The lambda's
    // return value becomes the result of getByUri.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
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
        val _result: MediaFileEntity?
        if (_stmt.step()) {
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
          _result = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        } else {
          // Null means no row matched the given uri.
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows come back in the order SQLite produces them, not the order of stableIds. An id that
   * appears twice in the list still matches each row only once.
   */
  override suspend fun getBySourceStableIds(stableIds: List<String>): List<MediaFileEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM media_file WHERE sourceStableId IN (")
    val _inputSize: Int = stableIds.size
    // Adds one comma-separated placeholder per id, so three ids give "?,?,?". Because of this, the
    // SQL text is rebuilt on every call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are 1-based and bound in list order. The count always matches the SQL
        // because both the placeholders and the bindings come from the same stableIds list.
        for (_item: String in stableIds) {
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
        // An id with no matching row contributes nothing, so the list can be shorter than
        // stableIds.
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
          _item_1 = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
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
      sourceMoveCandidatesQuery(_sql, this@MediaDao_Impl, kind, sizeBytes, displayName, scanId, sourceStableId, sourceUri, limit, _connection)
    }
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
    return performSuspending(__db, true, false) { _connection ->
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
    return performSuspending(__db, true, false) { _connection ->
      activePhysicalCandidatesQuery(_sql, __roomConverters, kind, sizeBytes, displayName, relativePath, limit, _connection)
    }
  }

  /*
   * Room DAO implementation. Every query runs through performSuspending on a connection from the
   * database, and each statement is prepared and closed within one call.
   */

  public override suspend fun staleMissingOrphanIds(
    cutoff: Long,
    minMissingScans: Int,
    limit: Int,
  ): List<Long> {
    // Selects scan-tracked rows whose source has been MISSING long enough and that nothing else
    // points at. A matching receipt, file association or link context excludes the row. So does a
    // material attribute that holds any user-entered value. A material_attribute row whose fields
    // are all empty or zero does not block selection. Rows with missingSince 0 are never returned,
    // whatever the cutoff. Ordering by missingSince and then id gives oldest first with a stable
    // tie-break, so repeated calls with the same limit walk the rows in a fixed order. In SQLite a
    // negative LIMIT means no bound, and zero yields an empty list.
    val _sql: String = """
        |
        |        SELECT id FROM media_file m
        |        WHERE m.isDeleted = 0
        |          AND m.sourceState = 'MISSING' AND m.trackedByScan = 1
        |          AND m.missingScanCount >= ?
        |          AND m.missingSince > 0 AND m.missingSince <= ?
        |          AND (m.sourceUri = '' OR m.uri = m.sourceUri)
        |          AND m.manualKindOverride = 0
        |          AND NOT EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id)
        |          AND NOT EXISTS (SELECT 1 FROM file_association fa WHERE fa.mediaId = m.id)
        |          AND NOT EXISTS (SELECT 1 FROM media_link_context mlc WHERE mlc.mediaId = m.id)
        |          AND NOT EXISTS (
        |              SELECT 1 FROM material_attribute ma WHERE ma.mediaId = m.id AND (
        |                  ma.materialTypeOverride != '' OR ma.manualReviewedAt > 0 OR ma.amountMinor > 0 OR
        |                  ma.categoryCode != '' OR ma.project != '' OR ma.seller != '' OR ma.payee != '' OR
        |                  ma.contacts != '' OR ma.note != ''
        |              )
        |          )
        |        ORDER BY m.missingSince ASC, m.id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    // Arguments go in as minMissingScans, cutoff, limit. That is the placeholder order in the SQL,
    // not the order of this method's parameters. Swapping the first two would compare
    // missingScanCount against a timestamp. The block runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      staleMissingOrphanIdsQuery(_sql, minMissingScans, cutoff, limit, _connection)
    }
  }

  public override suspend fun legacyMaterializedSourceRows(
    legacyPrefixA: String,
    legacyPrefixB: String,
    limit: Int,
  ): List<MediaFileEntity> {
    // In SQLite `||` binds tighter than LIKE, so each condition is a prefix match on uri. An empty
    // prefix becomes '%' and matches every row. SQLite LIKE ignores ASCII letter case by default.
    // Rows whose relativePath contains ezledger_local_backup in any letter case are left out.
    // Results come in ascending id order, batched by the limit.
    val _sql: String = """
        |
        |        SELECT * FROM media_file
        |        WHERE isDeleted = 0
        |          AND (uri LIKE ? || '%' OR uri LIKE ? || '%')
        |          AND LOWER(relativePath) NOT LIKE '%ezledger_local_backup%'
        |        ORDER BY id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      legacyMaterializedSourceRowsQuery(_sql, legacyPrefixA, legacyPrefixB, limit, this.__roomConverters,
          _connection)
    }
  }

  /**
   * These helpers use no instance state; the connection and converters arrive as arguments.
   */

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
    // Row reading is delegated to appSyncCandidatesLambda. It is given the same connection and
    // runs inside the same read-only block.
    return performSuspending(__db, true, false) { _connection ->
      appSyncCandidatesLambda(_sql, afterId, limit, this@MediaDao_Impl,
          _connection)
    }
  }

  private fun appSyncCandidatesLambda(
    _sql: String,
    afterId: Long,
    limit: Int,
    dao: MediaDao_Impl,
    _connection: SQLiteConnection,
  ): List<MediaFileEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, afterId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      val _result: MutableList<MediaFileEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(dao.__readMediaFileEntity(_stmt, ""))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /*
   * Room implementation of MediaDao. The observe methods return Flows that re-query when any table
   * in their list changes. The suspend methods each run one read-only query outside a transaction.
   * Only rows with isDeleted = 0 are ever counted or returned.
   */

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
          -- in IMAGE as well caused 109 receipts + 3208 photos > 3266 physical media.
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

  // Read-only queries that list media file ids, kinds and full rows.
  // Each query runs through Room's suspending connection helper.

  public override suspend fun importedManagedWithoutReceiptIds(limit: Int): List<Long> {
    // The inner join drops media with no document_analysis row. The LEFT JOINs keep media without
    // image_analysis or file_duplicate rows, and COALESCE counts those as NOT_CHECKED so they are
    // not excluded. "r.id IS NULL" keeps only media that no receipt points at.
    val _sql: String = """
        SELECT m.id FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND r.id IS NULL
          AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
          AND da.documentType NOT IN ('UNKNOWN','PERSONAL_PHOTO','BUSINESS_PHOTO','OTHER')
          AND COALESCE(ia.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
          AND COALESCE(fd.duplicateState, 'NOT_CHECKED') != 'DISCARDED'
        ORDER BY m.id ASC
        LIMIT ?
    """
    // Runs on a read-only connection without wrapping the query in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<Long> = mutableListOf()
      try {
        // A negative limit makes SQLite return every matching row.
        _stmt.bindLong(_argIndex, limit.toLong())
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
      } finally {
        // Closing in finally releases the statement even if binding or stepping throws.
        _stmt.close()
      }
      // The list is filled before the statement closes and is returned as the block's result.
      _result
    }
  }

  public override suspend fun pendingUnimportedIdsByKinds(kinds: List<MediaKind>, limit: Int):
      List<Long> {
    // The SQL is built per call because the number of "?" in the IN list follows kinds.size. With
    // an empty list SQLite accepts "IN ()", which matches no row, so the result is empty.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT id FROM media_file")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE isDeleted = 0 AND isImported = 0 AND kind IN (")
    val _inputSize: Int = kinds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY id ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _result: MutableList<Long> = mutableListOf()
      try {
        var _argIndex: Int = 1
        for (_item: MediaKind in kinds) {
          val _tmp: String = __roomConverters.fromMediaKind(_item)
          _stmt.bindText(_argIndex, _tmp)
          _argIndex++
        }
        // The limit placeholder comes right after the kind placeholders. With 3 kinds, the kinds
        // bind to 1..3 and the limit to 4.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        while (_stmt.step()) {
          val _item_1: Long
          _item_1 = _stmt.getLong(0)
          _result.add(_item_1)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  public override suspend fun pendingUnimportedIdsForSessionByKinds(
    sessionId: Long,
    kinds: List<MediaKind>,
    limit: Int,
  ): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT id FROM media_file")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE isDeleted = 0 AND isImported = 0 AND importSessionId = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND kind IN (")
    val _inputSize: Int = kinds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY id ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _result: MutableList<Long> = mutableListOf()
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        for (_item: MediaKind in kinds) {
          val _tmp: String = __roomConverters.fromMediaKind(_item)
          _stmt.bindText(_argIndex, _tmp)
          _argIndex++
        }
        // The session id takes index 1 and the kinds start at 2, so the limit lands at 2 + size.
        // With 2 kinds, the kinds bind to 2 and 3 and the limit to 4.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        while (_stmt.step()) {
          val _item_1: Long
          _item_1 = _stmt.getLong(0)
          _result.add(_item_1)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  /**
   * Unimported images qualify if the classifier marked them likely or uncertain, or if a receipt
   * already references them, whatever their candidate state.
   */
  public override suspend fun pendingReceiptCandidateIds(limit: Int): List<Long> {
    val _sql: String = """
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 0 AND kind = 'IMAGE'
          AND (
            candidateState IN ('LIKELY_RECEIPT','UNCERTAIN')
            OR EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = media_file.id)
          )
        ORDER BY id ASC
        LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<Long> = mutableListOf()
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
  }

  public override suspend fun importedKinds(): List<MediaKind> {
    // Each kind appears once. Without an ORDER BY, the order of the kinds is unspecified.
    val _sql: String = "SELECT DISTINCT kind FROM media_file WHERE isDeleted = 0 AND isImported = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<MediaKind> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(0)
          _item = __roomConverters.toMediaKind(_tmp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging: pass the largest id from the previous page as afterId to fetch the next page.
   * Deleted rows are skipped, whether imported or not.
   */
  public override suspend fun activeForFormatAudit(afterId: Long, limit: Int): List<MediaFileEntity> {
    val _sql: String = """
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND id > ?
        ORDER BY id ASC
        LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up once by name before the loop, so the column order of SELECT * does
        // not matter. A missing column throws here, before any row is read.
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
          // The stored REAL is read as a double and narrowed to Float, so precision can be lost.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Integer columns come back as Long and are cut to Int. Values outside the Int range
          // would wrap.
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
          // The arguments are positional, so their order must follow the MediaFileEntity
          // constructor exactly.
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingImportedImageIds(): List<Long> {
    // No LIMIT applies, so every pending or failed imported image is returned in one list.
    val _sql: String = "SELECT id FROM media_file WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE' AND candidateState IN ('PENDING','FAILED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
   * Pages through imported, non-deleted images by id. Feed the last id of each page back as
   * afterId until a page comes back shorter than limit.
   */
  public override suspend fun importedImageIdsForExifBackfill(afterId: Long, limit: Int): List<Long> {
    val _sql: String = """
        SELECT id FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE' AND id > ?
        ORDER BY id ASC
        LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _result: MutableList<Long> = mutableListOf()
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
      } finally {
        _stmt.close()
      }
      _result
    }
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
    return performSuspending(__db, true, false) { _connection ->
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
    return performSuspending(__db, true, false) { _connection ->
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
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND isImported = 1 AND sourceState != 'MISSING'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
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
    appendPlaceholders(_stringBuilder, _inputSize)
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
    return performSuspending(__db, true, false) { _connection ->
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
    return performSuspending(__db, true, false) { _connection ->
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
    return performSuspending(__db, true, false) { _connection ->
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
    return performSuspending(__db, true, false) { _connection ->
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
          -- Re-verify automatic watermark evidence even when an old USER type lock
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

  /**
   * Returns queue rows filtered by mode. The matched values are ALL, RECEIPT, WAITING_ASSOCIATION,
   * LINKED, DUPLICATE, PROCESSING and REVIEW; any other string matches no rows. REVIEW leaves out
   * media that still has a pending or running CLASSIFY, OCR, DOCUMENT_PARSE or
   * RECEIPT_SEMANTIC_AUDIT task, and also media already corrected, reviewed or resolved by AI or
   * USER.
   */
  public override fun pagingMonetaryQueue(mode: String): PagingSource<Int, ImportItemRow> {
    val _sql: String = "\n" +
            "        SELECT\n" +
            "            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,\n" +
            "            m.displayName AS media_displayName, m.mimeType AS media_mimeType,\n" +
            "            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,\n" +
            "            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,\n" +
            "            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,\n" +
            "            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,\n" +
            "            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,\n" +
            "            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,\n" +
            "            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,\n" +
            "            m.isDeleted AS media_isDeleted,\n" +
            "            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,\n" +
            "            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,\n" +
            "            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,\n" +
            "            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,\n" +
            "            r.id AS receiptId,\n" +
            "            COALESCE(NULLIF(r.vendor,''), NULLIF(ma.seller,''), NULLIF(ma.payee,''), '') AS vendor,\n" +
            "            CASE WHEN r.id IS NOT NULL THEN r.amountMinor ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,\n" +
            "            COALESCE(NULLIF(r.currency,''), NULLIF(ma.currency,''), '') AS currency,\n" +
            "            CASE WHEN r.id IS NOT NULL THEN r.receiptDate ELSE NULLIF(ma.documentDate,0) END AS receiptDate,\n" +
            "            r.reviewState AS reviewState,\n" +
            "            r.newBadgeClearedAt AS newBadgeClearedAt,\n" +
            "            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id=a.mediaId WHERE a.receiptId=r.id AND a.status='CONFIRMED' AND am.isDeleted=0 AND am.isImported=1) AS associationCount,\n" +
            "            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id=aa.mediaId WHERE aa.receiptId=r.id AND aa.status='CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%' AND aam.isDeleted=0 AND aam.isImported=1) AS aiAssociationCount,\n" +
            "            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,\n" +
            "            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,\n" +
            "            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,\n" +
            "            COALESCE(da.needsManual,0) AS needsManual,\n" +
            "            COALESCE(da.manualReasonMask,0) AS manualReasonMask,\n" +
            "            CASE WHEN COALESCE(da.userCorrected,0)=1 OR COALESCE(ma.manualReviewedAt,0)>0 THEN 1 ELSE 0 END AS userCorrected,\n" +
            "            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,\n" +
            "            COALESCE(da.documentType,'UNKNOWN') AS documentType,\n" +
            "            COALESCE(NULLIF(r.subject,''), NULLIF(da.userCategoryCode,''), NULLIF(ma.categoryCode,''), 'OTHER') AS primaryAccountingCategory,\n" +
            "            COALESCE(ia.imageCategory,'UNCLASSIFIED') AS imageCategory,\n" +
            "            CASE\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "            END AS duplicateState,\n" +
            "            COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') AS duplicateGroupKey,\n" +
            "            COALESCE(ia.timestampWatermarkLikely,0) AS timestampWatermarkLikely,\n" +
            "            -- Queue chronology is source chronology, not a mutable OCR result. A corrected\n" +
            "            -- transaction date may change the detail record but must not make the queue card jump.\n" +
            "            COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS effectiveDate\n" +
            "        FROM monetary_queue mq\n" +
            "        JOIN media_file m ON m.id=mq.mediaId\n" +
            "        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'\n" +
            "        LEFT JOIN material_attribute ma ON ma.mediaId=m.id\n" +
            "        LEFT JOIN document_analysis da ON da.mediaId=m.id\n" +
            "        LEFT JOIN image_analysis ia ON ia.mediaId=m.id\n" +
            "        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id\n" +
            "        LEFT JOIN file_metadata fm ON fm.mediaId=m.id\n" +
            "        WHERE m.isDeleted=0 AND m.isImported=1\n" +
            "          AND (\n" +
            "            ?='ALL'\n" +
            "            OR (?='RECEIPT' AND r.id IS NOT NULL)\n" +
            "            OR (?='WAITING_ASSOCIATION' AND r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND NOT EXISTS (\n" +
            "                SELECT 1 FROM file_association qa\n" +
            "                JOIN media_file qam ON qam.id=qa.mediaId\n" +
            "                WHERE qa.receiptId=r.id AND qa.status='CONFIRMED' AND qam.isDeleted=0 AND qam.isImported=1\n" +
            "            ))\n" +
            "            OR (?='LINKED' AND r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND EXISTS (\n" +
            "                SELECT 1 FROM file_association qa\n" +
            "                JOIN media_file qam ON qam.id=qa.mediaId\n" +
            "                WHERE qa.receiptId=r.id AND qa.status='CONFIRMED' AND qam.isDeleted=0 AND qam.isImported=1\n" +
            "            ))\n" +
            "            OR (?='DUPLICATE' AND (\n" +
            "                COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                OR COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "            ))\n" +
            "            OR (?='PROCESSING' AND (\n" +
            "                EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                OR m.candidateState IN ('PENDING','RUNNING')\n" +
            "                OR m.ocrState IN ('PENDING','RUNNING')\n" +
            "                OR COALESCE(da.parseState,'NOT_REQUIRED') IN ('PENDING','RUNNING')\n" +
            "            ))\n" +
            "            OR (?='REVIEW' AND\n" +
            "                NOT EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                AND (COALESCE(da.needsManual,0)=1 OR COALESCE(r.reviewState,'')='NEEDS_CONFIRMATION')\n" +
            "                AND COALESCE(da.userCorrected,0)=0\n" +
            "                AND COALESCE(ma.manualReviewedAt,0)=0\n" +
            "                AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER')\n" +
            "            )\n" +
            "          )\n" +
            "        ORDER BY\n" +
            "            CASE WHEN ?='DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') ELSE '' END ASC,\n" +
            "            CASE WHEN ?='DUPLICATE' THEN CASE\n" +
            "                WHEN CASE\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState\n" +
            "                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "            END IN ('PREFERRED','KEEP') THEN 0\n" +
            "                WHEN CASE\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState\n" +
            "                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "            END='PENDING_REVIEW' THEN 1\n" +
            "                ELSE 2 END ELSE 0 END ASC,\n" +
            "            CASE WHEN COALESCE(NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt)<=0 THEN 1 ELSE 0 END ASC,\n" +
            "            COALESCE(NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt) ASC,\n" +
            "            mq.enteredAt ASC,\n" +
            "            m.id ASC\n" +
            "    "
    // Every placeholder in the query compares against the same mode.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = { _stmt ->
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, mode)
          _argIndex = 2
          _stmt.bindText(_argIndex, mode)
          _argIndex = 3
          _stmt.bindText(_argIndex, mode)
          _argIndex = 4
          _stmt.bindText(_argIndex, mode)
          _argIndex = 5
          _stmt.bindText(_argIndex, mode)
          _argIndex = 6
          _stmt.bindText(_argIndex, mode)
          _argIndex = 7
          _stmt.bindText(_argIndex, mode)
          _argIndex = 8
          _stmt.bindText(_argIndex, mode)
          _argIndex = 9
          _stmt.bindText(_argIndex, mode)
        })
    // This list must name every table the query reads, including processing_task and
    // file_association, which appear only in subqueries. A change to any of them invalidates the
    // paging source; a table left out would leave pages stale.
    return ImportItemRowPagingSource(_rawQuery, this, __db, arrayOf("file_association", "media_file", "monetary_queue", "receipt", "material_attribute", "document_analysis", "image_analysis", "file_duplicate", "file_metadata", "processing_task"))
  }

  /**
   * Emits counts that use the same conditions as the paging filters. processingCount matches
   * PROCESSING, reviewCount matches REVIEW, and waitingAssociationCount and linkedCount match
   * their modes. A change to a filter in pagingMonetaryQueue has to be repeated here, or the
   * badges will disagree with the lists.
   */
  public override fun observeMonetaryQueueSummary(): Flow<MonetaryQueueSummary?> {
    // file_metadata is not joined because no date is needed here. SUM over zero rows is NULL, so
    // each sum is wrapped in COALESCE to give 0 for an empty queue. Null receipt amounts are
    // skipped by SUM rather than counted as zero.
    val _sql: String = "\n" +
            "        SELECT\n" +
            "            COUNT(*) AS totalCount,\n" +
            "            COALESCE(SUM(CASE WHEN (\n" +
            "                EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                OR m.candidateState IN ('PENDING','RUNNING')\n" +
            "                OR m.ocrState IN ('PENDING','RUNNING')\n" +
            "                OR COALESCE(da.parseState,'NOT_REQUIRED') IN ('PENDING','RUNNING')\n" +
            "            ) THEN 1 ELSE 0 END),0) AS processingCount,\n" +
            "            COALESCE(SUM(CASE WHEN\n" +
            "                NOT EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                AND (COALESCE(da.needsManual,0)=1 OR COALESCE(r.reviewState,'')='NEEDS_CONFIRMATION')\n" +
            "                AND COALESCE(da.userCorrected,0)=0\n" +
            "                AND COALESCE(ma.manualReviewedAt,0)=0\n" +
            "                AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER')\n" +
            "            THEN 1 ELSE 0 END),0) AS reviewCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL THEN 1 ELSE 0 END),0) AS receiptCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND NOT EXISTS (\n" +
            "                SELECT 1 FROM file_association sa\n" +
            "                JOIN media_file sam ON sam.id=sa.mediaId\n" +
            "                WHERE sa.receiptId=r.id AND sa.status='CONFIRMED' AND sam.isDeleted=0 AND sam.isImported=1\n" +
            "            ) THEN 1 ELSE 0 END),0) AS waitingAssociationCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND EXISTS (\n" +
            "                SELECT 1 FROM file_association sa\n" +
            "                JOIN media_file sam ON sam.id=sa.mediaId\n" +
            "                WHERE sa.receiptId=r.id AND sa.status='CONFIRMED' AND sam.isDeleted=0 AND sam.isImported=1\n" +
            "            ) THEN 1 ELSE 0 END),0) AS linkedCount,\n" +
            "            COALESCE(SUM(CASE WHEN (\n" +
            "                COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                OR COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "            ) THEN 1 ELSE 0 END),0) AS duplicateCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL THEN r.amountMinor ELSE COALESCE(ma.amountMinor,0) END),0) AS amountMinor\n" +
            "        FROM monetary_queue mq\n" +
            "        JOIN media_file m ON m.id=mq.mediaId\n" +
            "        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'\n" +
            "        LEFT JOIN document_analysis da ON da.mediaId=m.id\n" +
            "        LEFT JOIN material_attribute ma ON ma.mediaId=m.id\n" +
            "        LEFT JOIN image_analysis ia ON ia.mediaId=m.id\n" +
            "        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id\n" +
            "        WHERE m.isDeleted=0 AND m.isImported=1\n" +
            "    "
    // The flow runs the query again whenever one of these tables changes. The list must cover
    // tables used only inside EXISTS subqueries too, or those changes would not refresh the
    // summary.
    return createFlow(__db, false, arrayOf("processing_task", "file_association", "media_file", "monetary_queue", "receipt", "document_analysis", "material_attribute", "image_analysis", "file_duplicate")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when step or a column read
      // throws.
      try {
        // Column indexes 0 to 7 follow the SELECT order, and reordering the select list means
        // updating every index below.
        val _result: MonetaryQueueSummary? 
        if (_stmt.step()) {
          val _tmpTotalCount: Int
          // Counts come back from SQLite as Long and are narrowed to Int; a count above
          // Int.MAX_VALUE would wrap.
          _tmpTotalCount = _stmt.getLong(0).toInt()
          val _tmpProcessingCount: Int
          _tmpProcessingCount = _stmt.getLong(1).toInt()
          val _tmpReviewCount: Int
          _tmpReviewCount = _stmt.getLong(2).toInt()
          val _tmpReceiptCount: Int
          _tmpReceiptCount = _stmt.getLong(3).toInt()
          val _tmpWaitingAssociationCount: Int
          _tmpWaitingAssociationCount = _stmt.getLong(4).toInt()
          val _tmpLinkedCount: Int
          _tmpLinkedCount = _stmt.getLong(5).toInt()
          val _tmpDuplicateCount: Int
          _tmpDuplicateCount = _stmt.getLong(6).toInt()
          val _tmpAmountMinor: Long
          // The amount stays Long because sums of minor units pass the Int range fast.
          // 30,000,000.00 is 3,000,000,000 minor units, above 2,147,483,647.
          _tmpAmountMinor = _stmt.getLong(7)
          _result = MonetaryQueueSummary(totalCount = _tmpTotalCount,processingCount = _tmpProcessingCount,reviewCount = _tmpReviewCount,receiptCount = _tmpReceiptCount,waitingAssociationCount = _tmpWaitingAssociationCount,linkedCount = _tmpLinkedCount,duplicateCount = _tmpDuplicateCount,amountMinor = _tmpAmountMinor)
        } else {
          // An aggregate query with no GROUP BY returns one row even for an empty queue. This
          // branch runs only if step finds no row.
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun importedImageIdsWithoutMetadata(limit: Int): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("""
        SELECT m.id FROM media_file m
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND NOT EXISTS (SELECT 1 FROM file_metadata fm WHERE fm.mediaId = m.id)
        ORDER BY m.id ASC
        LIMIT ?
    """)
    try {
      _stmt.bindLong(1, limit.toLong())
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) _result.add(_stmt.getLong(0))
      _result
    } finally {
      _stmt.close()
    }
  }

  override suspend fun enterMonetaryQueue(mediaId: Long, enteredAt: Long): Unit = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.enterMonetaryQueue(mediaId, enteredAt)
  }

  public override suspend fun enterMonetaryQueueUnfenced(mediaId: Long, enteredAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("INSERT OR IGNORE INTO monetary_queue (mediaId, enteredAt) VALUES (?, ?)")
    try {
      _stmt.bindLong(1, mediaId)
      _stmt.bindLong(2, enteredAt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /*
   * MediaDao backed by one RoomDatabase; its single query joins media files to their receipt,
   * analysis, duplicate, metadata and association rows.
   */

  // The receipt list's query, shared by its pager and its count.
  private val __receiptImportsSql: String = """
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId WHERE a.receiptId = r.id AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id = aa.mediaId WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%' AND aam.isDeleted = 0 AND aam.isImported = 1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END AS documentType,
            COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'RECEIPT') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(
                NULLIF(ia.duplicateGroupKey,''),
                NULLIF(fd.duplicateGroupKey,''),
                NULLIF(ia.contentHash,''),
                NULLIF(fd.contentHash,''),
                ''
            ) AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(r.receiptDate, 0), NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind != 'VIDEO'
          AND (
              -- Normal Receipt lanes are canonical Receipt rows only. A provisional
              -- document_analysis=RECEIPT row is still being recognized and belongs to the Home
              -- OCR progress, not Receipt > ALL/MANUAL yet. This keeps Receipt tab total identical
              -- to the Home/OCR denominator. Duplicate mode retains sibling projection support.
              (r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT')
              OR (?='DUPLICATE' AND EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')<>''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'') = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (COALESCE(gma.materialTypeOverride,'')='RECEIPT' OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') OR gr.id IS NOT NULL)
          ))
          )
          -- Confirmed watermark evidence is a protected primary classification.
          -- A stale Receipt row or manual type override must not pull the same image back into
          -- Receipt/Photo. Manual priority still applies to ordinary files, but not to a verified
          -- watermark image (customer rule 2026-10-02).
          AND NOT (
              m.kind='IMAGE' AND EXISTS (
                  SELECT 1 FROM watermark_evidence we
                  WHERE we.mediaId=m.id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
              )
          )
          AND COALESCE(da.documentType, CASE WHEN r.id IS NOT NULL THEN 'RECEIPT' ELSE 'UNKNOWN' END) NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
          AND (
            ? = '' OR
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END = ?
          )
          AND (
            (? = 'ALL')
            OR (? = 'NORMAL' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'AVAILABLE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            ))
            OR (? = 'WAITING_ASSOCIATION' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND NOT EXISTS (
                SELECT 1 FROM file_association fa
                JOIN media_file am ON am.id = fa.mediaId
                WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (? = 'MANUAL' AND (r.reviewState = 'NEEDS_CONFIRMATION' OR COALESCE(da.needsManual,0) = 1) AND COALESCE(da.userCorrected,0) = 0 AND COALESCE(ma.manualReviewedAt,0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'LINKED' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND EXISTS (
                SELECT 1 FROM file_association fal
                JOIN media_file am ON am.id = fal.mediaId
                WHERE fal.receiptId = r.id AND fal.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (? = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN ? = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') ELSE '' END ASC,
            CASE WHEN ? = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            CASE WHEN ? != 'DUPLICATE' THEN COALESCE(NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) ELSE 0 END DESC,
            CASE WHEN ? != 'DUPLICATE' THEN r.id ELSE 0 END DESC,
            CASE WHEN ? = 'DUPLICATE' THEN r.id ELSE 0 END DESC
    """

  public override fun pagingReceiptImports(
    mode: String,
    documentTypeFilter: String,
  ): PagingSource<Int, ImportItemRow> {
    val _sql: String = __receiptImportsSql
    // Placeholders in query order: 1 mode, 2-3 document type filter, 4-15 mode.
    val _statement: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      // Bindings are positional, so the indexes must follow the order of ? in the SQL text, ORDER
      // BY included. Adding, removing or moving a placeholder shifts every later index. All
      // fifteen are bound as text, and the SQL compares each only against string literals.
      _stmt.bindText(_argIndex, mode)
      _argIndex = 2
      _stmt.bindText(_argIndex, documentTypeFilter)
      _argIndex = 3
      _stmt.bindText(_argIndex, documentTypeFilter)
      _argIndex = 4
      _stmt.bindText(_argIndex, mode)
      _argIndex = 5
      _stmt.bindText(_argIndex, mode)
      _argIndex = 6
      _stmt.bindText(_argIndex, mode)
      _argIndex = 7
      _stmt.bindText(_argIndex, mode)
      _argIndex = 8
      _stmt.bindText(_argIndex, mode)
      _argIndex = 9
      _stmt.bindText(_argIndex, mode)
      _argIndex = 10
      _stmt.bindText(_argIndex, mode)
      _argIndex = 11
      _stmt.bindText(_argIndex, mode)
      _argIndex = 12
      _stmt.bindText(_argIndex, mode)
      _argIndex = 13
      _stmt.bindText(_argIndex, mode)
      _argIndex = 14
      _stmt.bindText(_argIndex, mode)
      _argIndex = 15
      _stmt.bindText(_argIndex, mode)
    }
    // This list holds every table the SQL reads. That includes file_association and
    // watermark_evidence, which appear only inside subqueries. A table joined into the query later
    // belongs in this list too, keeping it in step with the SQL.
    return object : ImportItemRowPagingSource(_statement, this@MediaDao_Impl, __db, arrayOf("file_association","media_file","receipt","image_analysis","file_duplicate","document_analysis","file_metadata","material_attribute","watermark_evidence")) {
    }
  }

  public override fun observeReceiptImportCount(mode: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM ($__receiptImportsSql)"
    return createFlow(__db, false, arrayOf("file_association","media_file","receipt","image_analysis","file_duplicate","document_analysis","file_metadata","material_attribute","watermark_evidence")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        // The same fifteen placeholders as pagingReceiptImports, with no document type filter.
        for (_argIndex in 1..15) _stmt.bindText(_argIndex, if (_argIndex in 2..3) "" else mode)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  public override fun pagingByKind(kind: MediaKind, mode: String): PagingSource<Int, ImportItemRow> {
    // A mode other than ALL, NORMAL, AVAILABLE, MANUAL or DUPLICATE matches no branch, so the page
    // is empty. Media with a receipt appear only when that receipt's reviewState is NOT_RECEIPT.
    // effectiveDate takes the first nonzero value of exifTakenAt, createdAt, modifiedAt and
    // sourceCreatedAt, and falls back to discoveredAt; for example, exifTakenAt 0 and createdAt
    // 500 give 500. In DUPLICATE mode, rows sort by group key, then PREFERRED or KEEP before
    // PENDING_REVIEW before the rest. The final m.id DESC makes the order total, so LIMIT/OFFSET
    // pages neither repeat nor skip rows.
    val _sql: String =
        """
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            (SELECT ia.imageCategory FROM image_analysis ia WHERE ia.mediaId = m.id) AS imageCategory,
            COALESCE(
                (SELECT ia.duplicateState FROM image_analysis ia WHERE ia.mediaId = m.id),
                (SELECT fd.duplicateState FROM file_duplicate fd WHERE fd.mediaId = m.id)
            ) AS duplicateState,
            COALESCE(
                (SELECT ia.duplicateGroupKey FROM image_analysis ia WHERE ia.mediaId = m.id),
                (SELECT fd.duplicateGroupKey FROM file_duplicate fd WHERE fd.mediaId = m.id)
            ) AS duplicateGroupKey,
            COALESCE((SELECT ia.timestampWatermarkLikely FROM image_analysis ia WHERE ia.mediaId = m.id), 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = ?
          AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND (
            (? = 'ALL')
            OR (? = 'NORMAL' AND COALESCE(ia.duplicateState, fd.duplicateState, 'UNIQUE') NOT IN ('PENDING_REVIEW','DISCARDED'))
            OR (? = 'AVAILABLE' AND COALESCE(ia.duplicateState, fd.duplicateState, 'UNIQUE') NOT IN ('PENDING_REVIEW','DISCARDED') AND (COALESCE(da.needsManual,0) = 0 OR COALESCE(da.userCorrected,0) = 1 OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')))
            OR (? = 'MANUAL' AND COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER'))
            OR (? = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN ? = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') ELSE '' END ASC,
            CASE WHEN ? = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            m.importedAt DESC, m.id DESC
    """
    // The SQL has eight placeholders, bound by position. Index 1 is the kind. Indexes 2 to 6 are
    // the five mode tests in WHERE, and 7 and 8 are the two mode tests in ORDER BY. Adding or
    // moving a placeholder in the SQL shifts every later index here.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      // The kind is bound as the text that RoomConverters produces, so it matches m.kind only if
      // stored rows use the same conversion.
      val _tmp: String = __roomConverters.fromMediaKind(kind)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindText(_argIndex, mode)
      _argIndex = 3
      _stmt.bindText(_argIndex, mode)
      _argIndex = 4
      _stmt.bindText(_argIndex, mode)
      _argIndex = 5
      _stmt.bindText(_argIndex, mode)
      _argIndex = 6
      _stmt.bindText(_argIndex, mode)
      _argIndex = 7
      _stmt.bindText(_argIndex, mode)
      _argIndex = 8
      _stmt.bindText(_argIndex, mode)
    }
    // Writes to any listed table invalidate this source. Every table the query reads must be
    // listed, including file_association, which only the subqueries touch.
    return object : LimitOffsetPagingSource<ImportItemRow>(_rawQuery, __db, *arrayOf(
        "file_association",
        "media_file",
        "image_analysis",
        "file_duplicate",
        "receipt",
        "document_analysis",
        "file_metadata"
    )) {
      override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // limitOffsetQuery adds the paging bounds to the SQL but reuses the binding function
        // above, so the same eight values are bound before stepping.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        // The statement is closed even when a row conversion throws.
        try {
          val _result: MutableList<ImportItemRow> = mutableListOf()
          while (_stmt.step()) {
            _result.add(__entityStatementConverter_comPrinefenEzledgerDataLocalImportItemRow(_stmt))
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Pages imported, undeleted IMAGE rows that are not receipts and carry no watermark evidence
   * from the listed sources, filtered by mode. Recognised modes are DUPLICATE, MANUAL, ALL,
   * AVAILABLE, PHOTO, SCREENSHOT and OTHER; any other value matches no branch and gives an empty
   * source. MANUAL and AVAILABLE split the rows on the same needs-manual test, and AVAILABLE also
   * drops rows in an active duplicate state. OTHER accepts PHOTO and SCREENSHOT as well, so it
   * covers both of those modes. In DUPLICATE mode, rows sort by group key, then by the raw
   * image_analysis state: PREFERRED or KEEP first, then PENDING_REVIEW, then the rest. In every
   * mode the final sort is newest import first, with id as the tie-break.
   */
  public override fun pagingImages(mode: String): PagingSource<Int, ImportItemRow> {
    // Duplicate state resolves in this order: an image_analysis state among PENDING_REVIEW,
    // PREFERRED, KEEP or DISCARDED wins, then such a file_duplicate state, then any other
    // non-NOT_CHECKED image_analysis state, else the file_duplicate state or NOT_CHECKED. For
    // example, ia NOT_CHECKED with fd KEEP gives KEEP. The group key is the first non-empty value
    // among ia.duplicateGroupKey, fd.duplicateGroupKey, ia.contentHash and fd.contentHash, else
    // ''. This resolution is written out in full in the SELECT, in the group subquery and in five
    // mode branches, so a change to it must be made in every copy. effectiveDate treats 0 as
    // missing and falls back to discoveredAt; for example, exifTakenAt 0 with createdAt set yields
    // createdAt. The group subquery drops an image when a PREFERRED or KEEP member of its
    // duplicate group is a receipt-like document or has a receipt not marked NOT_RECEIPT. The "<>
    // ''" guard stops files with no key from all matching one another through the shared empty
    // string.
    val _rawStatement: RoomRawQuery = RoomRawQuery("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
          -- Confirmed watermarks have one canonical primary location. The legacy
          -- image/photo projection also excludes them so a Room/Paging path cannot leak the same
          -- file back into Photo after Watermark confirmation.
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we_photo
              WHERE we_photo.mediaId=m.id AND we_photo.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
          AND NOT EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId = gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId = gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId = gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId = gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId = gm.id AND gr.reviewState != 'NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') <> ''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')
                    = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (
                    COALESCE(gma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE')
                    OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    OR gr.id IS NOT NULL
                )
          )
          AND (
            (? = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'MANUAL' AND COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT')
            OR (? = 'ALL' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT')
            OR (? = 'AVAILABLE' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND (COALESCE(da.needsManual,0) = 0 OR COALESCE(da.userCorrected,0) = 1 OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')))
            OR (? = 'PHOTO' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'PHOTO' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'SCREENSHOT' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'SCREENSHOT' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'OTHER' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') IN ('PHOTO','SCREENSHOT','OTHER','UNCLASSIFIED') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN ? = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') ELSE '' END ASC,
            CASE WHEN ? = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            m.importedAt DESC, m.id DESC
    """) { _stmt: SQLiteStatement ->
      // Every placeholder in the query takes the same mode value.
      var _argIndex: Int = 1
      // Indexes 1 to 7 feed the seven mode branches of the WHERE clause in order, and 8 and 9 feed
      // the two ORDER BY cases. Adding or removing a placeholder in the SQL means this list must
      // change to match.
      _stmt.bindText(_argIndex, mode)
      _argIndex = 2
      _stmt.bindText(_argIndex, mode)
      _argIndex = 3
      _stmt.bindText(_argIndex, mode)
      _argIndex = 4
      _stmt.bindText(_argIndex, mode)
      _argIndex = 5
      _stmt.bindText(_argIndex, mode)
      _argIndex = 6
      _stmt.bindText(_argIndex, mode)
      _argIndex = 7
      _stmt.bindText(_argIndex, mode)
      _argIndex = 8
      _stmt.bindText(_argIndex, mode)
      _argIndex = 9
      _stmt.bindText(_argIndex, mode)
    }
    // This list names every table the query reads, including those used only in subqueries, such
    // as watermark_evidence and material_attribute. Keep it in step with the SQL so that a write
    // to any of these tables reaches the paging source.
    return ImportItemRowPagingSource(_rawStatement, this, __db, arrayOf("file_association","media_file",
        "receipt","image_analysis","file_duplicate","document_analysis","file_metadata","watermark_evidence",
        "material_attribute"))
  }

  /**
   * Pages the import queue, newest queue number first. The inner join on import_queue_number
   * leaves out any media that has no queue number. Receipt, PDF, Word and Excel files are included
   * along with images.
   */
  public override fun pagingImportedPhysicalQueue(): PagingSource<Int, ImportItemRow> {
    // Receipts marked NOT_RECEIPT are not joined, so those rows come back with null receipt
    // fields. The association counts and the first-association columns consider only media that
    // are imported and not deleted. The category falls through receipt subject, then user
    // category, then material category, skipping empty strings, and defaults to OTHER.
    // effectiveDate here tries importedAt before discoveredAt. Rows are skipped when their path
    // lies under the listed backup or download folders, or their name starts with
    // expense_association_. This query has no placeholders, so nothing is bound.
    val _rawStatement: RoomRawQuery = RoomRawQuery("""
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId
                WHERE a.receiptId = r.id AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id = aa.mediaId
                WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%'
                  AND aam.isDeleted = 0 AND aam.isImported = 1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy, '') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), NULLIF(ma.categoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0),
                NULLIF(m.sourceCreatedAt,0), NULLIF(m.importedAt,0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        JOIN import_queue_number iqn ON iqn.mediaId = m.id
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
        ORDER BY iqn.queueNumber DESC
    """)
    // Keep this list in step with every table the SQL reads, including file_association, which
    // appears only in subqueries.
    return ImportItemRowPagingSource(_rawStatement, this, __db, arrayOf("file_association",
        "media_file","import_queue_number","receipt","document_analysis","material_attribute","image_analysis",
        "file_duplicate","file_metadata"))
  }

  /*
   * Room queries for MediaDao. Each paging source reloads when one of the tables it names changes.
   */

  /**
   * Paged list of imported files outside the listed kinds. Ordering repeats the effectiveDate
   * expression instead of naming the alias, so a change to one must be made to both.
   */
  public override fun pagingOther(): PagingSource<Int, ImportItemRow> {
    // Only imported, non-deleted files whose kind is none of the ten listed kinds appear. Receipts
    // are joined without a reviewState filter, so NOT_RECEIPT rows still fill the receipt columns.
    // Missing analysis or metadata rows yield defaults: needsManual 0, documentType 'UNKNOWN', and
    // an empty or null userCategoryCode becomes 'OTHER'. effectiveDate skips zero timestamps:
    // exifTakenAt 0 and createdAt 1700 give 1700, and discoveredAt is used as it stands when all
    // the others are 0 or null.
    val __sql: String =
        """
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            (SELECT ia.imageCategory FROM image_analysis ia WHERE ia.mediaId = m.id) AS imageCategory,
            (SELECT ia.duplicateState FROM image_analysis ia WHERE ia.mediaId = m.id) AS duplicateState,
            (SELECT ia.duplicateGroupKey FROM image_analysis ia WHERE ia.mediaId = m.id) AS duplicateGroupKey,
            COALESCE((SELECT ia.timestampWatermarkLikely FROM image_analysis ia WHERE ia.mediaId = m.id), 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind NOT IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        ORDER BY COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) DESC, m.id DESC
    """
    val _statement: RoomRawQuery = RoomRawQuery(__sql)
    return object : LimitOffsetPagingSource<ImportItemRow>(_statement, __db, "file_association", "media_file", "image_analysis", "receipt", "document_analysis",
        "file_metadata") {
      // The wrapped query carries LIMIT/OFFSET plus this query's own bindings, which here are
      // none. The statement is closed in finally even when reading a row throws.
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> =
          performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          __readImportItemRows(_stmt)
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Paged WATERMARK or DUPLICATE list. state picks the list and subtype filters DUPLICATE only;
   * 'ALL' keeps every duplicate.
   */
  public override fun pagingSpecialImports(
    state: String,
    subtype: String,
  ): PagingSource<Int, ImportItemRow> {
    // A row passes only when state is 'WATERMARK' or 'DUPLICATE'; any other state gives an empty
    // page. Subtype narrows only the DUPLICATE list, because placeholder 3 makes the subtype
    // clause true for every other state. An image with LOCAL_SPATIAL_OCR, USER or CLOUD_AI
    // watermark evidence is kept out of DUPLICATE, so it never shows in both lists. duplicateState
    // prefers a review state from image_analysis over one from file_duplicate: ia NOT_CHECKED with
    // fd DISCARDED gives DISCARDED, and ia KEEP with fd DISCARDED gives KEEP.
    val __sql: String =
        """
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual,0) AS needsManual,
            COALESCE(da.manualReasonMask,0) AS manualReasonMask,
            COALESCE(da.userCorrected,0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType,'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject,''), NULLIF(da.userCategoryCode,''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory,'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely,0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(r.receiptDate,0),NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN file_metadata fm ON fm.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            (?='WATERMARK'
                AND m.kind='IMAGE'
                -- Only confirmed evidence is Watermark truth. Every confirmed watermark
                -- has Watermark as its protected primary UI location, even if the image is also a
                -- hidden duplicate. Manual type edits cannot release a verified watermark.
                AND EXISTS (
                    SELECT 1 FROM watermark_evidence we
                    WHERE we.mediaId=m.id
                      AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                )
                -- Screenshot hard guard: automatic OCR/Cloud watermark evidence cannot
                -- move a known screenshot into Watermark. USER evidence/override remains authoritative.
                AND (COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                     OR COALESCE(ma.materialTypeOverride,'')='WATERMARK'
                     OR EXISTS (SELECT 1 FROM watermark_evidence weu WHERE weu.mediaId=m.id AND weu.source='USER'))
            )
            OR (?='DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'DISCARDED'
                AND NOT (
                    m.kind='IMAGE' AND EXISTS (
                        SELECT 1 FROM watermark_evidence we2
                        WHERE we2.mediaId=m.id
                          AND we2.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                    )
                )
            )
          )
          AND (
            ? != 'DUPLICATE' OR ? = 'ALL'
            OR (?='RECEIPT' AND r.id IS NOT NULL)
            OR (?='BILL' AND COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT'))
            OR (?='QUOTE' AND COALESCE(da.documentType,'UNKNOWN')='QUOTE')
            OR (?='SCREENSHOT' AND m.kind='IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED')='SCREENSHOT')
            OR (?='PHOTO' AND m.kind IN ('IMAGE','RECEIPT') AND r.id IS NULL
                AND COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE','RECEIPT'))
            OR (?='VIDEO' AND m.kind='VIDEO')
            OR (?='PDF' AND m.kind='PDF')
            OR (?='WORD' AND m.kind='WORD')
            OR (?='EXCEL' AND m.kind='EXCEL')
            OR (?='OTHER' AND m.kind NOT IN ('IMAGE','RECEIPT','VIDEO','PDF','WORD','EXCEL'))
          )
        ORDER BY effectiveDate DESC, m.id DESC
    """
    // Placeholders 1-3 take the state, 4-14 the subtype.
    val _statement: RoomRawQuery = RoomRawQuery(__sql) {
        // Binding is positional, so where each ? sits in the SQL decides its value: 1 is the
        // WATERMARK test, 2 the DUPLICATE test, 3 the DUPLICATE guard, 4 ALL, and 5-14 RECEIPT,
        // BILL, QUOTE, SCREENSHOT, PHOTO, VIDEO, PDF, WORD, EXCEL, OTHER. Adding or moving a ?
        // here or in the count query means renumbering both binding blocks the same way.
        _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        _stmt.bindText(_argIndex, state)
        _argIndex = 4
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 5
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 6
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 7
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 8
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 9
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 10
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 11
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 12
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 13
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 14
        _stmt.bindText(_argIndex, subtype)
    }
    // The source is invalidated when any listed table changes. Every table the SQL reads must be
    // listed, including those read only in subqueries such as watermark_evidence and
    // file_association, or the list stops refreshing after edits there.
    return object : LimitOffsetPagingSource<ImportItemRow>(_statement, __db, "file_association", "media_file", "receipt", "document_analysis", "image_analysis",
        "file_duplicate", "file_metadata", "material_attribute", "watermark_evidence") {
      /**
       * The LIMIT/OFFSET query wraps the SQL above, and invoking the binding function applies the
       * same 14 values to it. Without that call every ? stays NULL, each state comparison fails
       * and every page comes back empty. performSuspending runs on a read-only connection without
       * opening a transaction.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> =
          performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          __readImportItemRows(_stmt)
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Live row count for the same state and subtype filter as pagingSpecialImports. It emits again
   * on each change to a watched table.
   */
  public override fun observeSpecialImportCount(state: String, subtype: String):
      Flow<Int> {
    // This WHERE clause must match pagingSpecialImports word for word, or the count shown beside a
    // list disagrees with the rows it pages. The selected columns are left out because only the
    // filter affects the count.
    val _sql: String = """
        SELECT COUNT(*)
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            (?='WATERMARK'
                AND m.kind='IMAGE'
                -- Only confirmed evidence is Watermark truth. Every confirmed watermark
                -- has Watermark as its protected primary UI location, even if the image is also a
                -- hidden duplicate. Manual type edits cannot release a verified watermark.
                AND EXISTS (
                    SELECT 1 FROM watermark_evidence we
                    WHERE we.mediaId=m.id
                      AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                )
                -- Screenshot hard guard: automatic OCR/Cloud watermark evidence cannot
                -- move a known screenshot into Watermark. USER evidence/override remains authoritative.
                AND (COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                     OR COALESCE(ma.materialTypeOverride,'')='WATERMARK'
                     OR EXISTS (SELECT 1 FROM watermark_evidence weu WHERE weu.mediaId=m.id AND weu.source='USER'))
            )
            OR (?='DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'DISCARDED'
                AND NOT (
                    m.kind='IMAGE' AND EXISTS (
                        SELECT 1 FROM watermark_evidence we2
                        WHERE we2.mediaId=m.id
                          AND we2.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                    )
                )
            )
          )
          AND (
            ? != 'DUPLICATE' OR ? = 'ALL'
            OR (?='RECEIPT' AND r.id IS NOT NULL)
            OR (?='BILL' AND COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT'))
            OR (?='QUOTE' AND COALESCE(da.documentType,'UNKNOWN')='QUOTE')
            OR (?='SCREENSHOT' AND m.kind='IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED')='SCREENSHOT')
            OR (?='PHOTO' AND m.kind IN ('IMAGE','RECEIPT') AND r.id IS NULL
                AND COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE','RECEIPT'))
            OR (?='VIDEO' AND m.kind='VIDEO')
            OR (?='PDF' AND m.kind='PDF')
            OR (?='WORD' AND m.kind='WORD')
            OR (?='EXCEL' AND m.kind='EXCEL')
            OR (?='OTHER' AND m.kind NOT IN ('IMAGE','RECEIPT','VIDEO','PDF','WORD','EXCEL'))
          )
    """
    // The count is re-queried when any of these tables changes. file_association and file_metadata
    // are absent because the count SQL does not read them. A table added to the filter must be
    // added here too.
    return createFlow(__db, false, arrayOf("media_file", "receipt", "document_analysis", "image_analysis", "file_duplicate",
        "material_attribute", "watermark_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        _stmt.bindText(_argIndex, state)
        _argIndex = 4
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 5
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 6
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 7
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 8
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 9
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 10
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 11
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 12
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 13
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 14
        _stmt.bindText(_argIndex, subtype)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch only covers a step that returns
        // no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Media-file queries that read rows filtered by kind, candidate state and OCR state,
  // and map each row to MediaFileEntity.

  /**
   * Newest imported, non-deleted files of one kind, capped at limit rows, as a live stream.
   */
  override fun observeRecentByKind(kind: MediaKind, limit: Int): Flow<List<MediaFileEntity>> {
    // id DESC breaks ties between rows with equal sourceCreatedAt, so the order is stable across
    // runs and re-emissions. In SQLite a negative LIMIT means no upper bound, and a LIMIT of 0
    // yields an empty list.
    val _sql: String = """
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = ?
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT ?
    """
    // Re-runs the query and emits a new list whenever the media_file table is invalidated by a
    // write through this database. The first list is emitted when collection starts. The false
    // flag means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indices are 1-based and follow the order of the ? placeholders: the kind text
        // first, then the limit. Swapping them would compare kind with a number and limit by text.
        var _argIndex: Int = 1
        val _tmp: String = __roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name once per query run, because SELECT * returns them in table
        // order, which can change with the schema. A missing column makes this throw before any
        // row is read.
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
        // When no row matches, an empty list is returned, never null.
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
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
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
          // importSessionId is the only column read here that may be NULL. The isNull check is
          // needed because getLong on a NULL column gives 0, which would look like a real id.
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          // The REAL column is read as a double and narrowed to Float, so digits beyond Float
          // precision are dropped. For example, 0.123456789 becomes about 0.12345679.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Integer columns come back as Long. toInt() keeps only the low 32 bits, so a stored
          // value above Int.MAX_VALUE would wrap to a different number.
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_3)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          // Flags are stored as integers, and any non-zero value counts as true. For example, 2
          // maps to true and only 0 maps to false.
          _tmpManualKindOverride = _tmp_4 != 0
          val _tmpIsImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_5 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          // The WHERE clause only admits isDeleted = 0 and isImported = 1. Every returned entity
          // therefore has isDeleted false and isImported true.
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
          // Arguments are positional and must follow MediaFileEntity's constructor order exactly.
          // Many neighbours share a type (String, Long, Boolean), so a reordered field would still
          // compile and silently put values in the wrong properties.
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when binding, a converter or
        // the row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Newest imported, non-deleted images in the given candidate state, capped at limit rows.
   */
  override suspend fun getImagesByCandidateState(state: CandidateState, limit: Int):
      List<MediaFileEntity> {
    // The kind filter is a fixed text literal, so a row matches only if its stored kind text
    // equals 'IMAGE' exactly. Only candidateState and the limit are bound.
    val _sql: String = """
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE' AND candidateState = ?
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT ?
    """
    // A one-shot, read-only suspending query with no transaction. Unlike the Flow variant, later
    // changes to media_file are not observed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __roomConverters.fromCandidateState(state)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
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
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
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
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_3)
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
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest imported, non-deleted receipts in the given OCR state, capped at limit rows.
   */
  override suspend fun getReceiptsByOcrState(state: OcrState, limit: Int): List<MediaFileEntity> {
    // A row matches only if its stored kind text equals 'RECEIPT' exactly. The OCR state and the
    // limit are the bound values.
    val _sql: String = """
        SELECT * FROM media_file
        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'RECEIPT' AND ocrState = ?
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT ?
    """
    // Same read-only, non-transactional single read as getImagesByCandidateState.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __roomConverters.fromOcrState(state)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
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
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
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
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_3)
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
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Room implementation of MediaDao: reads media file rows from a connection and
  // serves the count and paged queries for selectable media objects.

  override fun observeSelectableObjectCount(): Flow<Int> {
    // This filter must stay the same, clause for clause, as the one in
    // observeSelectableObjectPage, so that the count equals the total number of rows the pages can
    // return.
    val _sql: String =
        """
        SELECT COUNT(*) FROM media_file
        WHERE isDeleted=0 AND isImported=1 AND sourceState!='MISSING'
          AND kind!='RECEIPT'
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState!='NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState='DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState='DISCARDED')
    
        """.trimIndent()
    // The table list decides when this flow re-queries: a write to any of these tables emits a
    // fresh count. It must name every table the SQL reads, or a change to an omitted table leaves
    // the count stale. The false argument runs the read outside a transaction.
    return createFlow(__db, false, arrayOf("media_file", "receipt", "image_analysis",
        "material_attribute", "document_analysis", "file_duplicate"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY returns exactly one row, so the 0 branch is reached only if
        // the step yields nothing.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is narrowed from Long to Int with toInt, which keeps only the low 32 bits of
          // a larger value.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  override fun observeSelectableObjectPage(limit: Int, offset: Int): Flow<List<MediaFileEntity>> {
    // id DESC breaks ties between rows with equal sourceCreatedAt, so successive offsets neither
    // repeat nor skip rows. With limit 20 and offset 40 the query returns the 41st through 60th
    // matching rows.
    val _sql: String =
        """
        SELECT * FROM media_file
        WHERE isDeleted=0 AND isImported=1 AND sourceState!='MISSING'
          AND kind!='RECEIPT'
          AND id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState!='NOT_RECEIPT')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType='RECEIPT')
          AND id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState='DISCARDED')
          AND id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState='DISCARDED')
        ORDER BY sourceCreatedAt DESC, id DESC
        LIMIT ? OFFSET ?
    
        """.trimIndent()
    // Same six tables as the count flow, so the page and the count re-emit on the same writes.
    return createFlow(__db, false, arrayOf("media_file", "receipt", "image_analysis",
        "material_attribute", "document_analysis", "file_duplicate"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter indexes are 1-based and follow placeholder order in the SQL: 1 is LIMIT and 2
        // is OFFSET. In SQLite a negative limit means no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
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
        // Each row is mapped exactly as in getReceiptsByOcrStateQuery, with the same null handling
        // and the same Boolean and narrowing rules.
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
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        // The block runs again on every re-query, so each emission prepares and closes its own
        // statement.
        _stmt.close()
      }
    })
  }

  // Generated Room DAO implementation for media files.
  // These queries select media files eligible for receipt association,
  // including the paging source, the id lookups and the nearby-candidate query with its row mapping.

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
    // The table names passed here are the ones whose writes invalidate this paging source. Any
    // table added to the query must also be listed, or the list will not refresh when that table
    // changes.
    return object : LimitOffsetPagingSource<MediaFileEntity>(_rawQuery, __db, "media_file", "receipt",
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

  public override suspend fun countNearbyAssociationCandidateDependencies(
    from: Long,
    to: Long,
    center: Long,
    excludeMediaId: Long,
    priorityFloor: Int,
    limit: Int,
  ): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM (
        |            SELECT m.id FROM media_file m
        |            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        |            WHERE m.isDeleted = 0 AND m.isImported = 1
        |              AND m.kind IN ('IMAGE','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')
        |              AND m.candidateState != 'LIKELY_RECEIPT'
        |              AND COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) BETWEEN ? AND ?
        |              AND m.id != ?
        |              AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
        |              AND m.id NOT IN (SELECT mediaId FROM monetary_queue)
        |              AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory IN ('RECEIPT','SCREENSHOT'))
        |              AND NOT (m.kind = 'IMAGE' AND (
        |                  LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshots/%'
        |                  OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE 'screenshots/%'
        |                  OR LOWER(REPLACE(m.relativePath, '\', '/')) LIKE '%/screenshot/%'
        |                  OR LOWER(m.displayName) LIKE 'screenshot%'
        |                  OR LOWER(m.displayName) LIKE 'screen_shot%'
        |                  OR LOWER(m.displayName) LIKE 'screen-shot%'
        |              ))
        |              AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
        |              AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
        |              AND m.id NOT IN (
        |                  SELECT mediaId FROM document_analysis
        |                  WHERE LOWER(COALESCE(localVisualLabels,'')) LIKE '%ui-shell%'
        |                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%screen-capture%'
        |                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%app-ui%'
        |                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%chat-ui%'
        |                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%browser-ui%'
        |                     OR LOWER(COALESCE(localVisualLabels,'')) LIKE '%system-ui%'
        |              )
        |              AND m.id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        |              AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        |              AND EXISTS (
        |                  SELECT 1 FROM processing_task pt
        |                  WHERE pt.mediaId = m.id
        |                    AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT')
        |                    AND pt.state IN ('PENDING','RUNNING')
        |                    AND (
        |                        pt.priority >= ?
        |                        OR (
        |                            pt.taskType = 'OCR'
        |                            AND EXISTS (
        |                                SELECT 1 FROM document_analysis daRisk
        |                                WHERE daRisk.mediaId = m.id
        |                                  AND COALESCE(daRisk.documentType,'UNKNOWN') IN ('UNKNOWN','PERSONAL_PHOTO','OTHER')
        |                                  AND (
        |                                      LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%receipt%'
        |                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%document%'
        |                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%paper%'
        |                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%form%'
        |                                      OR LOWER(COALESCE(daRisk.localVisualLabels,'')) LIKE '%barcode%'
        |                                  )
        |                            )
        |                        )
        |                    )
        |              )
        |            ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - ?) ASC, m.id DESC
        |            LIMIT ?
        |        )
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = 3
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, priorityFloor.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, center)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findNearbyReceiptSourceCandidates(
    from: Long,
    to: Long,
    center: Long,
    excludeMediaId: Long,
    limit: Int,
  ): List<MediaFileEntity> {
    val _sql: String = """
        |
        |        SELECT DISTINCT m.* FROM media_file m
        |        JOIN receipt r ON r.sourceMediaId = m.id
        |        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        |        WHERE m.isDeleted = 0 AND m.isImported = 1
        |          AND r.reviewState != 'NOT_RECEIPT'
        |          AND COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) BETWEEN ? AND ?
        |          AND m.id != ?
        |          AND m.id NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        |          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
        |        ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - ?) ASC, m.id DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = 3
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, center)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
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
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findNearbyObjects(
    from: Long,
    to: Long,
    center: Long,
    receiptId: Long,
    limit: Int,
  ): List<MediaFileEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM media_file
        |        WHERE isDeleted = 0 AND isImported = 1 AND kind = 'IMAGE'
        |          AND sourceCreatedAt BETWEEN ? AND ?
        |          AND id NOT IN (SELECT sourceMediaId FROM receipt)
        |          AND id NOT IN (SELECT mediaId FROM file_association WHERE status = 'CONFIRMED' AND receiptId = ?)
        |          AND id NOT IN (
        |              SELECT mediaId FROM file_duplicate
        |              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
        |          )
        |          AND id NOT IN (
        |              SELECT mediaId FROM image_analysis
        |              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
        |          )
        |        ORDER BY ABS(sourceCreatedAt - ?) ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        _argIndex = 3
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, center)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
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
          _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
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

  // Reads media_file rows into MediaFileEntity values for the lookups of MediaDao.

  /**
   * Fetches rows whose id is in ids, in one query. Rows with isDeleted set are still returned,
   * unlike pagingSearch and observeById. No ORDER BY is given, so result order need not follow ids
   * order. A duplicate id yields its row only once.
   */
  public override suspend fun getByIds(ids: List<Long>): List<MediaFileEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM media_file WHERE id IN (")
    val _inputSize: Int = ids.size
    // One "?" per id, so ids [7, 9] gives "... WHERE id IN (?,?)". An empty list leaves "IN ()",
    // which SQLite accepts and which matches no rows, so the result is an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The connection is taken read-only and outside a transaction, as the block only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind indexes start at 1, so the first id goes to slot 1 and the n-th id to slot
        // n. This must match the placeholder count above.
        var _argIndex: Int = 1
        for (_item in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Each index is looked up once per statement, not once per row. A column missing from the
        // SELECT * result throws here before any row is read. Renaming a column in the table
        // without updating these names fails at this point.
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
        // Each step() moves to the next matching row and returns false after the last one, so no
        // matches gives an empty list.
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
          // candidateState, kind and ocrState are stored as text and mapped by RoomConverters.
          // What an unknown string maps to is decided there, not here.
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_1)
          val _tmpCandidateScore: Float
          // The stored REAL is read as a Double and narrowed to Float, so precision beyond Float
          // is lost. For example, 0.1 read back compares equal to 0.1f, not to 0.1.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Int columns are read as Long and cut with toInt(), which keeps the low 32 bits. A
          // stored value outside the Int range wraps, so 4294967297 becomes 1.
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
          // Booleans are stored as integers, and any nonzero value reads as true. So 1 and 2 give
          // true and only 0 gives false.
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
          // sourceState stays a raw String with no converter, so any text stored there passes
          // through unchanged.
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_6 != 0
          // Arguments are positional and must follow the MediaFileEntity constructor order. Many
          // neighbours share a type (String, Long, Int, Boolean), so reordering entity fields
          // would silently put values in the wrong properties rather than fail to compile.
          _item_1 = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item_1)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a converter or column lookup throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Pages the imported, non-deleted rows whose displayName contains query, newest sourceCreatedAt
   * first.
   */
  public override fun pagingSearch(query: String): PagingSource<Int, MediaFileEntity> {
    // The query text is wrapped as '%' || ? || '%'. So "rec" matches "Receipt.jpg", since SQLite
    // LIKE ignores ASCII case by default. Any % or _ inside query acts as a wildcard, and an empty
    // query matches every row that passes the other filters.
    val _sql: String =
        "SELECT * FROM media_file WHERE isDeleted = 0 AND isImported = 1 AND displayName LIKE '%' || ? || '%' ORDER BY sourceCreatedAt DESC"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      // query is bound as text rather than spliced into the SQL, so quotes in it cannot alter the
      // statement.
      _stmt.bindText(_argIndex, query)
    }
    // Naming media_file makes the paging source invalidate when that table changes, so loaded
    // pages refresh after writes.
    return object : LimitOffsetPagingSource<MediaFileEntity>(_rawQuery, __db, "media_file") {
      /**
       * limitOffsetQuery is the search query with LIMIT and OFFSET for the page being loaded.
       * itemCount is not needed to build the rows.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<MediaFileEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The binding function must run before step(), or the search placeholder and the page
        // bounds would be unbound when the page is read.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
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
            _item = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Emits the row for id, or null when it is absent or soft-deleted. The flow re-queries whenever
   * media_file is invalidated, so a row that becomes deleted later turns into a null emission.
   */
  public override fun observeById(id: Long): Flow<MediaFileEntity?> {
    // LIMIT 1 stops after the first match, as only one row is mapped.
    val _sql: String = "SELECT * FROM media_file WHERE id = ? AND isDeleted = 0 LIMIT 1"
    // The second argument is false, so each re-query runs without a transaction. The table list
    // names what triggers a re-query, and a change to any other table does not.
    return createFlow(__db, false, arrayOf("media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
        val _result: MediaFileEntity?
        if (_stmt.step()) {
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
          _result = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one summary per change to the listed tables. PHOTO excludes camera photos whose
   * duplicate group has a PREFERRED or KEEP member that looks like a receipt, bill or quote. BILL
   * and QUOTE also take any row whose group has a PREFERRED or KEEP member of that type. RECEIPT
   * rows are never matched by the plain type test, and any media with watermark evidence from
   * LOCAL_SPATIAL_OCR, USER or CLOUD_AI is dropped.
   */
  override fun observeMaterialSummary(materialType: String): Flow<MaterialTypeSummary> {
    // Aggregate query with no GROUP BY, so it returns exactly one row even when nothing matches;
    // COALESCE turns the NULL sums of an empty set into 0. Rows whose duplicateState is
    // PENDING_REVIEW, PREFERRED, KEEP or DISCARDED count only toward duplicateCount and are left
    // out of every other total.
    val _sql: String = """
        SELECT COALESCE(SUM(CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END),0) AS itemCount,
               COALESCE(SUM(CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN q.amountMinor ELSE 0 END),0) AS amountMinor,
               COUNT(DISTINCT CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND TRIM(q.seller) != '' THEN q.seller END) AS sellerCount,
               COALESCE(SUM(CASE
                   WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                    AND (q.needsManual = 0 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                    AND (q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                   THEN 1 ELSE 0 END),0) AS availableCount,
               COALESCE(SUM(CASE
                   WHEN q.duplicateState IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END),0) AS duplicateCount,
               COALESCE(SUM(CASE
                   WHEN q.needsManual = 1 AND q.userCorrected = 0 AND q.manualReviewedAt = 0
                    AND q.manualReviewResolvedBy NOT IN ('AI','USER')
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS manualCount,
               COALESCE(SUM(CASE
                   WHEN q.materialType IN ('BILL','QUOTE') AND q.associationCount = 0
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS waitingAssociationCount,
               COALESCE(SUM(CASE
                   WHEN q.materialType IN ('BILL','QUOTE') AND q.associationCount > 0
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS linkedCount
        FROM (
            SELECT
                m.id AS media_id,
                COALESCE(NULLIF(ps.sourceType,''), CASE
                    WHEN m.kind = 'IMAGE' AND (
                        COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
                        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
                        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
                        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
                        OR LOWER(COALESCE(m.displayName,'')) LIKE 'screenshot%'
                    ) THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'CAMERA_PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE') THEN 'DOCUMENT'
                    ELSE 'OTHER'
                END) AS physicalSourceType,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT'
                    THEN COALESCE(r.amountMinor,0) ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,
                COALESCE(NULLIF(ma.seller,''), NULLIF(r.vendor,''), '') AS seller,
                CASE WHEN r.id IS NOT NULL THEN
                    (SELECT COUNT(*) FROM file_association fa WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED')
                ELSE
                    (SELECT COUNT(*) FROM file_association fa2 WHERE fa2.mediaId = m.id AND fa2.status = 'CONFIRMED') +
                    CASE WHEN mlc.sourceReceiptId IS NOT NULL OR mlc.projectId IS NOT NULL OR mlc.customerId IS NOT NULL OR mlc.eventId IS NOT NULL OR mlc.journalId IS NOT NULL THEN 1 ELSE 0 END
                END AS associationCount,
                COALESCE(da.needsManual,0) AS needsManual,
                CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
                COALESCE(ma.manualReviewedAt,0) AS manualReviewedAt,
                COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
                MIN(100, MAX(0, COALESCE(NULLIF(da.classificationConfidence,0), NULLIF(da.cloudConfidence,0), NULLIF(da.confidence,0), NULLIF(m.ocrAccuracy,0), CAST(m.candidateScore * 100 AS INTEGER), 0))) AS confidence,
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END AS duplicateState,
                COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1
        ) q
        WHERE (
            (? = 'SCREENSHOT' AND q.physicalSourceType = 'SCREENSHOT')
            OR (? = 'PHOTO' AND q.physicalSourceType = 'CAMERA_PHOTO' AND q.materialType NOT IN ('RECEIPT','BILL','QUOTE')
                AND NOT EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND (
                      COALESCE(gma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE')
                      OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                      OR gr.id IS NOT NULL
                  )
            ))
            OR (? NOT IN ('SCREENSHOT','PHOTO') AND q.materialType = ? AND q.materialType != 'RECEIPT')
            OR (? IN ('BILL','QUOTE') AND EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND CASE
                      WHEN COALESCE(gma.materialTypeOverride,'')!='' THEN gma.materialTypeOverride
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                      WHEN COALESCE(gda.documentType,'UNKNOWN')='QUOTE' THEN 'QUOTE'
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                      WHEN gr.id IS NOT NULL THEN 'RECEIPT'
                      ELSE 'OTHER' END = ?
            ))
        )
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we
              WHERE we.mediaId=q.media_id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
    """
    // Every table the query reads must be listed, including file_association, which only the
    // correlated subqueries use; a table missing from this list would not make the flow re-emit
    // when it changes.
    return createFlow(__db, false, arrayOf("file_association","media_file","receipt","document_analysis","image_analysis","file_duplicate","material_attribute","media_link_context","pipeline_state","watermark_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // All six placeholders take the same materialType, in text order: the SCREENSHOT test, the
        // PHOTO test, the NOT IN test, q.materialType = ?, the BILL/QUOTE test, and the material
        // type compared inside the last EXISTS. Any placeholder added to the SQL needs its own
        // bind here, or later indexes shift.
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 2
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 3
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 4
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 5
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 6
        _stmt.bindText(_argIndex, materialType)
        val _columnIndexOfItemCount: Int = 0
        val _columnIndexOfAmountMinor: Int = 1
        val _columnIndexOfSellerCount: Int = 2
        val _columnIndexOfAvailableCount: Int = 3
        val _columnIndexOfDuplicateCount: Int = 4
        val _columnIndexOfManualCount: Int = 5
        val _columnIndexOfWaitingAssociationCount: Int = 6
        val _columnIndexOfLinkedCount: Int = 7
        val _result: MaterialTypeSummary
        if (_stmt.step()) {
          val _tmpItemCount: Int
          // Counts are narrowed to Int. amountMinor stays Long because it is a sum of minor units.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpSellerCount: Int
          _tmpSellerCount = _stmt.getLong(_columnIndexOfSellerCount).toInt()
          val _tmpAvailableCount: Int
          _tmpAvailableCount = _stmt.getLong(_columnIndexOfAvailableCount).toInt()
          val _tmpDuplicateCount: Int
          _tmpDuplicateCount = _stmt.getLong(_columnIndexOfDuplicateCount).toInt()
          val _tmpManualCount: Int
          _tmpManualCount = _stmt.getLong(_columnIndexOfManualCount).toInt()
          val _tmpWaitingAssociationCount: Int
          _tmpWaitingAssociationCount = _stmt.getLong(_columnIndexOfWaitingAssociationCount).toInt()
          val _tmpLinkedCount: Int
          _tmpLinkedCount = _stmt.getLong(_columnIndexOfLinkedCount).toInt()
          _result = MaterialTypeSummary(_tmpItemCount,_tmpAmountMinor,_tmpSellerCount,_tmpAvailableCount,_tmpDuplicateCount,_tmpManualCount,_tmpWaitingAssociationCount,_tmpLinkedCount)
        } else {
          // Unreachable for this aggregate query, which always yields one row.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.prinefen.ezledger.`data`.local.MaterialTypeSummary'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun observeCategoryFiles(): Flow<List<CategoryFileRow>> {
    val _sql: String = CATEGORY_FILES_SQL
    return createFlow(__db, false, arrayOf("media_file", "receipt", "document_analysis", "image_analysis", "file_duplicate", "file_metadata", "material_attribute")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<CategoryFileRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CategoryFileRow(
            mediaId = _stmt.getLong(0),
            uri = _stmt.getText(1),
            displayName = _stmt.getText(2),
            kind = __roomConverters.toMediaKind(_stmt.getText(3)),
            materialType = _stmt.getText(4),
            eventDate = _stmt.getLong(5),
            sizeBytes = _stmt.getLong(6),
            amountMinor = _stmt.getLong(7),
            currency = if (_stmt.isNull(8)) null else _stmt.getText(8),
            // No table stores a privacy level, so every file reads as NORMAL.
            privacyLevel = PrivacyLevel.NORMAL,
            businessCategoryCode = _stmt.getText(9),
            documentType = __roomConverters.toDocumentType(_stmt.getText(10)),
            localVisualLabels = _stmt.getText(11),
            duplicateState = __roomConverters.toDuplicateState(_stmt.getText(12)),
          ))
        }
        _result
      }
    }
  }

  /**
   * Sets the file's uri without touching sourceUri. The isDeleted = 0 filter makes this a no-op
   * for deleted rows.
   */
  override suspend fun updateMaterializedUriUnfenced(
    id: Long,
    localUri: String,
    sizeBytes: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n        UPDATE media_file SET uri = ?, sizeBytes = ?\n        WHERE id = ? AND isDeleted = 0\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, localUri)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun refreshScannedSourceUnfenced(
    id: Long,
    sourceStableId: String,
    sourceUri: String,
    displayName: String,
    mimeType: String,
    kind: MediaKind,
    sizeBytes: Long,
    sourceCreatedAt: Long,
    relativePath: String,
    seenAt: Long,
    scanId: Long,
    trackedByScan: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        UPDATE media_file SET
            uri = CASE WHEN sourceUri = '' OR uri = sourceUri THEN ? ELSE uri END,
            sourceUri = ?,
            sourceStableId = ?,
            displayName = ?,
            mimeType = ?,
            kind = ?,
            sizeBytes = ?,
            sourceCreatedAt = ?,
            relativePath = ?,
            lastSeenAt = ?,
            lastSeenScanId = ?,
            missingSince = 0,
            missingScanCount = 0,
            sourceState = 'ACTIVE',
            trackedByScan = CASE WHEN trackedByScan = 1 OR ? = 1 THEN 1 ELSE 0 END,
            importSessionId = CASE WHEN isImported = 0 THEN ? ELSE importSessionId END,
            isDeleted = 0
        WHERE id = ?
    """
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Indexes 1 and 2 both take sourceUri: one is the candidate new uri and the other the new
      // sourceUri.
      _stmt.bindText(_argIndex, sourceUri)
      _argIndex = 2
      _stmt.bindText(_argIndex, sourceUri)
      _argIndex = 3
      _stmt.bindText(_argIndex, sourceStableId)
      _argIndex = 4
      _stmt.bindText(_argIndex, displayName)
      _argIndex = 5
      _stmt.bindText(_argIndex, mimeType)
      _argIndex = 6
      // kind is stored as the converter's text form, which must match the strings the summary
      // query compares against, such as 'IMAGE' and 'PDF'.
      val _tmp: String = __roomConverters.fromMediaKind(kind)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 7
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 8
      _stmt.bindLong(_argIndex, sourceCreatedAt)
      _argIndex = 9
      _stmt.bindText(_argIndex, relativePath)
      _argIndex = 10
      _stmt.bindLong(_argIndex, seenAt)
      _argIndex = 11
      _stmt.bindLong(_argIndex, scanId)
      _argIndex = 12
      val _tmp_1: Int = if (trackedByScan) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      // The scan id is bound twice, once as lastSeenScanId and once as the importSessionId for
      // rows not yet imported.
      _argIndex = 13
      _stmt.bindLong(_argIndex, scanId)
      _argIndex = 14
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the scan refresh, uri is replaced unconditionally, and neither isDeleted nor
   * lastSeenScanId is changed.
   */
  override suspend fun activateChangedSourceUnfenced(
    id: Long,
    sourceUri: String,
    sizeBytes: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET uri = ?, sizeBytes = ?, sourceState = 'ACTIVE', missingSince = 0, missingScanCount = 0, lastSeenAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceUri)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes inside a transaction. `now` fills two slots: the first missing time and lastSeenAt. A
   * missingSince of 0 means "not missing yet", so an earlier timestamp is kept once set.
   */
  public override suspend fun markSnapshotOnlyUnfenced(id: Long, now: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET
        |            sourceState = 'SNAPSHOT_ONLY',
        |            missingSince = CASE WHEN missingSince = 0 THEN ? ELSE missingSince END,
        |            missingScanCount = missingScanCount + 1,
        |            lastSeenAt = ?
        |        WHERE id = ? AND isDeleted = 0
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same update as markSnapshotOnlyUnfenced, with a different state. Each call adds 1 to
   * missingScanCount, so repeated calls keep counting. Returns 0 for a deleted or unknown id.
   */
  public override suspend fun markSourceMissingByIdUnfenced(id: Long, now: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET
        |            sourceState = 'MISSING',
        |            missingSince = CASE WHEN missingSince = 0 THEN ? ELSE missingSince END,
        |            missingScanCount = missingScanCount + 1,
        |            lastSeenAt = ?
        |        WHERE id = ? AND isDeleted = 0
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      // The change count is per connection. It must be read right after this step, before another
      // write on the connection replaces it.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks only scan-tracked rows with a stable id that this scan did not see and that were last
   * seen before the generation started. For example, with generationStartedAt 1000, a row seen at
   * 1200 by an earlier scan is kept. lastSeenAt is left unchanged.
   */
  public override suspend fun markUnseenMediaStoreSourcesMissingUnfenced(
    scanId: Long,
    now: Long,
    generationStartedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET
        |            sourceState = 'MISSING',
        |            missingSince = CASE WHEN missingSince = 0 THEN ? ELSE missingSince END,
        |            missingScanCount = missingScanCount + 1
        |        WHERE isDeleted = 0 AND trackedByScan = 1 AND sourceStableId != ''
        |          AND lastSeenScanId != ?
        |          AND lastSeenAt < ?
        |          AND (sourceUri LIKE 'content://%' OR sourceUri LIKE 'file://%')
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, scanId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, generationStartedAt)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Hard delete, unlike markDeletedByIdsUnfenced. Placeholders match ids.size, and each id takes
   * one bound parameter, so SQLite's bound-parameter limit caps the list length.
   */
  public override suspend fun deleteByIdsUnfenced(ids: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM media_file WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Skips deleted rows and rows already imported, so the returned count can be lower than
   * ids.size. Earlier importedAt and session values are never overwritten.
   */
  public override suspend fun markImportedByIdsUnfenced(
    ids: List<Long>,
    now: Long,
    sessionId: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        UPDATE media_file SET isImported = 1, importedAt = 
        """.trimMargin())
    _stringBuilder.append("?")
    _stringBuilder.append(""", importSessionId = """)
    _stringBuilder.append("?")
    _stringBuilder.append("""
        |
        |        WHERE isDeleted = 0 AND isImported = 0 AND id IN (""".trimMargin())
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(""")
        |    """.trimMargin())
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sessionId)
      // now and sessionId take slots 1 and 2, so ids start at 3. Three ids bind to slots 3, 4 and
      // 5.
      _argIndex = 3
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites any session already set on matching rows. Only unimported images in PENDING,
   * RUNNING or FAILED are affected.
   */
  public override suspend fun assignPendingImagesToImportSessionUnfenced(sessionId: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET importSessionId = ?
        |        WHERE isDeleted = 0 AND isImported = 0 AND kind = 'IMAGE'
        |          AND candidateState IN ('PENDING','RUNNING','FAILED')
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, sessionId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Soft delete. No isDeleted filter is applied, so rows that are already deleted still count
   * toward the returned total.
   */
  public override suspend fun markDeletedByIdsUnfenced(ids: List<Long>): Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE media_file SET isDeleted = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markClassificationFailedUnfenced(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET candidateState = 'FAILED', ocrState = 'NOT_REQUIRED' WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The isImported = 0 guard makes a repeat call return 0 and keep the first import time and
   * session. Unlike the bulk version, isDeleted is not checked.
   */
  public override suspend fun markImportedUnfenced(
    id: Long,
    now: Long,
    sessionId: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET isImported = 1, importedAt = ?, importSessionId = ? WHERE id = ? AND isImported = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sessionId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateClassificationUnfenced(
    id: Long,
    state: CandidateState,
    score: Float,
    classifierVersion: Int,
    ocrState: OcrState,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET
        |            candidateState = ?,
        |            candidateScore = ?,
        |            classifierVersion = ?,
        |            ocrState = ?
        |        WHERE id = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Enums are stored as text through the converters. A read has to use the same converters to
      // map the text back.
      val _tmp: String = __roomConverters.fromCandidateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      // The Float is widened to a double because SQLite stores only 64-bit reals.
      _stmt.bindDouble(_argIndex, score.toDouble())
      _argIndex = 3
      _stmt.bindLong(_argIndex, classifierVersion.toLong())
      _argIndex = 4
      val _tmp_1: String = __roomConverters.fromOcrState(ocrState)
      _stmt.bindText(_argIndex, _tmp_1)
      _argIndex = 5
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateOcrStateUnfenced(id: Long, state: OcrState): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET ocrState = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      val _tmp: String = __roomConverters.fromOcrState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateOcrOutcomeUnfenced(
    id: Long,
    state: OcrState,
    accuracy: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET ocrState = ?, ocrAccuracy = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      val _tmp: String = __roomConverters.fromOcrState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, accuracy.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The manualKindOverride = 0 guard leaves a user's manual choice intact. The call returns Unit,
   * so the caller cannot tell whether a row was skipped.
   */
  public override suspend fun markNotReceiptUnfenced(id: Long, accuracy: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET candidateState = 'LIKELY_NON_RECEIPT', ocrState = 'SUCCESS', ocrAccuracy = ? WHERE id = ? AND manualKindOverride = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, accuracy.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markCloudReceiptUnfenced(
    id: Long,
    score: Float,
    accuracy: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET candidateState = 'LIKELY_RECEIPT', candidateScore = ?, ocrState = 'SUCCESS', ocrAccuracy = ? WHERE id = ? AND manualKindOverride = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindDouble(_argIndex, score.toDouble())
      _argIndex = 2
      _stmt.bindLong(_argIndex, accuracy.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markCloudNonReceiptUnfenced(
    id: Long,
    score: Float,
    accuracy: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET candidateState = 'LIKELY_NON_RECEIPT', candidateScore = ?, ocrState = 'SUCCESS', ocrAccuracy = ? WHERE id = ? AND manualKindOverride = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindDouble(_argIndex, score.toDouble())
      _argIndex = 2
      _stmt.bindLong(_argIndex, accuracy.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets manualKindOverride = 1, which blocks later markNotReceipt and markCloud updates on this
   * row. ocrState goes back to PENDING.
   */
  public override suspend fun forceReceiptUnfenced(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE media_file SET isImported = 1, manualKindOverride = 1, candidateState = 'LIKELY_RECEIPT', ocrState = 'PENDING' WHERE id = ?"
    forceReceiptUnfencedLambda(_sql, id, _connection)
  }

  private fun forceReceiptUnfencedLambda(
    _sql: String,
    id: Long,
    _connection: SQLiteConnection,
  ) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs as a write inside a transaction; an id matching no row changes nothing and raises no
   * error.
   */
  public override suspend fun forceReceiptManualUnfenced(id: Long): Unit = 
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET isImported = 1, manualKindOverride = 1, candidateState = 'LIKELY_RECEIPT', ocrState = 'PENDING', importSessionId = NULL WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      // Closed in finally so the statement is released even if binding or stepping throws.
      _stmt.close()
    }
  }

  /**
   * Sets candidateScore to 1.0 and ocrAccuracy to 0, and leaves importSessionId as it is.
   */
  public override suspend fun convertReceiptToImageUnfenced(id: Long): Unit = 
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET
        |            kind = 'IMAGE',
        |            isImported = 1,
        |            manualKindOverride = 1,
        |            candidateState = 'LIKELY_NON_RECEIPT',
        |            candidateScore = 1.0,
        |            ocrState = 'NOT_REQUIRED',
        |            ocrAccuracy = 0
        |        WHERE id = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both uri and sourceUri take the new uri, and lastSeenAt takes sourceCreatedAt; scan counters
   * reset to zero and sourceState becomes ACTIVE.
   */
  public override suspend fun replaceSourceUnfenced(
    id: Long,
    uri: String,
    sourceStableId: String,
    displayName: String,
    mimeType: String,
    sizeBytes: Long,
    sourceCreatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_file SET uri = ?, sourceUri = ?, sourceStableId = ?,
        |            displayName = ?, mimeType = ?, sizeBytes = ?,
        |            sourceCreatedAt = ?, lastSeenAt = ?, lastSeenScanId = 0,
        |            missingSince = 0, missingScanCount = 0, sourceState = 'ACTIVE', trackedByScan = 0
        |        WHERE id = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uri)
      // Slot 2 is sourceUri, bound to the same uri as slot 1.
      _argIndex = 2
      _stmt.bindText(_argIndex, uri)
      _argIndex = 3
      _stmt.bindText(_argIndex, sourceStableId)
      _argIndex = 4
      _stmt.bindText(_argIndex, displayName)
      _argIndex = 5
      _stmt.bindText(_argIndex, mimeType)
      _argIndex = 6
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 7
      _stmt.bindLong(_argIndex, sourceCreatedAt)
      // Slot 8 is lastSeenAt; it is bound from sourceCreatedAt.
      _argIndex = 8
      _stmt.bindLong(_argIndex, sourceCreatedAt)
      _argIndex = 9
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only flags the row; it is not removed.
   */
  public override suspend fun softDeleteUnfenced(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET isDeleted = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun upsertFileDuplicateUnfenced(
    mediaId: Long,
    state: DuplicateState,
    groupKey: String,
    contentHash: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "INSERT INTO file_duplicate (mediaId, duplicateState, duplicateGroupKey, contentHash, updatedAt) VALUES (?, ?, ?, ?, ?) ON CONFLICT(mediaId) DO UPDATE SET duplicateState = CASE WHEN duplicateState IN ('KEEP','DISCARDED') THEN duplicateState ELSE excluded.duplicateState END, duplicateGroupKey = excluded.duplicateGroupKey, contentHash = excluded.contentHash, updatedAt = excluded.updatedAt"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, mediaId)
      _stmt.bindText(2, __roomConverters.fromDuplicateState(state))
      _stmt.bindText(3, groupKey)
      _stmt.bindText(4, contentHash)
      _stmt.bindLong(5, now)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun pagingMaterialImports(materialType: String, mode: String): PagingSource<Int, MaterialImportRow> {
    // SQLite numbers named parameters by first appearance, one slot per name however often it
    // repeats: :materialType is slot 1 and :mode is slot 2.
    val _rawQuery: RoomRawQuery = RoomRawQuery(MATERIAL_IMPORTS_SQL) { _stmt ->
      _stmt.bindText(1, materialType)
      _stmt.bindText(2, mode)
    }
    return object : LimitOffsetPagingSource<MaterialImportRow>(_rawQuery, __db, "file_association", "media_file", "receipt", "document_analysis", "image_analysis",
        "file_duplicate", "material_attribute", "media_link_context", "pipeline_state", "file_metadata", "watermark_evidence") {
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<MaterialImportRow> =
          performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          val _result: MutableList<MaterialImportRow> = mutableListOf()
          while (_stmt.step()) {
            _result.add(__entityStatementConverter_comPrinefenEzledgerDataLocalMaterialImportRow(_stmt))
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  public override suspend fun recentNearbyWatermarks(
    takenAt: Long,
    ownMediaId: Long,
    maxDeltaMs: Long,
  ): List<WatermarkEvidenceEntity> {
    val _sql: String = """
        SELECT we.* FROM watermark_evidence we
        JOIN media_file m ON m.id = we.mediaId
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND we.mediaId != ?
          AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          AND ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - ?) <= ?
        ORDER BY ABS(COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) - ?) ASC, we.mediaId DESC
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, ownMediaId)
        _stmt.bindLong(2, takenAt)
        _stmt.bindLong(3, maxDeltaMs)
        _stmt.bindLong(4, takenAt)
        val _result: MutableList<WatermarkEvidenceEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(WatermarkEvidenceEntity(
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "source")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "engine")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "confidence")).toInt(),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "text")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "dateText")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "timeText")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "locationText")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "rawText")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads the 29 media_file columns of the current row, each named prefix + field name.
  private fun __readMediaFileEntity(_stmt: SQLiteStatement, prefix: String): MediaFileEntity {
    val _importSessionIdIndex: Int = getColumnIndexOrThrow(_stmt, prefix + "importSessionId")
    return MediaFileEntity(
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "id")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "identityHash")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "fileUid")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "uri")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "displayName")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "mimeType")),
      __roomConverters.toMediaKind(_stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "kind"))),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "sizeBytes")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "sourceCreatedAt")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "discoveredAt")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "importedAt")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "relativePath")),
      if (_stmt.isNull(_importSessionIdIndex)) null else _stmt.getLong(_importSessionIdIndex),
      __roomConverters.toCandidateState(_stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "candidateState"))),
      _stmt.getDouble(getColumnIndexOrThrow(_stmt, prefix + "candidateScore")).toFloat(),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "classifierVersion")).toInt(),
      __roomConverters.toOcrState(_stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "ocrState"))),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "ocrAccuracy")).toInt(),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "manualKindOverride")) != 0L,
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "isImported")) != 0L,
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "isDeleted")) != 0L,
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "sourceStableId")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "sourceUri")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "lastSeenAt")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "lastSeenScanId")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "missingSince")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "missingScanCount")).toInt(),
      _stmt.getText(getColumnIndexOrThrow(_stmt, prefix + "sourceState")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, prefix + "trackedByScan")) != 0L,
    )
  }

  private fun __textOrNull(_stmt: SQLiteStatement, name: String): String? {
    val _index: Int = getColumnIndexOrThrow(_stmt, name)
    return if (_stmt.isNull(_index)) null else _stmt.getText(_index)
  }

  private fun __longOrNull(_stmt: SQLiteStatement, name: String): Long? {
    val _index: Int = getColumnIndexOrThrow(_stmt, name)
    return if (_stmt.isNull(_index)) null else _stmt.getLong(_index)
  }

  // The older select lists leave imageCategory, duplicateState and duplicateGroupKey NULL when the
  // media has no image_analysis row; duplicateState then reads as NOT_CHECKED, as the COALESCE of
  // the newer lists gives.
  private fun __entityStatementConverter_comPrinefenEzledgerDataLocalImportItemRow(_stmt: SQLiteStatement): ImportItemRow =
      ImportItemRow(
    __readMediaFileEntity(_stmt, "media_"),
    __longOrNull(_stmt, "receiptId"),
    __textOrNull(_stmt, "vendor"),
    __longOrNull(_stmt, "amountMinor"),
    __textOrNull(_stmt, "currency"),
    __longOrNull(_stmt, "receiptDate"),
    __textOrNull(_stmt, "reviewState")?.let { __roomConverters.toReviewState(it) },
    __longOrNull(_stmt, "newBadgeClearedAt"),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "associationCount")).toInt(),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "aiAssociationCount")).toInt(),
    __textOrNull(_stmt, "firstAssociationUri"),
    __textOrNull(_stmt, "firstAssociationName"),
    __textOrNull(_stmt, "firstAssociationKind")?.let { __roomConverters.toMediaKind(it) },
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "needsManual")) != 0L,
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "manualReasonMask")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "userCorrected")) != 0L,
    _stmt.getText(getColumnIndexOrThrow(_stmt, "manualReviewResolvedBy")),
    __roomConverters.toDocumentType(_stmt.getText(getColumnIndexOrThrow(_stmt, "documentType"))),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "primaryAccountingCategory")),
    __textOrNull(_stmt, "imageCategory")?.let { __roomConverters.toImageCategory(it) },
    __textOrNull(_stmt, "duplicateState")?.let { __roomConverters.toDuplicateState(it) } ?: DuplicateState.NOT_CHECKED,
    __textOrNull(_stmt, "duplicateGroupKey"),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")) != 0L,
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "effectiveDate")),
  )

  private fun __readImportItemRows(_stmt: SQLiteStatement): List<ImportItemRow> {
    val _result: MutableList<ImportItemRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(__entityStatementConverter_comPrinefenEzledgerDataLocalImportItemRow(_stmt))
    }
    return _result
  }

  private fun __entityStatementConverter_comPrinefenEzledgerDataLocalMaterialImportRow(_stmt: SQLiteStatement): MaterialImportRow =
      MaterialImportRow(
    __readMediaFileEntity(_stmt, "media_"),
    __longOrNull(_stmt, "receiptId"),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "physicalSourceType")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "materialType")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "amountMinor")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "currency")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "categoryCode")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "seller")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "payee")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "contacts")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "documentDate")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "fileName")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "note")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "associationCount")).toInt(),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "needsManual")) != 0L,
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "userCorrected")) != 0L,
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "manualReviewedAt")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "manualReviewResolvedBy")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "confidence")).toInt(),
    __roomConverters.toDocumentType(_stmt.getText(getColumnIndexOrThrow(_stmt, "documentType"))),
    __textOrNull(_stmt, "imageCategory")?.let { __roomConverters.toImageCategory(it) },
    __roomConverters.toDuplicateState(_stmt.getText(getColumnIndexOrThrow(_stmt, "duplicateState"))),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "duplicateGroupKey")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "effectiveDate")),
  )

  // Pages the ImportItemRow lists: the LIMIT/OFFSET query keeps the source query's bindings, and
  // each row goes through the ImportItemRow converter.
  private open class ImportItemRowPagingSource(
    query: RoomRawQuery,
    private val dao: MediaDao_Impl,
    db: RoomDatabase,
    tables: Array<String>,
  ) : LimitOffsetPagingSource<ImportItemRow>(query, db, *tables) {
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> =
        performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
      limitOffsetQuery.getBindingFunction().invoke(_stmt)
      try {
        dao.__readImportItemRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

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
        val _tmp: String = dao.__roomConverters.fromMediaKind(kind)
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
          _tmpKind = dao.__roomConverters.toMediaKind(_tmp_1)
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
          _tmpCandidateState = dao.__roomConverters.toCandidateState(_tmp_2)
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
          _tmpOcrState = dao.__roomConverters.toOcrState(_tmp_3)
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
        val _tmp: String = dao.__roomConverters.fromMediaKind(kind)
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
          _tmpKind = dao.__roomConverters.toMediaKind(_tmp_1)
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
          _tmpCandidateState = dao.__roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = dao.__roomConverters.toOcrState(_tmp_3)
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

    // Row query behind activePhysicalCandidates: binds kind, size, name, path and limit, then maps each row.
    private fun activePhysicalCandidatesQuery(
      sql: String,
      roomConverters: RoomConverters,
      kind: MediaKind,
      sizeBytes: Long,
      displayName: String,
      relativePath: String,
      limit: Int,
      connection: SQLiteConnection,
    ): List<MediaFileEntity> {
      val stmt: SQLiteStatement = connection.prepare(sql)
      var _argIndex: Int = 1
      try {
        // MediaKind is bound in its converter text form, the same form read back through
        // toMediaKind, so the comparison is made against stored text.
        val _tmp: String = roomConverters.fromMediaKind(kind)
        stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        stmt.bindLong(_argIndex, sizeBytes)
        _argIndex = 3
        stmt.bindText(_argIndex, displayName)
        _argIndex = 4
        stmt.bindText(_argIndex, relativePath)
        _argIndex = 5
        stmt.bindLong(_argIndex, limit.toLong())
        // Columns are resolved by name because SELECT * follows table order, not constructor
        // order. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(stmt, "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(stmt, "trackedByScan")
        val _result: MutableList<MediaFileEntity> = mutableListOf()
        while (stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = stmt.getText(_columnIndexOfKind)
          _tmpKind = roomConverters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = stmt.getText(_columnIndexOfRelativePath)
          // importSessionId is the only column checked for NULL, and it becomes null in the entity
          // rather than 0.
          val _tmpImportSessionId: Long?
          if (stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_2: String
          _tmp_2 = stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          // candidateScore is read as a double and narrowed to Float, so precision beyond Float is
          // dropped.
          _tmpCandidateScore = stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // toInt keeps only the low 32 bits of the stored value, so anything outside the Int
          // range wraps.
          _tmpClassifierVersion = stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = roomConverters.toOcrState(_tmp_3)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_4: Int
          // Booleans are stored as integers, and any nonzero value reads as true.
          _tmp_4 = stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp_4 != 0
          val _tmpIsImported: Boolean
          val _tmp_5: Int
          _tmp_5 = stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_5 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_6: Int
          _tmp_6 = stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_6 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_7: Int
          _tmp_7 = stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_7 != 0
          // Arguments are positional and must follow MediaFileEntity's constructor order. A
          // reordered field of the same type would receive the wrong value without any error.
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        return _result
      } finally {
        // Closing in finally releases the statement even when a bind, a converter or the entity
        // constructor throws.
        stmt.close()
      }
    }

    private fun staleMissingOrphanIdsQuery(
      sql: String,
      minMissingScans: Int,
      cutoff: Long,
      limit: Int,
      connection: SQLiteConnection,
    ): List<Long> {
      val stmt: SQLiteStatement = connection.prepare(sql)
      var _argIndex: Int = 1
      try {
        // Index 1 fills missingScanCount >= ?, index 2 fills missingSince <= ? and index 3 fills
        // LIMIT ?. For example, minMissingScans 3 and cutoff 1000 return rows missing for at least
        // three scans whose missingSince lies in 1..1000.
        stmt.bindLong(_argIndex, minMissingScans.toLong())
        _argIndex = 2
        stmt.bindLong(_argIndex, cutoff)
        _argIndex = 3
        stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (stmt.step()) {
          val _item: Long
          // The query selects only id, so column 0 is read directly without a name lookup.
          _item = stmt.getLong(0)
          _result.add(_item)
        }
        return _result
      } finally {
        stmt.close()
      }
    }

    private fun legacyMaterializedSourceRowsQuery(
      sql: String,
      legacyPrefixA: String,
      legacyPrefixB: String,
      limit: Int,
      roomConverters: RoomConverters,
      connection: SQLiteConnection,
    ): List<MediaFileEntity> {
      val stmt: SQLiteStatement = connection.prepare(sql)
      var _argIndex: Int = 1
      try {
        // Prefixes are bound exactly as given because the '%' is appended inside the SQL. Callers
        // pass the bare prefix.
        stmt.bindText(_argIndex, legacyPrefixA)
        _argIndex = 2
        stmt.bindText(_argIndex, legacyPrefixB)
        _argIndex = 3
        stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(stmt, "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(stmt, "trackedByScan")
        val _result: MutableList<MediaFileEntity> = mutableListOf()
        while (stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = stmt.getText(_columnIndexOfKind)
          _tmpKind = roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long?
          if (stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_1: String
          _tmp_1 = stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = roomConverters.toCandidateState(_tmp_1)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_2: String
          _tmp_2 = stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = roomConverters.toOcrState(_tmp_2)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_3: Int
          _tmp_3 = stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp_3 != 0
          val _tmpIsImported: Boolean
          val _tmp_4: Int
          _tmp_4 = stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_4 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_5: Int
          _tmp_5 = stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_5 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_6: Int
          _tmp_6 = stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_6 != 0
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        return _result
      } finally {
        stmt.close()
      }
    }
  }
}
