package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ImportQueueNumberDao_Impl(
  private val __db: RoomDatabase,
) : ImportQueueNumberDao {
  public override fun observeAll(): Flow<Map<Long, Long>> {
    val _sql: String = "SELECT mediaId, queueNumber FROM import_queue_number"
    return createFlow(__db, false, arrayOf("import_queue_number")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: LinkedHashMap<Long, Long> = LinkedHashMap()
        while (_stmt.step()) {
          _result[_stmt.getLong(0)] = _stmt.getLong(1)
        }
        _result
      }
    }
  }

  public override suspend fun assign(mediaId: Long) {
    val _sql: String = "INSERT OR IGNORE INTO import_queue_number (mediaId, queueNumber) SELECT ?, COALESCE(MAX(queueNumber), 0) + 1 FROM import_queue_number"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        _stmt.step()
      }
    }
  }
}
