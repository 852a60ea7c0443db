package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.ReceiptContextRow
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReceiptDao_Impl(
  private val __db: RoomDatabase,
) : ReceiptDao {
  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfReceiptEntity: EntityInsertAdapter<ReceiptEntity> = object : EntityInsertAdapter<ReceiptEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `receipt` (`id`,`sourceMediaId`,`receiptDate`,`vendor`,`amountMinor`,`currency`,`subject`,`reviewState`,`ocrText`,`receiptNumber`,`taxMinor`,`subtotalMinor`,`paymentMethod`,`cardLast4`,`invoiceNumber`,`createdAt`,`updatedAt`,`completedAt`,`newBadgeClearedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ReceiptEntity) {
      __bindReceiptEntity(statement, entity)
    }
  }

  private val __updateAdapterOfReceiptEntity: EntityDeleteOrUpdateAdapter<ReceiptEntity> = object : EntityDeleteOrUpdateAdapter<ReceiptEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `receipt` SET `id` = ?,`sourceMediaId` = ?,`receiptDate` = ?,`vendor` = ?,`amountMinor` = ?,`currency` = ?,`subject` = ?,`reviewState` = ?,`ocrText` = ?,`receiptNumber` = ?,`taxMinor` = ?,`subtotalMinor` = ?,`paymentMethod` = ?,`cardLast4` = ?,`invoiceNumber` = ?,`createdAt` = ?,`updatedAt` = ?,`completedAt` = ?,`newBadgeClearedAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ReceiptEntity) {
      __bindReceiptEntity(statement, entity)
      statement.bindLong(20, entity.id)
    }
  }

  private fun __bindReceiptEntity(statement: SQLiteStatement, entity: ReceiptEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.sourceMediaId)
    statement.bindLong(3, entity.receiptDate)
    statement.bindText(4, entity.vendor)
    statement.bindLong(5, entity.amountMinor)
    statement.bindText(6, entity.currency)
    statement.bindText(7, entity.subject)
    statement.bindText(8, __roomConverters.fromReviewState(entity.reviewState))
    statement.bindText(9, entity.ocrText)
    statement.bindText(10, entity.receiptNumber)
    __bindNullableLong(statement, 11, entity.taxMinor)
    __bindNullableLong(statement, 12, entity.subtotalMinor)
    __bindNullableText(statement, 13, entity.paymentMethod)
    __bindNullableText(statement, 14, entity.cardLast4)
    __bindNullableText(statement, 15, entity.invoiceNumber)
    statement.bindLong(16, entity.createdAt)
    statement.bindLong(17, entity.updatedAt)
    __bindNullableLong(statement, 18, entity.completedAt)
    __bindNullableLong(statement, 19, entity.newBadgeClearedAt)
  }

  private fun __bindNullableLong(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) statement.bindNull(index) else statement.bindLong(index, value)
  }

  private fun __bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  private fun __readReceiptEntity(_stmt: SQLiteStatement): ReceiptEntity {
    fun long(name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, name))
    fun text(name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, name))
    fun nullableLong(name: String): Long? = getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getLong(it) }
    fun nullableText(name: String): String? = getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    return ReceiptEntity(
      id = long("id"),
      sourceMediaId = long("sourceMediaId"),
      receiptDate = long("receiptDate"),
      vendor = text("vendor"),
      amountMinor = long("amountMinor"),
      currency = text("currency"),
      subject = text("subject"),
      reviewState = __roomConverters.toReviewState(text("reviewState")),
      ocrText = text("ocrText"),
      receiptNumber = text("receiptNumber"),
      taxMinor = nullableLong("taxMinor"),
      subtotalMinor = nullableLong("subtotalMinor"),
      paymentMethod = nullableText("paymentMethod"),
      cardLast4 = nullableText("cardLast4"),
      invoiceNumber = nullableText("invoiceNumber"),
      createdAt = long("createdAt"),
      updatedAt = long("updatedAt"),
      completedAt = nullableLong("completedAt"),
      newBadgeClearedAt = nullableLong("newBadgeClearedAt"),
    )
  }

  // Runs one write statement after bind has set its arguments; returns the changed row count.
  private suspend fun __execute(_sql: String, bind: (SQLiteStatement) -> Unit): Int = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      bind(_stmt)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  // "?" for each id of the list, in place of the marker.
  private fun __expandList(_sql: String, size: Int): String {
    val _stringBuilder: StringBuilder = StringBuilder()
    appendPlaceholders(_stringBuilder, size)
    return _sql.replace("(:list)", "($_stringBuilder)")
  }

  private suspend fun __readIds(_sql: String, bind: (SQLiteStatement) -> Unit): List<Long> = performSuspending(__db, true, false) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      bind(_stmt)
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getLong(0))
      }
      _result
    }
  }

  public override suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean {
    val _sql: String =
        "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        for (_base: Int in intArrayOf(0, 4)) {
          _stmt.bindText(_base + 1, queue)
          _stmt.bindLong(_base + 2, taskId)
          _stmt.bindText(_base + 3, token)
          _stmt.bindLong(_base + 4, now)
        }
        _stmt.step() && _stmt.getLong(0) != 0L
      }
    }
  }

  public override suspend fun getBySourceMediaId(mediaId: Long): ReceiptEntity? {
    val _sql: String = "SELECT * FROM receipt WHERE sourceMediaId = ? ORDER BY id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) __readReceiptEntity(_stmt) else null
      }
    }
  }

  public override fun observeRecent(limit: Int): Flow<List<ReceiptEntity>> {
    val _sql: String = "SELECT r.* FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 ORDER BY r.receiptDate DESC, r.id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("receipt", "media_file")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, limit.toLong())
        val _result: MutableList<ReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readReceiptEntity(_stmt))
        }
        _result
      }
    }
  }

  public override fun observeById(id: Long): Flow<ReceiptEntity?> {
    val _sql: String = "SELECT * FROM receipt WHERE id = ?"
    return createFlow(__db, false, arrayOf("receipt")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, id)
        if (_stmt.step()) __readReceiptEntity(_stmt) else null
      }
    }
  }

  public override fun pagingFiltered(words: String, filter: String, monthStart: Long, nextMonthStart: Long): PagingSource<Int, ReceiptListRow> =
      __pagingListRows(RoomRawQuery(ReceiptListSql.FILTERED) { _stmt ->
    _stmt.bindText(1, words)
    _stmt.bindText(2, filter)
    _stmt.bindLong(3, monthStart)
    _stmt.bindLong(4, nextMonthStart)
  })

  public override fun pagingSemantic(
    words: String,
    vendor: String,
    fromDate: Long,
    toDate: Long,
    minAmount: Long?,
    maxAmount: Long?,
    paymentMethod: String,
  ): PagingSource<Int, ReceiptListRow> = __pagingListRows(RoomRawQuery(ReceiptListSql.SEMANTIC) { _stmt ->
    _stmt.bindText(1, words)
    _stmt.bindText(2, vendor)
    _stmt.bindLong(3, fromDate)
    _stmt.bindLong(4, toDate)
    __bindNullableLong(_stmt, 5, minAmount)
    __bindNullableLong(_stmt, 6, maxAmount)
    _stmt.bindText(7, paymentMethod)
  })

  // Pages the rows of a receipt list query; writes to any table it reads refresh the loaded pages.
  private fun __pagingListRows(_rawQuery: RoomRawQuery): PagingSource<Int, ReceiptListRow> =
      object : LimitOffsetPagingSource<ReceiptListRow>(_rawQuery, __db, "receipt", "media_file", "file_association",
          "material_attribute", "document_analysis") {
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ReceiptListRow> =
        performSuspending(__db, true, false) { _connection ->
      _connection.prepare(limitOffsetQuery.sql).use { _stmt ->
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        val _columnIndexOfAssociationCount: Int = getColumnIndexOrThrow(_stmt, "associationCount")
        val _result: MutableList<ReceiptListRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(ReceiptListRow(__readReceiptEntity(_stmt), _stmt.getLong(_columnIndexOfAssociationCount).toInt()))
        }
        _result
      }
    }
  }

  public override fun observeRecognizedAmountBetween(start: Long, endExclusive: Long): Flow<Long> =
      __observeLongBetween("SELECT COALESCE(SUM(r.amountMinor), 0) FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 AND r.receiptDate >= ? AND r.receiptDate < ?", start, endExclusive)

  public override fun observeImportedRecognizedCountBetween(start: Long, endExclusive: Long): Flow<Int> =
      __observeLongBetween("SELECT COUNT(*) FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 AND m.importedAt >= ? AND m.importedAt < ?", start, endExclusive)
          .map { it.toInt() }

  public override fun observeRecognizedWithContext(): Flow<List<ReceiptContextRow>> {
    val _sql: String = "SELECT r.*, COALESCE(rlc.projectId, mlc.projectId) AS projectId, COALESCE(rlc.customerId, mlc.customerId) AS customerId, COALESCE(ma.project, '') AS project, COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), NULLIF(ma.categoryCode, ''), '') AS categoryCode FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId LEFT JOIN receipt_link_context rlc ON rlc.receiptId = r.id LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id LEFT JOIN material_attribute ma ON ma.mediaId = m.id LEFT JOIN document_analysis da ON da.mediaId = m.id WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 ORDER BY r.receiptDate DESC, r.id DESC"
    return createFlow(__db, false, arrayOf("receipt", "media_file", "receipt_link_context", "media_link_context", "material_attribute", "document_analysis")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<ReceiptContextRow> = mutableListOf()
        while (_stmt.step()) {
          val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
          val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
          _result.add(ReceiptContextRow(
            receipt = __readReceiptEntity(_stmt),
            projectId = if (_stmt.isNull(_columnIndexOfProjectId)) null else _stmt.getLong(_columnIndexOfProjectId),
            customerId = if (_stmt.isNull(_columnIndexOfCustomerId)) null else _stmt.getLong(_columnIndexOfCustomerId),
            project = _stmt.getText(getColumnIndexOrThrow(_stmt, "project")),
            categoryCode = _stmt.getText(getColumnIndexOrThrow(_stmt, "categoryCode")),
          ))
        }
        _result
      }
    }
  }

  public override fun observeLinkedToMedia(mediaId: Long): Flow<List<ReceiptEntity>> {
    val _sql: String = "SELECT * FROM receipt WHERE reviewState != 'NOT_RECEIPT' AND (sourceMediaId = ? OR id IN (SELECT receiptId FROM file_association WHERE mediaId = ? AND status = 'CONFIRMED')) ORDER BY receiptDate DESC, id DESC"
    return createFlow(__db, false, arrayOf("receipt", "file_association")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        _stmt.bindLong(2, mediaId)
        val _result: MutableList<ReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readReceiptEntity(_stmt))
        }
        _result
      }
    }
  }

  private fun __observeLongBetween(_sql: String, start: Long, endExclusive: Long): Flow<Long> =
      createFlow(__db, false, arrayOf("receipt", "media_file")) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, start)
      _stmt.bindLong(2, endExclusive)
      if (_stmt.step()) _stmt.getLong(0) else 0L
    }
  }

  public override suspend fun insertUnfenced(receipt: ReceiptEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReceiptEntity.insertAndReturnId(_connection, receipt)
  }

  public override suspend fun updateUnfenced(receipt: ReceiptEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfReceiptEntity.handle(_connection, receipt)
    }
  }

  public override suspend fun updateReceiptDateUnfenced(receiptId: Long, receiptDate: Long, now: Long): Int =
      __execute("UPDATE receipt SET receiptDate = ?, updatedAt = ? WHERE id = ?") { _stmt ->
    _stmt.bindLong(1, receiptDate)
    _stmt.bindLong(2, now)
    _stmt.bindLong(3, receiptId)
  }

  public override suspend fun updateCurrencyUnfenced(id: Long, currency: String, now: Long) {
    __execute("UPDATE receipt SET currency = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindText(1, currency)
      _stmt.bindLong(2, now)
      _stmt.bindLong(3, id)
    }
  }

  public override suspend fun updateOcrFinancialFieldsUnfenced(id: Long, amountMinor: Long, taxMinor: Long?, subtotalMinor: Long?, now: Long) {
    __execute("UPDATE receipt SET amountMinor = ?, taxMinor = ?, subtotalMinor = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, amountMinor)
      __bindNullableLong(_stmt, 2, taxMinor)
      __bindNullableLong(_stmt, 3, subtotalMinor)
      _stmt.bindLong(4, now)
      _stmt.bindLong(5, id)
    }
  }

  public override suspend fun markUnreviewedFutureDatesForManualUnfenced(tomorrowStart: Long, now: Long): Int =
      __execute("UPDATE receipt SET reviewState = 'NEEDS_CONFIRMATION', updatedAt = ? WHERE reviewState = 'ASSOCIATION_PENDING' AND receiptDate >= ?") { _stmt ->
    _stmt.bindLong(1, now)
    _stmt.bindLong(2, tomorrowStart)
  }

  public override suspend fun invalidateIneligibleSourceReceiptsUnfenced(now: Long): Int =
      __execute("UPDATE receipt SET reviewState = 'NOT_RECEIPT', updatedAt = ? WHERE reviewState IN ('NEEDS_CONFIRMATION','ASSOCIATION_PENDING') AND NOT EXISTS (SELECT 1 FROM media_file m WHERE m.id = receipt.sourceMediaId AND m.isDeleted = 0)") { _stmt ->
    _stmt.bindLong(1, now)
  }

  public override suspend fun updateReviewStateUnfenced(id: Long, state: ReviewState, updatedAt: Long) {
    __execute("UPDATE receipt SET reviewState = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindText(1, __roomConverters.fromReviewState(state))
      _stmt.bindLong(2, updatedAt)
      _stmt.bindLong(3, id)
    }
  }

  public override suspend fun reopenForAssociationUnfenced(id: Long, updatedAt: Long) {
    __execute("UPDATE receipt SET reviewState = 'ASSOCIATION_PENDING', completedAt = NULL, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, updatedAt)
      _stmt.bindLong(2, id)
    }
  }

  public override suspend fun reopenForAssociationBySourceMediaIdsUnfenced(mediaIds: List<Long>, updatedAt: Long) {
    __execute(__expandList("UPDATE receipt SET reviewState = 'ASSOCIATION_PENDING', completedAt = NULL, updatedAt = ? WHERE reviewState != 'NOT_RECEIPT' AND sourceMediaId IN (:list)", mediaIds.size)) { _stmt ->
      _stmt.bindLong(1, updatedAt)
      mediaIds.forEachIndexed { _index, _item -> _stmt.bindLong(2 + _index, _item) }
    }
  }

  public override suspend fun markCompletedUnfenced(id: Long, now: Long) {
    __execute("UPDATE receipt SET reviewState = 'COMPLETED', completedAt = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, now)
      _stmt.bindLong(2, now)
      _stmt.bindLong(3, id)
    }
  }

  public override suspend fun markMigratedCompletedUnfenced(id: Long, now: Long) {
    __execute("UPDATE receipt SET reviewState = 'COMPLETED', completedAt = ?, updatedAt = ?, newBadgeClearedAt = COALESCE(newBadgeClearedAt, ?) WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, now)
      _stmt.bindLong(2, now)
      _stmt.bindLong(3, now)
      _stmt.bindLong(4, id)
    }
  }

  public override suspend fun updateAndCompleteUnfenced(
    id: Long,
    receiptDate: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String,
    state: ReviewState,
    updatedAt: Long,
    completedAt: Long?,
  ) {
    __execute("UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, subject = ?, reviewState = ?, updatedAt = ?, completedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, receiptDate)
      _stmt.bindText(2, vendor)
      _stmt.bindLong(3, amountMinor)
      _stmt.bindText(4, currency)
      _stmt.bindText(5, subject)
      _stmt.bindText(6, __roomConverters.fromReviewState(state))
      _stmt.bindLong(7, updatedAt)
      __bindNullableLong(_stmt, 8, completedAt)
      _stmt.bindLong(9, id)
    }
  }

  public override suspend fun updateFieldsUnfenced(
    id: Long,
    date: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String,
    state: ReviewState,
    now: Long,
  ) {
    __execute("UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, subject = ?, reviewState = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, date)
      _stmt.bindText(2, vendor)
      _stmt.bindLong(3, amountMinor)
      _stmt.bindText(4, currency)
      _stmt.bindText(5, subject)
      _stmt.bindText(6, __roomConverters.fromReviewState(state))
      _stmt.bindLong(7, now)
      _stmt.bindLong(8, id)
    }
  }

  public override suspend fun updateDateAmountUnfenced(id: Long, date: Long, amountMinor: Long, now: Long) {
    __execute("UPDATE receipt SET receiptDate = ?, amountMinor = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, date)
      _stmt.bindLong(2, amountMinor)
      _stmt.bindLong(3, now)
      _stmt.bindLong(4, id)
    }
  }

  public override suspend fun updateExtendedFieldsUnfenced(
    id: Long,
    date: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String,
    taxMinor: Long?,
    subtotalMinor: Long?,
    paymentMethod: String?,
    cardLast4: String?,
    invoiceNumber: String?,
    state: ReviewState,
    now: Long,
  ) {
    __execute("UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, subject = ?, taxMinor = ?, subtotalMinor = ?, paymentMethod = ?, cardLast4 = ?, invoiceNumber = ?, reviewState = ?, updatedAt = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, date)
      _stmt.bindText(2, vendor)
      _stmt.bindLong(3, amountMinor)
      _stmt.bindText(4, currency)
      _stmt.bindText(5, subject)
      __bindNullableLong(_stmt, 6, taxMinor)
      __bindNullableLong(_stmt, 7, subtotalMinor)
      __bindNullableText(_stmt, 8, paymentMethod)
      __bindNullableText(_stmt, 9, cardLast4)
      __bindNullableText(_stmt, 10, invoiceNumber)
      _stmt.bindText(11, __roomConverters.fromReviewState(state))
      _stmt.bindLong(12, now)
      _stmt.bindLong(13, id)
    }
  }

  public override suspend fun clearNewBadgeUnfenced(id: Long, now: Long) {
    __execute("UPDATE receipt SET newBadgeClearedAt = ? WHERE id = ? AND newBadgeClearedAt IS NULL") { _stmt ->
      _stmt.bindLong(1, now)
      _stmt.bindLong(2, id)
    }
  }

  public override suspend fun clearNewBadgesForDuplicateGroupUnfenced(mediaId: Long, now: Long) {
    val _groupKeys: String =
        "SELECT COALESCE(NULLIF(g.duplicateGroupKey,''), NULLIF(g.contentHash,'')) FROM image_analysis g WHERE g.mediaId = ? " +
        "UNION SELECT COALESCE(NULLIF(f.duplicateGroupKey,''), NULLIF(f.contentHash,'')) FROM file_duplicate f WHERE f.mediaId = ?"
    val _sql: String =
        "UPDATE receipt SET newBadgeClearedAt = ? WHERE newBadgeClearedAt IS NULL AND (sourceMediaId = ? OR sourceMediaId IN (" +
        "SELECT ia.mediaId FROM image_analysis ia WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(ia.contentHash,'')) IN ($_groupKeys) " +
        "UNION SELECT fd.mediaId FROM file_duplicate fd WHERE COALESCE(NULLIF(fd.duplicateGroupKey,''), NULLIF(fd.contentHash,'')) IN ($_groupKeys)))"
    __execute(_sql) { _stmt ->
      _stmt.bindLong(1, now)
      for (_argIndex: Int in 2..6) {
        _stmt.bindLong(_argIndex, mediaId)
      }
    }
  }

  public override suspend fun clearAllActiveNewBadgesUnfenced(now: Long) {
    __execute("UPDATE receipt SET newBadgeClearedAt = ? WHERE newBadgeClearedAt IS NULL") { _stmt ->
      _stmt.bindLong(1, now)
    }
  }

  public override suspend fun activateNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>) {
    __execute(__expandList("UPDATE receipt SET newBadgeClearedAt = NULL WHERE sourceMediaId IN (:list)", mediaIds.size)) { _stmt ->
      mediaIds.forEachIndexed { _index, _item -> _stmt.bindLong(1 + _index, _item) }
    }
  }

  public override suspend fun clearNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>, now: Long) {
    __execute(__expandList("UPDATE receipt SET newBadgeClearedAt = ? WHERE newBadgeClearedAt IS NULL AND sourceMediaId IN (:list)", mediaIds.size)) { _stmt ->
      _stmt.bindLong(1, now)
      mediaIds.forEachIndexed { _index, _item -> _stmt.bindLong(2 + _index, _item) }
    }
  }

  public override suspend fun expireNewBadgesUnfenced(cutoff: Long, now: Long) {
    __execute("UPDATE receipt SET newBadgeClearedAt = ? WHERE newBadgeClearedAt IS NULL AND updatedAt < ?") { _stmt ->
      _stmt.bindLong(1, now)
      _stmt.bindLong(2, cutoff)
    }
  }

  public override suspend fun updateSubjectBySourceMediaIdUnfenced(mediaId: Long, subject: String, now: Long) {
    __execute("UPDATE receipt SET subject = ?, updatedAt = ? WHERE sourceMediaId = ?") { _stmt ->
      _stmt.bindText(1, subject)
      _stmt.bindLong(2, now)
      _stmt.bindLong(3, mediaId)
    }
  }

  public override suspend fun deleteByIdUnfenced(id: Long) {
    __execute("DELETE FROM receipt WHERE id = ?") { _stmt -> _stmt.bindLong(1, id) }
  }

  public override suspend fun deleteBySourceMediaIdUnfenced(mediaId: Long) {
    __execute("DELETE FROM receipt WHERE sourceMediaId = ?") { _stmt -> _stmt.bindLong(1, mediaId) }
  }

  public override suspend fun unlockedPhotoReceiptMediaIds(limit: Int): List<Long> =
      __readIds("SELECT r.sourceMediaId FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId LEFT JOIN document_analysis da ON da.mediaId = m.id LEFT JOIN image_analysis ia ON ia.mediaId = m.id WHERE m.isDeleted = 0 AND r.reviewState IN ('NEEDS_CONFIRMATION','ASSOCIATION_PENDING') AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.userAiLockMask, 0) = 0 AND (COALESCE(ia.imageCategory, '') = 'PHOTO' OR COALESCE(da.documentType, '') IN ('PERSONAL_PHOTO','BUSINESS_PHOTO')) ORDER BY r.id LIMIT ?") { _stmt ->
    _stmt.bindLong(1, limit.toLong())
  }

  public override suspend fun unlockedStaleCanonicalReceiptMediaIds(cutoff: Long, limit: Int): List<Long> =
      __readIds("SELECT r.sourceMediaId FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId LEFT JOIN document_analysis da ON da.mediaId = m.id WHERE m.isDeleted = 0 AND r.reviewState IN ('NEEDS_CONFIRMATION','ASSOCIATION_PENDING') AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.userAiLockMask, 0) = 0 AND r.updatedAt < ? ORDER BY r.updatedAt, r.id LIMIT ?") { _stmt ->
    _stmt.bindLong(1, cutoff)
    _stmt.bindLong(2, limit.toLong())
  }

  public override suspend fun recentUnassociatedMediaIds(since: Long, now: Long, limit: Int): List<Long> =
      __readIds("SELECT r.sourceMediaId FROM receipt r WHERE r.reviewState != 'NOT_RECEIPT' AND r.createdAt BETWEEN ? AND ? AND NOT EXISTS (SELECT 1 FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') ORDER BY r.createdAt DESC, r.id DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, since)
    _stmt.bindLong(2, now)
    _stmt.bindLong(3, limit.toLong())
  }

  public override suspend fun insert(receipt: ReceiptEntity): Long = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.insert(receipt)
  }

  public override suspend fun update(receipt: ReceiptEntity): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.update(receipt)
  }

  public override suspend fun updateReceiptDate(receiptId: Long, receiptDate: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateReceiptDate(receiptId, receiptDate, now)
  }

  public override suspend fun updateCurrency(id: Long, currency: String, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateCurrency(id, currency, now)
  }

  public override suspend fun updateOcrFinancialFields(id: Long, amountMinor: Long, taxMinor: Long?, subtotalMinor: Long?, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateOcrFinancialFields(id, amountMinor, taxMinor, subtotalMinor, now)
  }

  public override suspend fun markUnreviewedFutureDatesForManual(tomorrowStart: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.markUnreviewedFutureDatesForManual(tomorrowStart, now)
  }

  public override suspend fun invalidateIneligibleSourceReceipts(now: Long): Int = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.invalidateIneligibleSourceReceipts(now)
  }

  public override suspend fun updateReviewState(id: Long, state: ReviewState, updatedAt: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateReviewState(id, state, updatedAt)
  }

  public override suspend fun reopenForAssociation(id: Long, updatedAt: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.reopenForAssociation(id, updatedAt)
  }

  public override suspend fun reopenForAssociationBySourceMediaIds(mediaIds: List<Long>, updatedAt: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.reopenForAssociationBySourceMediaIds(mediaIds, updatedAt)
  }

  public override suspend fun markCompleted(id: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.markCompleted(id, now)
  }

  public override suspend fun markMigratedCompleted(id: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.markMigratedCompleted(id, now)
  }

  public override suspend fun updateAndComplete(
    id: Long,
    receiptDate: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String,
    state: ReviewState,
    updatedAt: Long,
    completedAt: Long?,
  ): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateAndComplete(id, receiptDate, vendor, amountMinor, currency, subject, state, updatedAt, completedAt)
  }

  public override suspend fun updateFields(
    id: Long,
    date: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String,
    state: ReviewState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateFields(id, date, vendor, amountMinor, currency, subject, state, now)
  }

  public override suspend fun updateDateAmount(id: Long, date: Long, amountMinor: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateDateAmount(id, date, amountMinor, now)
  }

  public override suspend fun updateExtendedFields(
    id: Long,
    date: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String,
    taxMinor: Long?,
    subtotalMinor: Long?,
    paymentMethod: String?,
    cardLast4: String?,
    invoiceNumber: String?,
    state: ReviewState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateExtendedFields(
      id, date, vendor, amountMinor, currency, subject, taxMinor, subtotalMinor, paymentMethod, cardLast4, invoiceNumber, state, now,
    )
  }

  public override suspend fun clearNewBadge(id: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.clearNewBadge(id, now)
  }

  public override suspend fun clearNewBadgesForDuplicateGroup(mediaId: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.clearNewBadgesForDuplicateGroup(mediaId, now)
  }

  public override suspend fun clearAllActiveNewBadges(now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.clearAllActiveNewBadges(now)
  }

  public override suspend fun activateNewBadgesForMediaIds(mediaIds: List<Long>): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.activateNewBadgesForMediaIds(mediaIds)
  }

  public override suspend fun clearNewBadgesForMediaIds(mediaIds: List<Long>, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.clearNewBadgesForMediaIds(mediaIds, now)
  }

  public override suspend fun expireNewBadges(cutoff: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.expireNewBadges(cutoff, now)
  }

  public override suspend fun updateSubjectBySourceMediaId(mediaId: Long, subject: String, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.updateSubjectBySourceMediaId(mediaId, subject, now)
  }

  public override suspend fun deleteById(id: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.deleteById(id)
  }

  public override suspend fun deleteBySourceMediaId(mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@ReceiptDao_Impl.deleteBySourceMediaId(mediaId)
  }
}
