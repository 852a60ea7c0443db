package com.prinefen.ezledger.domain.ai

import java.util.Locale

/** Cleans receipt fields that an AI answer fills with placeholders, and counts the critical ones present. */
object ReceiptFieldQuality {
    private val placeholders = setOf(
        "null", "none", "nil", "n/a", "na", "not available", "not found", "unknown", "unspecified", "-", "--", "?",
        "未知", "无", "暂无", "不详", "未识别"
    )

    /** The trimmed value, or "" when it is a placeholder rather than a value. */
    fun clean(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.lowercase(Locale.ROOT) in placeholders) "" else trimmed
    }

    /** How many of the four critical fields (vendor, date, amount, merchant address) hold a real value: 0..4. */
    fun criticalCompleteness(vendor: String, receiptDate: String, amount: Double, merchantAddress: String): Int =
        listOf(clean(vendor).isNotEmpty(), clean(receiptDate).isNotEmpty(), amount > 0.0, clean(merchantAddress).isNotEmpty())
            .count { it }
}
