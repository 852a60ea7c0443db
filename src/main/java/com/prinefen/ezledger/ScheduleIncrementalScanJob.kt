/*
 * After a delay, drains the shared pending URIs and fallback flag, then enqueues an incremental
 * scan and, when requested, a rate-limited fallback drain.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.work.WorkScheduler

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal suspend fun scheduleIncrementalScanJob(
    delayMs: Long,
    pendingUris: LinkedHashSet<String>,
    lastFallbackScanAt: Ref.LongRef,
    fallbackRequested: Ref.BooleanRef,
    activity: MainActivity,
) {
    delay(delayMs)
    val uris = pendingUris.toList()
    pendingUris.clear()
    val fallbackRequestedNow = fallbackRequested.element
    // The flag is reset before the rate check. For example, a request arriving 59,999 ms after the
    // last drain is dropped, not retried.
    fallbackRequested.element = false
    if (uris.isNotEmpty()) {
        runCatching {
            WorkScheduler.enqueueIncrementalScan(activity, uris)
        }
    }
    if (fallbackRequestedNow) {
        val now = System.currentTimeMillis()
        // The fallback drain runs at most once per minute.
        if (now - lastFallbackScanAt.element >= 60_000L) {
            lastFallbackScanAt.element = now
            WorkScheduler.enqueueIncrementalDrain(activity)
        }
    }
}
