package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FileMetadataDao_Impl(
  private val __db: RoomDatabase,
) : FileMetadataDao {
  private val __insertAdapterOfFileMetadataEntity: EntityInsertAdapter<FileMetadataEntity> = object : EntityInsertAdapter<FileMetadataEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `file_metadata` (`mediaId`,`exifTakenAt`,`createdAt`,`modifiedAt`,`captureTimeSource`,`exifMake`,`exifModel`,`updatedAt`,`latitude`,`longitude`,`placeName`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FileMetadataEntity) {
      statement.bindLong(1, entity.mediaId)
      statement.bindLong(2, entity.exifTakenAt)
      statement.bindLong(3, entity.createdAt)
      statement.bindLong(4, entity.modifiedAt)
      statement.bindText(5, entity.captureTimeSource)
      statement.bindText(6, entity.exifMake)
      statement.bindText(7, entity.exifModel)
      statement.bindLong(8, entity.updatedAt)
      entity.latitude?.let { statement.bindDouble(9, it) } ?: statement.bindNull(9)
      entity.longitude?.let { statement.bindDouble(10, it) } ?: statement.bindNull(10)
      statement.bindText(11, entity.placeName)
    }
  }

  private fun __readFileMetadataEntity(_stmt: SQLiteStatement): FileMetadataEntity {
    fun index(name: String): Int = getColumnIndexOrThrow(_stmt, name)
    fun nullableDouble(name: String): Double? = index(name).let { if (_stmt.isNull(it)) null else _stmt.getDouble(it) }
    return FileMetadataEntity(
      mediaId = _stmt.getLong(index("mediaId")),
      exifTakenAt = _stmt.getLong(index("exifTakenAt")),
      createdAt = _stmt.getLong(index("createdAt")),
      modifiedAt = _stmt.getLong(index("modifiedAt")),
      captureTimeSource = _stmt.getText(index("captureTimeSource")),
      exifMake = _stmt.getText(index("exifMake")),
      exifModel = _stmt.getText(index("exifModel")),
      updatedAt = _stmt.getLong(index("updatedAt")),
      latitude = nullableDouble("latitude"),
      longitude = nullableDouble("longitude"),
      placeName = _stmt.getText(index("placeName")),
    )
  }

  public override suspend fun get(mediaId: Long): FileMetadataEntity? {
    val _sql: String = "SELECT * FROM file_metadata WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) __readFileMetadataEntity(_stmt) else null
      }
    }
  }

  public override suspend fun upsert(entity: FileMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileMetadataEntity.insert(_connection, entity)
  }

  public override suspend fun pendingPlaces(limit: Int): List<FileMetadataEntity> {
    val _sql: String = """
        SELECT fm.* FROM file_metadata fm LEFT JOIN watermark_evidence we ON we.mediaId = fm.mediaId
        WHERE fm.latitude IS NOT NULL AND fm.longitude IS NOT NULL
          AND (fm.placeName = '' OR TRIM(COALESCE(we.locationText,'')) NOT IN ('', fm.placeName))
        ORDER BY fm.mediaId ASC LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, limit.toLong())
        val _result: MutableList<FileMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readFileMetadataEntity(_stmt))
        }
        _result
      }
    }
  }

  public override suspend fun updatePlaceName(mediaId: Long, placeName: String, updatedAt: Long) {
    val _sql: String = "UPDATE file_metadata SET placeName = ?, updatedAt = ? WHERE mediaId = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, placeName)
        _stmt.bindLong(2, updatedAt)
        _stmt.bindLong(3, mediaId)
        _stmt.step()
      }
    }
  }
}
