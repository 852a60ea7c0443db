package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import com.prinefen.ezledger.data.local.MaterialImportRow

// Paging query that lists imported materials filtered by material type and mode.
@Dao
interface MediaDao {
    /**
     * Both duplicate subqueries rebuild the outer duplicateGroupKey and duplicateState expressions
     * term by term, so a change to either must be copied into all three places or group matching
     * drifts.
     */
    @Query("""
        SELECT * FROM (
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
                r.id AS receiptId,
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
                END) AS physicalSourceType,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT'
                    THEN COALESCE(r.amountMinor,0) ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,
                COALESCE(NULLIF(CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN r.currency ELSE ma.currency END,''),'USD') AS currency,
                COALESCE(NULLIF(ma.categoryCode,''), NULLIF(da.businessCategoryCode,''), NULLIF(da.userCategoryCode,''), '') AS categoryCode,
                COALESCE(NULLIF(ma.seller,''), NULLIF(r.vendor,''), '') AS seller,
                COALESCE(ma.payee,'') AS payee,
                COALESCE(ma.contacts,'') AS contacts,
                COALESCE(NULLIF(ma.documentDate,0), NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS documentDate,
                COALESCE(NULLIF(ma.fileNameOverride,''), m.displayName) AS fileName,
                COALESCE(ma.note,'') AS note,
                CASE WHEN r.id IS NOT NULL THEN
                    (SELECT COUNT(*) FROM file_association fa WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED')
                ELSE
                    (SELECT COUNT(*) FROM file_association fa2 WHERE fa2.mediaId = m.id AND fa2.status = 'CONFIRMED') +
                    CASE WHEN mlc.sourceReceiptId IS NOT NULL OR mlc.projectId IS NOT NULL OR mlc.customerId IS NOT NULL OR mlc.eventId IS NOT NULL OR mlc.journalId IS NOT NULL THEN 1 ELSE 0 END
                END AS associationCount,
                COALESCE(da.needsManual,0) AS needsManual,
                CASE WHEN COALESCE(da.userCorrected,0) = 1 OR COALESCE(ma.manualReviewedAt,0) > 0 THEN 1 ELSE 0 END AS userCorrected,
                COALESCE(ma.manualReviewedAt,0) AS manualReviewedAt,
                COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,
                MIN(100, MAX(0, COALESCE(NULLIF(da.classificationConfidence,0), NULLIF(da.cloudConfidence,0), NULLIF(da.confidence,0), NULLIF(m.ocrAccuracy,0), CAST(m.candidateScore * 100 AS INTEGER), 0))) AS confidence,
                COALESCE(da.documentType,'UNKNOWN') AS documentType,
                ia.imageCategory AS imageCategory,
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
                COALESCE(NULLIF(ma.documentDate,0), NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS effectiveDate
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1
        ) q
        WHERE (
            (:materialType = 'SCREENSHOT' AND q.physicalSourceType = 'SCREENSHOT')
            OR (:materialType = 'PHOTO' AND q.physicalSourceType = 'CAMERA_PHOTO' AND q.materialType NOT IN ('RECEIPT','BILL','QUOTE')
                AND NOT (:mode='DUPLICATE' AND EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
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
            )))
            OR (:materialType NOT IN ('SCREENSHOT','PHOTO') AND q.materialType = :materialType AND q.materialType != 'RECEIPT')
            OR (:mode='DUPLICATE' AND :materialType IN ('BILL','QUOTE') AND EXISTS (
                SELECT 1 FROM media_file gm
                LEFT JOIN image_analysis gia ON gia.mediaId=gm.id
                LEFT JOIN file_duplicate gfd ON gfd.mediaId=gm.id
                LEFT JOIN document_analysis gda ON gda.mediaId=gm.id
                LEFT JOIN material_attribute gma ON gma.mediaId=gm.id
                LEFT JOIN receipt gr ON gr.sourceMediaId=gm.id AND gr.reviewState!='NOT_RECEIPT'
                WHERE q.duplicateGroupKey<>''
                  AND COALESCE(NULLIF(gia.duplicateGroupKey,''),NULLIF(gfd.duplicateGroupKey,''),NULLIF(gia.contentHash,''),NULLIF(gfd.contentHash,''),'')=q.duplicateGroupKey
                  AND CASE
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gia.duplicateState
                    WHEN COALESCE(gfd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN gfd.duplicateState
                    WHEN COALESCE(gia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN gia.duplicateState
                    ELSE COALESCE(gfd.duplicateState,'NOT_CHECKED')
                END IN ('PREFERRED','KEEP')
                  AND CASE
                      WHEN COALESCE(gma.materialTypeOverride,'')!='' THEN gma.materialTypeOverride
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                      WHEN COALESCE(gda.documentType,'UNKNOWN')='QUOTE' THEN 'QUOTE'
                      WHEN COALESCE(gda.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                      WHEN gr.id IS NOT NULL THEN 'RECEIPT'
                      ELSE 'OTHER' END = :materialType
            ))
        )
          -- v0.3.6.1: confirmed Watermark is a protected first-level location. A manual
          -- Receipt/Photo/Bill/Quote override cannot release it into a normal semantic tab.
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we
              WHERE we.mediaId=q.media_id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
          AND (
            (:mode = 'DUPLICATE' AND q.duplicateState IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'ALL')
            OR (:mode = 'NORMAL' AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND (
                q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0
            ))
            OR (:mode = 'AVAILABLE' AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                AND (q.needsManual = 0 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                AND (q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
            )
            OR (:mode = 'WAITING_ASSOCIATION' AND q.materialType IN ('BILL','QUOTE') AND q.associationCount = 0 AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'LINKED' AND q.materialType IN ('BILL','QUOTE') AND q.associationCount > 0 AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
            OR (:mode = 'MANUAL' AND q.needsManual = 1 AND q.userCorrected = 0 AND q.manualReviewedAt = 0 AND q.manualReviewResolvedBy NOT IN ('AI','USER') AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED'))
          )
        ORDER BY
            CASE WHEN :mode = 'DUPLICATE' THEN COALESCE(q.duplicateGroupKey,'') ELSE '' END ASC,
            CASE WHEN :mode = 'DUPLICATE' THEN CASE
                WHEN q.duplicateState IN ('PREFERRED','KEEP') THEN 0
                WHEN q.duplicateState = 'PENDING_REVIEW' THEN 1
                ELSE 2 END ELSE 0 END ASC,
            CASE WHEN :mode != 'DUPLICATE' THEN q.effectiveDate ELSE 0 END DESC,
            q.media_id DESC
    """)
    /**
     * materialType and mode are matched as exact, case-sensitive strings against the literals in
     * the query. Room drives this source with LIMIT/OFFSET over the sorted result.
     */
    fun pagingMaterialImports(
        materialType: String,
        mode: String,
    ): PagingSource<Int, MaterialImportRow>
}
