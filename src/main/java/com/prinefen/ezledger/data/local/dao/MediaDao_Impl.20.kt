package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Room implementation of MediaDao: reads media file rows from a connection and
// serves the count and paged queries for selectable media objects.
@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "OPT_IN_USAGE", "OPT_IN_OVERRIDE", "UNNECESSARY_NOT_NULL_ASSERTION", "NON_NULL_USAGE_IN_JAVA_STUBS", "Unused"]) public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  /**
   * One converter instance is shared by every query in this DAO.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
  }

  // Runs the receipts-by-OCR-state query on the connection and maps each row to a MediaFileEntity.
  private fun getReceiptsByOcrStateQuery(
    _sql: String,
    state: OcrState,
    limit: Int,
    _connection: SQLiteConnection,
  ): List<MediaFileEntity> {
    // The statement is closed in finally, so it is released even when a bind, a column lookup or a
    // converter throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The state is bound as the string RoomConverters produces. Stored ocrState text must use
      // the same form for the comparison to match.
      val _tmp: String = __roomConverters.fromOcrState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      // Columns are looked up by name, so the column order of the SELECT does not matter. A
      // missing column throws before any row is read.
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
      // No matching rows yields an empty list, never null.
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
        // importSessionId is the only column checked for NULL. Every other column is read as a
        // non-null value.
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
        // The column is read as a Double and narrowed to Float, so digits beyond Float precision
        // are dropped.
        _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
        val _tmpClassifierVersion: Int
        // Int fields are read as Long and narrowed with toInt, which keeps only the low 32 bits.
        _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
        val _tmpOcrState: OcrState
        val _tmp_3: String
        _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
        _tmpOcrState = __roomConverters.toOcrState(_tmp_3)
        val _tmpOcrAccuracy: Int
        _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
        val _tmpManualKindOverride: Boolean
        val _tmp_4: Int
        // Booleans are stored as integers. Any nonzero value reads as true: 1 or 2 give true, and
        // only 0 gives false.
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
        // Arguments are positional and must follow the MediaFileEntity constructor order. Swapping
        // two values of the same type would still compile but put each value in the wrong field.
        _item =
            MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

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

  public companion object {
    /**
     * RoomConverters is constructed directly in this class, so no converter instances have to be
     * supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
