/*
 * Holds the report of one applied analysis, plus two small records that give the result for each
 * association in it.
 */
package com.prinefen.ezledger.auth

/**
 * What the app did with one analysis, as the apply-result acknowledgement reports it
 * (WpDocumentAiApi.acknowledgementPayload).
 */
data class CloudApplyOutcome(
    val schemaVersion: String,
    val requestUid: String,
    val mediaUid: String,
    val relationNumber: String,
    val status: String,
    val queueAction: String,
    val receiptAction: String,
    val manualAction: String,
    val fieldChangesApplied: List<String>,
    val fieldValuesApplied: Map<String, Any?>,
    val associationIdsAttached: List<Long>,
    val associationIdsDetached: List<Long>,
    val classificationApplied: Map<String, Any?>,
    val lockedSections: List<String>,
    val receiptMediaUid: String,
    val confirmedAssociations: List<CloudConfirmedAssociation>,
    val associationActionResults: List<CloudAssociationActionResult>,
    val errors: List<String>,
)

/**
 * One association left confirmed, named both by its numeric media id and by its uid.
 */
data class CloudConfirmedAssociation(val mediaId: Long, val mediaUid: String, val mediaKind: String)

/**
 * The result of one requested association action: the action asked for, the status it ended in,
 * and the reason.
 */
data class CloudAssociationActionResult(val mediaId: Long, val requestedAction: String, val status: String, val reason: String)
