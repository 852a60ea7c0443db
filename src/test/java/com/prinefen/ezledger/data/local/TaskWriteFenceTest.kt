/*
 * Exercises TaskWriteFence against an in-memory Room database. An OCR task is enqueued and claimed
 * with a lease token. Then run or runClaims opens a fenced block in which DAO writes succeed only
 * while that lease is still held. The tests show four things: a run hands its claim back when it
 * ends, an expired lease is reclaimed under a new token, defer keeps one transition per task row
 * to commit together, and a transition that finds no row rolls back every deferred transition in
 * the batch.
 */
package com.prinefen.ezledger.data.local

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskWriteFenceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * In-memory and built per test instance, so every test starts from an empty schema and nothing
     * carries over between tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val tasks = db.processingTaskDao()
    private val receipts = db.receiptDao()

    @After
    fun close() = db.close()

    /**
     * Enqueues one OCR task for mediaId and claims it. single fails unless exactly one task is
     * claimed. A negative leaseMs gives a lease that is already over, which lets a later claim
     * take the same row.
     */
    private suspend fun claimOcr(mediaId: Long, leaseMs: Long = 60_000L): ProcessingTaskEntity {
        tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.OCR, priority = 50)))
        return tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = leaseMs).single()
    }

    /**
     * Finds the task's state among the claimable OCR tasks. single throws unless exactly one
     * listed task has this mediaId.
     */
    private suspend fun stateOf(mediaId: Long): String =
        tasks.claimable(TaskType.OCR, Long.MAX_VALUE, 10).single { it.mediaId == mediaId }.state

    @Test
    fun aClaimedTaskWritesOnceAndIsRefusedAfterItsLeaseIsLost() = runBlocking {
        val task = claimOcr(mediaId = 7)
        TaskWriteFence.run(db, task) { receipts.insert(ReceiptEntity(sourceMediaId = 7, vendor = "first")) }
        assertEquals("first", receipts.getBySourceMediaId(7)?.vendor)
        // The run hands its claim back, so the old token owns nothing any more.
        assertEquals(ProcessingTaskEntity.STATE_PENDING, stateOf(7))
        // Read just before the second run, so the assertion below counts only the refusal from
        // this block. rejectedWrites lives on the TaskWriteFence object, so its value persists
        // across tests.
        val rejectedBefore = TaskWriteFence.rejectedWrites.get()
        TaskWriteFence.run(db, task) {
            receipts.insert(ReceiptEntity(sourceMediaId = 8, vendor = "late"))
            // Reached only if the insert was allowed. A refused write ends the block before this
            // line, and run returns without throwing, as the assertions below rely on.
            fail("a write after the lease was lost must end the block")
        }
        assertNull(receipts.getBySourceMediaId(8))
        assertEquals(rejectedBefore + 1, TaskWriteFence.rejectedWrites.get())
    }

    @Test
    fun anExpiredLeaseIsReclaimedUnderANewTokenAndTheOldHolderCannotRenew() = runBlocking {
        // The -1 ms lease is already over, so the claim on the next line returns the same row
        // under a fresh token.
        val first = claimOcr(mediaId = 9, leaseMs = -1L)
        val second = tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).single()
        assertEquals(first.id, second.id)
        // renewLease returns false for the stale first token and true for the current one.
        assertFalse(tasks.renewLease(first.id, "w1", first.leaseToken, 60_000L))
        assertTrue(tasks.renewLease(second.id, "w2", second.leaseToken, 60_000L))
    }

    @Test
    fun deferredTransitionsCommitTogetherAtTheEndAndAreCountedForTheWorkerRun() = runBlocking {
        val task = claimOcr(mediaId = 11)
        val receiptId = receipts.insertUnfenced(ReceiptEntity(sourceMediaId = 11))
        // runWithDao records a worker_run row for work id run-1. The query at the end reads
        // resultType and rowsProcessed back from that row.
        val result = WorkerRunRecorder.runWithDao(context, "OcrWorker", "run-1", 0, db.workerRunDao()) {
            TaskWriteFence.run(db, task) {
                TaskWriteFence.defer(task.id) { receipts.updateReceiptDateUnfenced(receiptId, 1L, 1L) }
                // A later defer for the same row replaces the earlier one.
                TaskWriteFence.defer(task.id) { token ->
                    assertEquals(task.leaseToken, token)
                    receipts.updateReceiptDateUnfenced(receiptId, 2L, 2L)
                }
                // Neither deferred update has run yet, so the receipt still has its default date
                // of 0.
                assertEquals(0L, receipts.getBySourceMediaId(11)?.receiptDate)
                // Commits the one surviving deferred transition, which sets the date to 2, and
                // finalizes the fence. The fenced updateCurrency after it is refused and ends the
                // block, so fail is skipped and the currency is never written.
                TaskWriteFence.flushCompletion()
                receipts.updateCurrency(receiptId, "EUR", 3L)
                fail("a finalized fence refuses further writes")
            }
            ListenableWorker.Result.success()
        }
        assertTrue(result is ListenableWorker.Result.Success)
        val stored = receipts.getBySourceMediaId(11)
        assertEquals(2L, stored?.receiptDate)
        assertEquals("", stored?.currency)
        db.openHelper.readableDatabase.query("SELECT resultType, rowsProcessed FROM worker_run WHERE workId = 'run-1'").use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("SUCCESS", row.getString(0))
            // rowsProcessed is 1 because the two defers for one task row collapse into a single
            // committed transition.
            assertEquals(1L, row.getLong(1))
        }
    }

    @Test
    fun aTransitionThatFindsItsRowGoneRollsBackEveryTransition() = runBlocking {
        val task = claimOcr(mediaId = 12)
        // Claims a second OCR task, so the block below holds two leases at once.
        val other = tasks.run {
            enqueue(listOf(ProcessingTaskEntity(mediaId = 13, type = TaskType.OCR)))
            claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).single()
        }
        val receiptId = receipts.insertUnfenced(ReceiptEntity(sourceMediaId = 12))
        TaskWriteFence.runClaims(db, listOf(TaskLeaseRef("processing", task.id, task.leaseToken), TaskLeaseRef("processing", other.id, other.leaseToken))) {
            TaskWriteFence.defer(task.id) { receipts.updateReceiptDateUnfenced(receiptId, 5L, 5L) }
            // No receipt has id -1, so this transition finds no row. That rolls back the whole
            // batch, including the valid date update queued for task.
            TaskWriteFence.defer(other.id) { receipts.updateReceiptDateUnfenced(-1L, 5L, 5L) }
        }
        // 0 is the date from before any update, which shows the first task's transition was undone
        // too.
        assertEquals(0L, receipts.getBySourceMediaId(12)?.receiptDate)
    }

    @Test
    fun aFailingBlockIsRethrownAfterItsClaimIsHandedBack() = runBlocking {
        val task = claimOcr(mediaId = 14)
        // runCatching captures what run rethrows after handing the claim back. error throws
        // IllegalStateException with the message boom.
        val failure = runCatching { TaskWriteFence.run(db, task) { error("boom") } }.exceptionOrNull()
        assertEquals("boom", failure?.message)
        assertEquals(ProcessingTaskEntity.STATE_PENDING, stateOf(14))
        // The handed-back task is claimable again, so a fresh claim returns it.
        assertNotNull(tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).singleOrNull())
    }
}
