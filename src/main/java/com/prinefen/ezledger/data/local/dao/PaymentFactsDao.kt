package com.prinefen.ezledger.data.local.dao

import com.prinefen.ezledger.domain.ai.ReceiptFieldQuality
import com.prinefen.ezledger.work.PaymentEvidenceRules
import kotlin.math.roundToLong

/** The stored form of a payment read from OCR: the receipt columns it fills. */
object PaymentFactsDao {
    data class Observation(
        val amountMinor: Long,
        val currency: String,
        val paidAt: Long,
        val merchant: String
    )

    /** The amount in minor units and the cleaned merchant and currency; null when no positive total was read. */
    fun normalizeObservationForStorage(evidence: PaymentEvidenceRules.Evidence): Observation? {
        val amountMinor = (evidence.amount * 100).roundToLong()
        if (amountMinor <= 0L) return null
        return Observation(
            amountMinor = amountMinor,
            currency = ReceiptFieldQuality.clean(evidence.currency).uppercase(),
            paidAt = evidence.paidAt.coerceAtLeast(0L),
            merchant = ReceiptFieldQuality.clean(evidence.merchant).take(MAX_MERCHANT_LENGTH)
        )
    }

    private const val MAX_MERCHANT_LENGTH = 120
}
