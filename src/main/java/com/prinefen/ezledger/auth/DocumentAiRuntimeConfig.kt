/*
 * Holds runtime settings for document AI handling, including endpoints, provider and model choice,
 * payload and vision limits, schema, audit and auth modes, and a nested historical review config;
 * callers must supply only enabled, endpoint and applyResultEndpoint.
 */
package com.prinefen.ezledger.auth

/**
 * Unset fields take defaults, for example visionMaxBytes is 650 * 1024 = 665,600 bytes.
 */
data class DocumentAiRuntimeConfig(
    val enabled: Boolean,
    val endpoint: String,
    val applyResultEndpoint: String,
    val jevEnabled: Boolean = false,
    val jevHealthStatus: String = "unknown",
    val selectedApiSlug: String = "",
    val selectedApiName: String = "",
    val provider: String = "",
    val model: String = "",
    val payloadMode: String = "local_metadata_only",
    val rawSourceInAiRequest: Boolean = false,
    val visionEscalationEnabled: Boolean = false,
    val visionMaxBytes: Int = 650 * 1024,
    val schemaVersion: String = "ezledger.ai.document.v14",
    val auditLogEnabled: Boolean = true,
    val authMode: String = "app_session",
    val localFirst: Boolean = true,
    val historicalReview: HistoricalReviewRuntimeConfig = HistoricalReviewRuntimeConfig()
)
