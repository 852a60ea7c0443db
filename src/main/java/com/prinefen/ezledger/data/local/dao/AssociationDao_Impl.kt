package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AssociationDao_Impl(
  __db: RoomDatabase,
) : AssociationDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfFileAssociationEntity: EntityInsertAdapter<FileAssociationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFileAssociationEntity = object : EntityInsertAdapter<FileAssociationEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `file_association` (`id`,`receiptId`,`mediaId`,`status`,`score`,`reason`,`createdAt`,`updatedAt`,`relationType`,`confirmedBy`,`createdBy`,`aiReviewStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileAssociationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.receiptId)
        statement.bindLong(3, entity.mediaId)
        val _tmp: String = __roomConverters.fromAssociationStatus(entity.status)
        statement.bindText(4, _tmp)
        statement.bindLong(5, entity.score.toLong())
        statement.bindText(6, entity.reason)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.relationType)
        statement.bindText(10, entity.confirmedBy)
        statement.bindText(11, entity.createdBy)
        statement.bindText(12, entity.aiReviewStatus)
      }
    }
  }

  public override suspend fun upsertAllUnfenced(items: List<FileAssociationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileAssociationEntity.insert(_connection, items)
  }

  public override suspend fun upsertAll(items: List<FileAssociationEntity>): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.upsertAll(items)
  }

  public override suspend fun deleteForReceipt(receiptId: Long, status: AssociationStatus): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteForReceipt(receiptId, status)
  }

  public override suspend fun deleteLocalSuggestionsForReceipt(receiptId: Long): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteLocalSuggestionsForReceipt(receiptId)
  }

  public override suspend fun deleteConfirmedMediaIds(receiptId: Long, mediaIds: List<Long>): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteConfirmedMediaIds(receiptId, mediaIds)
  }

  public override suspend fun deleteAllForReceipt(receiptId: Long): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteAllForReceipt(receiptId)
  }

  public override suspend fun deleteOtherLocalSuggestionsForMedia(mediaId: Long, keepReceiptId: Long): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteOtherLocalSuggestionsForMedia(mediaId, keepReceiptId)
  }

  public override suspend fun confirmSuggestedLocalOwner(associationId: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.confirmSuggestedLocalOwner(associationId, now)
  }

  public override suspend fun deleteWeakerLocalSuggestionsForMedia(
    mediaId: Long,
    keepReceiptId: Long,
    maxScore: Int,
  ): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteWeakerLocalSuggestionsForMedia(mediaId, keepReceiptId, maxScore)
  }

  public override suspend fun updateRelationType(
    receiptId: Long,
    mediaId: Long,
    relationType: String,
    updatedAt: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.updateRelationType(receiptId, mediaId, relationType, updatedAt)
  }

  public override suspend fun deleteByMediaId(mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteByMediaId(mediaId)
  }

  public override suspend fun deleteReceiptToReceiptLinks(): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteReceiptToReceiptLinks()
  }

  public override suspend fun deleteOne(receiptId: Long, mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteOne(receiptId, mediaId)
  }

  public override suspend fun deleteOneMachineOwned(receiptId: Long, mediaId: Long): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteOneMachineOwned(receiptId, mediaId)
  }

  public override suspend fun deleteMachineLinksByMediaId(mediaId: Long): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteMachineLinksByMediaId(mediaId)
  }

  public override suspend fun deleteUnsafeLegacyLocalAutoLinks(associationLockMask: Long): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.deleteUnsafeLegacyLocalAutoLinks(associationLockMask)
  }

  public override suspend fun demoteMachineConfirmedToSuggested(associationId: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@AssociationDao_Impl.demoteMachineConfirmedToSuggested(associationId, now)
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        if (_stmt.step()) {
          val _result: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
          _result
        } else {
          false
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOne(receiptId: Long, mediaId: Long): FileAssociationEntity? {
    val _sql: String = "SELECT * FROM file_association WHERE receiptId = ? AND mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        val _result: FileAssociationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __roomConverters.toAssociationStatus(_tmp)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String
          _tmpConfirmedBy = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String
          _tmpAiReviewStatus = _stmt.getText(_columnIndexOfAiReviewStatus)
          _result = FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmedReceiptIdsForMedia(mediaId: Long): List<Long> {
    val _sql: String = "SELECT DISTINCT receiptId FROM file_association WHERE mediaId = ? AND status = 'CONFIRMED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun competingLinksForMedia(mediaId: Long, excludeReceiptId: Long):
      List<FileAssociationEntity> {
    val _sql: String = "SELECT * FROM file_association WHERE mediaId = ? AND receiptId != ? AND status IN ('CONFIRMED','SUGGESTED') ORDER BY CASE status WHEN 'CONFIRMED' THEN 0 ELSE 1 END, score DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, excludeReceiptId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        val _result: MutableList<FileAssociationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileAssociationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __roomConverters.toAssociationStatus(_tmp)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String
          _tmpConfirmedBy = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String
          _tmpAiReviewStatus = _stmt.getText(_columnIndexOfAiReviewStatus)
          _item =
              FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmedLinksForMedia(mediaId: Long): List<FileAssociationEntity> {
    val _sql: String = "SELECT * FROM file_association WHERE mediaId = ? AND status = 'CONFIRMED' ORDER BY score DESC, updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _argIndex = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        val _result: MutableList<FileAssociationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileAssociationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __roomConverters.toAssociationStatus(_tmp)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String
          _tmpConfirmedBy = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String
          _tmpAiReviewStatus = _stmt.getText(_columnIndexOfAiReviewStatus)
          _item =
              FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ownershipLinksForMedia(mediaId: Long): List<FileAssociationEntity> {
    val _sql: String = "SELECT * FROM file_association WHERE mediaId = ? AND status IN ('CONFIRMED','SUGGESTED') ORDER BY CASE status WHEN 'CONFIRMED' THEN 0 ELSE 1 END, score DESC, updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _argIndex = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        val _result: MutableList<FileAssociationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileAssociationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __roomConverters.toAssociationStatus(_tmp)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String
          _tmpConfirmedBy = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String
          _tmpAiReviewStatus = _stmt.getText(_columnIndexOfAiReviewStatus)
          _item =
              FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun localAutoEligibleSuggestedMediaIds(limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT mediaId
        |        FROM file_association
        |        WHERE status = 'SUGGESTED'
        |          AND createdBy = 'LOCAL_RULE'
        |          AND reason LIKE '%;auto_eligible=1%'
        |        GROUP BY mediaId
        |        ORDER BY MAX(updatedAt) DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun localSuggestedMediaIds(limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT mediaId
        |        FROM file_association
        |        WHERE status = 'SUGGESTED'
        |          AND createdBy = 'LOCAL_RULE'
        |        GROUP BY mediaId
        |        ORDER BY MAX(updatedAt) DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun machineConfirmedCount(receiptId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM file_association WHERE receiptId = ? AND status = 'CONFIRMED' AND confirmedBy NOT IN ('USER','AI')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun machineConflictedMediaIds(limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT mediaId
        |        FROM file_association
        |        WHERE status = 'CONFIRMED'
        |        GROUP BY mediaId
        |        HAVING COUNT(DISTINCT receiptId) > 1
        |           AND SUM(CASE WHEN confirmedBy != 'USER' THEN 1 ELSE 0 END) > 0
        |        ORDER BY MAX(updatedAt) DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ownerReceiptIdsWithReceiptAttachments(): List<Long> {
    val _sql: String = """
        |
        |        SELECT DISTINCT a.receiptId
        |        FROM file_association a
        |        JOIN media_file m ON m.id = a.mediaId
        |        LEFT JOIN receipt childReceipt ON childReceipt.sourceMediaId = a.mediaId AND childReceipt.reviewState != 'NOT_RECEIPT'
        |        LEFT JOIN material_attribute ma ON ma.mediaId = a.mediaId
        |        LEFT JOIN document_analysis da ON da.mediaId = a.mediaId
        |        LEFT JOIN image_analysis ia ON ia.mediaId = a.mediaId
        |        WHERE childReceipt.id IS NOT NULL
        |           OR m.kind = 'RECEIPT'
        |           OR m.candidateState = 'LIKELY_RECEIPT'
        |           OR COALESCE(ma.materialTypeOverride,'') = 'RECEIPT'
        |           OR COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE')
        |           OR COALESCE(ia.imageCategory,'UNKNOWN') = 'RECEIPT'
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAssociatedMedia(receiptId: Long, status: AssociationStatus):
      Flow<List<MediaFileEntity>> {
    val _sql: String = """
        |
        |        SELECT m.* FROM media_file m
        |        JOIN file_association a ON a.mediaId = m.id
        |        WHERE a.receiptId = ? AND a.status = ? AND m.isDeleted = 0
        |          AND m.sourceState != 'MISSING'
        |          AND m.kind != 'RECEIPT'
        |          AND COALESCE(m.candidateState,'UNSCANNED') != 'LIKELY_RECEIPT'
        |          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
        |          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
        |          AND m.id NOT IN (
        |              SELECT mediaId FROM file_duplicate
        |              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
        |          )
        |          AND m.id NOT IN (
        |              SELECT mediaId FROM image_analysis
        |              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
        |          )
        |        ORDER BY a.score DESC, m.sourceCreatedAt DESC
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("media_file", "file_association", "receipt",
        "material_attribute", "document_analysis", "image_analysis", "file_duplicate")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        val _tmp: String = __roomConverters.fromAssociationStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt, "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt, "trackedByScan")
        val _result: MutableList<MediaFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_3)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp_4 != 0
          val _tmpIsImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_5 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_6 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_7 != 0
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAssociationMediaRows(receiptId: Long, status: AssociationStatus):
      Flow<List<AssociationMediaRow>> {
    val _sql: String = """
        |
        |        SELECT m.*,
        |               a.score AS associationScore,
        |               a.reason AS associationReason,
        |               a.relationType AS associationRelationType
        |        FROM media_file m
        |        JOIN file_association a ON a.mediaId = m.id
        |        WHERE a.receiptId = ? AND a.status = ? AND m.isDeleted = 0
        |          AND m.sourceState != 'MISSING'
        |          AND m.kind != 'RECEIPT'
        |          AND COALESCE(m.candidateState,'UNSCANNED') != 'LIKELY_RECEIPT'
        |          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
        |          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
        |          AND m.id NOT IN (
        |              SELECT mediaId FROM file_duplicate
        |              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
        |          )
        |          AND m.id NOT IN (
        |              SELECT mediaId FROM image_analysis
        |              WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
        |          )
        |        ORDER BY a.score DESC, m.sourceCreatedAt DESC
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("media_file", "file_association", "receipt",
        "material_attribute", "document_analysis", "image_analysis", "file_duplicate")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        val _tmp: String = __roomConverters.fromAssociationStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt, "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt, "trackedByScan")
        val _columnIndexOfAssociationScore: Int = getColumnIndexOrThrow(_stmt, "associationScore")
        val _columnIndexOfAssociationReason: Int = getColumnIndexOrThrow(_stmt, "associationReason")
        val _columnIndexOfAssociationRelationType: Int = getColumnIndexOrThrow(_stmt, "associationRelationType")
        val _result: MutableList<AssociationMediaRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssociationMediaRow
          val _tmpAssociationScore: Int
          _tmpAssociationScore = _stmt.getLong(_columnIndexOfAssociationScore).toInt()
          val _tmpAssociationReason: String
          _tmpAssociationReason = _stmt.getText(_columnIndexOfAssociationReason)
          val _tmpAssociationRelationType: String
          _tmpAssociationRelationType = _stmt.getText(_columnIndexOfAssociationRelationType)
          val _tmpMedia: MediaFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_2)
          val _tmpCandidateScore: Float
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_3)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          _tmpManualKindOverride = _tmp_4 != 0
          val _tmpIsImported: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_5 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_6 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_7 != 0
          _tmpMedia =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _item =
              AssociationMediaRow(_tmpMedia,_tmpAssociationScore,_tmpAssociationReason,_tmpAssociationRelationType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmedCount(receiptId: Long): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM file_association a
        |        JOIN media_file m ON m.id = a.mediaId
        |        WHERE a.receiptId = ? AND a.status = 'CONFIRMED'
        |          AND m.isDeleted = 0 AND m.sourceState != 'MISSING'
        |          AND m.kind != 'RECEIPT'
        |          AND COALESCE(m.candidateState,'UNSCANNED') != 'LIKELY_RECEIPT'
        |          AND m.id NOT IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM material_attribute WHERE materialTypeOverride = 'RECEIPT')
        |          AND m.id NOT IN (SELECT mediaId FROM document_analysis WHERE documentType IN ('RECEIPT','INVOICE'))
        |          AND m.id NOT IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'RECEIPT')
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unsafeLegacyLocalAutoSourceIds(associationLockMask: Long):
      List<Long> {
    val _sql: String = """
        |
        |        SELECT DISTINCT r.sourceMediaId
        |        FROM file_association a
        |        JOIN receipt r ON r.id = a.receiptId
        |        LEFT JOIN document_analysis da ON da.mediaId = r.sourceMediaId
        |        WHERE (
        |                (a.status = 'CONFIRMED' AND a.reason IN ('LOCAL_OCR_AUTO:TIME_NEAR','LOCAL_OCR_AUTO:TIME_AND_CONTENT'))
        |                OR (a.status = 'SUGGESTED' AND a.reason IN ('TIME_NEAR','TIME_AND_CONTENT'))
        |              )
        |          AND COALESCE(da.userCorrected, 0) = 0
        |          AND (COALESCE(da.userAiLockMask, 0) & ?) = 0
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, associationLockMask)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCompletedAssociationCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(DISTINCT a.receiptId) FROM file_association a JOIN receipt r ON r.id = a.receiptId WHERE a.status = 'CONFIRMED' AND r.reviewState = 'COMPLETED'"
    return createFlow(__db, false, arrayOf("file_association", "receipt")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForReceipt(receiptId: Long): List<FileAssociationEntity> {
    val _sql: String = "SELECT * FROM file_association WHERE receiptId = ? ORDER BY status DESC, score DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _argIndex = 1
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        val _result: MutableList<FileAssociationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileAssociationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __roomConverters.toAssociationStatus(_tmp)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String
          _tmpConfirmedBy = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String
          _tmpAiReviewStatus = _stmt.getText(_columnIndexOfAiReviewStatus)
          _item =
              FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun machineConfirmedLinks(limit: Int): List<FileAssociationEntity> {
    val _sql: String = "SELECT * FROM file_association WHERE status='CONFIRMED' AND confirmedBy != 'USER' ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _argIndex = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        val _result: MutableList<FileAssociationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileAssociationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __roomConverters.toAssociationStatus(_tmp)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String
          _tmpConfirmedBy = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String
          _tmpAiReviewStatus = _stmt.getText(_columnIndexOfAiReviewStatus)
          _item =
              FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMediaIds(receiptId: Long, status: AssociationStatus): Flow<List<Long>> {
    val _sql: String = "SELECT mediaId FROM file_association WHERE receiptId = ? AND status = ?"
    return createFlow(__db, false, arrayOf("file_association")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        val _tmp: String = __roomConverters.fromAssociationStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForReceiptUnfenced(receiptId: Long, status: AssociationStatus): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND status = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        val _tmp: String = __roomConverters.fromAssociationStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLocalSuggestionsForReceiptUnfenced(receiptId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteConfirmedMediaIdsUnfenced(receiptId: Long, mediaIds: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM file_association WHERE receiptId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND status = 'CONFIRMED' AND mediaId IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForReceiptUnfenced(receiptId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOtherLocalSuggestionsForMediaUnfenced(mediaId: Long,
      keepReceiptId: Long): Int {
    val _sql: String = """
        |
        |        DELETE FROM file_association
        |        WHERE mediaId = ?
        |          AND receiptId != ?
        |          AND status = 'SUGGESTED'
        |          AND createdBy = 'LOCAL_RULE'
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, keepReceiptId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmSuggestedLocalOwnerUnfenced(associationId: Long, now: Long): Int {
    val _sql: String = """
        |
        |        UPDATE file_association SET
        |            status = 'CONFIRMED', confirmedBy = 'LOCAL_RULE', createdBy = 'LOCAL_RULE',
        |            aiReviewStatus = 'LOCAL_CONFIRMED', updatedAt = ?,
        |            reason = CASE WHEN reason LIKE 'LOCAL_AUTO_CONFIRMED:%' THEN reason ELSE 'LOCAL_AUTO_CONFIRMED:' || reason END
        |        WHERE id = ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, associationId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWeakerLocalSuggestionsForMediaUnfenced(
    mediaId: Long,
    keepReceiptId: Long,
    maxScore: Int,
  ): Int {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ? AND receiptId != ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE' AND score <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, keepReceiptId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, maxScore.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateRelationTypeUnfenced(
    receiptId: Long,
    mediaId: Long,
    relationType: String,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "UPDATE file_association SET relationType = ?, updatedAt = ? WHERE receiptId = ? AND mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, relationType)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByMediaIdUnfenced(mediaId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteReceiptToReceiptLinksUnfenced(): Int {
    val _sql: String = """
        |
        |        DELETE FROM file_association
        |        WHERE mediaId IN (
        |            SELECT m.id
        |            FROM media_file m
        |            LEFT JOIN receipt childReceipt ON childReceipt.sourceMediaId = m.id AND childReceipt.reviewState != 'NOT_RECEIPT'
        |            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        |            LEFT JOIN document_analysis da ON da.mediaId = m.id
        |            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |            WHERE childReceipt.id IS NOT NULL
        |               OR m.kind = 'RECEIPT'
        |               OR m.candidateState = 'LIKELY_RECEIPT'
        |               OR COALESCE(ma.materialTypeOverride,'') = 'RECEIPT'
        |               OR COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE')
        |               OR COALESCE(ia.imageCategory,'UNKNOWN') = 'RECEIPT'
        |        )
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOneUnfenced(receiptId: Long, mediaId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMachineOwnedForReceiptUnfenced(receiptId: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND confirmedBy != 'USER'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOneMachineOwnedUnfenced(receiptId: Long, mediaId: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND mediaId = ? AND confirmedBy != 'USER'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMachineLinksByMediaIdUnfenced(mediaId: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ? AND confirmedBy != 'USER'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUnsafeLegacyLocalAutoLinksUnfenced(associationLockMask: Long): Int {
    val _sql: String = """
        |
        |        DELETE FROM file_association
        |        WHERE id IN (
        |            SELECT a.id
        |            FROM file_association a
        |            JOIN receipt r ON r.id = a.receiptId
        |            LEFT JOIN document_analysis da ON da.mediaId = r.sourceMediaId
        |            WHERE (
        |                    (a.status = 'CONFIRMED' AND a.reason IN ('LOCAL_OCR_AUTO:TIME_NEAR','LOCAL_OCR_AUTO:TIME_AND_CONTENT'))
        |                    OR (a.status = 'SUGGESTED' AND a.reason IN ('TIME_NEAR','TIME_AND_CONTENT'))
        |                  )
        |              AND COALESCE(da.userCorrected, 0) = 0
        |              AND (COALESCE(da.userAiLockMask, 0) & ?) = 0
        |        )
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, associationLockMask)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun demoteMachineConfirmedToSuggestedUnfenced(associationId: Long, now: Long): Int {
    val _sql: String = """
        |
        |        UPDATE file_association
        |        SET status='SUGGESTED',
        |            confirmedBy='',
        |            createdBy='LOCAL_RULE',
        |            aiReviewStatus='LOCAL_REVALIDATED',
        |            updatedAt=?,
        |            reason=CASE WHEN reason LIKE '%REVALIDATED_TO_SUGGESTED:%' THEN reason ELSE 'REVALIDATED_TO_SUGGESTED:' || reason END
        |        WHERE id=?
        |          AND status='CONFIRMED'
        |          AND confirmedBy!='USER'
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, associationId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
