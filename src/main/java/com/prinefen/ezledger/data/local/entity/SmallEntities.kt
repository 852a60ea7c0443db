package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// A user-defined choice of one type, e.g. a merchant name (type "MERCHANT").
@Entity(tableName = "custom_option", indices = [Index(value = ["type", "value"], unique = true)])
data class CustomOptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val value: String,
    val createdAt: Long = 0,
)

// One scan or import run; media_file.importSessionId points at it.
@Entity(tableName = "scan_session")
data class ScanSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionType: String,
    val startedAt: Long = 0,
    val finishedAt: Long = 0,
)

@Entity(tableName = "worker_run")
data class WorkerRunEntity(
    @PrimaryKey val workId: String,
    val workerName: String,
    val startedAt: Long,
    val attemptCount: Int,
    val finishedAt: Long = 0,
    val resultType: String = "",
    val errorClass: String = "",
    val errorReason: String = "",
    val rowsProcessed: Long = 0,
)
