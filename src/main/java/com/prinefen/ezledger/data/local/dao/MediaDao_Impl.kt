package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMediaFileEntity: EntityInsertAdapter<MediaFileEntity>

  private val __updateAdapterOfMediaFileEntity: EntityDeleteOrUpdateAdapter<MediaFileEntity>

  private val __converters: RoomConverters = RoomConverters()

  init {
    this.__db = __db
    this.__insertAdapterOfMediaFileEntity = object : EntityInsertAdapter<MediaFileEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_file` (`id`,`identityHash`,`fileUid`,`uri`,`displayName`,`mimeType`,`kind`,`sizeBytes`,`sourceCreatedAt`,`discoveredAt`,`importedAt`,`relativePath`,`importSessionId`,`candidateState`,`candidateScore`,`classifierVersion`,`ocrState`,`ocrAccuracy`,`manualKindOverride`,`isImported`,`isDeleted`,`sourceStableId`,`sourceUri`,`lastSeenAt`,`lastSeenScanId`,`missingSince`,`missingScanCount`,`sourceState`,`trackedByScan`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identityHash)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.uri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        val _tmp: String = __converters.fromMediaKind(entity.kind)
        statement.bindText(7, _tmp)
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.sourceCreatedAt)
        statement.bindLong(10, entity.discoveredAt)
        statement.bindLong(11, entity.importedAt)
        statement.bindText(12, entity.relativePath)
        val _tmpImportSessionId: Long? = entity.importSessionId
        if (_tmpImportSessionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportSessionId)
        }
        val _tmp_1: String = __converters.fromCandidateState(entity.candidateState)
        statement.bindText(14, _tmp_1)
        statement.bindDouble(15, entity.candidateScore.toDouble())
        statement.bindLong(16, entity.classifierVersion.toLong())
        val _tmp_2: String = __converters.fromOcrState(entity.ocrState)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.ocrAccuracy.toLong())
        val _tmp_3: Int = if (entity.manualKindOverride) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isImported) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        statement.bindText(22, entity.sourceStableId)
        statement.bindText(23, entity.sourceUri)
        statement.bindLong(24, entity.lastSeenAt)
        statement.bindLong(25, entity.lastSeenScanId)
        statement.bindLong(26, entity.missingSince)
        statement.bindLong(27, entity.missingScanCount.toLong())
        statement.bindText(28, entity.sourceState)
        val _tmp_6: Int = if (entity.trackedByScan) 1 else 0
        statement.bindLong(29, _tmp_6.toLong())
      }
    }
    this.__updateAdapterOfMediaFileEntity = object : EntityDeleteOrUpdateAdapter<MediaFileEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `media_file` SET `id` = ?,`identityHash` = ?,`fileUid` = ?,`uri` = ?,`displayName` = ?,`mimeType` = ?,`kind` = ?,`sizeBytes` = ?,`sourceCreatedAt` = ?,`discoveredAt` = ?,`importedAt` = ?,`relativePath` = ?,`importSessionId` = ?,`candidateState` = ?,`candidateScore` = ?,`classifierVersion` = ?,`ocrState` = ?,`ocrAccuracy` = ?,`manualKindOverride` = ?,`isImported` = ?,`isDeleted` = ?,`sourceStableId` = ?,`sourceUri` = ?,`lastSeenAt` = ?,`lastSeenScanId` = ?,`missingSince` = ?,`missingScanCount` = ?,`sourceState` = ?,`trackedByScan` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MediaFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identityHash)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.uri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        val _tmp: String = __converters.fromMediaKind(entity.kind)
        statement.bindText(7, _tmp)
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.sourceCreatedAt)
        statement.bindLong(10, entity.discoveredAt)
        statement.bindLong(11, entity.importedAt)
        statement.bindText(12, entity.relativePath)
        val _tmpImportSessionId: Long? = entity.importSessionId
        if (_tmpImportSessionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportSessionId)
        }
        val _tmp_1: String = __converters.fromCandidateState(entity.candidateState)
        statement.bindText(14, _tmp_1)
        statement.bindDouble(15, entity.candidateScore.toDouble())
        statement.bindLong(16, entity.classifierVersion.toLong())
        val _tmp_2: String = __converters.fromOcrState(entity.ocrState)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.ocrAccuracy.toLong())
        val _tmp_3: Int = if (entity.manualKindOverride) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isImported) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        statement.bindText(22, entity.sourceStableId)
        statement.bindText(23, entity.sourceUri)
        statement.bindLong(24, entity.lastSeenAt)
        statement.bindLong(25, entity.lastSeenScanId)
        statement.bindLong(26, entity.missingSince)
        statement.bindLong(27, entity.missingScanCount.toLong())
        statement.bindText(28, entity.sourceState)
        val _tmp_6: Int = if (entity.trackedByScan) 1 else 0
        statement.bindLong(29, _tmp_6.toLong())
        statement.bindLong(30, entity.id)
      }
    }
  }

  override suspend fun insertIgnoreUnfenced(items: List<MediaFileEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfMediaFileEntity.insertAndReturnIdsList(_connection, items)
    _result
  }

  override suspend fun updateUnfenced(`item`: MediaFileEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfMediaFileEntity.handle(_connection, item)
    }
  }

  override suspend fun insertIgnore(items: List<MediaFileEntity>): List<Long> =
      performInTransactionSuspending(__db) {
    super@MediaDao_Impl.insertIgnore(items)
  }

  override suspend fun update(`item`: MediaFileEntity): Unit = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.update(item)
  }

  override suspend fun updateMaterializedUri(
    id: Long,
    localUri: String,
    sizeBytes: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.updateMaterializedUri(id, localUri, sizeBytes)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
