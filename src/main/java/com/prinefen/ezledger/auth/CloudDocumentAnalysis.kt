/*
 * Holds one immutable document analysis result as plain values: receipt and relevance flags, a
 * confidence number, category and account strings, nested field, decision, plan and usage objects,
 * and label lists, with the data class supplying equality and copy.
 */
package com.prinefen.ezledger.auth

/**
 * Callers may omit the journal hint, decision layer and vision parameters, which then take their
 * defaults, so visionUsed starts false and the label lists start empty.
 */
data class CloudDocumentAnalysis(
    val isReceipt: Boolean,
    val accountingRelevant: Boolean,
    val confidence: Int,
    val needsManual: Boolean,
    val documentType: String,
    val userCategory: String,
    val businessCategoryCode: String,
    val canonicalAccount: String,
    val quickBooksAccount: String,
    val receiptFields: CloudReceiptFields,
    val associationDecisions: List<CloudAssociationDecision>,
    val analysisSummary: String,
    val processingSummary: String,
    val reason: String,
    val model: String,
    val requestUid: String,
    val schemaVersion: String,
    val logUid: String,
    val relationNumber: String,
    val recordClass: String,
    val fileType: String,
    val appActionPlan: CloudAppActionPlan,
    val journalHint: CloudJournalHint = CloudJournalHint(),
    val usage: CloudUsage,
    val jevDecision: CloudJevDecisionLayer = CloudJevDecisionLayer(),
    val visionUsed: Boolean = false,
    val visionModel: String = "",
    val visualLabels: List<String> = emptyList(),
    val brandLabels: List<String> = emptyList(),
    val barcodeValues: List<String> = emptyList(),
    val semanticTags: List<String> = emptyList(),
)
