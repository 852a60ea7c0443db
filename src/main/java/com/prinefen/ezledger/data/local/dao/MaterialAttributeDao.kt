/*
 * Reads the material_attribute row for a mediaId, or null when there is none; upsert uses REPLACE,
 * so a conflicting row is replaced whole rather than merged.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity

@Dao
interface MaterialAttributeDao {
    @Query("SELECT * FROM material_attribute WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): MaterialAttributeEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MaterialAttributeEntity)
}
