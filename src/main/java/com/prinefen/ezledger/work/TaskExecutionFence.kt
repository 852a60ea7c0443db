package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity

/** The lease check of one claimed task, handed to the rules that decide on the task's behalf. */
class TaskExecutionFence(
    private val taskDao: ProcessingTaskDao,
    private val task: ProcessingTaskEntity
) {
    /** True while the task is RUNNING under the token it was claimed with and its lease has not run out. */
    suspend fun isHeld(): Boolean =
        taskDao.deferOwnership("processing", task.id, task.leaseToken, System.currentTimeMillis())
}
