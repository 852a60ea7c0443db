package com.prinefen.ezledger.core.model

enum class TaskType {
    CLASSIFY,
    OCR,
    DOCUMENT_PARSE,
    RECEIPT_SEMANTIC_AUDIT,
    ASSOCIATE,
    ACCOUNT_MAP,
    CLOUD_AI,
    HISTORICAL_CLOUD_AI;

    companion object {
        // The local tasks that produce the primary facts of a media file.
        val PRIMARY_LOCAL = listOf(CLASSIFY, OCR, DOCUMENT_PARSE, RECEIPT_SEMANTIC_AUDIT)
    }
}
