/*
 * Breaks ties left by an existing comparator using duplicate state; the previous comparator is
 * consulted first, and its non-zero result always wins.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.domain.association.AssociationCandidateContext

internal class ThenByDuplicateState(
    private val previous: Comparator<AssociationCandidateContext>
) : Comparator<AssociationCandidateContext> {
    override fun compare(a: AssociationCandidateContext, b: AssociationCandidateContext): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // PREFERRED ranks 2, KEEP 1 and any other state 0; ranks compare ascending, so PREFERRED
        // (2) against KEEP (1) gives a positive result and PREFERRED sorts after KEEP.
        val aRank = when (a.duplicateState) {
            DuplicateState.PREFERRED -> 2
            DuplicateState.KEEP -> 1
            else -> 0
        }
        val bRank = when (b.duplicateState) {
            DuplicateState.PREFERRED -> 2
            DuplicateState.KEEP -> 1
            else -> 0
        }
        return aRank.compareTo(bRank)
    }
}
