/*
 * Orders candidates solely by the timestamp-watermark flag, returning zero when both flags match.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.domain.association.AssociationCandidateContext

// Candidates without a likely timestamp watermark sort first.
internal class WatermarkLikelyDescending : Comparator<AssociationCandidateContext> {
    override fun compare(a: AssociationCandidateContext, b: AssociationCandidateContext): Int {
        val bRank = if (b.timestampWatermarkLikely) 0 else 1
        val aRank = if (a.timestampWatermarkLikely) 0 else 1
        // The swapped operands invert the order: a flagged a (0) against an unflagged b (1) gives
        // 1.compareTo(0), a positive result.
        return bRank.compareTo(aRank)
    }
}
