package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:filename", "ktlint:standard:function-naming", "ktlint:standard:property-naming")
public class MediaDao_Impl : MediaDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters

  private fun activateChangedSourceUnfencedLambda(
    sql: String,
    sourceUri: String,
    sizeBytes: Long,
    now: Long,
    id: Long,
    _connection: SQLiteConnection,
  ) {
    // The caller's sql must take its four placeholders in this order: sourceUri, sizeBytes, now,
    // id. SQLite placeholders start at 1.
    val _stmt: SQLiteStatement = _connection.prepare(sql)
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
      // The statement is closed even when a bind or step throws.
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
}
