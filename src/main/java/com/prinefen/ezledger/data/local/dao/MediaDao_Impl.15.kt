package com.prinefen.ezledger.`data`.local.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import com.prinefen.ezledger.`data`.local.ImportItemRow

/**
 * MediaDao backed by one RoomDatabase; its single query joins media files to their receipt,
 * analysis, duplicate, metadata and association rows.
 */
public class MediaDao_Impl(
  __db: RoomDatabase
) : MediaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun pagingReceiptImports(
    mode: String,
    documentTypeFilter: String,
  ): PagingSource<Int, ImportItemRow> {
    val _sql: String = """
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
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId WHERE a.receiptId = r.id AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id = aa.mediaId WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%' AND aam.isDeleted = 0 AND aam.isImported = 1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END AS documentType,
            COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'RECEIPT') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(
                NULLIF(ia.duplicateGroupKey,''),
                NULLIF(fd.duplicateGroupKey,''),
                NULLIF(ia.contentHash,''),
                NULLIF(fd.contentHash,''),
                ''
            ) AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(r.receiptDate, 0), NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind != 'VIDEO'
          AND (
              -- v0.3.6.3: normal Receipt lanes are canonical Receipt rows only. A provisional
              -- document_analysis=RECEIPT row is still being recognized and belongs to the Home
              -- OCR progress, not Receipt > ALL/MANUAL yet. This keeps Receipt tab total identical
              -- to the Home/OCR denominator. Duplicate mode retains sibling projection support.
              (r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT')
              OR (?='DUPLICATE' AND EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')<>''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'') = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (COALESCE(gma.materialTypeOverride,'')='RECEIPT' OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') OR gr.id IS NOT NULL)
          ))
          )
          -- v0.3.6.1: confirmed watermark evidence is a protected primary classification.
          -- A stale Receipt row or manual type override must not pull the same image back into
          -- Receipt/Photo. Manual priority still applies to ordinary files, but not to a verified
          -- watermark image (customer rule 2026-10-02).
          AND NOT (
              m.kind='IMAGE' AND EXISTS (
                  SELECT 1 FROM watermark_evidence we
                  WHERE we.mediaId=m.id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
              )
          )
          AND COALESCE(da.documentType, CASE WHEN r.id IS NOT NULL THEN 'RECEIPT' ELSE 'UNKNOWN' END) NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')
          AND (
            ? = '' OR
            CASE
                WHEN COALESCE(da.documentType, 'RECEIPT') IN (
                    'RECEIPT','INVOICE','BANK_STATEMENT','CREDIT_CARD_STATEMENT',
                    'MEDICAL','INSURANCE','CONTRACT','LEASE','PAYROLL','TAX',
                    'INVENTORY','ASSET','WARRANTY','PERSONAL_PHOTO','BUSINESS_PHOTO',
                    'ID_DOCUMENT','LEGAL_DOCUMENT','OTHER'
                ) THEN COALESCE(da.documentType, 'RECEIPT')
                ELSE 'OTHER'
            END = ?
          )
          AND (
            (? = 'ALL')
            OR (? = 'NORMAL' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'AVAILABLE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            ))
            OR (? = 'WAITING_ASSOCIATION' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND NOT EXISTS (
                SELECT 1 FROM file_association fa
                JOIN media_file am ON am.id = fa.mediaId
                WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
            OR (? = 'MANUAL' AND (r.reviewState = 'NEEDS_CONFIRMATION' OR COALESCE(da.needsManual,0) = 1) AND COALESCE(da.userCorrected,0) = 0 AND COALESCE(ma.manualReviewedAt,0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'LINKED' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
            AND (
                (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0) = 0)
                OR COALESCE(da.userCorrected,0) = 1
                OR COALESCE(ma.manualReviewedAt,0) > 0
                OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')
            )
            AND EXISTS (
                SELECT 1 FROM file_association fal
                JOIN media_file am ON am.id = fal.mediaId
                WHERE fal.receiptId = r.id AND fal.status = 'CONFIRMED'
                  AND am.isDeleted = 0 AND am.isImported = 1
            ))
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
            CASE WHEN ? != 'DUPLICATE' THEN COALESCE(NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) ELSE 0 END DESC,
            CASE WHEN ? != 'DUPLICATE' THEN r.id ELSE 0 END DESC,
            CASE WHEN ? = 'DUPLICATE' THEN r.id ELSE 0 END DESC
    """
    // Placeholders in query order: 1 mode, 2-3 document type filter, 4-15 mode.
    val _statement: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      // Bindings are positional, so the indexes must follow the order of ? in the SQL text, ORDER
      // BY included. Adding, removing or moving a placeholder shifts every later index. All
      // fifteen are bound as text, and the SQL compares each only against string literals.
      _stmt.bindText(_argIndex, mode)
      _argIndex = 2
      _stmt.bindText(_argIndex, documentTypeFilter)
      _argIndex = 3
      _stmt.bindText(_argIndex, documentTypeFilter)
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
      _argIndex = 9
      _stmt.bindText(_argIndex, mode)
      _argIndex = 10
      _stmt.bindText(_argIndex, mode)
      _argIndex = 11
      _stmt.bindText(_argIndex, mode)
      _argIndex = 12
      _stmt.bindText(_argIndex, mode)
      _argIndex = 13
      _stmt.bindText(_argIndex, mode)
      _argIndex = 14
      _stmt.bindText(_argIndex, mode)
      _argIndex = 15
      _stmt.bindText(_argIndex, mode)
    }
    // This list holds every table the SQL reads. That includes file_association and
    // watermark_evidence, which appear only inside subqueries. A table joined into the query later
    // belongs in this list too, keeping it in step with the SQL.
    return object : PagingReceiptImportsSource(_statement, this@MediaDao_Impl, __db, arrayOf("file_association","media_file","receipt","image_analysis","file_duplicate","document_analysis","file_metadata","material_attribute","watermark_evidence")) {
    }
  }

}
