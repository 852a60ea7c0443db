package com.prinefen.ezledger.data.local

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

// One claimed queue row: queue is "processing" (processing_task) or "media_change"
// (media_change_queue), token the lease token the claim was given.
data class TaskLeaseRef(val queue: String, val id: Long, val token: String)

// Thrown when a write is attempted for a claim this run no longer owns. It is a cancellation, so
// the catch-all handlers of the work inside a fence pass it on and TaskWriteFence.runClaims ends
// the block quietly.
class TaskLeaseLostException(val id: Long) : CancellationException("task lease lost: $id")

enum class WorkerTaskRowOutcome {
    DEFERRED,
}

// The fence state of one TaskWriteFence.runClaims call, carried in the coroutine context.
class TaskWriteContext(
    val db: AppDatabase,
    val claims: List<TaskLeaseRef>,
    val originalJob: Job?,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TaskWriteContext>

    // Set once the terminal transitions have committed; every later check fails.
    @Volatile
    var finalized: Boolean = false

    // Terminal transitions by "queue:id", in the order they were first deferred.
    val terminals: MutableMap<String, TerminalWrite> = LinkedHashMap()

    class TerminalWrite(val outcome: WorkerTaskRowOutcome, val write: suspend () -> Int)
}

// Runs every deferred transition; the caller holds the transaction. A transition that changes no
// row found its claim gone, which fails (and so rolls back) all of them.
suspend fun flushTerminals(ctx: TaskWriteContext) {
    for ((key, terminal) in ctx.terminals) {
        if (terminal.write() == 0) throw TaskLeaseLostException(key.substringAfter(':').toLong())
    }
}

// Hands back the claims still held after a fence's block: a row still RUNNING under its token
// returns to PENDING, so another run can claim it before the lease would have expired.
suspend fun releaseClaims(claims: List<TaskLeaseRef>, database: AppDatabase) {
    val dao = database.processingTaskDao()
    val now = System.currentTimeMillis()
    for (claim in claims) {
        when (claim.queue) {
            "processing" -> dao.releaseLease(claim.id, claim.token, now)
            "media_change" -> dao.releaseMediaChangeLease(claim.id, claim.token, now)
        }
    }
}
