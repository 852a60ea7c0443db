package com.prinefen.ezledger.core.model

enum class AnalysisStatus {
    PENDING,
    SUCCESS,
    NO_TEXT,
    FAILED,
}

// What a document's content shows: a receipt, a photo, or not yet known.
enum class DocumentContentType {
    UNKNOWN,
    RECEIPT,
    PHOTO,
}

enum class ClassificationSource {
    NONE,
    LOCAL_RULE,
    CLOUD_AI,
    USER,
}

// Who produced a piece of watermark evidence; stored as watermark_evidence.source.
enum class EvidenceSource {
    SYSTEM,
    LOCAL_SPATIAL_OCR,
    CLOUD_AI,
    USER,
}
