/*
 * Forwards content-change notifications to MainActivity.scheduleIncrementalScan. It passes on the
 * pending URI set, the fallback flags and the debounce job that the caller owns and shares through
 * Ref holders, so every callback changes the same state.
 */
package com.prinefen.ezledger

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class IncrementalScanObserver(
    handler: Handler,
    private val scope: CoroutineScope,
    private val pendingUris: LinkedHashSet<String>,
    private val lastFallbackScanAt: Ref.LongRef,
    private val fallbackRequested: Ref.BooleanRef,
    private val debounceJob: Ref.ObjectRef<Job?>,
    private val activity: MainActivity,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        MainActivity.scheduleIncrementalScan(
            pendingUris,
            fallbackRequested,
            debounceJob,
            scope,
            lastFallbackScanAt,
            activity,
            uri,
        )
    }

    /**
     * This callback carries no URI, so it passes null and a 1500 ms delay. The other overload
     * leaves delayMs at its default.
     */
    override fun onChange(selfChange: Boolean) {
        MainActivity.scheduleIncrementalScan(
            pendingUris,
            fallbackRequested,
            debounceJob,
            scope,
            lastFallbackScanAt,
            activity,
            null,
            delayMs = 1500L,
        )
    }
}
