package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity

@Dao
interface FileMetadataDao {
    @Query("SELECT * FROM file_metadata WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): FileMetadataEntity?
}
