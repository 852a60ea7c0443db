package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ImageAnalysisDao_Impl(
  private val __db: RoomDatabase,
) : ImageAnalysisDao {
  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfImageAnalysisEntity: EntityInsertAdapter<ImageAnalysisEntity> = object : EntityInsertAdapter<ImageAnalysisEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `image_analysis` (`mediaId`,`imageCategory`,`duplicateState`,`duplicateGroupKey`,`contentHash`,`timestampWatermarkLikely`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ImageAnalysisEntity) {
      statement.bindLong(1, entity.mediaId)
      statement.bindText(2, __roomConverters.fromImageCategory(entity.imageCategory))
      statement.bindText(3, __roomConverters.fromDuplicateState(entity.duplicateState))
      statement.bindText(4, entity.duplicateGroupKey)
      statement.bindText(5, entity.contentHash)
      statement.bindLong(6, if (entity.timestampWatermarkLikely) 1L else 0L)
      statement.bindLong(7, entity.updatedAt)
    }
  }

  public override suspend fun get(mediaId: Long): ImageAnalysisEntity? {
    val _sql: String = "SELECT * FROM image_analysis WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) {
          ImageAnalysisEntity(
            mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
            imageCategory = __roomConverters.toImageCategory(_stmt.getText(getColumnIndexOrThrow(_stmt, "imageCategory"))),
            duplicateState = __roomConverters.toDuplicateState(_stmt.getText(getColumnIndexOrThrow(_stmt, "duplicateState"))),
            duplicateGroupKey = _stmt.getText(getColumnIndexOrThrow(_stmt, "duplicateGroupKey")),
            contentHash = _stmt.getText(getColumnIndexOrThrow(_stmt, "contentHash")),
            timestampWatermarkLikely = _stmt.getLong(getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")) != 0L,
            updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          )
        } else {
          null
        }
      }
    }
  }

  public override suspend fun upsert(entity: ImageAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfImageAnalysisEntity.insert(_connection, entity)
  }

  public override suspend fun updateDuplicateState(mediaId: Long, state: DuplicateState, now: Long): Int =
      __updateDuplicateState("UPDATE image_analysis SET duplicateState = ?, updatedAt = ? WHERE mediaId = ?", mediaId, state, now)

  public override suspend fun updateFileDuplicateState(mediaId: Long, state: DuplicateState, now: Long): Int =
      __updateDuplicateState("UPDATE file_duplicate SET duplicateState = ?, updatedAt = ? WHERE mediaId = ?", mediaId, state, now)

  private suspend fun __updateDuplicateState(_sql: String, mediaId: Long, state: DuplicateState, now: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, __roomConverters.fromDuplicateState(state))
      _stmt.bindLong(2, now)
      _stmt.bindLong(3, mediaId)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }
}
