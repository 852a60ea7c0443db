package com.prinefen.ezledger.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.TaskType

// A queued unit of pipeline work, one per media and type. While RUNNING it is owned by the holder of leaseToken until
// leaseUntil; a PENDING task is ready once notBefore has passed.
@Entity(
    tableName = "processing_task",
    indices = [Index(value = ["mediaId", "taskType"], unique = true), Index(value = ["taskType", "state"])],
)
data class ProcessingTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaId: Long,
    @ColumnInfo(name = "taskType") val type: TaskType,
    val priority: Int = 0,
    val state: String = STATE_PENDING,
    val leaseToken: String = "",
    val leaseUntil: Long = 0,
    val workerId: String = "",
    val attemptCount: Int = 0,
    val notBefore: Long = 0,
    val lastError: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    companion object {
        const val STATE_PENDING = "PENDING"
        const val STATE_RUNNING = "RUNNING"
        const val STATE_DONE = "DONE"
    }
}
