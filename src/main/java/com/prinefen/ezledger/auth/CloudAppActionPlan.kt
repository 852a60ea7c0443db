package com.prinefen.ezledger.auth

/**
 * The server's plan for the app: where the file goes (queueAction MOVE_TO_RECEIPT / KEEP_CURRENT),
 * what happens to its receipt (receiptAction UPSERT / NONE) and its manual review (manualAction
 * KEEP / CLEAR), which fields change, the classification, and the association actions. Nothing
 * below the minimum confidences is applied.
 */
data class CloudAppActionPlan(
    val schemaVersion: String,
    val minimumApplyConfidence: Int,
    val minimumAssociationConfidence: Int,
    val relationNumber: String,
    val recordClass: String,
    val physicalFileType: String,
    val queueAction: String,
    val receiptAction: String,
    val manualAction: String,
    val fieldUpdates: List<CloudFieldUpdate>,
    val classificationPlan: CloudClassificationPlan,
    val associationActions: List<CloudAssociationAction>,
    val lockedSections: List<String>,
    val reason: String,
)

/** One receipt field (receipt_fields names) from [before] to [after]; only [apply] = true is written. */
data class CloudFieldUpdate(
    val field: String,
    val before: String,
    val after: String,
    val apply: Boolean,
)

data class CloudClassificationPlan(
    val documentType: String,
    val userCategory: String,
    val businessCategoryCode: String,
    val canonicalAccount: String,
    val quickBooksAccount: String,
)

/** ATTACH, DETACH, KEEP or SKIP the link between the analysed file's receipt and [mediaId]. */
data class CloudAssociationAction(
    val mediaId: Long,
    val role: String,
    val action: String,
    val confidence: Int,
    val reason: String,
    val relationType: String,
)
