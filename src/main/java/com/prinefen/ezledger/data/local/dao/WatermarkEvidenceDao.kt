/*
 * Reads, watches, replaces and removes the single watermark evidence row kept for each media file,
 * keyed by mediaId.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WatermarkEvidenceDao {
    @Query("SELECT * FROM watermark_evidence WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): WatermarkEvidenceEntity?

    @Query("SELECT * FROM watermark_evidence ORDER BY updatedAt DESC, mediaId DESC")
    fun observeAll(): Flow<List<WatermarkEvidenceEntity>>

    /**
     * REPLACE swaps out any existing row with the same mediaId, so writing again overwrites every
     * column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: WatermarkEvidenceEntity)

    @Query("DELETE FROM watermark_evidence WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: Long)
}
