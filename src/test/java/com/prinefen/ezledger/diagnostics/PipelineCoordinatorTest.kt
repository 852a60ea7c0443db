/*
 * Checks PipelineCoordinator's fail and completeOcr paths on the app's shared database instance.
 * Because that instance outlives a test, each test clears it first. Every coordinator call runs
 * inside TaskWriteFence.run with a TaskLease built from the claim's task id and token, so the
 * writes are fenced by that lease.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.work.TaskLease
import com.prinefen.ezledger.work.WatermarkEvidenceRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineCoordinatorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * getInstance returns the app's shared database rather than an in-memory one, so each test
     * starts by clearing it.
     */
    private val db = AppDatabase.getInstance(context)
    private val tasks = db.processingTaskDao()

    @Test
    fun aFailedTaskWaitsForItsRetryAndEndsAfterItsLastAttempt() = runBlocking {
        // Runs on Dispatchers.IO because Room refuses clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // Media 1 starts with two attempts already used, and media 2 with none.
        tasks.enqueue(listOf(
            ProcessingTaskEntity(mediaId = 1, type = TaskType.OCR, attemptCount = 2),
            ProcessingTaskEntity(mediaId = 2, type = TaskType.OCR),
        ))
        val coordinator = PipelineCoordinator(context)
        tasks.claim(type = TaskType.OCR, limit = 2, leaseDurationMs = 60_000L).forEach { task ->
            TaskWriteFence.run(database = db, task = task) {
                // Fails each claimed task under its own lease, inside its own fenced block.
                coordinator.fail(TaskLease(taskId = task.id, workerId = "run", claimToken = task.leaseToken), "unreadable image")
            }
        }
        // Media 1 has no active task left, so its last attempt ended it. Media 2 keeps one task,
        // waiting for its retry.
        assertEquals(0, tasks.activeCountForMedia(1, TaskType.OCR))
        assertEquals(1, tasks.activeCountForMedia(2, TaskType.OCR))
        // No retry is ready yet, so the ready count is 0 and a new claim returns nothing.
        assertEquals(0L, tasks.readyCount(TaskType.OCR))
        assertTrue(tasks.claim(type = TaskType.OCR, limit = 2, leaseDurationMs = 60_000L).isEmpty())
    }

    @Test
    fun anOcrResultCompletesTheStoredWatermarkEvidenceAndKeepsItsDate() = runBlocking {
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // The stored evidence has a date and a time but no location.
        db.watermarkEvidenceDao().upsert(WatermarkEvidenceEntity(mediaId = 1, source = "LOCAL_SPATIAL_OCR", dateText = "2026-11-08", timeText = "14:05"))
        tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = 1, type = TaskType.OCR)))
        val task = tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).single()
        // The event carries the same location text as the OCR result passed to completeOcr.
        val event = WatermarkEvidenceRules.Event(1, "1:WATERMARK_BASE:8", 0L, "", "", "Harbor Road", "Harbor Road", emptyList())
        TaskWriteFence.run(database = db, task = task) {
            PipelineCoordinator(context).completeOcr(
                TaskLease(taskId = task.id, workerId = "run", claimToken = task.leaseToken), "Harbor Road", "test", "[]", "[]", "[]", "",
                false, null, event, null, false, emptyList(), 1L,
            )
        }
        val stored = db.watermarkEvidenceDao().get(1)!!
        // Date and time stay as stored, and the location is filled from the OCR result.
        assertEquals(listOf("2026-11-08", "14:05", "Harbor Road"), listOf(stored.dateText, stored.timeText, stored.locationText))
    }
}
