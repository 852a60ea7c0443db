package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MaterialAttributeDao_Impl(
  private val __db: RoomDatabase,
) : MaterialAttributeDao {
  private val __insertAdapterOfMaterialAttributeEntity: EntityInsertAdapter<MaterialAttributeEntity> = object : EntityInsertAdapter<MaterialAttributeEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `material_attribute` (`mediaId`,`materialTypeOverride`,`amountMinor`,`currency`,`categoryCode`,`project`,`seller`,`payee`,`contacts`,`documentDate`,`fileNameOverride`,`note`,`manualReviewedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MaterialAttributeEntity) {
      statement.bindLong(1, entity.mediaId)
      statement.bindText(2, entity.materialTypeOverride)
      statement.bindLong(3, entity.amountMinor)
      statement.bindText(4, entity.currency)
      statement.bindText(5, entity.categoryCode)
      statement.bindText(6, entity.project)
      statement.bindText(7, entity.seller)
      statement.bindText(8, entity.payee)
      statement.bindText(9, entity.contacts)
      statement.bindLong(10, entity.documentDate)
      statement.bindText(11, entity.fileNameOverride)
      statement.bindText(12, entity.note)
      statement.bindLong(13, entity.manualReviewedAt)
      statement.bindLong(14, entity.updatedAt)
    }
  }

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

  public override suspend fun upsert(entity: MaterialAttributeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMaterialAttributeEntity.insert(_connection, entity)
  }
}
