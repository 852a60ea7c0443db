package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DocumentAnalysisDao_Impl(
  private val __db: RoomDatabase,
) : DocumentAnalysisDao {
  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfDocumentAnalysisEntity: EntityInsertAdapter<DocumentAnalysisEntity> = object : EntityInsertAdapter<DocumentAnalysisEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `document_analysis` (`mediaId`,`documentType`,`contentType`,`classificationSource`,`classificationConfidence`,`cloudConfidence`,`confidence`,`userCorrected`,`userConfirmed`,`needsManual`,`manualReasonMask`,`manualReviewResolvedBy`,`userAiLockMask`,`userCategoryCode`,`businessCategoryCode`,`primaryAccountingCategory`,`localVisualLabels`,`extractedText`,`parseState`,`mediaFingerprint`,`status`,`failureReason`,`completedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DocumentAnalysisEntity) {
      statement.bindLong(1, entity.mediaId)
      statement.bindText(2, __roomConverters.fromDocumentType(entity.documentType))
      statement.bindText(3, __roomConverters.fromDocumentContentType(entity.contentType))
      statement.bindText(4, __roomConverters.fromClassificationSource(entity.classificationSource))
      statement.bindLong(5, entity.classificationConfidence.toLong())
      statement.bindLong(6, entity.cloudConfidence.toLong())
      statement.bindLong(7, entity.confidence.toLong())
      statement.bindLong(8, if (entity.userCorrected) 1L else 0L)
      statement.bindLong(9, if (entity.userConfirmed) 1L else 0L)
      statement.bindLong(10, if (entity.needsManual) 1L else 0L)
      statement.bindLong(11, entity.manualReasonMask)
      statement.bindText(12, entity.manualReviewResolvedBy)
      statement.bindLong(13, entity.userAiLockMask)
      statement.bindText(14, entity.userCategoryCode)
      statement.bindText(15, entity.businessCategoryCode)
      statement.bindText(16, entity.primaryAccountingCategory)
      statement.bindText(17, entity.localVisualLabels)
      statement.bindText(18, entity.extractedText)
      statement.bindText(19, __roomConverters.fromOcrState(entity.parseState))
      statement.bindText(20, entity.mediaFingerprint)
      statement.bindText(21, __roomConverters.fromAnalysisStatus(entity.status))
      statement.bindText(22, entity.failureReason)
      statement.bindLong(23, entity.completedAt)
      statement.bindLong(24, entity.updatedAt)
    }
  }

  private fun __readDocumentAnalysisEntity(_stmt: SQLiteStatement): DocumentAnalysisEntity {
    fun long(name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, name))
    fun text(name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, name))
    return DocumentAnalysisEntity(
      mediaId = long("mediaId"),
      documentType = __roomConverters.toDocumentType(text("documentType")),
      contentType = __roomConverters.toDocumentContentType(text("contentType")),
      classificationSource = __roomConverters.toClassificationSource(text("classificationSource")),
      classificationConfidence = long("classificationConfidence").toInt(),
      cloudConfidence = long("cloudConfidence").toInt(),
      confidence = long("confidence").toInt(),
      userCorrected = long("userCorrected") != 0L,
      userConfirmed = long("userConfirmed") != 0L,
      needsManual = long("needsManual") != 0L,
      manualReasonMask = long("manualReasonMask"),
      manualReviewResolvedBy = text("manualReviewResolvedBy"),
      userAiLockMask = long("userAiLockMask"),
      userCategoryCode = text("userCategoryCode"),
      businessCategoryCode = text("businessCategoryCode"),
      primaryAccountingCategory = text("primaryAccountingCategory"),
      localVisualLabels = text("localVisualLabels"),
      extractedText = text("extractedText"),
      parseState = __roomConverters.toOcrState(text("parseState")),
      mediaFingerprint = text("mediaFingerprint"),
      status = __roomConverters.toAnalysisStatus(text("status")),
      failureReason = text("failureReason"),
      completedAt = long("completedAt"),
      updatedAt = long("updatedAt"),
    )
  }

  public override suspend fun get(mediaId: Long): DocumentAnalysisEntity? {
    val _sql: String = "SELECT * FROM document_analysis WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) __readDocumentAnalysisEntity(_stmt) else null
      }
    }
  }

  public override fun observe(mediaId: Long): Flow<DocumentAnalysisEntity?> {
    val _sql: String = "SELECT * FROM document_analysis WHERE mediaId = ?"
    return createFlow(__db, false, arrayOf("document_analysis")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) __readDocumentAnalysisEntity(_stmt) else null
      }
    }
  }

  public override suspend fun upsert(entity: DocumentAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentAnalysisEntity.insert(_connection, entity)
  }
}
