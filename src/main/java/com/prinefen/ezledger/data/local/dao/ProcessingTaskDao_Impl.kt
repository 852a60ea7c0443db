package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProcessingTaskDao_Impl(
  private val __db: RoomDatabase,
) : ProcessingTaskDao {
  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfProcessingTaskEntity: EntityInsertAdapter<ProcessingTaskEntity> = object : EntityInsertAdapter<ProcessingTaskEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `processing_task` (`id`,`mediaId`,`taskType`,`priority`,`state`,`leaseToken`,`leaseUntil`,`workerId`,`attemptCount`,`notBefore`,`lastError`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ProcessingTaskEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.mediaId)
      statement.bindText(3, __roomConverters.fromTaskType(entity.type))
      statement.bindLong(4, entity.priority.toLong())
      statement.bindText(5, entity.state)
      statement.bindText(6, entity.leaseToken)
      statement.bindLong(7, entity.leaseUntil)
      statement.bindText(8, entity.workerId)
      statement.bindLong(9, entity.attemptCount.toLong())
      statement.bindLong(10, entity.notBefore)
      statement.bindText(11, entity.lastError)
      statement.bindLong(12, entity.createdAt)
      statement.bindLong(13, entity.updatedAt)
    }
  }

  private fun __readProcessingTaskEntity(_stmt: SQLiteStatement): ProcessingTaskEntity = ProcessingTaskEntity(
    id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
    mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
    type = __roomConverters.toTaskType(_stmt.getText(getColumnIndexOrThrow(_stmt, "taskType"))),
    priority = _stmt.getLong(getColumnIndexOrThrow(_stmt, "priority")).toInt(),
    state = _stmt.getText(getColumnIndexOrThrow(_stmt, "state")),
    leaseToken = _stmt.getText(getColumnIndexOrThrow(_stmt, "leaseToken")),
    leaseUntil = _stmt.getLong(getColumnIndexOrThrow(_stmt, "leaseUntil")),
    workerId = _stmt.getText(getColumnIndexOrThrow(_stmt, "workerId")),
    attemptCount = _stmt.getLong(getColumnIndexOrThrow(_stmt, "attemptCount")).toInt(),
    notBefore = _stmt.getLong(getColumnIndexOrThrow(_stmt, "notBefore")),
    lastError = _stmt.getText(getColumnIndexOrThrow(_stmt, "lastError")),
    createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
    updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
  )

  // Runs OWNERSHIP_SQL; each CASE branch has its own four placeholders.
  private suspend fun __ownsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean {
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

  public override suspend fun deferOwnership(queue: String, taskId: Long, token: String, now: Long): Boolean =
      __ownsClaim(queue, taskId, token, now)

  public override suspend fun deferManyOwnership(queue: String, taskId: Long, token: String, now: Long): Boolean =
      __ownsClaim(queue, taskId, token, now)

  public override suspend fun enqueue(tasks: List<ProcessingTaskEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProcessingTaskEntity.insert(_connection, tasks)
  }

  public override suspend fun requeue(mediaId: Long, type: TaskType, priority: Int, now: Long) {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', priority = ?, leaseToken = '', leaseUntil = 0, workerId = '', attemptCount = 0, notBefore = 0, lastError = '', updatedAt = ? WHERE mediaId = ? AND taskType = ? AND state != 'RUNNING'"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, priority.toLong())
        _stmt.bindLong(2, now)
        _stmt.bindLong(3, mediaId)
        _stmt.bindText(4, __roomConverters.fromTaskType(type))
        _stmt.step()
      }
    }
  }

  public override suspend fun promotePendingManyPreservingRetry(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE processing_task SET priority = MAX(priority, ?), notBefore = MIN(notBefore, ?), updatedAt = ? WHERE taskType = ? AND state = 'PENDING' AND mediaId IN (")
    appendPlaceholders(_stringBuilder, mediaIds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, priority.toLong())
        _stmt.bindLong(2, now)
        _stmt.bindLong(3, now)
        _stmt.bindText(4, __roomConverters.fromTaskType(type))
        var _argIndex: Int = 5
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  public override suspend fun claimable(type: TaskType, now: Long, limit: Int): List<ProcessingTaskEntity> {
    val _sql: String = "SELECT * FROM processing_task WHERE taskType = ? AND ((state = 'PENDING' AND notBefore <= ?) OR (state = 'RUNNING' AND leaseUntil <= ?)) ORDER BY priority DESC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, __roomConverters.fromTaskType(type))
        _stmt.bindLong(2, now)
        _stmt.bindLong(3, now)
        _stmt.bindLong(4, limit.toLong())
        val _result: MutableList<ProcessingTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readProcessingTaskEntity(_stmt))
        }
        _result
      }
    }
  }

  public override suspend fun markClaimed(id: Long, token: String, leaseUntil: Long, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = 'RUNNING', leaseToken = ?, leaseUntil = ?, attemptCount = attemptCount + 1, updatedAt = ? WHERE id = ? AND ((state = 'PENDING' AND notBefore <= ?) OR (state = 'RUNNING' AND leaseUntil <= ?))"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, token)
        _stmt.bindLong(2, leaseUntil)
        _stmt.bindLong(3, now)
        _stmt.bindLong(4, id)
        _stmt.bindLong(5, now)
        _stmt.bindLong(6, now)
        _stmt.step()
        getTotalChangedRows(_connection)
      }
    }
  }

  public override suspend fun claim(type: TaskType, limit: Int, leaseDurationMs: Long): List<ProcessingTaskEntity> =
      performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.claim(type, limit, leaseDurationMs)
  }

  public override suspend fun renewLease(taskId: Long, workerId: String, claimToken: String, leaseMs: Long, now: Long): Boolean {
    val _sql: String = "UPDATE processing_task SET leaseUntil = ? + ?, workerId = ?, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING' AND leaseUntil > ?"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, now)
        _stmt.bindLong(2, leaseMs)
        _stmt.bindText(3, workerId)
        _stmt.bindLong(4, now)
        _stmt.bindLong(5, taskId)
        _stmt.bindText(6, claimToken)
        _stmt.bindLong(7, now)
        _stmt.step()
        getTotalChangedRows(_connection) > 0
      }
    }
  }

  private suspend fun __release(_sql: String, id: Long, token: String, now: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, now)
      _stmt.bindLong(2, id)
      _stmt.bindText(3, token)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun releaseLease(id: Long, token: String, now: Long): Int = __release(
    "UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'",
    id, token, now,
  )

  public override suspend fun releaseMediaChangeLease(id: Long, token: String, now: Long): Int = __release(
    "UPDATE media_change_queue SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'",
    id, token, now,
  )

  public override suspend fun markDone(id: Long, now: Long) {
    val _sql: String = "UPDATE processing_task SET state = 'DONE', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, now)
        _stmt.bindLong(2, id)
        _stmt.step()
      }
    }
  }

  public override suspend fun returnToPending(id: Long, reason: String, now: Long) {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, lastError = ?, updatedAt = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, reason)
        _stmt.bindLong(2, now)
        _stmt.bindLong(3, id)
        _stmt.step()
      }
    }
  }

  // Binds the task type and the given longs in order and reads the single number of the result.
  private suspend fun __count(_sql: String, type: TaskType?, vararg args: Long): Long =
      performSuspending(__db, true, false) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (type != null) {
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
      }
      for (_arg: Long in args) {
        _stmt.bindLong(_argIndex, _arg)
        _argIndex++
      }
      if (_stmt.step()) _stmt.getLong(0) else 0L
    }
  }

  public override suspend fun activeCount(type: TaskType): Long =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state IN ('PENDING','RUNNING')", type)

  public override suspend fun activeCountAtOrAbove(type: TaskType, priority: Int): Long =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND priority >= ? AND state IN ('PENDING','RUNNING')", type, priority.toLong())

  public override suspend fun activePrimaryLocalCount(): Long =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND state IN ('PENDING','RUNNING')", null)

  public override suspend fun activeCountForMedia(mediaId: Long, type: TaskType): Int =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND mediaId = ? AND state IN ('PENDING','RUNNING')", type, mediaId).toInt()

  public override suspend fun hasReadyPendingAtOrAbove(type: TaskType, priority: Int, now: Long): Boolean =
      __count("SELECT EXISTS(SELECT 1 FROM processing_task WHERE taskType = ? AND priority >= ? AND state = 'PENDING' AND notBefore <= ?)", type, priority.toLong(), now) != 0L

  public override suspend fun liveRunningCountAtOrAbove(type: TaskType, priority: Int, now: Long): Long =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND priority >= ? AND state = 'RUNNING' AND leaseUntil > ?", type, priority.toLong(), now)

  public override suspend fun readyCount(type: TaskType, now: Long): Long =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state = 'PENDING' AND notBefore <= ?", type, now)

  public override suspend fun activeLeasedMediaIds(): List<Long> {
    val _sql: String = "SELECT DISTINCT mediaId FROM processing_task WHERE state = 'RUNNING'"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0))
        }
        _result
      }
    }
  }

  public override suspend fun mediaIdOf(id: Long): Long? {
    val _sql: String = "SELECT mediaId FROM processing_task WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, id)
        if (_stmt.step()) _stmt.getLong(0) else null
      }
    }
  }

  public override suspend fun runningTasks(): List<ProcessingTaskEntity> {
    val _sql: String = "SELECT * FROM processing_task WHERE state = 'RUNNING' ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<ProcessingTaskEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readProcessingTaskEntity(_stmt))
        }
        _result
      }
    }
  }

  public override suspend fun activeLocalCount(): Long =
      __count("SELECT COUNT(*) FROM processing_task WHERE taskType NOT IN ('CLOUD_AI','HISTORICAL_CLOUD_AI') AND state IN ('PENDING','RUNNING')", null)

  public override suspend fun finishLease(id: Long, token: String, reason: String, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = 'DONE', leaseToken = '', leaseUntil = 0, lastError = ?, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, reason)
        _stmt.bindLong(2, now)
        _stmt.bindLong(3, id)
        _stmt.bindText(4, token)
        _stmt.step()
        getTotalChangedRows(_connection)
      }
    }
  }

  public override suspend fun failLease(id: Long, token: String, reason: String, retryAt: Long, maxAttempts: Int, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = CASE WHEN attemptCount >= ? THEN 'DONE' ELSE 'PENDING' END, leaseToken = '', leaseUntil = 0, notBefore = ?, lastError = ?, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, maxAttempts.toLong())
        _stmt.bindLong(2, retryAt)
        _stmt.bindText(3, reason)
        _stmt.bindLong(4, now)
        _stmt.bindLong(5, id)
        _stmt.bindText(6, token)
        _stmt.step()
        getTotalChangedRows(_connection)
      }
    }
  }

  public override suspend fun cancelPendingForMedia(mediaId: Long, types: List<TaskType>, reason: String, now: Long): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE processing_task SET state = 'DONE', lastError = ?, updatedAt = ? WHERE mediaId = ? AND state = 'PENDING' AND taskType IN (")
    appendPlaceholders(_stringBuilder, types.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, reason)
        _stmt.bindLong(2, now)
        _stmt.bindLong(3, mediaId)
        var _argIndex: Int = 4
        for (_item: TaskType in types) {
          _stmt.bindText(_argIndex, __roomConverters.fromTaskType(_item))
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      }
    }
  }
}
