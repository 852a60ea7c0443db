package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// What the user set on a material by hand; empty strings and zeros mean "not set".
@Entity(tableName = "material_attribute")
data class MaterialAttributeEntity(
    @PrimaryKey val mediaId: Long,
    val materialTypeOverride: String = "",
    val amountMinor: Long = 0,
    val currency: String = "",
    val categoryCode: String = "",
    val project: String = "",
    val seller: String = "",
    val payee: String = "",
    val contacts: String = "",
    val documentDate: Long = 0,
    val fileNameOverride: String = "",
    val note: String = "",
    val manualReviewedAt: Long = 0,
    val updatedAt: Long = 0,
)
