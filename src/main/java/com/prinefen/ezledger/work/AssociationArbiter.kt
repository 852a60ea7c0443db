package com.prinefen.ezledger.work

/** Decides, after a stage has written its result, how the association stage treats the media. */
object AssociationArbiter {
    data class Decision(
        val mediaId: Long,
        val kind: AssociationKind,
        val reason: String,
        val decidedAt: Long
    )

    /**
     * After receipt OCR: dated ledger facts go to association (already running when [taskActive]), a confirmed
     * watermark without them waits, anything else is left to the receipt stages. No decision once the task's lease
     * is lost.
     */
    suspend fun afterReceiptOcr(
        mediaId: Long,
        ledgerIsReceipt: Boolean,
        watermarkConfirmed: Boolean,
        taskActive: Boolean,
        taskFence: TaskExecutionFence,
        updatedAt: Long
    ): Decision? {
        if (!taskFence.isHeld()) return null
        val (kind, reason) = when {
            ledgerIsReceipt -> AssociationKind.ASSOCIATE to if (taskActive) "OCR_FACTS_ASSOCIATION_ACTIVE" else "OCR_FACTS"
            watermarkConfirmed -> AssociationKind.WAIT_WATERMARK to "OCR_WATERMARK_WITHOUT_FACTS"
            else -> AssociationKind.NONE to "OCR_NO_LEDGER_FACTS"
        }
        return Decision(mediaId, kind, reason, updatedAt)
    }
}
