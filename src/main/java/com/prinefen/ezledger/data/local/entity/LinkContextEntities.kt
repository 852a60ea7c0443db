package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// Where a media file stands in the journal (project, customer, event, journal entry).
@Entity(tableName = "media_link_context")
data class MediaLinkContextEntity(
    @PrimaryKey val mediaId: Long,
    val sourceReceiptId: Long? = null,
    val projectId: Long? = null,
    val customerId: Long? = null,
    val eventId: Long? = null,
    val journalId: Long? = null,
    val activityContent: String = "",
    val journalType: String = "",
    val confirmedDate: Long = 0,
    val relationType: String = "",
    val source: String = "",
    val updatedAt: Long = 0,
)

// Where a receipt stands in the journal.
@Entity(tableName = "receipt_link_context")
data class ReceiptLinkContextEntity(
    @PrimaryKey val receiptId: Long,
    val projectId: Long? = null,
    val customerId: Long? = null,
    val eventId: Long? = null,
    val journalId: Long? = null,
    val activityContent: String = "",
    val journalType: String = "",
    val confirmedDate: Long = 0,
    val source: String = "",
    val updatedAt: Long = 0,
)
