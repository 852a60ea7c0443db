/*
 * Limits task-scoped database writes to the time when the worker still holds the lease on every
 * claimed queue row. runClaims puts a TaskWriteContext holding the claims into the coroutine
 * context, runs the block, then flushes the recorded terminal transitions in one transaction. It
 * releases the claims under NonCancellable whether the block succeeds or fails. check tests
 * ownership with a query passed in by the caller, and defer and deferMany record transitions for
 * flushCompletion to commit later, so they must run inside runClaims.
 */
package com.prinefen.ezledger.data.local

import androidx.room.withTransaction

import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity

import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object TaskWriteFence {
    // A claim is owned only while its row is RUNNING with the same lease token and the lease has not expired.
    const val OWNERSHIP_SQL =
        "SELECT CASE" +
        " WHEN :queue = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=:taskId AND leaseToken=:token AND state='RUNNING' AND leaseUntil>:now)" +
        " WHEN :queue = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=:taskId AND leaseToken=:token AND state='RUNNING' AND leaseUntil>:now)" +
        " ELSE 0 END"

    /**
     * Process-wide counters. rejectedWrites goes up once per failed check, and completedClaims
     * grows by the claim count of each flushed context.
     */
    val rejectedWrites = AtomicLong(0)
    val completedClaims = AtomicLong(0)

    /**
     * Gives the id of the first "processing" claim, or null outside a fence or when only other
     * queues are claimed.
     */
    suspend fun currentTaskId(): Long? =
        coroutineContext[TaskWriteContext.Key]
            ?.claims
            ?.firstOrNull { it.queue == "processing" }
            ?.id

    // Fails with TaskLeaseLostException once the fence is finalized or any claim is no longer owned.
    suspend fun check(owns: suspend (queue: String, taskId: Long, token: String, now: Long) -> Boolean) {
        coroutineContext.ensureActive()
        val ctx = coroutineContext[TaskWriteContext.Key] ?: return
        // originalJob is the Job of the coroutine that called runClaims, so cancelling the outer
        // worker also stops writes made inside the fence context.
        ctx.originalJob?.ensureActive()
        val nowMillis = System.currentTimeMillis()
        // The finalized and blank-token tests run before owns, so once the fence is flushed the
        // first claim fails without a database query.
        val lost = ctx.claims.firstOrNull { claim ->
            ctx.finalized || claim.token.isBlank() || !owns(claim.queue, claim.id, claim.token, nowMillis)
        } ?: return
        rejectedWrites.incrementAndGet()
        throw TaskLeaseLostException(lost.id)
    }

    suspend fun token(id: Long, queue: String = "processing"): String {
        val ctx = coroutineContext[TaskWriteContext.Key] ?: throw TaskLeaseLostException(id)
        return ctx.claims.firstOrNull { it.queue == queue && it.id == id }?.token
            ?: throw TaskLeaseLostException(id)
    }

    suspend fun defer(
        id: Long,
        queue: String = "processing",
        outcome: WorkerTaskRowOutcome = WorkerTaskRowOutcome.DEFERRED,
        transition: suspend (String) -> Int,
    ) {
        val ctx = coroutineContext[TaskWriteContext.Key] ?: throw TaskLeaseLostException(id)
        // Ownership is checked now, and the token is captured now, but transition runs only when
        // flushCompletion commits.
        check(ctx.db.processingTaskDao()::deferOwnership)
        val token = token(id, queue)
        // Keyed by "queue:id", so deferring the same row again replaces the earlier transition.
        ctx.terminals["$queue:$id"] = TaskWriteContext.TerminalWrite(
            outcome,
            { transition(token) },
        )
    }

    suspend fun deferMany(
        ids: List<Long>,
        queue: String,
        transition: suspend (List<Long>, String) -> Int,
    ) {
        // With an empty list the exception reports id 0.
        val ctx = coroutineContext[TaskWriteContext.Key] ?: throw TaskLeaseLostException(ids.firstOrNull() ?: 0L)
        check(ctx.db.processingTaskDao()::deferManyOwnership)
        for (id in ids) {
            val token = token(id, queue)
            ctx.terminals["$queue:$id"] = TaskWriteContext.TerminalWrite(
                WorkerTaskRowOutcome.DEFERRED,
                { transition(listOf(id), token) },
            )
        }
    }

    suspend fun run(database: AppDatabase, task: ProcessingTaskEntity, block: suspend () -> Unit) {
        runClaims(
            database,
            listOf(TaskLeaseRef("processing", task.id, task.leaseToken)),
            block,
        )
    }

    suspend fun runClaims(database: AppDatabase, claims: List<TaskLeaseRef>, block: suspend () -> Unit) {
        require(claims.isNotEmpty())
        val ctx = TaskWriteContext(database, claims, coroutineContext[Job])
        var failure: Throwable? = null
        try {
            try {
                withContext(ctx) {
                    block()
                    flushCompletion()
                }
            } catch (e: TaskLeaseLostException) {
                coroutineContext.ensureActive()
            }
        } catch (e: Throwable) {
            failure = e
        }
        withContext(NonCancellable) {
            releaseClaims(claims, database)
        }
        failure?.also { throw it }
    }

    suspend fun flushCompletion() {
        val ctx = coroutineContext[TaskWriteContext.Key] ?: return
        // After a successful flush, finalized is set, which makes later calls no-ops and makes
        // check reject further writes.
        if (ctx.finalized || ctx.terminals.isEmpty()) return
        ctx.db.withTransaction {
            flushTerminals(ctx)
        }
        val accounting = coroutineContext[WorkerRunAccounting.Key]
        // Outcomes are counted only after the transaction commits. If flushTerminals throws,
        // terminals stay in place and finalized stays false.
        ctx.terminals.values.forEach { accounting?.recordCommitted(it.outcome) }
        ctx.terminals.clear()
        ctx.finalized = true
        completedClaims.addAndGet(ctx.claims.size.toLong())
    }
}
