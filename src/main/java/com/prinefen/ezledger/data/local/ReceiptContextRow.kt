package com.prinefen.ezledger.data.local

import androidx.room.Embedded
import com.prinefen.ezledger.data.local.entity.ReceiptEntity

// A recognized receipt with the project and customer it stands in (its own link context, else its
// source file's), the project name typed on its file and its category (its subject, else the
// user's or the file's category code, as the receipt list's filters read it).
data class ReceiptContextRow(
    @Embedded val receipt: ReceiptEntity,
    val projectId: Long?,
    val customerId: Long?,
    val project: String,
    val categoryCode: String,
)
