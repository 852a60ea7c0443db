package com.prinefen.ezledger.auth

/**
 * A receipt search as structured criteria. Dates are yyyy-MM-dd in the app's time zone, amounts
 * are in major units; a blank text or a null amount sets no bound. [parser] says who made them:
 * "AI" for the web API's parse, "LOCAL" for the plain words of the query.
 */
data class ReceiptSearchCriteria(
    val originalQuery: String,
    val vendor: String = "",
    val keywords: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
    val paymentMethod: String = "",
    val explanation: String = "",
    val parser: String,
)
