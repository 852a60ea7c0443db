/*
 * Re-queues receipt association work after a media item's evidence changes, for receipts whose
 * source media lies near that item's capture time. It picks a center timestamp from the item's
 * metadata, watermark or media fields and asks the media DAO for nearby receipt sources. It skips
 * receipts already confirmed against this item, then either promotes an active ASSOCIATE task or
 * enqueues a new one. Both outcomes are counted in runtime metrics, and the association worker is
 * scheduled only when something was newly requeued.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import com.prinefen.ezledger.work.WorkScheduler

/**
 * Returns only the count of newly requeued receipts, not promoted ones, and returns 0 when the
 * media row is missing or no timestamp is positive.
 */
internal suspend fun EzLedgerRepository.requeueNearbyReceiptAssociationsForEvidence(
    mediaId: Long,
    windowMs: Long? = null,
): Int {
    val associationRules = EzLedgerRuleConfig.current().association
    val effectiveWindowMs = windowMs ?: associationRules.photoTimeWindowMs
    val media = mediaDao.getById(mediaId) ?: return 0
    val metadata = fileMetadataDao.get(mediaId)
    val analysis = documentAnalysisDao.get(mediaId)
    val image = imageAnalysisDao.get(mediaId)
    val watermark = watermarkEvidenceDao.get(mediaId)
    // The watermark is parsed only when the EXIF capture time is absent or non-positive; otherwise
    // the value is 0, which the positive filter below drops.
    val watermarkAt = if (watermark != null && (metadata?.exifTakenAt ?: 0L) <= 0L) {
        WatermarkEvidenceParser.timestampMillis(
            WatermarkEvidenceParser.Evidence(
                dateText = watermark.dateText,
                timeText = watermark.timeText,
                locationText = watermark.locationText,
                rawText = watermark.rawText,
            ),
            I18n.localeSettings().timeZoneId,
        )
    } else {
        0L
    }
    // First positive timestamp in order of reliability.
    val centerAt = listOf(
        metadata?.exifTakenAt,
        watermarkAt,
        media.sourceCreatedAt,
        metadata?.createdAt,
        metadata?.modifiedAt,
        media.discoveredAt,
    ).firstOrNull { candidate -> candidate != null && candidate > 0L } ?: return 0
    val now = System.currentTimeMillis()
    var requeued = 0
    var coalesced = 0
    // The window is symmetric around the center: a center of 1,000,000 with a window of 60,000
    // searches 940,000 to 1,060,000. The item itself is excluded and results are capped by
    // maxReceiptRescanPerEvidenceChange.
    mediaDao.findNearbyReceiptSourceCandidates(
        from = centerAt - effectiveWindowMs,
        to = centerAt + effectiveWindowMs,
        center = centerAt,
        excludeMediaId = mediaId,
        limit = associationRules.maxReceiptRescanPerEvidenceChange,
    ).forEach { receiptSource ->
        val receipt = receiptDao.getBySourceMediaId(receiptSource.id) ?: return@forEach
        // A confirmed link to this media already exists, so the receipt is left alone.
        if (associationDao.getForReceipt(receipt.id).any { it.mediaId == mediaId && it.status == AssociationStatus.CONFIRMED }) {
            return@forEach
        }
        // An active task is promoted rather than duplicated, keeping its retry state, and counts
        // as coalesced.
        if (taskDao.activeCountForMedia(receiptSource.id, TaskType.ASSOCIATE) > 0) {
            taskDao.promotePendingManyPreservingRetry(
                mediaIds = listOf(receiptSource.id),
                type = TaskType.ASSOCIATE,
                priority = 86,
                now = now,
            )
            coalesced += 1
        } else {
            taskDao.enqueue(listOf(
                ProcessingTaskEntity(
                    mediaId = receiptSource.id,
                    type = TaskType.ASSOCIATE,
                    priority = 86,
                    createdAt = now,
                    updatedAt = now,
                )
            ))
            taskDao.requeue(
                mediaId = receiptSource.id,
                type = TaskType.ASSOCIATE,
                priority = 86,
                now = now,
            )
            requeued += 1
        }
    }
    if (coalesced > 0) {
        // durationMs carries the coalesced count here, not a duration.
        RuntimeMetrics.record(
            context = context,
            capability = "watermark_business_evidence",
            phase = "NEARBY_RECEIPTS_COALESCED",
            durationMs = coalesced.toLong(),
            detail = "media=$mediaId",
        )
    }
    if (requeued <= 0) return requeued
    RuntimeMetrics.record(
        context = context,
        capability = "watermark_business_evidence",
        phase = "NEARBY_RECEIPTS_REQUEUED",
        durationMs = requeued.toLong(),
        detail = "media=$mediaId",
    )
    // Scheduling failures are swallowed, so the requeued count is still returned.
    runCatching { WorkScheduler.enqueueAssociation(context) }
    return requeued
}
