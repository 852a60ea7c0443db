/*
 * Keeps one analysis row per media file, keyed by mediaId; get reads it once, while observe emits
 * it, or null, again after each write to document_analysis.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentAnalysisDao {
    @Query("SELECT * FROM document_analysis WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): DocumentAnalysisEntity?

    @Query("SELECT * FROM document_analysis WHERE mediaId = :mediaId")
    fun observe(mediaId: Long): Flow<DocumentAnalysisEntity?>

    /**
     * REPLACE deletes the stored row and writes every column anew.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DocumentAnalysisEntity)
}
