package com.prinefen.ezledger.data.local

import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Counts the task rows a worker run committed; installed in the run's coroutine context by
// WorkerRunRecorder and fed by TaskWriteFence.flushCompletion.
class WorkerRunAccounting : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<WorkerRunAccounting>

    private val committed = AtomicLong(0)

    val rowsProcessed: Long
        get() = committed.get()

    fun recordCommitted(outcome: WorkerTaskRowOutcome) {
        committed.incrementAndGet()
    }
}
