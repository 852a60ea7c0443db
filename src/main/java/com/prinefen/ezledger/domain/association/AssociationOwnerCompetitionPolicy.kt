/*
 * Picks one winning receipt from the contenders using flags stored in each reason string.
 * Contenders with an exact-unique flag beat all others. Next, contenders with a valid neighbor
 * rank beat those without one, and a lower rank wins. After that the higher score wins, and
 * finally the lower receiptId wins.
 */
package com.prinefen.ezledger.domain.association

object AssociationOwnerCompetitionPolicy {
    data class Contender(
        val receiptId: Long,
        val score: Int,
        val reason: String,
    )

    /**
     * Returns null for an empty list, otherwise the contender that sorts first under the
     * comparator.
     */
    fun choose(contenders: List<Contender>): Contender? =
        contenders.minWithOrNull(comparator)

    private val comparator = Comparator { first: Contender, second: Contender ->
        val firstExact = first.reason.exactUnique()
        val secondExact = second.reason.exactUnique()
        if (firstExact != secondExact) {
            return@Comparator if (firstExact) -1 else 1
        }
        val firstRank = first.reason.neighborRank()
        val secondRank = second.reason.neighborRank()
        if ((firstRank != null) != (secondRank != null)) {
            return@Comparator if (firstRank != null) -1 else 1
        }
        if (firstRank != null && secondRank != null && firstRank != secondRank) {
            return@Comparator firstRank.compareTo(secondRank)
        }
        if (first.score != second.score) {
            return@Comparator second.score.compareTo(first.score)
        }
        first.receiptId.compareTo(second.receiptId)
    }

    private fun String.exactUnique(): Boolean =
        reasonValue("unique_id") == "1" ||
            reasonValue("structured_barcode_exact") == "1" ||
            reasonValue("explicit_unique_exact") == "1"

    /**
     * A missing value, a non-numeric value or a value below 1 counts as no rank, so that contender
     * falls into the unranked group.
     */
    private fun String.neighborRank(): Int? =
        reasonValue("neighbor_rank")
            ?.toIntOrNull()
            ?.takeIf { it >= 1 }

    /**
     * Reasons are semicolon-separated key=value tokens, and the first token that starts with the
     * key wins. For example, "score=3;unique_id=1" gives "1" for unique_id.
     */
    private fun String.reasonValue(key: String): String? {
        val token = split(';').firstOrNull { it.startsWith("$key=") } ?: return null
        return token.substringAfter('=').trim()
    }
}
