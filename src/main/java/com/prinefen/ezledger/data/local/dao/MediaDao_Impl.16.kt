package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.RoomConverters

/**
 * Room-generated implementation of [MediaDao].
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()
  init {
    this.__db = __db
  }
  public override fun pagingByKind(kind: MediaKind, mode: String): PagingSource<Int, ImportItemRow> {
    // A mode other than ALL, NORMAL, AVAILABLE, MANUAL or DUPLICATE matches no branch, so the page
    // is empty. Media with a receipt appear only when that receipt's reviewState is NOT_RECEIPT.
    // effectiveDate takes the first nonzero value of exifTakenAt, createdAt, modifiedAt and
    // sourceCreatedAt, and falls back to discoveredAt; for example, exifTakenAt 0 and createdAt
    // 500 give 500. In DUPLICATE mode, rows sort by group key, then PREFERRED or KEEP before
    // PENDING_REVIEW before the rest. The final m.id DESC makes the order total, so LIMIT/OFFSET
    // pages neither repeat nor skip rows.
    val _sql: String =
        """
        SELECT
            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,
            m.displayName AS media_displayName, m.mimeType AS media_mimeType,
            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,
            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,
            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,
            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,
            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,
            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,
            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,
            m.isDeleted AS media_isDeleted,
            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,
            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,
            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,
            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,
            r.id AS receiptId, r.vendor AS vendor, r.amountMinor AS amountMinor, r.currency AS currency,
            r.receiptDate AS receiptDate, r.reviewState AS reviewState,
            r.newBadgeClearedAt AS newBadgeClearedAt,
            (SELECT COUNT(*) FROM file_association a WHERE a.receiptId = r.id AND a.status = 'CONFIRMED') AS associationCount,
            (SELECT COUNT(*) FROM file_association aa WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%') AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            (SELECT ia.imageCategory FROM image_analysis ia WHERE ia.mediaId = m.id) AS imageCategory,
            COALESCE(
                (SELECT ia.duplicateState FROM image_analysis ia WHERE ia.mediaId = m.id),
                (SELECT fd.duplicateState FROM file_duplicate fd WHERE fd.mediaId = m.id)
            ) AS duplicateState,
            COALESCE(
                (SELECT ia.duplicateGroupKey FROM image_analysis ia WHERE ia.mediaId = m.id),
                (SELECT fd.duplicateGroupKey FROM file_duplicate fd WHERE fd.mediaId = m.id)
            ) AS duplicateGroupKey,
            COALESCE((SELECT ia.timestampWatermarkLikely FROM image_analysis ia WHERE ia.mediaId = m.id), 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = ?
          AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND (
            (? = 'ALL')
            OR (? = 'NORMAL' AND COALESCE(ia.duplicateState, fd.duplicateState, 'UNIQUE') NOT IN ('PENDING_REVIEW','DISCARDED'))
            OR (? = 'AVAILABLE' AND COALESCE(ia.duplicateState, fd.duplicateState, 'UNIQUE') NOT IN ('PENDING_REVIEW','DISCARDED') AND (COALESCE(da.needsManual,0) = 0 OR COALESCE(da.userCorrected,0) = 1 OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')))
            OR (? = 'MANUAL' AND COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER'))
            OR (? = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN ? = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') ELSE '' END ASC,
            CASE WHEN ? = 'DUPLICATE' THEN CASE
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PREFERRED','KEEP') THEN 0
                WHEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            m.importedAt DESC, m.id DESC
    """
    // The SQL has eight placeholders, bound by position. Index 1 is the kind. Indexes 2 to 6 are
    // the five mode tests in WHERE, and 7 and 8 are the two mode tests in ORDER BY. Adding or
    // moving a placeholder in the SQL shifts every later index here.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      // The kind is bound as the text that RoomConverters produces, so it matches m.kind only if
      // stored rows use the same conversion.
      val _tmp: String = __roomConverters.fromMediaKind(kind)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindText(_argIndex, mode)
      _argIndex = 3
      _stmt.bindText(_argIndex, mode)
      _argIndex = 4
      _stmt.bindText(_argIndex, mode)
      _argIndex = 5
      _stmt.bindText(_argIndex, mode)
      _argIndex = 6
      _stmt.bindText(_argIndex, mode)
      _argIndex = 7
      _stmt.bindText(_argIndex, mode)
      _argIndex = 8
      _stmt.bindText(_argIndex, mode)
    }
    // Writes to any listed table invalidate this source. Every table the query reads must be
    // listed, including file_association, which only the subqueries touch.
    return object : LimitOffsetPagingSource<ImportItemRow>(_rawQuery, __db, *arrayOf(
        "file_association",
        "media_file",
        "image_analysis",
        "file_duplicate",
        "receipt",
        "document_analysis",
        "file_metadata"
    )) {
      override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // limitOffsetQuery adds the paging bounds to the SQL but reuses the binding function
        // above, so the same eight values are bound before stepping.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        // The statement is closed even when a row conversion throws.
        try {
          val _result: MutableList<ImportItemRow> = mutableListOf()
          while (_stmt.step()) {
            _result.add(__entityStatementConverter_comPrinefenEzledgerDataLocalImportItemRow(_stmt))
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }
}
