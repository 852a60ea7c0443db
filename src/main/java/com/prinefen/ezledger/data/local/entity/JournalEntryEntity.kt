package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.MediaKind

// One imported file on its journal day (local midnight), with the receipt made from it; the
// projection of the receipts and media that JournalProjectionReconcileWorker rebuilds.
// sourceType is RECEIPT, CAMERA_PHOTO, SCREENSHOT, VIDEO, DOCUMENT or OTHER; journalType is a
// JournalKind dbValue.
@Entity(tableName = "journal_entry", indices = [Index(value = ["day"])])
data class JournalEntryEntity(
    @PrimaryKey val mediaId: Long,
    val receiptId: Long? = null,
    val day: Long,
    val journalType: String,
    val kind: MediaKind,
    val sourceType: String,
    val title: String,
    val amountMinor: Long = 0,
    val currency: String = "",
    val place: String = "",
    val updatedAt: Long = 0,
)
