/*
 * Decides whether a suggested association may be confirmed automatically. decide counts three
 * strong lanes and vetoes on a GPS conflict or watermark risk. It then accepts an exact unique
 * identifier outright, and otherwise applies several thresholds and asks for corroboration between
 * lanes.
 */
package com.prinefen.ezledger.domain.association

object AssociationAutoConfirmPolicy {
    const val VERIFIED_AUTO_MIN_SCORE = 60

    data class Evidence(
        val score: Int,
        val suggestedMinScore: Int,
        val requiredStrongLanes: Int,
        val gpsConflict: Boolean,
        val unresolvedWatermarkRisk: Boolean,
        val uniqueIdentifierExact: Boolean,
        val sameCaptureDay: Boolean,
        val merchantLocationRequired: Boolean,
        val merchantDistanceKnown: Boolean,
        val nativeNoGpsPhysicalEvent: Boolean,
        val verifiedPhysicalEvent: Boolean,
        val visualContent: Boolean,
        val transactionBridge: Boolean,
        val exactTransactionField: Boolean
    )

    data class Decision(
        val autoConfirm: Boolean,
        val independentStrongLanes: Int
    )

    fun decide(e: Evidence): Decision {
        val lanes = listOf(
            e.verifiedPhysicalEvent,
            e.visualContent,
            e.transactionBridge
        ).count { it }
        if (e.gpsConflict || e.unresolvedWatermarkRisk) {
            return Decision(false, lanes)
        }
        if (e.uniqueIdentifierExact) {
            return Decision(true, lanes)
        }
        /**
         * The threshold is the larger of 60 and suggestedMinScore, so score 65 with a suggestion
         * of 70 fails. A capture on another day needs an exact transaction field. A required
         * merchant location needs a known distance, unless the event is a native no-GPS physical
         * one.
         */
        if (e.score < maxOf(VERIFIED_AUTO_MIN_SCORE, e.suggestedMinScore) ||
            (!e.sameCaptureDay && !e.exactTransactionField) ||
            (e.merchantLocationRequired &&
                !e.merchantDistanceKnown &&
                !e.nativeNoGpsPhysicalEvent) ||
            lanes < e.requiredStrongLanes
        ) {
            return Decision(false, lanes)
        }
        /**
         * A verified physical event needs visual content or a transaction bridge beside it.
         */
        val corroborated = (e.verifiedPhysicalEvent &&
            (e.visualContent || e.transactionBridge)) ||
            (e.exactTransactionField && e.visualContent)
        return if (corroborated) Decision(true, lanes) else Decision(false, lanes)
    }
}
