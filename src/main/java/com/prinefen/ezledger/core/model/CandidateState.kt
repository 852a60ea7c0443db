package com.prinefen.ezledger.core.model

// Receipt-candidate classification of a media file; stored as the constant name.
enum class CandidateState {
    UNSCANNED,
    PENDING,
    RUNNING,
    FAILED,
    UNCERTAIN,
    LIKELY_RECEIPT,
    LIKELY_NON_RECEIPT,
}
