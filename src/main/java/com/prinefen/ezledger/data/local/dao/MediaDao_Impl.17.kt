package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.ImportItemRow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaDao_Impl(
  db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase = db

  /**
   * Pages imported, undeleted IMAGE rows that are not receipts and carry no watermark evidence
   * from the listed sources, filtered by mode. Recognised modes are DUPLICATE, MANUAL, ALL,
   * AVAILABLE, PHOTO, SCREENSHOT and OTHER; any other value matches no branch and gives an empty
   * source. MANUAL and AVAILABLE split the rows on the same needs-manual test, and AVAILABLE also
   * drops rows in an active duplicate state. OTHER accepts PHOTO and SCREENSHOT as well, so it
   * covers both of those modes. In DUPLICATE mode, rows sort by group key, then by the raw
   * image_analysis state: PREFERRED or KEEP first, then PENDING_REVIEW, then the rest. In every
   * mode the final sort is newest import first, with id as the tie-break.
   */
  public override fun pagingImages(mode: String): PagingSource<Int, ImportItemRow> {
    // Duplicate state resolves in this order: an image_analysis state among PENDING_REVIEW,
    // PREFERRED, KEEP or DISCARDED wins, then such a file_duplicate state, then any other
    // non-NOT_CHECKED image_analysis state, else the file_duplicate state or NOT_CHECKED. For
    // example, ia NOT_CHECKED with fd KEEP gives KEEP. The group key is the first non-empty value
    // among ia.duplicateGroupKey, fd.duplicateGroupKey, ia.contentHash and fd.contentHash, else
    // ''. This resolution is written out in full in the SELECT, in the group subquery and in five
    // mode branches, so a change to it must be made in every copy. effectiveDate treats 0 as
    // missing and falls back to discoveredAt; for example, exifTakenAt 0 with createdAt set yields
    // createdAt. The group subquery drops an image when a PREFERRED or KEEP member of its
    // duplicate group is a receipt-like document or has a receipt not marked NOT_RECEIPT. The "<>
    // ''" guard stops files with no key from all matching one another through the shared empty
    // string.
    val _rawStatement: RoomRawQuery = RoomRawQuery("""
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
            COALESCE(ia.imageCategory, 'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt, 0), NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(m.sourceCreatedAt, 0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        LEFT JOIN receipt r ON r.sourceMediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
          AND (r.id IS NULL OR r.reviewState = 'NOT_RECEIPT')
          AND COALESCE(da.documentType,'UNKNOWN') NOT IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
          -- v0.3.5.36: confirmed watermarks have one canonical primary location. The legacy
          -- image/photo projection also excludes them so a Room/Paging path cannot leak the same
          -- file back into Photo after Watermark confirmation.
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we_photo
              WHERE we_photo.mediaId=m.id AND we_photo.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
          AND NOT EXISTS (
              SELECT 1 FROM media_file gm
              LEFT JOIN image_analysis gia ON gia.mediaId = gm.id
              LEFT JOIN file_duplicate gfd ON gfd.mediaId = gm.id
              LEFT JOIN document_analysis gda ON gda.mediaId = gm.id
              LEFT JOIN material_attribute gma ON gma.mediaId = gm.id
              LEFT JOIN receipt gr ON gr.sourceMediaId = gm.id AND gr.reviewState != 'NOT_RECEIPT'
              WHERE COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') <> ''
                AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')
                    = COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'')
                AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                AND (
                    COALESCE(gma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE')
                    OR COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    OR gr.id IS NOT NULL
                )
          )
          AND (
            (? = 'DUPLICATE' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'MANUAL' AND COALESCE(da.needsManual, 0) = 1 AND COALESCE(da.userCorrected, 0) = 0 AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER') AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT')
            OR (? = 'ALL' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT')
            OR (? = 'AVAILABLE' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') != 'RECEIPT' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND (COALESCE(da.needsManual,0) = 0 OR COALESCE(da.userCorrected,0) = 1 OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')))
            OR (? = 'PHOTO' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'PHOTO' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'SCREENSHOT' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') = 'SCREENSHOT' AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (? = 'OTHER' AND COALESCE(ia.imageCategory, 'UNCLASSIFIED') IN ('PHOTO','SCREENSHOT','OTHER','UNCLASSIFIED') AND CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN ? = 'DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') ELSE '' END ASC,
            CASE WHEN ? = 'DUPLICATE' THEN CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PREFERRED','KEEP') THEN 0
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            m.importedAt DESC, m.id DESC
    """) { _stmt: SQLiteStatement ->
      // Every placeholder in the query takes the same mode value.
      var _argIndex: Int = 1
      // Indexes 1 to 7 feed the seven mode branches of the WHERE clause in order, and 8 and 9 feed
      // the two ORDER BY cases. Adding or removing a placeholder in the SQL means this list must
      // change to match.
      _stmt.bindText(_argIndex, mode)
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
      _argIndex = 9
      _stmt.bindText(_argIndex, mode)
    }
    // This list names every table the query reads, including those used only in subqueries, such
    // as watermark_evidence and material_attribute. Keep it in step with the SQL so that a write
    // to any of these tables reaches the paging source.
    return ImagePagingSource(_rawStatement, this, __db, arrayOf("file_association","media_file",
        "receipt","image_analysis","file_duplicate","document_analysis","file_metadata","watermark_evidence",
        "material_attribute"))
  }

  /**
   * Pages the import queue, newest queue number first. The inner join on import_queue_number
   * leaves out any media that has no queue number. Receipt, PDF, Word and Excel files are included
   * along with images.
   */
  public override fun pagingImportedPhysicalQueue(): PagingSource<Int, ImportItemRow> {
    // Receipts marked NOT_RECEIPT are not joined, so those rows come back with null receipt
    // fields. The association counts and the first-association columns consider only media that
    // are imported and not deleted. The category falls through receipt subject, then user
    // category, then material category, skipping empty strings, and defaults to OTHER.
    // effectiveDate here tries importedAt before discoveredAt. Rows are skipped when their path
    // lies under the listed backup or download folders, or their name starts with
    // expense_association_. This query has no placeholders, so nothing is bound.
    val _rawStatement: RoomRawQuery = RoomRawQuery("""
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
            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id = a.mediaId
                WHERE a.receiptId = r.id AND a.status = 'CONFIRMED' AND am.isDeleted = 0 AND am.isImported = 1) AS associationCount,
            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id = aa.mediaId
                WHERE aa.receiptId = r.id AND aa.status = 'CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%'
                  AND aam.isDeleted = 0 AND aam.isImported = 1) AS aiAssociationCount,
            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,
            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,
            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id = a2.mediaId
                WHERE a2.receiptId = r.id AND a2.status = 'CONFIRMED' AND m2.isDeleted = 0 AND m2.isImported = 1
                ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,
            COALESCE(da.needsManual, 0) AS needsManual,
            COALESCE(da.manualReasonMask, 0) AS manualReasonMask,
            COALESCE(da.userCorrected, 0) AS userCorrected,
            COALESCE(da.manualReviewResolvedBy, '') AS manualReviewResolvedBy,
            COALESCE(da.documentType, 'UNKNOWN') AS documentType,
            COALESCE(NULLIF(r.subject, ''), NULLIF(da.userCategoryCode, ''), NULLIF(ma.categoryCode, ''), 'OTHER') AS primaryAccountingCategory,
            COALESCE(ia.imageCategory, 'UNCLASSIFIED') AS imageCategory,
            CASE
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
            END AS duplicateState,
            COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') AS duplicateGroupKey,
            COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
            COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0),
                NULLIF(m.sourceCreatedAt,0), NULLIF(m.importedAt,0), m.discoveredAt) AS effectiveDate
        FROM media_file m
        JOIN import_queue_number iqn ON iqn.mediaId = m.id
        LEFT JOIN receipt r ON r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
        LEFT JOIN document_analysis da ON da.mediaId = m.id
        LEFT JOIN material_attribute ma ON ma.mediaId = m.id
        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        LEFT JOIN file_metadata fm ON fm.mediaId = m.id
        WHERE m.isDeleted = 0 AND m.isImported = 1
          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
        ORDER BY iqn.queueNumber DESC
    """)
    // Keep this list in step with every table the SQL reads, including file_association, which
    // appears only in subqueries.
    return ImportedPhysicalQueuePagingSource(_rawStatement, this, __db, arrayOf("file_association",
        "media_file","import_queue_number","receipt","document_analysis","material_attribute","image_analysis",
        "file_duplicate","file_metadata"))
  }
}
