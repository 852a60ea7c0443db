package com.prinefen.ezledger.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WorkerRunDao_Impl(
  private val __db: RoomDatabase,
) : WorkerRunDao {
  private val __insertAdapterOfWorkerRunEntity: EntityInsertAdapter<WorkerRunEntity> = object : EntityInsertAdapter<WorkerRunEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `worker_run` (`workId`,`workerName`,`startedAt`,`attemptCount`,`finishedAt`,`resultType`,`errorClass`,`errorReason`,`rowsProcessed`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WorkerRunEntity) {
      statement.bindText(1, entity.workId)
      statement.bindText(2, entity.workerName)
      statement.bindLong(3, entity.startedAt)
      statement.bindLong(4, entity.attemptCount.toLong())
      statement.bindLong(5, entity.finishedAt)
      statement.bindText(6, entity.resultType)
      statement.bindText(7, entity.errorClass)
      statement.bindText(8, entity.errorReason)
      statement.bindLong(9, entity.rowsProcessed)
    }
  }

  public override suspend fun upsert(entity: WorkerRunEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkerRunEntity.insert(_connection, entity)
  }

  public override suspend fun finish(
    workId: String,
    finishedAt: Long,
    resultType: String,
    errorClass: String,
    errorReason: String,
    rowsProcessed: Long,
  ) {
    val _sql: String = "UPDATE worker_run SET finishedAt = ?, resultType = ?, errorClass = ?, errorReason = ?, rowsProcessed = ? WHERE workId = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, finishedAt)
        _stmt.bindText(2, resultType)
        _stmt.bindText(3, errorClass)
        _stmt.bindText(4, errorReason)
        _stmt.bindLong(5, rowsProcessed)
        _stmt.bindText(6, workId)
        _stmt.step()
      }
    }
  }
}
