package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CustomOptionDao_Impl(
  private val __db: RoomDatabase,
) : CustomOptionDao {
  private val __insertAdapterOfCustomOptionEntity: EntityInsertAdapter<CustomOptionEntity> = object : EntityInsertAdapter<CustomOptionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `custom_option` (`id`,`type`,`value`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CustomOptionEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.type)
      statement.bindText(3, entity.value)
      statement.bindLong(4, entity.createdAt)
    }
  }

  public override fun observeByType(type: String): Flow<List<CustomOptionEntity>> {
    val _sql: String = "SELECT * FROM custom_option WHERE type = ? ORDER BY createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("custom_option")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, type)
        val _result: MutableList<CustomOptionEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            CustomOptionEntity(
              id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
              type = _stmt.getText(getColumnIndexOrThrow(_stmt, "type")),
              value = _stmt.getText(getColumnIndexOrThrow(_stmt, "value")),
              createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
            ),
          )
        }
        _result
      }
    }
  }

  public override suspend fun insert(option: CustomOptionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomOptionEntity.insert(_connection, option)
  }
}
