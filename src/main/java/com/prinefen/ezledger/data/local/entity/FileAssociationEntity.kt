package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.AssociationStatus

// One link between a receipt and a media file; a pair is stored at most once.
@Entity(
    tableName = "file_association",
    indices = [Index(value = ["receiptId", "mediaId"], unique = true), Index("mediaId")],
)
data class FileAssociationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val receiptId: Long,
    val mediaId: Long,
    val status: AssociationStatus,
    val score: Int,
    val reason: String,
    val createdAt: Long,
    val updatedAt: Long,
    val relationType: String = "",
    val confirmedBy: String = "",
    val createdBy: String = "",
    val aiReviewStatus: String = "",
)
