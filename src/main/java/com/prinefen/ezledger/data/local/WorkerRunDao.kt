/*
 * Keeps one worker_run row per run: upsert writes the whole row, replacing any row it conflicts
 * with, and finish later fills in its outcome columns.
 */
package com.prinefen.ezledger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity

@Dao
interface WorkerRunDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: WorkerRunEntity)

    /**
     * Changes nothing if no row has this workId, so upsert must have run first.
     */
    @Query("UPDATE worker_run SET finishedAt = :finishedAt, resultType = :resultType, errorClass = :errorClass, errorReason = :errorReason, rowsProcessed = :rowsProcessed WHERE workId = :workId")
    suspend fun finish(
        workId: String,
        finishedAt: Long,
        resultType: String,
        errorClass: String,
        errorReason: String,
        rowsProcessed: Long,
    )
}
