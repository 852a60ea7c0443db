/*
 * Adds a final tie-breaker to another comparator: only when it reports equality do candidates
 * order by media id, ascending.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.domain.association.AssociationCandidateContext

internal class ThenByMediaId(
    private val previous: Comparator<AssociationCandidateContext>
) : Comparator<AssociationCandidateContext> {
    override fun compare(a: AssociationCandidateContext, b: AssociationCandidateContext): Int {
        val base = previous.compare(a, b)
        return if (base != 0) base else a.media.id.compareTo(b.media.id)
    }
}
