package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JournalDao_Impl(
  private val __db: RoomDatabase,
) : JournalDao {
  private fun __nullableLong(_stmt: SQLiteStatement, name: String): Long? =
      getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getLong(it) }

  public override suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity? {
    val _sql: String = "SELECT * FROM receipt_link_context WHERE receiptId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, receiptId)
        if (_stmt.step()) {
          ReceiptLinkContextEntity(
            receiptId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "receiptId")),
            projectId = __nullableLong(_stmt, "projectId"),
            customerId = __nullableLong(_stmt, "customerId"),
            eventId = __nullableLong(_stmt, "eventId"),
            journalId = __nullableLong(_stmt, "journalId"),
            activityContent = _stmt.getText(getColumnIndexOrThrow(_stmt, "activityContent")),
            journalType = _stmt.getText(getColumnIndexOrThrow(_stmt, "journalType")),
            confirmedDate = _stmt.getLong(getColumnIndexOrThrow(_stmt, "confirmedDate")),
            source = _stmt.getText(getColumnIndexOrThrow(_stmt, "source")),
            updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          )
        } else {
          null
        }
      }
    }
  }

  public override suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity? {
    val _sql: String = "SELECT * FROM media_link_context WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) {
          MediaLinkContextEntity(
            mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
            sourceReceiptId = __nullableLong(_stmt, "sourceReceiptId"),
            projectId = __nullableLong(_stmt, "projectId"),
            customerId = __nullableLong(_stmt, "customerId"),
            eventId = __nullableLong(_stmt, "eventId"),
            journalId = __nullableLong(_stmt, "journalId"),
            activityContent = _stmt.getText(getColumnIndexOrThrow(_stmt, "activityContent")),
            journalType = _stmt.getText(getColumnIndexOrThrow(_stmt, "journalType")),
            confirmedDate = _stmt.getLong(getColumnIndexOrThrow(_stmt, "confirmedDate")),
            relationType = _stmt.getText(getColumnIndexOrThrow(_stmt, "relationType")),
            source = _stmt.getText(getColumnIndexOrThrow(_stmt, "source")),
            updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          )
        } else {
          null
        }
      }
    }
  }
}
