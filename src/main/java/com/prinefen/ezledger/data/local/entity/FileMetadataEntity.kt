package com.prinefen.ezledger.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "file_metadata")
data class FileMetadataEntity(
    @PrimaryKey val mediaId: Long,
    val exifTakenAt: Long = 0,
    val createdAt: Long = 0,
    val modifiedAt: Long = 0,
    val captureTimeSource: String = "",
    val exifMake: String = "",
    val exifModel: String = "",
    val updatedAt: Long = 0,
    // The file's GPS position, and the place name resolved from it (writers that name only the
    // older columns leave it empty).
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(defaultValue = "") val placeName: String = "",
)
