/*
 * Tests two association policies as pure functions. The corroborated evidence is a baseline that
 * auto-confirms, and each case copies it with one or two fields changed to show what flips the
 * verdict. The owner-competition cases fix the ranking when several receipts claim one item: exact
 * identifier first, then lowest neighbour rank, then score, then lowest id.
 */
package com.prinefen.ezledger.domain.association

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AssociationPoliciesTest {
    /**
     * Score 70 with two strong lanes and no veto flag set is the baseline that confirms.
     */
    private val corroborated = AssociationAutoConfirmPolicy.Evidence(
        score = 70, suggestedMinScore = 45, requiredStrongLanes = 2,
        gpsConflict = false, unresolvedWatermarkRisk = false, uniqueIdentifierExact = false,
        sameCaptureDay = true, merchantLocationRequired = false, merchantDistanceKnown = false,
        nativeNoGpsPhysicalEvent = false, verifiedPhysicalEvent = true, visualContent = true,
        transactionBridge = false, exactTransactionField = false
    )

    @Test
    fun autoConfirmNeedsScoreLanesAndNoVeto() {
        assertTrue(AssociationAutoConfirmPolicy.decide(corroborated).autoConfirm)
        assertEquals(2, AssociationAutoConfirmPolicy.decide(corroborated).independentStrongLanes)
        // Score 59 fails where 70 passes, and a suggested minimum of 75, above the score, also
        // fails.
        assertFalse(AssociationAutoConfirmPolicy.decide(corroborated.copy(score = 59)).autoConfirm)
        assertFalse(AssociationAutoConfirmPolicy.decide(corroborated.copy(suggestedMinScore = 75)).autoConfirm)
        assertFalse(AssociationAutoConfirmPolicy.decide(corroborated.copy(visualContent = false)).autoConfirm)
        // An exact unique identifier confirms even at score 0, but a GPS conflict still vetoes it.
        assertTrue(AssociationAutoConfirmPolicy.decide(corroborated.copy(score = 0, uniqueIdentifierExact = true)).autoConfirm)
        assertFalse(
            AssociationAutoConfirmPolicy.decide(corroborated.copy(uniqueIdentifierExact = true, gpsConflict = true)).autoConfirm
        )
    }

    @Test
    fun ownerCompetitionOrdersExactThenNeighborThenScoreThenId() {
        val c = AssociationOwnerCompetitionPolicy
        fun contender(id: Long, score: Int, reason: String = "") = AssociationOwnerCompetitionPolicy.Contender(id, score, reason)
        // With no contenders there is no owner.
        assertNull(c.choose(emptyList()))
        // A unique_id=1 entry in the reason string beats a score of 90.
        assertEquals(3L, c.choose(listOf(contender(1, 90), contender(3, 10, "a=1;unique_id=1")))?.receiptId)
        // The lower neighbor_rank wins over a higher score.
        assertEquals(2L, c.choose(listOf(contender(1, 90, "neighbor_rank=2"), contender(2, 10, "neighbor_rank=1")))?.receiptId)
        // A rank of 0 gives no precedence here, so the score of 90 wins.
        assertEquals(2L, c.choose(listOf(contender(1, 10, "neighbor_rank=0"), contender(2, 90)))?.receiptId)
        // Equal scores fall back to the smaller id.
        assertEquals(4L, c.choose(listOf(contender(5, 50), contender(4, 50)))?.receiptId)
    }
}
