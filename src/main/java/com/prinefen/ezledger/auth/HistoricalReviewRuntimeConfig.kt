package com.prinefen.ezledger.auth

/** The `historical_review` section of the document-AI runtime config (WpRuntimeConfigApi). */
data class HistoricalReviewRuntimeConfig(
    val enabled: Boolean = false,
    val generation: Long = 0L,
    val aiReady: Boolean = false,
    val scope: String = "",
    val pipelineVersion: Int = 1
)
