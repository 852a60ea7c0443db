package com.prinefen.ezledger.work

/** When OCR yields to the foreground stages and when it queues itself again. */
object OcrSchedulingPolicy {
    /** Low-priority OCR waits while foreground classification or association is ready or running. */
    fun shouldBlockLowPriorityOcr(
        foregroundReady: Boolean,
        foregroundRunning: Boolean,
        associationReady: Boolean,
        associationRunning: Boolean
    ): Boolean = foregroundReady || foregroundRunning || associationReady || associationRunning

    fun shouldEnqueue(readyOcrCount: Int): Boolean = readyOcrCount > 0
}
