/*
 * Each document type's marker phrases are looked for as substrings of the lowercased text, and the
 * type that matches the most distinct phrases becomes the semantic type. When no type matches
 * enough phrases, the result is UNKNOWN with isAccountingDocument false. A marker counts once
 * however often it occurs.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.model.DocumentType
import java.util.Locale

/**
 * Reads which kind of accounting document a text is from the markers it holds. A type needs at
 * least two of its markers; on a tie the type listed first wins.
 */
object AccountingDocumentEvidenceAnalyzer {
    data class Result(
        val semanticType: DocumentType,
        val isAccountingDocument: Boolean,
    )

    fun analyze(text: String): Result {
        /**
         * Only the first 8,000 characters are searched, so a marker that appears later does not
         * count. Locale.ROOT keeps the lowercasing the same whatever the device language is.
         */
        val lower = text.take(8_000).lowercase(Locale.ROOT)
        /**
         * Example: a text holding "Invoice", "Bill to", "Due date" and "Subtotal" scores INVOICE 3
         * and RECEIPT 1. RECEIPT is dropped by the filter and INVOICE is returned.
         */
        val best = markers
            .map { (type, words) -> type to words.count(lower::contains) }
            .filter { it.second >= 2 }
            .maxByOrNull { it.second }
            ?: return Result(DocumentType.UNKNOWN, false)
        return Result(best.first, true)
    }

    /**
     * Phrases must stay lowercase to match. Some phrases contain others: "payment due date" also
     * matches INVOICE's "due date", and "invoice date" also matches "invoice". So one line can
     * count for two types.
     */
    private val markers = listOf(
        DocumentType.INVOICE to listOf("invoice", "bill to", "due date", "invoice date", "remit to"),
        DocumentType.RECEIPT to listOf("receipt", "subtotal", "cashier", "change due", "thank you for", "tender", "total due"),
        DocumentType.BANK_STATEMENT to listOf("opening balance", "closing balance", "account number", "statement period", "bank statement"),
        DocumentType.CREDIT_CARD_STATEMENT to listOf("minimum payment", "credit limit", "statement balance", "payment due date"),
        DocumentType.UTILITY_BILL to listOf("kwh", "billing period", "meter reading", "service address"),
        DocumentType.QUOTE to listOf("quotation", "valid until", "estimate no", "quote no"),
        DocumentType.PURCHASE_ORDER to listOf("purchase order", "po number", "ship to", "delivery date"),
        DocumentType.PAYROLL to listOf("payslip", "pay stub", "gross pay", "net pay"),
        DocumentType.TAX to listOf("tax return", "taxable income", "withholding", "tax year"),
    )
}
