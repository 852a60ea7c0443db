package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FileMetadataDao_Impl(
  private val __db: RoomDatabase,
) : FileMetadataDao {
  public override suspend fun get(mediaId: Long): FileMetadataEntity? {
    val _sql: String = "SELECT * FROM file_metadata WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) {
          FileMetadataEntity(
            mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
            exifTakenAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "exifTakenAt")),
            createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
            modifiedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "modifiedAt")),
            captureTimeSource = _stmt.getText(getColumnIndexOrThrow(_stmt, "captureTimeSource")),
            exifMake = _stmt.getText(getColumnIndexOrThrow(_stmt, "exifMake")),
            exifModel = _stmt.getText(getColumnIndexOrThrow(_stmt, "exifModel")),
            updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          )
        } else {
          null
        }
      }
    }
  }
}
