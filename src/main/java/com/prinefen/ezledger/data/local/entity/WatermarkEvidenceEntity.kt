package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// A time/location overlay read from a photo; source is an EvidenceSource name.
@Entity(tableName = "watermark_evidence")
data class WatermarkEvidenceEntity(
    @PrimaryKey val mediaId: Long,
    val source: String,
    val engine: String = "",
    val confidence: Int = 0,
    val text: String = "",
    val dateText: String = "",
    val timeText: String = "",
    val locationText: String = "",
    val rawText: String = "",
    val updatedAt: Long = 0,
)
