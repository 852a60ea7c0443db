package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "EXTENSION_SHADOWED_BY_MEMBER")
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  /**
   * Runs as a write inside a transaction; an id matching no row changes nothing and raises no
   * error.
   */
  public override suspend fun forceReceiptManualUnfenced(id: Long): Unit = 
      performSuspending(db, false, true) { _connection ->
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
      performSuspending(db, false, true) { _connection ->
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
  ): Unit = performSuspending(db, false, true) { _connection ->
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
  public override suspend fun softDeleteUnfenced(id: Long): Unit = performSuspending(db, false, true) { _connection ->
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
