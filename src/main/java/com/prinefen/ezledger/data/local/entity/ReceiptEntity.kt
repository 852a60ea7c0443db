package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.ReviewState

// newBadgeClearedAt is null while the receipt still shows its "new" badge.
@Entity(tableName = "receipt", indices = [Index("sourceMediaId")])
data class ReceiptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceMediaId: Long,
    val receiptDate: Long = 0,
    val vendor: String = "",
    val amountMinor: Long = 0,
    val currency: String = "",
    val subject: String = "",
    val reviewState: ReviewState = ReviewState.NEEDS_CONFIRMATION,
    val ocrText: String = "",
    val receiptNumber: String = "",
    val taxMinor: Long? = null,
    val subtotalMinor: Long? = null,
    val paymentMethod: String? = null,
    val cardLast4: String? = null,
    val invoiceNumber: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val completedAt: Long? = null,
    val newBadgeClearedAt: Long? = null,
)
