package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.JournalProjectionSource
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JournalDao_Impl(
  private val __db: RoomDatabase,
) : JournalDao {
  private val __insertAdapterOfJournalEntryEntity: EntityInsertAdapter<JournalEntryEntity> = object : EntityInsertAdapter<JournalEntryEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `journal_entry` (`mediaId`,`receiptId`,`day`,`journalType`,`kind`,`sourceType`,`title`,`amountMinor`,`currency`,`place`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: JournalEntryEntity) {
      statement.bindLong(1, entity.mediaId)
      entity.receiptId?.let { statement.bindLong(2, it) } ?: statement.bindNull(2)
      statement.bindLong(3, entity.day)
      statement.bindText(4, entity.journalType)
      statement.bindText(5, entity.kind.name)
      statement.bindText(6, entity.sourceType)
      statement.bindText(7, entity.title)
      statement.bindLong(8, entity.amountMinor)
      statement.bindText(9, entity.currency)
      statement.bindText(10, entity.place)
      statement.bindLong(11, entity.updatedAt)
    }
  }

  private fun __nullableLong(_stmt: SQLiteStatement, name: String): Long? =
      getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getLong(it) }

  public override suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity? {
    val _sql: String = "SELECT * FROM receipt_link_context WHERE receiptId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, receiptId)
        if (_stmt.step()) {
          ReceiptLinkContextEntity(
            receiptId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "receiptId")),
            projectId = __nullableLong(_stmt, "projectId"),
            customerId = __nullableLong(_stmt, "customerId"),
            eventId = __nullableLong(_stmt, "eventId"),
            journalId = __nullableLong(_stmt, "journalId"),
            activityContent = _stmt.getText(getColumnIndexOrThrow(_stmt, "activityContent")),
            journalType = _stmt.getText(getColumnIndexOrThrow(_stmt, "journalType")),
            confirmedDate = _stmt.getLong(getColumnIndexOrThrow(_stmt, "confirmedDate")),
            source = _stmt.getText(getColumnIndexOrThrow(_stmt, "source")),
            updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          )
        } else {
          null
        }
      }
    }
  }

  public override suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity? {
    val _sql: String = "SELECT * FROM media_link_context WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, mediaId)
        if (_stmt.step()) {
          MediaLinkContextEntity(
            mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
            sourceReceiptId = __nullableLong(_stmt, "sourceReceiptId"),
            projectId = __nullableLong(_stmt, "projectId"),
            customerId = __nullableLong(_stmt, "customerId"),
            eventId = __nullableLong(_stmt, "eventId"),
            journalId = __nullableLong(_stmt, "journalId"),
            activityContent = _stmt.getText(getColumnIndexOrThrow(_stmt, "activityContent")),
            journalType = _stmt.getText(getColumnIndexOrThrow(_stmt, "journalType")),
            confirmedDate = _stmt.getLong(getColumnIndexOrThrow(_stmt, "confirmedDate")),
            relationType = _stmt.getText(getColumnIndexOrThrow(_stmt, "relationType")),
            source = _stmt.getText(getColumnIndexOrThrow(_stmt, "source")),
            updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
          )
        } else {
          null
        }
      }
    }
  }

  public override suspend fun projectionSources(afterId: Long, limit: Int): List<JournalProjectionSource> {
    val _sql: String = """
        SELECT m.id AS mediaId, m.kind AS kind, m.displayName AS displayName,
            COALESCE(NULLIF(rlc.confirmedDate,0), mlc.confirmedDate) AS contextConfirmedDate,
            r.id AS receiptId, r.receiptDate AS receiptDate, COALESCE(r.vendor,'') AS vendor,
            COALESCE(r.amountMinor,0) AS amountMinor, COALESCE(r.currency,'') AS currency,
            COALESCE(NULLIF(ps.sourceDate,0), NULLIF(ma.documentDate,0)) AS pipelineSourceDate, fm.exifTakenAt AS exifTakenAt,
            fm.createdAt AS fileCreatedAt, fm.modifiedAt AS fileModifiedAt,
            m.sourceCreatedAt AS sourceCreatedAt, m.discoveredAt AS discoveredAt,
            COALESCE(NULLIF(rlc.journalType,''), mlc.journalType, '') AS journalType,
            COALESCE(NULLIF(TRIM(we.locationText),''), NULLIF(fm.placeName,''), '') AS place,
            COALESCE(NULLIF(ps.sourceType,''), CASE
                WHEN m.kind = 'IMAGE' AND (
                    COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT'
                    OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
                    OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
                    OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
                    OR LOWER(COALESCE(m.displayName,'')) LIKE 'screenshot%'
                ) THEN 'SCREENSHOT'
                WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'CAMERA_PHOTO'
                WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                WHEN m.kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE') THEN 'DOCUMENT'
                ELSE 'OTHER'
            END) AS sourceType
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        LEFT JOIN receipt_link_context rlc ON rlc.receiptId = r.id
        LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
        LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN watermark_evidence we ON we.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.id > ?
        ORDER BY m.id ASC
        LIMIT ?
    """
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, afterId)
        _stmt.bindLong(2, limit.toLong())
        val _result: MutableList<JournalProjectionSource> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            JournalProjectionSource(
              dates = JournalSourceRow(
                mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
                contextConfirmedDate = __nullableLong(_stmt, "contextConfirmedDate"),
                receiptDate = __nullableLong(_stmt, "receiptDate"),
                pipelineSourceDate = __nullableLong(_stmt, "pipelineSourceDate"),
                exifTakenAt = __nullableLong(_stmt, "exifTakenAt"),
                fileCreatedAt = __nullableLong(_stmt, "fileCreatedAt"),
                fileModifiedAt = __nullableLong(_stmt, "fileModifiedAt"),
                sourceCreatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "sourceCreatedAt")),
                discoveredAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "discoveredAt")),
              ),
              kind = MediaKind.valueOf(_stmt.getText(getColumnIndexOrThrow(_stmt, "kind"))),
              displayName = _stmt.getText(getColumnIndexOrThrow(_stmt, "displayName")),
              receiptId = __nullableLong(_stmt, "receiptId"),
              vendor = _stmt.getText(getColumnIndexOrThrow(_stmt, "vendor")),
              amountMinor = _stmt.getLong(getColumnIndexOrThrow(_stmt, "amountMinor")),
              currency = _stmt.getText(getColumnIndexOrThrow(_stmt, "currency")),
              sourceType = _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceType")),
              journalType = _stmt.getText(getColumnIndexOrThrow(_stmt, "journalType")),
              place = _stmt.getText(getColumnIndexOrThrow(_stmt, "place")),
            ),
          )
        }
        _result
      }
    }
  }

  public override suspend fun upsertEntries(entries: List<JournalEntryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJournalEntryEntity.insert(_connection, entries)
  }

  public override suspend fun deleteEntriesUpdatedBefore(updatedAt: Long) {
    val _sql: String = "DELETE FROM journal_entry WHERE updatedAt < ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, updatedAt)
        _stmt.step()
      }
    }
  }

  public override fun observeEntries(journalType: String, from: Long, to: Long): Flow<List<JournalEntryEntity>> {
    val _sql: String = "SELECT * FROM journal_entry WHERE journalType = ? AND day >= ? AND day < ? ORDER BY day ASC, receiptId IS NULL ASC, mediaId ASC"
    return createFlow(__db, false, arrayOf("journal_entry")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, journalType)
        _stmt.bindLong(2, from)
        _stmt.bindLong(3, to)
        val _result: MutableList<JournalEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            JournalEntryEntity(
              mediaId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "mediaId")),
              receiptId = __nullableLong(_stmt, "receiptId"),
              day = _stmt.getLong(getColumnIndexOrThrow(_stmt, "day")),
              journalType = _stmt.getText(getColumnIndexOrThrow(_stmt, "journalType")),
              kind = MediaKind.valueOf(_stmt.getText(getColumnIndexOrThrow(_stmt, "kind"))),
              sourceType = _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceType")),
              title = _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
              amountMinor = _stmt.getLong(getColumnIndexOrThrow(_stmt, "amountMinor")),
              currency = _stmt.getText(getColumnIndexOrThrow(_stmt, "currency")),
              place = _stmt.getText(getColumnIndexOrThrow(_stmt, "place")),
              updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
            ),
          )
        }
        _result
      }
    }
  }
}
