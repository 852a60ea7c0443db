package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity

@Dao
interface ImageAnalysisDao {
    @Query("SELECT * FROM image_analysis WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): ImageAnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ImageAnalysisEntity)
}
