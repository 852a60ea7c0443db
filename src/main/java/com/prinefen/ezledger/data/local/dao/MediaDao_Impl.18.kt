package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.ImportItemRow
import kotlinx.coroutines.flow.Flow

/**
 * Room queries for MediaDao. Each paging source reloads when one of the tables it names changes.
 */
@Suppress(names = ["RemoveRedundantQualifierName", "UNCHECKED_CAST", "ktlint"])
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Paged list of imported files outside the listed kinds. Ordering repeats the effectiveDate
   * expression instead of naming the alias, so a change to one must be made to both.
   */
  public override fun pagingOther(): PagingSource<Int, ImportItemRow> {
    // Only imported, non-deleted files whose kind is none of the ten listed kinds appear. Receipts
    // are joined without a reviewState filter, so NOT_RECEIPT rows still fill the receipt columns.
    // Missing analysis or metadata rows yield defaults: needsManual 0, documentType 'UNKNOWN', and
    // an empty or null userCategoryCode becomes 'OTHER'. effectiveDate skips zero timestamps:
    // exifTakenAt 0 and createdAt 1700 give 1700, and discoveredAt is used as it stands when all
    // the others are 0 or null.
    val __sql: String =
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
            (SELECT ia.duplicateState FROM image_analysis ia WHERE ia.mediaId = m.id) AS duplicateState,
            (SELECT ia.duplicateGroupKey FROM image_analysis ia WHERE ia.mediaId = m.id) AS duplicateGroupKey,
            COALESCE((SELECT ia.timestampWatermarkLikely FROM image_analysis ia WHERE ia.mediaId = m.id), 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind NOT IN ('RECEIPT','IMAGE','VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        ORDER BY COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) DESC, m.id DESC
    """
    val _statement: RoomRawQuery = RoomRawQuery(__sql)
    return object : LimitOffsetPagingSource<ImportItemRow>(_statement, __db, "file_association", "media_file", "image_analysis", "receipt", "document_analysis",
        "file_metadata") {
      // The wrapped query carries LIMIT/OFFSET plus this query's own bindings, which here are
      // none. The statement is closed in finally even when reading a row throws.
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> =
          performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          __readImportItemRows(_stmt)
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Paged WATERMARK or DUPLICATE list. state picks the list and subtype filters DUPLICATE only;
   * 'ALL' keeps every duplicate.
   */
  public override fun pagingSpecialImports(
    state: String,
    subtype: String,
  ): PagingSource<Int, ImportItemRow> {
    // A row passes only when state is 'WATERMARK' or 'DUPLICATE'; any other state gives an empty
    // page. Subtype narrows only the DUPLICATE list, because placeholder 3 makes the subtype
    // clause true for every other state. An image with LOCAL_SPATIAL_OCR, USER or CLOUD_AI
    // watermark evidence is kept out of DUPLICATE, so it never shows in both lists. duplicateState
    // prefers a review state from image_analysis over one from file_duplicate: ia NOT_CHECKED with
    // fd DISCARDED gives DISCARDED, and ia KEEP with fd DISCARDED gives KEEP.
    val __sql: String =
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
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual,0) AS needsManual,
            COALESCE(da.manualReasonMask,0) AS manualReasonMask,
            COALESCE(da.userCorrected,0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            COALESCE(da.documentType,'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject,''), NULLIF(da.userCategoryCode,''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory,'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely,0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(r.receiptDate,0),NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN file_metadata fm ON fm.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            (?='WATERMARK'
                AND m.kind='IMAGE'
                -- v0.3.6.1: only confirmed evidence is Watermark truth. Every confirmed watermark
                -- has Watermark as its protected primary UI location, even if the image is also a
                -- hidden duplicate. Manual type edits cannot release a verified watermark.
                AND EXISTS (
                    SELECT 1 FROM watermark_evidence we
                    WHERE we.mediaId=m.id
                      AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                )
                -- v0.3.6.0 screenshot hard guard: automatic OCR/Cloud watermark evidence cannot
                -- move a known screenshot into Watermark. USER evidence/override remains authoritative.
                AND (COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                     OR COALESCE(ma.materialTypeOverride,'')='WATERMARK'
                     OR EXISTS (SELECT 1 FROM watermark_evidence weu WHERE weu.mediaId=m.id AND weu.source='USER'))
            )
            OR (?='DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'DISCARDED'
                AND NOT (
                    m.kind='IMAGE' AND EXISTS (
                        SELECT 1 FROM watermark_evidence we2
                        WHERE we2.mediaId=m.id
                          AND we2.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                    )
                )
            )
          )
          AND (
            ? != 'DUPLICATE' OR ? = 'ALL'
            OR (?='RECEIPT' AND r.id IS NOT NULL)
            OR (?='BILL' AND COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT'))
            OR (?='QUOTE' AND COALESCE(da.documentType,'UNKNOWN')='QUOTE')
            OR (?='SCREENSHOT' AND m.kind='IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED')='SCREENSHOT')
            OR (?='PHOTO' AND m.kind IN ('IMAGE','RECEIPT') AND r.id IS NULL
                AND COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE','RECEIPT'))
            OR (?='VIDEO' AND m.kind='VIDEO')
            OR (?='PDF' AND m.kind='PDF')
            OR (?='WORD' AND m.kind='WORD')
            OR (?='EXCEL' AND m.kind='EXCEL')
            OR (?='OTHER' AND m.kind NOT IN ('IMAGE','RECEIPT','VIDEO','PDF','WORD','EXCEL'))
          )
        ORDER BY effectiveDate DESC, m.id DESC
    """
    // Placeholders 1-3 take the state, 4-14 the subtype.
    val _statement: RoomRawQuery = RoomRawQuery(__sql) {
        // Binding is positional, so where each ? sits in the SQL decides its value: 1 is the
        // WATERMARK test, 2 the DUPLICATE test, 3 the DUPLICATE guard, 4 ALL, and 5-14 RECEIPT,
        // BILL, QUOTE, SCREENSHOT, PHOTO, VIDEO, PDF, WORD, EXCEL, OTHER. Adding or moving a ?
        // here or in the count query means renumbering both binding blocks the same way.
        _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        _stmt.bindText(_argIndex, state)
        _argIndex = 4
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 5
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 6
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 7
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 8
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 9
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 10
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 11
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 12
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 13
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 14
        _stmt.bindText(_argIndex, subtype)
    }
    // The source is invalidated when any listed table changes. Every table the SQL reads must be
    // listed, including those read only in subqueries such as watermark_evidence and
    // file_association, or the list stops refreshing after edits there.
    return object : LimitOffsetPagingSource<ImportItemRow>(_statement, __db, "file_association", "media_file", "receipt", "document_analysis", "image_analysis",
        "file_duplicate", "file_metadata", "material_attribute", "watermark_evidence") {
      /**
       * The LIMIT/OFFSET query wraps the SQL above, and invoking the binding function applies the
       * same 14 values to it. Without that call every ? stays NULL, each state comparison fails
       * and every page comes back empty. performSuspending runs on a read-only connection without
       * opening a transaction.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> =
          performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          __readImportItemRows(_stmt)
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Live row count for the same state and subtype filter as pagingSpecialImports. It emits again
   * on each change to a watched table.
   */
  public override fun observeSpecialImportCount(state: String, subtype: String):
      Flow<Int> {
    // This WHERE clause must match pagingSpecialImports word for word, or the count shown beside a
    // list disagrees with the rows it pages. The selected columns are left out because only the
    // filter affects the count.
    val _sql: String = """
        SELECT COUNT(*)
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId=m.id
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        WHERE m.isDeleted=0 AND m.isImported=1
          AND (
            (?='WATERMARK'
                AND m.kind='IMAGE'
                -- v0.3.6.1: only confirmed evidence is Watermark truth. Every confirmed watermark
                -- has Watermark as its protected primary UI location, even if the image is also a
                -- hidden duplicate. Manual type edits cannot release a verified watermark.
                AND EXISTS (
                    SELECT 1 FROM watermark_evidence we
                    WHERE we.mediaId=m.id
                      AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                )
                -- v0.3.6.0 screenshot hard guard: automatic OCR/Cloud watermark evidence cannot
                -- move a known screenshot into Watermark. USER evidence/override remains authoritative.
                AND (COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                     OR COALESCE(ma.materialTypeOverride,'')='WATERMARK'
                     OR EXISTS (SELECT 1 FROM watermark_evidence weu WHERE weu.mediaId=m.id AND weu.source='USER'))
            )
            OR (?='DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END = 'DISCARDED'
                AND NOT (
                    m.kind='IMAGE' AND EXISTS (
                        SELECT 1 FROM watermark_evidence we2
                        WHERE we2.mediaId=m.id
                          AND we2.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
                    )
                )
            )
          )
          AND (
            ? != 'DUPLICATE' OR ? = 'ALL'
            OR (?='RECEIPT' AND r.id IS NOT NULL)
            OR (?='BILL' AND COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT'))
            OR (?='QUOTE' AND COALESCE(da.documentType,'UNKNOWN')='QUOTE')
            OR (?='SCREENSHOT' AND m.kind='IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED')='SCREENSHOT')
            OR (?='PHOTO' AND m.kind IN ('IMAGE','RECEIPT') AND r.id IS NULL
                AND COALESCE(ia.imageCategory,'UNCLASSIFIED')!='SCREENSHOT'
                AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE','RECEIPT'))
            OR (?='VIDEO' AND m.kind='VIDEO')
            OR (?='PDF' AND m.kind='PDF')
            OR (?='WORD' AND m.kind='WORD')
            OR (?='EXCEL' AND m.kind='EXCEL')
            OR (?='OTHER' AND m.kind NOT IN ('IMAGE','RECEIPT','VIDEO','PDF','WORD','EXCEL'))
          )
    """
    // The count is re-queried when any of these tables changes. file_association and file_metadata
    // are absent because the count SQL does not read them. A table added to the filter must be
    // added here too.
    return createFlow(__db, false, arrayOf("media_file", "receipt", "document_analysis", "image_analysis", "file_duplicate",
        "material_attribute", "watermark_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        _stmt.bindText(_argIndex, state)
        _argIndex = 4
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 5
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 6
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 7
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 8
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 9
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 10
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 11
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 12
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 13
        _stmt.bindText(_argIndex, subtype)
        _argIndex = 14
        _stmt.bindText(_argIndex, subtype)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch only covers a step that returns
        // no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
