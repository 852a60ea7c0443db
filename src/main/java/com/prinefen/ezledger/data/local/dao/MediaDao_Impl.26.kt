package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.RoomConverters
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class MediaDao_Impl(
  private val __roomConverters: RoomConverters,
  private val __db: RoomDatabase,
) : MediaDao {
  /**
   * Emits one summary per change to the listed tables. PHOTO excludes camera photos whose
   * duplicate group has a PREFERRED or KEEP member that looks like a receipt, bill or quote. BILL
   * and QUOTE also take any row whose group has a PREFERRED or KEEP member of that type. RECEIPT
   * rows are never matched by the plain type test, and any media with watermark evidence from
   * LOCAL_SPATIAL_OCR, USER or CLOUD_AI is dropped.
   */
  override fun observeMaterialSummary(materialType: String): Flow<MaterialTypeSummary> {
    // Aggregate query with no GROUP BY, so it returns exactly one row even when nothing matches;
    // COALESCE turns the NULL sums of an empty set into 0. Rows whose duplicateState is
    // PENDING_REVIEW, PREFERRED, KEEP or DISCARDED count only toward duplicateCount and are left
    // out of every other total.
    val _sql: String = """
        SELECT COALESCE(SUM(CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END),0) AS itemCount,
               COALESCE(SUM(CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN q.amountMinor ELSE 0 END),0) AS amountMinor,
               COUNT(DISTINCT CASE WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') AND TRIM(q.seller) != '' THEN q.seller END) AS sellerCount,
               COALESCE(SUM(CASE
                   WHEN q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                    AND (q.needsManual = 0 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                    AND (q.materialType NOT IN ('BILL','QUOTE') OR q.associationCount > 0 OR q.confidence >= 70 OR q.userCorrected = 1 OR q.manualReviewedAt > 0 OR q.manualReviewResolvedBy IN ('AI','USER'))
                   THEN 1 ELSE 0 END),0) AS availableCount,
               COALESCE(SUM(CASE
                   WHEN q.duplicateState IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END),0) AS duplicateCount,
               COALESCE(SUM(CASE
                   WHEN q.needsManual = 1 AND q.userCorrected = 0 AND q.manualReviewedAt = 0
                    AND q.manualReviewResolvedBy NOT IN ('AI','USER')
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS manualCount,
               COALESCE(SUM(CASE
                   WHEN q.materialType IN ('BILL','QUOTE') AND q.associationCount = 0
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS waitingAssociationCount,
               COALESCE(SUM(CASE
                   WHEN q.materialType IN ('BILL','QUOTE') AND q.associationCount > 0
                    AND q.duplicateState NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')
                   THEN 1 ELSE 0 END),0) AS linkedCount
        FROM (
            SELECT
                m.id AS media_id,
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
                COALESCE(NULLIF(ma.seller,''), NULLIF(r.vendor,''), '') AS seller,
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
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')
                END AS duplicateState,
                COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') AS duplicateGroupKey
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN media_link_context mlc ON mlc.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1
        ) q
        WHERE (
            (? = 'SCREENSHOT' AND q.physicalSourceType = 'SCREENSHOT')
            OR (? = 'PHOTO' AND q.physicalSourceType = 'CAMERA_PHOTO' AND q.materialType NOT IN ('RECEIPT','BILL','QUOTE')
                AND NOT EXISTS (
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
            ))
            OR (? NOT IN ('SCREENSHOT','PHOTO') AND q.materialType = ? AND q.materialType != 'RECEIPT')
            OR (? IN ('BILL','QUOTE') AND EXISTS (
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
                      ELSE 'OTHER' END = ?
            ))
        )
          AND NOT EXISTS (
              SELECT 1 FROM watermark_evidence we
              WHERE we.mediaId=q.media_id AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
          )
    """
    // Every table the query reads must be listed, including file_association, which only the
    // correlated subqueries use; a table missing from this list would not make the flow re-emit
    // when it changes.
    return createFlow(__db, false, arrayOf("file_association","media_file","receipt","document_analysis","image_analysis","file_duplicate","material_attribute","media_link_context","pipeline_state","watermark_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // All six placeholders take the same materialType, in text order: the SCREENSHOT test, the
        // PHOTO test, the NOT IN test, q.materialType = ?, the BILL/QUOTE test, and the material
        // type compared inside the last EXISTS. Any placeholder added to the SQL needs its own
        // bind here, or later indexes shift.
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 2
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 3
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 4
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 5
        _stmt.bindText(_argIndex, materialType)
        _argIndex = 6
        _stmt.bindText(_argIndex, materialType)
        val _columnIndexOfItemCount: Int = 0
        val _columnIndexOfAmountMinor: Int = 1
        val _columnIndexOfSellerCount: Int = 2
        val _columnIndexOfAvailableCount: Int = 3
        val _columnIndexOfDuplicateCount: Int = 4
        val _columnIndexOfManualCount: Int = 5
        val _columnIndexOfWaitingAssociationCount: Int = 6
        val _columnIndexOfLinkedCount: Int = 7
        val _result: MaterialTypeSummary
        if (_stmt.step()) {
          val _tmpItemCount: Int
          // Counts are narrowed to Int. amountMinor stays Long because it is a sum of minor units.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpSellerCount: Int
          _tmpSellerCount = _stmt.getLong(_columnIndexOfSellerCount).toInt()
          val _tmpAvailableCount: Int
          _tmpAvailableCount = _stmt.getLong(_columnIndexOfAvailableCount).toInt()
          val _tmpDuplicateCount: Int
          _tmpDuplicateCount = _stmt.getLong(_columnIndexOfDuplicateCount).toInt()
          val _tmpManualCount: Int
          _tmpManualCount = _stmt.getLong(_columnIndexOfManualCount).toInt()
          val _tmpWaitingAssociationCount: Int
          _tmpWaitingAssociationCount = _stmt.getLong(_columnIndexOfWaitingAssociationCount).toInt()
          val _tmpLinkedCount: Int
          _tmpLinkedCount = _stmt.getLong(_columnIndexOfLinkedCount).toInt()
          _result = MaterialTypeSummary(_tmpItemCount,_tmpAmountMinor,_tmpSellerCount,_tmpAvailableCount,_tmpDuplicateCount,_tmpManualCount,_tmpWaitingAssociationCount,_tmpLinkedCount)
        } else {
          // Unreachable for this aggregate query, which always yields one row.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.prinefen.ezledger.`data`.local.MaterialTypeSummary'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the file's uri without touching sourceUri. The isDeleted = 0 filter makes this a no-op
   * for deleted rows.
   */
  override suspend fun updateMaterializedUriUnfenced(
    id: Long,
    localUri: String,
    sizeBytes: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n        UPDATE media_file SET uri = ?, sizeBytes = ?\n        WHERE id = ? AND isDeleted = 0\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, localUri)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun refreshScannedSourceUnfenced(
    id: Long,
    sourceStableId: String,
    sourceUri: String,
    displayName: String,
    mimeType: String,
    kind: MediaKind,
    sizeBytes: Long,
    sourceCreatedAt: Long,
    relativePath: String,
    seenAt: Long,
    scanId: Long,
    trackedByScan: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        UPDATE media_file SET
            uri = CASE WHEN sourceUri = '' OR uri = sourceUri THEN ? ELSE uri END,
            sourceUri = ?,
            sourceStableId = ?,
            displayName = ?,
            mimeType = ?,
            kind = ?,
            sizeBytes = ?,
            sourceCreatedAt = ?,
            relativePath = ?,
            lastSeenAt = ?,
            lastSeenScanId = ?,
            missingSince = 0,
            missingScanCount = 0,
            sourceState = 'ACTIVE',
            trackedByScan = CASE WHEN trackedByScan = 1 OR ? = 1 THEN 1 ELSE 0 END,
            importSessionId = CASE WHEN isImported = 0 THEN ? ELSE importSessionId END,
            isDeleted = 0
        WHERE id = ?
    """
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Indexes 1 and 2 both take sourceUri: one is the candidate new uri and the other the new
      // sourceUri.
      _stmt.bindText(_argIndex, sourceUri)
      _argIndex = 2
      _stmt.bindText(_argIndex, sourceUri)
      _argIndex = 3
      _stmt.bindText(_argIndex, sourceStableId)
      _argIndex = 4
      _stmt.bindText(_argIndex, displayName)
      _argIndex = 5
      _stmt.bindText(_argIndex, mimeType)
      _argIndex = 6
      // kind is stored as the converter's text form, which must match the strings the summary
      // query compares against, such as 'IMAGE' and 'PDF'.
      val _tmp: String = __roomConverters.fromMediaKind(kind)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 7
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 8
      _stmt.bindLong(_argIndex, sourceCreatedAt)
      _argIndex = 9
      _stmt.bindText(_argIndex, relativePath)
      _argIndex = 10
      _stmt.bindLong(_argIndex, seenAt)
      _argIndex = 11
      _stmt.bindLong(_argIndex, scanId)
      _argIndex = 12
      val _tmp_1: Int = if (trackedByScan) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      // The scan id is bound twice, once as lastSeenScanId and once as the importSessionId for
      // rows not yet imported.
      _argIndex = 13
      _stmt.bindLong(_argIndex, scanId)
      _argIndex = 14
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the scan refresh, uri is replaced unconditionally, and neither isDeleted nor
   * lastSeenScanId is changed.
   */
  override suspend fun activateChangedSourceUnfenced(
    id: Long,
    sourceUri: String,
    sizeBytes: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_file SET uri = ?, sizeBytes = ?, sourceState = 'ACTIVE', missingSince = 0, missingScanCount = 0, lastSeenAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, sourceUri)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sizeBytes)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
