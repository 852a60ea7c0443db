/*
 * Holds the integer weights, time windows and score thresholds used to score an association, built
 * either from fixed defaults or from a JSON object. fromJson reads each value by the key matching
 * its property name, falls back per key to the default, and passes the result through validated,
 * so anything it returns lies inside fixed inclusive ranges. The primary constructor and
 * defaults() do no clamping themselves; a caller that builds an instance directly must call
 * validated to get the same guarantees.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * Three groups of values sit in the same flat list: time windows in minutes, points awarded per
 * matching signal, and minimum scores or lane counts used as thresholds.
 */
data class AssociationScoringRules(
    val timeVeryStrongMinutes: Int,
    val timeStrongMinutes: Int,
    val timeConditionalMinutes: Int,
    val timeVeryStrongScore: Int,
    val timeStrongScore: Int,
    val timeConditionalScore: Int,
    val distanceStrongScore: Int,
    val distanceMediumScore: Int,
    val distanceWeakScore: Int,
    val neighborRank1Score: Int,
    val neighborRank2Score: Int,
    val neighborRank3Score: Int,
    val neighborRankLaterScore: Int,
    val brandScore: Int,
    val visualSemanticScore: Int,
    val structuredBarcodeExactScore: Int,
    val uniqueIdentifierExactScore: Int,
    val amountMerchantScore: Int,
    val sameDeviceScore: Int,
    val fileSequenceScore: Int,
    val weakContextLaneCap: Int,
    val highSuggestedMinScore: Int,
    val suggestedMinScore: Int,
    val weakSuggestedMinScore: Int,
    val autoConfirmMinIndependentStrongLanes: Int
) {
    /**
     * Returns a clamped copy and leaves the receiver unchanged. Each field is bounded by coerceIn
     * with inclusive limits, so calling it again on its own result gives an equal value. For
     * example, a scores field of 70 for brandScore becomes 50, and
     * autoConfirmMinIndependentStrongLanes of 1 becomes 2.
     */
    fun validated(): AssociationScoringRules {
        // Each time window is bounded below by the already clamped tighter window.
        val veryStrongMinutes = timeVeryStrongMinutes.coerceIn(1, 60)
        // Clamping the tighter window first keeps every lower bound at or below its upper bound,
        // so coerceIn never throws. Trace: inputs 90, 30 and 40 minutes become 60, then 60, then
        // 60, keeping very strong ≤ strong ≤ conditional ≤ 1440.
        val strongMinutes = timeStrongMinutes.coerceIn(veryStrongMinutes, 120)
        // Only the time windows depend on one another; every score and threshold field is clamped
        // against its own constant range.
        return copy(
            timeVeryStrongMinutes = veryStrongMinutes,
            timeStrongMinutes = strongMinutes,
            timeConditionalMinutes = timeConditionalMinutes.coerceIn(strongMinutes, 24 * 60),
            timeVeryStrongScore = timeVeryStrongScore.coerceIn(0, 50),
            timeStrongScore = timeStrongScore.coerceIn(0, 50),
            timeConditionalScore = timeConditionalScore.coerceIn(0, 50),
            distanceStrongScore = distanceStrongScore.coerceIn(0, 50),
            distanceMediumScore = distanceMediumScore.coerceIn(0, 50),
            distanceWeakScore = distanceWeakScore.coerceIn(0, 50),
            neighborRank1Score = neighborRank1Score.coerceIn(0, 30),
            neighborRank2Score = neighborRank2Score.coerceIn(0, 30),
            neighborRank3Score = neighborRank3Score.coerceIn(0, 30),
            neighborRankLaterScore = neighborRankLaterScore.coerceIn(0, 20),
            brandScore = brandScore.coerceIn(0, 50),
            visualSemanticScore = visualSemanticScore.coerceIn(0, 50),
            structuredBarcodeExactScore = structuredBarcodeExactScore.coerceIn(0, 70),
            uniqueIdentifierExactScore = uniqueIdentifierExactScore.coerceIn(0, 80),
            amountMerchantScore = amountMerchantScore.coerceIn(0, 50),
            sameDeviceScore = sameDeviceScore.coerceIn(0, 12),
            fileSequenceScore = fileSequenceScore.coerceIn(0, 12),
            weakContextLaneCap = weakContextLaneCap.coerceIn(0, 20),
            highSuggestedMinScore = highSuggestedMinScore.coerceIn(60, 100),
            suggestedMinScore = suggestedMinScore.coerceIn(30, 90),
            weakSuggestedMinScore = weakSuggestedMinScore.coerceIn(1, 60),
            autoConfirmMinIndependentStrongLanes = autoConfirmMinIndependentStrongLanes.coerceIn(2, 5)
        )
    }

    companion object {
        /**
         * Every default lies inside the ranges that validated enforces, for example 15 ≤ 60 ≤ 120
         * minutes and 30, 55 and 80 for the three suggestion thresholds, so validating these
         * values changes nothing.
         */
        fun defaults(): AssociationScoringRules = AssociationScoringRules(
            timeVeryStrongMinutes = 15,
            timeStrongMinutes = 60,
            timeConditionalMinutes = 120,
            timeVeryStrongScore = 25,
            timeStrongScore = 18,
            timeConditionalScore = 8,
            distanceStrongScore = 20,
            distanceMediumScore = 12,
            distanceWeakScore = 6,
            neighborRank1Score = 15,
            neighborRank2Score = 12,
            neighborRank3Score = 8,
            neighborRankLaterScore = 4,
            brandScore = 20,
            visualSemanticScore = 20,
            structuredBarcodeExactScore = 40,
            uniqueIdentifierExactScore = 50,
            amountMerchantScore = 20,
            sameDeviceScore = 4,
            fileSequenceScore = 4,
            weakContextLaneCap = 8,
            highSuggestedMinScore = 80,
            suggestedMinScore = 55,
            weakSuggestedMinScore = 30,
            autoConfirmMinIndependentStrongLanes = 2
        )

        /**
         * Merges caller-supplied values over the defaults one key at a time, so a partial object
         * only overrides the keys it contains. With org.json, a missing key or a value that cannot
         * be read as a number yields the default for that field.
         */
        fun fromJson(json: JSONObject?): AssociationScoringRules {
            val defaults = defaults()
            // A null object returns the defaults without calling validated, which is harmless
            // because they are already in range.
            json ?: return defaults
            // Clamping runs after the merge, so an override can be pulled into line by defaults
            // around it. Trace: {"timeStrongMinutes": 5} keeps very strong at 15, raises strong
            // from 5 to 15, and leaves conditional at 120.
            return AssociationScoringRules(
                timeVeryStrongMinutes = json.optInt("timeVeryStrongMinutes", defaults.timeVeryStrongMinutes),
                timeStrongMinutes = json.optInt("timeStrongMinutes", defaults.timeStrongMinutes),
                timeConditionalMinutes = json.optInt("timeConditionalMinutes", defaults.timeConditionalMinutes),
                timeVeryStrongScore = json.optInt("timeVeryStrongScore", defaults.timeVeryStrongScore),
                timeStrongScore = json.optInt("timeStrongScore", defaults.timeStrongScore),
                timeConditionalScore = json.optInt("timeConditionalScore", defaults.timeConditionalScore),
                distanceStrongScore = json.optInt("distanceStrongScore", defaults.distanceStrongScore),
                distanceMediumScore = json.optInt("distanceMediumScore", defaults.distanceMediumScore),
                distanceWeakScore = json.optInt("distanceWeakScore", defaults.distanceWeakScore),
                neighborRank1Score = json.optInt("neighborRank1Score", defaults.neighborRank1Score),
                neighborRank2Score = json.optInt("neighborRank2Score", defaults.neighborRank2Score),
                neighborRank3Score = json.optInt("neighborRank3Score", defaults.neighborRank3Score),
                neighborRankLaterScore = json.optInt("neighborRankLaterScore", defaults.neighborRankLaterScore),
                brandScore = json.optInt("brandScore", defaults.brandScore),
                visualSemanticScore = json.optInt("visualSemanticScore", defaults.visualSemanticScore),
                structuredBarcodeExactScore = json.optInt("structuredBarcodeExactScore", defaults.structuredBarcodeExactScore),
                uniqueIdentifierExactScore = json.optInt("uniqueIdentifierExactScore", defaults.uniqueIdentifierExactScore),
                amountMerchantScore = json.optInt("amountMerchantScore", defaults.amountMerchantScore),
                sameDeviceScore = json.optInt("sameDeviceScore", defaults.sameDeviceScore),
                fileSequenceScore = json.optInt("fileSequenceScore", defaults.fileSequenceScore),
                weakContextLaneCap = json.optInt("weakContextLaneCap", defaults.weakContextLaneCap),
                highSuggestedMinScore = json.optInt("highSuggestedMinScore", defaults.highSuggestedMinScore),
                suggestedMinScore = json.optInt("suggestedMinScore", defaults.suggestedMinScore),
                weakSuggestedMinScore = json.optInt("weakSuggestedMinScore", defaults.weakSuggestedMinScore),
                autoConfirmMinIndependentStrongLanes = json.optInt(
                    "autoConfirmMinIndependentStrongLanes",
                    defaults.autoConfirmMinIndependentStrongLanes
                )
            ).validated()
        }
    }
}
