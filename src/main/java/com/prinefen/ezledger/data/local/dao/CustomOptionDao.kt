package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomOptionDao {
    @Query("SELECT * FROM custom_option WHERE type = :type ORDER BY createdAt DESC, id DESC")
    fun observeByType(type: String): Flow<List<CustomOptionEntity>>

    // An option already stored under the type is kept as it is.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(option: CustomOptionEntity)
}
