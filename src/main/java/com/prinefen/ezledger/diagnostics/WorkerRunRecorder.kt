/*
 * Records each worker run in the app database and in heartbeat diagnostics around a
 * caller-supplied block. A start row keyed by workId is written first. dao.finish then closes it
 * with the result type, error details and a row count taken from a WorkerRunAccounting element
 * placed in the block's coroutine context. Cancellation and other throwables are recorded and then
 * rethrown, so the caller still sees them.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import androidx.work.ListenableWorker
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.WorkerRunAccounting
import com.prinefen.ezledger.data.local.WorkerRunDao
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object WorkerRunRecorder {
    suspend fun run(
        context: Context,
        workerName: String,
        workId: String,
        runAttemptCount: Int,
        block: suspend () -> ListenableWorker.Result,
    ): ListenableWorker.Result {
        // The DAO comes from the database instance built on the application context; runWithDao
        // takes the DAO as a parameter instead.
        return runWithDao(
            context = context,
            workerName = workerName,
            workId = workId,
            runAttemptCount = runAttemptCount,
            dao = AppDatabase.getInstance(context.applicationContext).workerRunDao(),
            block = block,
        )
    }

    internal suspend fun runWithDao(
        context: Context,
        workerName: String,
        workId: String,
        runAttemptCount: Int,
        dao: WorkerRunDao,
        block: suspend () -> ListenableWorker.Result,
    ): ListenableWorker.Result {
        val startedAt = System.currentTimeMillis()
        PipelineWorkerHeartbeat.beat(context, workerName, status = "START")
        // The start row is written before block runs, so a run that never reaches finish still
        // leaves a row with startedAt and attemptCount; the worker name is cut to 100 characters.
        dao.upsert(
            WorkerRunEntity(
                workId = workId,
                workerName = workerName.take(100),
                startedAt = startedAt,
                attemptCount = runAttemptCount,
            ),
        )
        val accounting = WorkerRunAccounting()
        return try {
            // Running block with accounting in its context lets code inside it reach this object,
            // whose rowsProcessed is stored in each of the three finish calls.
            val result = withContext(accounting) { block() }
            dao.finish(
                workId = workId,
                finishedAt = System.currentTimeMillis(),
                resultType = result::class.java.simpleName.uppercase(),
                errorClass = "",
                errorReason = "",
                rowsProcessed = accounting.rowsProcessed,
            )
            PipelineWorkerHeartbeat.beat(context, workerName, status = "FINISH:${result::class.java.simpleName}")
            result
        } catch (throwable: Throwable) {
            // Cancellation skips the exception heartbeat and metric, and the rethrow keeps the
            // coroutine cancelled.
            if (throwable is CancellationException) {
                // The run record is closed even though the coroutine was cancelled.
                withContext(NonCancellable) {
                    dao.finish(
                        workId = workId,
                        finishedAt = System.currentTimeMillis(),
                        resultType = "CANCELLED",
                        errorClass = "",
                        errorReason = "Worker work was cancelled before completion.",
                        rowsProcessed = accounting.rowsProcessed,
                    )
                }
                throw throwable
            }
            // Any other throwable is stored with its class name capped at 180 characters and its
            // message passed through RuntimePrivacySanitizer with maxLength 1,000. It is rethrown
            // after the heartbeat and metric, so the worker still fails.
            dao.finish(
                workId = workId,
                finishedAt = System.currentTimeMillis(),
                resultType = "EXCEPTION",
                errorClass = throwable::class.java.name.take(180),
                errorReason = RuntimePrivacySanitizer.sanitize(throwable.message.orEmpty(), maxLength = 1_000),
                rowsProcessed = accounting.rowsProcessed,
            )
            PipelineWorkerHeartbeat.beat(context, workerName, status = "EXCEPTION:${throwable::class.java.simpleName}")
            RuntimeMetrics.record(context, "worker_exception", workerName, detail = throwable::class.java.simpleName)
            throw throwable
        }
    }
}
