package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MaterialAttributeDao_Impl(
  private val __db: RoomDatabase,
) : MaterialAttributeDao {
  public override suspend fun get(mediaId: Long): MaterialAttributeEntity? {
    val _sql: String = "SELECT * FROM material_attribute WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) {
          fun long(name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, name))
          fun text(name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, name))
          MaterialAttributeEntity(
            mediaId = long("mediaId"),
            materialTypeOverride = text("materialTypeOverride"),
            amountMinor = long("amountMinor"),
            currency = text("currency"),
            categoryCode = text("categoryCode"),
            project = text("project"),
            seller = text("seller"),
            payee = text("payee"),
            contacts = text("contacts"),
            documentDate = long("documentDate"),
            fileNameOverride = text("fileNameOverride"),
            note = text("note"),
            manualReviewedAt = long("manualReviewedAt"),
            updatedAt = long("updatedAt"),
          )
        } else {
          null
        }
      }
    }
  }
}
