package com.prinefen.ezledger.data.local.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import kotlinx.coroutines.flow.Flow

@Suppress("ArrayInDataClass", "ClassName", "RedundantVisibilityModifier")
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  /**
   * Returns queue rows filtered by mode. The matched values are ALL, RECEIPT, WAITING_ASSOCIATION,
   * LINKED, DUPLICATE, PROCESSING and REVIEW; any other string matches no rows. REVIEW leaves out
   * media that still has a pending or running CLASSIFY, OCR, DOCUMENT_PARSE or
   * RECEIPT_SEMANTIC_AUDIT task, and also media already corrected, reviewed or resolved by AI or
   * USER.
   */
  public override fun pagingMonetaryQueue(mode: String): PagingSource<Int, ImportItemRow> {
    val _sql: String = "\n" +
            "        SELECT\n" +
            "            m.id AS media_id, m.identityHash AS media_identityHash, m.fileUid AS media_fileUid, m.uri AS media_uri,\n" +
            "            m.displayName AS media_displayName, m.mimeType AS media_mimeType,\n" +
            "            m.kind AS media_kind, m.sizeBytes AS media_sizeBytes,\n" +
            "            m.sourceCreatedAt AS media_sourceCreatedAt, m.discoveredAt AS media_discoveredAt,\n" +
            "            m.importedAt AS media_importedAt, m.relativePath AS media_relativePath,\n" +
            "            m.importSessionId AS media_importSessionId, m.candidateState AS media_candidateState,\n" +
            "            m.candidateScore AS media_candidateScore, m.classifierVersion AS media_classifierVersion,\n" +
            "            m.ocrState AS media_ocrState, m.ocrAccuracy AS media_ocrAccuracy,\n" +
            "            m.manualKindOverride AS media_manualKindOverride, m.isImported AS media_isImported,\n" +
            "            m.isDeleted AS media_isDeleted,\n" +
            "            m.sourceStableId AS media_sourceStableId, m.sourceUri AS media_sourceUri,\n" +
            "            m.lastSeenAt AS media_lastSeenAt, m.lastSeenScanId AS media_lastSeenScanId,\n" +
            "            m.missingSince AS media_missingSince, m.missingScanCount AS media_missingScanCount,\n" +
            "            m.sourceState AS media_sourceState, m.trackedByScan AS media_trackedByScan,\n" +
            "            r.id AS receiptId,\n" +
            "            COALESCE(NULLIF(r.vendor,''), NULLIF(ma.seller,''), NULLIF(ma.payee,''), '') AS vendor,\n" +
            "            CASE WHEN r.id IS NOT NULL THEN r.amountMinor ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,\n" +
            "            COALESCE(NULLIF(r.currency,''), NULLIF(ma.currency,''), '') AS currency,\n" +
            "            CASE WHEN r.id IS NOT NULL THEN r.receiptDate ELSE NULLIF(ma.documentDate,0) END AS receiptDate,\n" +
            "            r.reviewState AS reviewState,\n" +
            "            r.newBadgeClearedAt AS newBadgeClearedAt,\n" +
            "            (SELECT COUNT(*) FROM file_association a JOIN media_file am ON am.id=a.mediaId WHERE a.receiptId=r.id AND a.status='CONFIRMED' AND am.isDeleted=0 AND am.isImported=1) AS associationCount,\n" +
            "            (SELECT COUNT(*) FROM file_association aa JOIN media_file aam ON aam.id=aa.mediaId WHERE aa.receiptId=r.id AND aa.status='CONFIRMED' AND aa.reason LIKE 'AI_AUTO_ASSOCIATED:%' AND aam.isDeleted=0 AND aam.isImported=1) AS aiAssociationCount,\n" +
            "            (SELECT m2.uri FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationUri,\n" +
            "            (SELECT m2.displayName FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationName,\n" +
            "            (SELECT m2.kind FROM file_association a2 JOIN media_file m2 ON m2.id=a2.mediaId WHERE a2.receiptId=r.id AND a2.status='CONFIRMED' AND m2.isDeleted=0 AND m2.isImported=1 ORDER BY a2.score DESC LIMIT 1) AS firstAssociationKind,\n" +
            "            COALESCE(da.needsManual,0) AS needsManual,\n" +
            "            COALESCE(da.manualReasonMask,0) AS manualReasonMask,\n" +
            "            CASE WHEN COALESCE(da.userCorrected,0)=1 OR COALESCE(ma.manualReviewedAt,0)>0 THEN 1 ELSE 0 END AS userCorrected,\n" +
            "            COALESCE(da.manualReviewResolvedBy,'') AS manualReviewResolvedBy,\n" +
            "            COALESCE(da.documentType,'UNKNOWN') AS documentType,\n" +
            "            COALESCE(NULLIF(r.subject,''), NULLIF(da.userCategoryCode,''), NULLIF(ma.categoryCode,''), 'OTHER') AS primaryAccountingCategory,\n" +
            "            COALESCE(ia.imageCategory,'UNCLASSIFIED') AS imageCategory,\n" +
            "            CASE\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "            END AS duplicateState,\n" +
            "            COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,''), '') AS duplicateGroupKey,\n" +
            "            COALESCE(ia.timestampWatermarkLikely,0) AS timestampWatermarkLikely,\n" +
            "            -- Queue chronology is source chronology, not a mutable OCR result. A corrected\n" +
            "            -- transaction date may change the detail record but must not make the queue card jump.\n" +
            "            COALESCE(NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS effectiveDate\n" +
            "        FROM monetary_queue mq\n" +
            "        JOIN media_file m ON m.id=mq.mediaId\n" +
            "        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'\n" +
            "        LEFT JOIN material_attribute ma ON ma.mediaId=m.id\n" +
            "        LEFT JOIN document_analysis da ON da.mediaId=m.id\n" +
            "        LEFT JOIN image_analysis ia ON ia.mediaId=m.id\n" +
            "        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id\n" +
            "        LEFT JOIN file_metadata fm ON fm.mediaId=m.id\n" +
            "        WHERE m.isDeleted=0 AND m.isImported=1\n" +
            "          AND (\n" +
            "            ?='ALL'\n" +
            "            OR (?='RECEIPT' AND r.id IS NOT NULL)\n" +
            "            OR (?='WAITING_ASSOCIATION' AND r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND NOT EXISTS (\n" +
            "                SELECT 1 FROM file_association qa\n" +
            "                JOIN media_file qam ON qam.id=qa.mediaId\n" +
            "                WHERE qa.receiptId=r.id AND qa.status='CONFIRMED' AND qam.isDeleted=0 AND qam.isImported=1\n" +
            "            ))\n" +
            "            OR (?='LINKED' AND r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND EXISTS (\n" +
            "                SELECT 1 FROM file_association qa\n" +
            "                JOIN media_file qam ON qam.id=qa.mediaId\n" +
            "                WHERE qa.receiptId=r.id AND qa.status='CONFIRMED' AND qam.isDeleted=0 AND qam.isImported=1\n" +
            "            ))\n" +
            "            OR (?='DUPLICATE' AND (\n" +
            "                COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                OR COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "            ))\n" +
            "            OR (?='PROCESSING' AND (\n" +
            "                EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                OR m.candidateState IN ('PENDING','RUNNING')\n" +
            "                OR m.ocrState IN ('PENDING','RUNNING')\n" +
            "                OR COALESCE(da.parseState,'NOT_REQUIRED') IN ('PENDING','RUNNING')\n" +
            "            ))\n" +
            "            OR (?='REVIEW' AND\n" +
            "                NOT EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                AND (COALESCE(da.needsManual,0)=1 OR COALESCE(r.reviewState,'')='NEEDS_CONFIRMATION')\n" +
            "                AND COALESCE(da.userCorrected,0)=0\n" +
            "                AND COALESCE(ma.manualReviewedAt,0)=0\n" +
            "                AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER')\n" +
            "            )\n" +
            "          )\n" +
            "        ORDER BY\n" +
            "            CASE WHEN ?='DUPLICATE' THEN COALESCE(NULLIF(ia.duplicateGroupKey,''),NULLIF(fd.duplicateGroupKey,''),NULLIF(ia.contentHash,''),NULLIF(fd.contentHash,''),'') ELSE '' END ASC,\n" +
            "            CASE WHEN ?='DUPLICATE' THEN CASE\n" +
            "                WHEN CASE\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState\n" +
            "                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "            END IN ('PREFERRED','KEEP') THEN 0\n" +
            "                WHEN CASE\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState\n" +
            "                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "            END='PENDING_REVIEW' THEN 1\n" +
            "                ELSE 2 END ELSE 0 END ASC,\n" +
            "            CASE WHEN COALESCE(NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt)<=0 THEN 1 ELSE 0 END ASC,\n" +
            "            COALESCE(NULLIF(fm.exifTakenAt,0),NULLIF(fm.createdAt,0),NULLIF(fm.modifiedAt,0),NULLIF(m.sourceCreatedAt,0),m.discoveredAt) ASC,\n" +
            "            mq.enteredAt ASC,\n" +
            "            m.id ASC\n" +
            "    "
    // Every placeholder in the query compares against the same mode.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql, onBindStatement = { _stmt ->
          var _argIndex: Int = 1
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
        })
    // This list must name every table the query reads, including processing_task and
    // file_association, which appear only in subqueries. A change to any of them invalidates the
    // paging source; a table left out would leave pages stale.
    return MediaDao_Impl_pagingMonetaryQueue_1(_rawQuery, this, __db, arrayOf("file_association", "media_file", "monetary_queue", "receipt", "material_attribute", "document_analysis", "image_analysis", "file_duplicate", "file_metadata", "processing_task"))
  }

  /**
   * Emits counts that use the same conditions as the paging filters. processingCount matches
   * PROCESSING, reviewCount matches REVIEW, and waitingAssociationCount and linkedCount match
   * their modes. A change to a filter in pagingMonetaryQueue has to be repeated here, or the
   * badges will disagree with the lists.
   */
  public override fun observeMonetaryQueueSummary(): Flow<MonetaryQueueSummary?> {
    // file_metadata is not joined because no date is needed here. SUM over zero rows is NULL, so
    // each sum is wrapped in COALESCE to give 0 for an empty queue. Null receipt amounts are
    // skipped by SUM rather than counted as zero.
    val _sql: String = "\n" +
            "        SELECT\n" +
            "            COUNT(*) AS totalCount,\n" +
            "            COALESCE(SUM(CASE WHEN (\n" +
            "                EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                OR m.candidateState IN ('PENDING','RUNNING')\n" +
            "                OR m.ocrState IN ('PENDING','RUNNING')\n" +
            "                OR COALESCE(da.parseState,'NOT_REQUIRED') IN ('PENDING','RUNNING')\n" +
            "            ) THEN 1 ELSE 0 END),0) AS processingCount,\n" +
            "            COALESCE(SUM(CASE WHEN\n" +
            "                NOT EXISTS (SELECT 1 FROM processing_task pt WHERE pt.mediaId=m.id AND pt.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT') AND pt.state IN ('PENDING','RUNNING'))\n" +
            "                AND (COALESCE(da.needsManual,0)=1 OR COALESCE(r.reviewState,'')='NEEDS_CONFIRMATION')\n" +
            "                AND COALESCE(da.userCorrected,0)=0\n" +
            "                AND COALESCE(ma.manualReviewedAt,0)=0\n" +
            "                AND COALESCE(da.manualReviewResolvedBy,'') NOT IN ('AI','USER')\n" +
            "            THEN 1 ELSE 0 END),0) AS reviewCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL THEN 1 ELSE 0 END),0) AS receiptCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND NOT EXISTS (\n" +
            "                SELECT 1 FROM file_association sa\n" +
            "                JOIN media_file sam ON sam.id=sa.mediaId\n" +
            "                WHERE sa.receiptId=r.id AND sa.status='CONFIRMED' AND sam.isDeleted=0 AND sam.isImported=1\n" +
            "            ) THEN 1 ELSE 0 END),0) AS waitingAssociationCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL\n" +
            "                AND COALESCE(da.documentType,'RECEIPT') NOT IN ('BILL','QUOTE','UTILITY_BILL','CREDIT_CARD_STATEMENT')\n" +
            "                AND CASE\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n" +
            "                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n" +
            "                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED')!='NOT_CHECKED' THEN ia.duplicateState\n" +
            "                    ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n" +
            "                END NOT IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                AND (\n" +
            "                    (r.reviewState IN ('ASSOCIATION_PENDING','CONFIRMED','COMPLETED') AND COALESCE(da.needsManual,0)=0)\n" +
            "                    OR COALESCE(da.userCorrected,0)=1\n" +
            "                    OR COALESCE(ma.manualReviewedAt,0)>0\n" +
            "                    OR COALESCE(da.manualReviewResolvedBy,'') IN ('AI','USER')\n" +
            "                ) AND EXISTS (\n" +
            "                SELECT 1 FROM file_association sa\n" +
            "                JOIN media_file sam ON sam.id=sa.mediaId\n" +
            "                WHERE sa.receiptId=r.id AND sa.status='CONFIRMED' AND sam.isDeleted=0 AND sam.isImported=1\n" +
            "            ) THEN 1 ELSE 0 END),0) AS linkedCount,\n" +
            "            COALESCE(SUM(CASE WHEN (\n" +
            "                COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "                OR COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED')\n" +
            "            ) THEN 1 ELSE 0 END),0) AS duplicateCount,\n" +
            "            COALESCE(SUM(CASE WHEN r.id IS NOT NULL THEN r.amountMinor ELSE COALESCE(ma.amountMinor,0) END),0) AS amountMinor\n" +
            "        FROM monetary_queue mq\n" +
            "        JOIN media_file m ON m.id=mq.mediaId\n" +
            "        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT'\n" +
            "        LEFT JOIN document_analysis da ON da.mediaId=m.id\n" +
            "        LEFT JOIN material_attribute ma ON ma.mediaId=m.id\n" +
            "        LEFT JOIN image_analysis ia ON ia.mediaId=m.id\n" +
            "        LEFT JOIN file_duplicate fd ON fd.mediaId=m.id\n" +
            "        WHERE m.isDeleted=0 AND m.isImported=1\n" +
            "    "
    // The flow runs the query again whenever one of these tables changes. The list must cover
    // tables used only inside EXISTS subqueries too, or those changes would not refresh the
    // summary.
    return createFlow(__db, false, arrayOf("processing_task", "file_association", "media_file", "monetary_queue", "receipt", "document_analysis", "material_attribute", "image_analysis", "file_duplicate")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when step or a column read
      // throws.
      try {
        // Column indexes 0 to 7 follow the SELECT order, and reordering the select list means
        // updating every index below.
        val _result: MonetaryQueueSummary? 
        if (_stmt.step()) {
          val _tmpTotalCount: Int
          // Counts come back from SQLite as Long and are narrowed to Int; a count above
          // Int.MAX_VALUE would wrap.
          _tmpTotalCount = _stmt.getLong(0).toInt()
          val _tmpProcessingCount: Int
          _tmpProcessingCount = _stmt.getLong(1).toInt()
          val _tmpReviewCount: Int
          _tmpReviewCount = _stmt.getLong(2).toInt()
          val _tmpReceiptCount: Int
          _tmpReceiptCount = _stmt.getLong(3).toInt()
          val _tmpWaitingAssociationCount: Int
          _tmpWaitingAssociationCount = _stmt.getLong(4).toInt()
          val _tmpLinkedCount: Int
          _tmpLinkedCount = _stmt.getLong(5).toInt()
          val _tmpDuplicateCount: Int
          _tmpDuplicateCount = _stmt.getLong(6).toInt()
          val _tmpAmountMinor: Long
          // The amount stays Long because sums of minor units pass the Int range fast.
          // 30,000,000.00 is 3,000,000,000 minor units, above 2,147,483,647.
          _tmpAmountMinor = _stmt.getLong(7)
          _result = MonetaryQueueSummary(totalCount = _tmpTotalCount,processingCount = _tmpProcessingCount,reviewCount = _tmpReviewCount,receiptCount = _tmpReceiptCount,waitingAssociationCount = _tmpWaitingAssociationCount,linkedCount = _tmpLinkedCount,duplicateCount = _tmpDuplicateCount,amountMinor = _tmpAmountMinor)
        } else {
          // An aggregate query with no GROUP BY returns one row even for an empty queue. This
          // branch runs only if step finds no row.
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }
}
