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

/**
 * Room DAO implementation. Every query runs through performSuspending on a connection from the
 * database, and each statement is prepared and closed within one call.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RemoveRedundantQualifierName", "UNUSED_PARAMETER"])
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  /**
   * A single converter instance per DAO maps MediaKind, CandidateState and OcrState to and from
   * their stored text.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
  }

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
  private companion object {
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
