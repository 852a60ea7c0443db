package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.ai.OcrParser
import com.prinefen.ezledger.domain.ai.ReceiptFieldQuality
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.util.WatermarkEvidenceParser

/** Reads the payment that a receipt or payment screen states from its OCR text: total, currency, time and merchant. */
object PaymentEvidenceRules {
    /** [amount] is the total in major units (0 when none), [paidAt] the payment moment (0 when none). */
    data class Evidence(
        val amount: Double,
        val currency: String,
        val paidAt: Long,
        val merchant: String,
        val totalLine: String
    )

    private val TOTAL = Regex(
        "(?i)(\\b(?:grand\\s+total|amount\\s+due|balance\\s+due|order\\s+total|total\\s+due|total|amount\\s+paid)\\b|合计|总计|实付|应付|实收|付款金额|支付金额|消费金额)"
    )
    private val NOT_TOTAL = Regex("(?i)(sub\\s*-?\\s*total|小计|\\btax\\b|税|\\bchange\\b|找零|\\bdiscount\\b|优惠|\\bsaved?\\b)")
    private val MONEY = Regex(
        "(?i)(USD|US\\$|CAD|AUD|HKD|TWD|SGD|CNY|RMB|JPY|EUR|GBP|KRW|[$¥￥€£₩])?\\s*(\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2})(?!\\d)\\s*(元)?"
    )
    private val CURRENCIES = mapOf(
        "US$" to "USD", "$" to "USD", "¥" to "CNY", "￥" to "CNY", "RMB" to "CNY", "元" to "CNY",
        "€" to "EUR", "£" to "GBP", "₩" to "KRW"
    )

    /**
     * The payment the text states, or null when it states neither a total nor a payment time. The total is the
     * largest amount on a total line (subtotal, tax, change and discount lines aside); the merchant the first line
     * with letters above it that holds no date, time or amount.
     */
    fun parse(recognized: ReceiptOcrEngine.Result, media: MediaFileEntity): Evidence? = parse(recognized.text, media)

    /** As [parse] for a text read by other means (a document's parsed text). */
    fun parse(text: String, media: MediaFileEntity): Evidence? {
        val lines = text.lines().map(String::trim).filter { it.isNotEmpty() }
        val total = totalAmount(lines)
        val paidAt = OcrParser.paymentDateTime(text, exifTakenAt = 0L, capturePreferenceAt = media.sourceCreatedAt)
        if (total == null && paidAt <= 0L) return null
        val merchant = lines.firstOrNull { line ->
            line.count { it.isLetter() } >= 3 && !MONEY.containsMatchIn(line) && !TOTAL.containsMatchIn(line) &&
                !WatermarkEvidenceParser.DATE.containsMatchIn(line) && !WatermarkEvidenceParser.TIME.containsMatchIn(line)
        }.orEmpty()
        val currency = total?.second?.let { line -> MONEY.findAll(line).firstNotNullOfOrNull { currencyOf(it) } }
            ?: lines.asSequence().flatMap { MONEY.findAll(it) }.firstNotNullOfOrNull { currencyOf(it) }
            ?: ""
        return Evidence(
            amount = total?.first ?: 0.0,
            currency = currency,
            paidAt = paidAt,
            merchant = ReceiptFieldQuality.clean(merchant),
            totalLine = total?.second.orEmpty()
        )
    }

    /** A payment with both its total and its time can go on to association without a person's look. */
    fun shouldContinueAutomatically(evidence: Evidence?): Boolean =
        evidence != null && evidence.amount > 0.0 && evidence.paidAt > 0L

    /** The largest amount on a total line, with that line; null when no total line holds an amount. */
    internal fun totalAmount(lines: List<String>): Pair<Double, String>? =
        lines.filter { TOTAL.containsMatchIn(it) && !NOT_TOTAL.containsMatchIn(it) }
            .flatMap { line -> MONEY.findAll(line).mapNotNull { amountOf(it)?.let { amount -> amount to line } }.toList() }
            .filter { it.first > 0.0 }
            .maxByOrNull { it.first }

    private fun amountOf(match: MatchResult): Double? {
        val digits = match.groupValues[2].replace(" ", "")
        // The last separator before two digits is the decimal point; any other is a thousands separator.
        return (digits.dropLast(3).replace(",", "").replace(".", "") + "." + digits.takeLast(2)).toDoubleOrNull()
    }

    private fun currencyOf(match: MatchResult): String? {
        val mark = match.groupValues[1].ifEmpty { match.groupValues[3] }.uppercase()
        return if (mark.isEmpty()) null else CURRENCIES[mark] ?: mark
    }
}
