package com.prinefen.ezledger.auth

/** The AI's verdict on one association candidate or existing link. */
data class CloudAssociationDecision(
    val mediaId: Long,
    val role: String,
    val action: String,
    val keep: Boolean,
    val confidence: Int,
    val reason: String,
    val relationType: String,
)

data class CloudJournalHint(
    val journalType: String = "UNKNOWN",
    val eventKey: String = "",
    val eventName: String = "",
    val eventTime: String = "",
    val cityRegion: String = "",
    val weather: String = "",
    val confidence: Int = 0,
    val reason: String = "",
)

data class CloudUsage(
    val inputTokens: Int = 0,
    val cachedInputTokens: Int = 0,
    val outputTokens: Int = 0,
    val totalTokens: Int = 0,
    val estimatedCost: Double = 0.0,
    val currency: String = "USD",
)

/** One watermark label of the decision layer, e.g. a DATE, TIME or LOCATION read off the picture. */
data class CloudJevWatermarkLabel(
    val value: String,
    val classification: String,
    val confidence: Int,
)

/** The server's decision layer (JEV); [used] false means none ran and the rest is empty. */
data class CloudJevDecisionLayer(
    val used: Boolean = false,
    val model: String = "",
    val latencyMs: Int = 0,
    val documentType: String = "",
    val documentConfidence: Int = 0,
    val eventType: String = "",
    val eventConfidence: Int = 0,
    val watermarkLabels: List<CloudJevWatermarkLabel> = emptyList(),
)
