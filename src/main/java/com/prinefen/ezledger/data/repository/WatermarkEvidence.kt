package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.util.WatermarkEvidenceParser

// The sources whose watermark evidence counts as verified (the queries use the same set).
private val TRUSTED_SOURCES = setOf(EvidenceSource.LOCAL_SPATIAL_OCR.name, EvidenceSource.USER.name, EvidenceSource.CLOUD_AI.name)

/** Stores evidence from a verified source; what the user confirmed is only replaced by the user. */
internal suspend fun EzLedgerRepository.upsertWatermarkEvidenceIfTrusted(evidence: WatermarkEvidenceEntity) {
    if (evidence.source !in TRUSTED_SOURCES) return
    if (watermarkEvidenceDao.get(evidence.mediaId)?.source == EvidenceSource.USER.name && evidence.source != EvidenceSource.USER.name) return
    watermarkEvidenceDao.upsert(evidence)
}

/** Drops the media's watermark evidence unless the user confirmed it. */
internal suspend fun EzLedgerRepository.discardUnverifiedWatermarkEvidence(mediaId: Long) {
    val stored = watermarkEvidenceDao.get(mediaId) ?: return
    if (stored.source != EvidenceSource.USER.name) watermarkEvidenceDao.delete(mediaId)
}

/**
 * Stores a verified overlay's date, time and place as the media's watermark evidence (source LOCAL_SPATIAL_OCR,
 * engine = how it was verified) and flags the image as timestamp-watermarked. True when the stored evidence
 * changed; false for an unverified overlay, a text with no date or time, evidence the user confirmed, or the same
 * evidence stored already.
 */
internal suspend fun EzLedgerRepository.applyWatermarkBusinessEvidence(
    mediaId: Long,
    rawText: String,
    verifiedWatermark: Boolean,
    confidence: Int,
    reason: String,
): Boolean {
    if (!verifiedWatermark) return false
    val stored = watermarkEvidenceDao.get(mediaId)
    if (stored?.source == EvidenceSource.USER.name) return false
    val now = System.currentTimeMillis()
    val evidence = WatermarkEvidenceParser.parse(mediaId, rawText, reason, confidence, now, EvidenceSource.LOCAL_SPATIAL_OCR) ?: return false
    if (stored != null && stored.copy(updatedAt = 0L) == evidence.copy(updatedAt = 0L)) return false
    watermarkEvidenceDao.upsert(evidence)
    val image = imageAnalysisDao.get(mediaId) ?: ImageAnalysisEntity(mediaId = mediaId)
    if (!image.timestampWatermarkLikely) imageAnalysisDao.upsert(image.copy(timestampWatermarkLikely = true, updatedAt = now))
    return true
}
