package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ScanSessionDao_Impl(
  private val __db: RoomDatabase,
) : ScanSessionDao {
  private val __insertAdapterOfScanSessionEntity: EntityInsertAdapter<ScanSessionEntity> = object : EntityInsertAdapter<ScanSessionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `scan_session` (`id`,`sessionType`,`startedAt`,`finishedAt`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ScanSessionEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.sessionType)
      statement.bindLong(3, entity.startedAt)
      statement.bindLong(4, entity.finishedAt)
    }
  }

  public override suspend fun insert(session: ScanSessionEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScanSessionEntity.insertAndReturnId(_connection, session)
  }

  public override fun observeLatest(sessionType: String): Flow<ScanSessionEntity?> {
    val _sql: String = "SELECT * FROM scan_session WHERE sessionType = ? ORDER BY id DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("scan_session")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, sessionType)
        if (_stmt.step()) {
          ScanSessionEntity(
            id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
            sessionType = _stmt.getText(getColumnIndexOrThrow(_stmt, "sessionType")),
            startedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "startedAt")),
            finishedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "finishedAt")),
          )
        } else {
          null
        }
      }
    }
  }
}
