/*
 * Keeps capture times, camera data and GPS position per media file; pendingPlaces picks rows whose
 * place name still needs resolving, and updatePlaceName writes the result back, leaving the other
 * columns untouched.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity

@Dao
interface FileMetadataDao {
    @Query("SELECT * FROM file_metadata WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): FileMetadataEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: FileMetadataEntity)

    // Rows with a GPS position and no place name yet, or one other than the location text of the picture's watermark.
    @Query("""
        SELECT fm.* FROM file_metadata fm LEFT JOIN watermark_evidence we ON we.mediaId = fm.mediaId
        WHERE fm.latitude IS NOT NULL AND fm.longitude IS NOT NULL
          AND (fm.placeName = '' OR TRIM(COALESCE(we.locationText,'')) NOT IN ('', fm.placeName))
        ORDER BY fm.mediaId ASC LIMIT :limit
    """)
    /**
     * Example: watermark text ' Park ' trims to 'Park' and equals placeName 'Park', so the row is
     * skipped; without a watermark row, only an empty placeName selects it.
     */
    suspend fun pendingPlaces(limit: Int): List<FileMetadataEntity>

    @Query("UPDATE file_metadata SET placeName = :placeName, updatedAt = :updatedAt WHERE mediaId = :mediaId")
    suspend fun updatePlaceName(mediaId: Long, placeName: String, updatedAt: Long)
}
