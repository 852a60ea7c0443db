package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// import_queue_number numbers imported files in the order they entered the import queue.
@Dao
interface ImportQueueNumberDao {
    @Query("SELECT mediaId, queueNumber FROM import_queue_number")
    fun observeAll(): Flow<Map<Long, Long>>

    // Numbers the files that have none yet, after the highest number given so far.
    @Query("INSERT OR IGNORE INTO import_queue_number (mediaId, queueNumber) SELECT :mediaId, COALESCE(MAX(queueNumber), 0) + 1 FROM import_queue_number")
    suspend fun assign(mediaId: Long)
}
