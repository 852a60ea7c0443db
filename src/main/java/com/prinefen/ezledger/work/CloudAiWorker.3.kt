package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * WorkManager's default factory creates workers by reflection through this exact (Context,
 * WorkerParameters) constructor, so changing its parameters breaks scheduling unless a custom
 * WorkerFactory is registered. RankedAssociationCandidate is private, so candidate ranking data
 * never leaves this worker.
 */
class CloudAiWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    // A media file ranked as an association candidate, with the evidence counts, timing,
    // grouping and location values that went into its scores.
    private data class RankedAssociationCandidate(
        val media: MediaFileEntity,
        val analysis: DocumentAnalysisEntity?,
        val effectiveTime: Long,
        val deltaMs: Long,
        val evidenceHits: Int,
        val strongEvidenceHits: Int,
        val merchantEvidenceHits: Int,
        val locationEvidenceHits: Int,
        val watermarkSemanticHits: Int,
        val watermarkAddressMatch: Boolean,
        val watermarkTimeUsed: Boolean,
        val candidateClockTrusted: Boolean,
        val groupKey: String,
        val duplicateGroupKey: String,
        val timestampWatermarkLikely: Boolean,
        val sameGroup: Boolean,
        val sameDirectory: Boolean,
        val sameCaptureDay: Boolean,
        val sequenceDistance: Int,
        val gpsDistanceMeters: Int,
        val sameLocation: Boolean,
        val latitude: Double,
        val longitude: Double,
        val localScore: Int,
        val rankScore: Int,
        val likelyStandaloneTransaction: Boolean,
    )

}
