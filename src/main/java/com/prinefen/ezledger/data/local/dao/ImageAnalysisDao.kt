/*
 * Reads and replaces image analysis rows keyed by mediaId, and changes a file's duplicate state in
 * place, stamping updatedAt with the caller's time.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity

@Dao
interface ImageAnalysisDao {
    @Query("SELECT * FROM image_analysis WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): ImageAnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ImageAnalysisEntity)

    // The duplicate state of an image lives here, that of any other file in file_duplicate.
    @Query("UPDATE image_analysis SET duplicateState = :state, updatedAt = :now WHERE mediaId = :mediaId")
    suspend fun updateDuplicateState(mediaId: Long, state: DuplicateState, now: Long): Int

    /**
     * Both updates return the number of changed rows, so 0 means the chosen table has no row for
     * that mediaId.
     */
    @Query("UPDATE file_duplicate SET duplicateState = :state, updatedAt = :now WHERE mediaId = :mediaId")
    suspend fun updateFileDuplicateState(mediaId: Long, state: DuplicateState, now: Long): Int
}
