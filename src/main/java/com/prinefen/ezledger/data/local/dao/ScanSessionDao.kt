/*
 * Stores scan or import runs and lets callers watch the newest run of one session type.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ScanSessionDao {
    @Insert
    suspend fun insert(session: ScanSessionEntity): Long

    /**
     * Newest means highest id; emits null while that type has no run yet.
     */
    @Query("SELECT * FROM scan_session WHERE sessionType = :sessionType ORDER BY id DESC LIMIT 1")
    fun observeLatest(sessionType: String): Flow<ScanSessionEntity?>
}
