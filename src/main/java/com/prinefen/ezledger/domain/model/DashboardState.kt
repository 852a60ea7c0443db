package com.prinefen.ezledger.domain.model

/** The dashboard figures: recognized receipts and the ledger items marked duplicate. */
data class DashboardState(
    val recognizedReceipts: Int = 0,
    val duplicatePending: Int = 0,
)
