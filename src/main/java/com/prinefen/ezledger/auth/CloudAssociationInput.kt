/*
 * Holds one immutable set of per-media inputs: identity, role, kind, a local score with its
 * reason, a text excerpt, and optional timing, grouping, evidence, classification and location
 * signals.
 */
package com.prinefen.ezledger.auth

/**
 * Only the first seven properties are required; the others default to zero, false, empty text, -1
 * or fixed labels, so callers can pass just the signals they have.
 */
data class CloudAssociationInput(
    val mediaId: Long,
    val mediaUid: String,
    val role: String,
    val mediaKind: String,
    val localScore: Int,
    val localReason: String,
    val textExcerpt: String,
    val rank: Int = 0,
    val timeDeltaSeconds: Long = 0L,
    val sameGroup: Boolean = false,
    val sameDirectory: Boolean = false,
    val sameCaptureDay: Boolean = false,
    val sequenceDistance: Int = -1,
    val evidenceHits: Int = 0,
    val strongEvidenceHits: Int = 0,
    val merchantEvidenceHits: Int = 0,
    val locationEvidenceHits: Int = 0,
    val candidateDocumentType: String = "UNKNOWN",
    val candidateBusinessCategory: String = "",
    val candidateContentType: String = "UNKNOWN",
    val candidateRelationType: String = "OTHER",
    val candidateVisualLabels: String = "",
    val gpsDistanceMeters: Int = -1,
    val sameLocation: Boolean = false,
    val candidateCloudConfidence: Int = 0
)
