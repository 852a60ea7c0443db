package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WatermarkEvidenceDao_Impl(
  private val __db: RoomDatabase,
) : WatermarkEvidenceDao {
  private val __insertAdapterOfWatermarkEvidenceEntity: EntityInsertAdapter<WatermarkEvidenceEntity> = object : EntityInsertAdapter<WatermarkEvidenceEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `watermark_evidence` (`mediaId`,`source`,`engine`,`confidence`,`text`,`dateText`,`timeText`,`locationText`,`rawText`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WatermarkEvidenceEntity) {
      statement.bindLong(1, entity.mediaId)
      statement.bindText(2, entity.source)
      statement.bindText(3, entity.engine)
      statement.bindLong(4, entity.confidence.toLong())
      statement.bindText(5, entity.text)
      statement.bindText(6, entity.dateText)
      statement.bindText(7, entity.timeText)
      statement.bindText(8, entity.locationText)
      statement.bindText(9, entity.rawText)
      statement.bindLong(10, entity.updatedAt)
    }
  }

  private fun __readWatermarkEvidenceEntity(_stmt: SQLiteStatement): WatermarkEvidenceEntity {
    fun text(name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, name))
    return WatermarkEvidenceEntity(
      mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
      source = text("source"),
      engine = text("engine"),
      confidence = _stmt.getLong(getColumnIndexOrThrow(_stmt, "confidence")).toInt(),
      text = text("text"),
      dateText = text("dateText"),
      timeText = text("timeText"),
      locationText = text("locationText"),
      rawText = text("rawText"),
      updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
    )
  }

  public override suspend fun get(mediaId: Long): WatermarkEvidenceEntity? {
    val _sql: String = "SELECT * FROM watermark_evidence WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) __readWatermarkEvidenceEntity(_stmt) else null
      }
    }
  }

  public override fun observeAll(): Flow<List<WatermarkEvidenceEntity>> {
    val _sql: String = "SELECT * FROM watermark_evidence ORDER BY updatedAt DESC, mediaId DESC"
    return createFlow(__db, false, arrayOf("watermark_evidence")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<WatermarkEvidenceEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readWatermarkEvidenceEntity(_stmt))
        }
        _result
      }
    }
  }

  public override suspend fun upsert(entity: WatermarkEvidenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatermarkEvidenceEntity.insert(_connection, entity)
  }

  public override suspend fun delete(mediaId: Long) {
    val _sql: String = "DELETE FROM watermark_evidence WHERE mediaId = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        _stmt.step()
      }
    }
  }
}
