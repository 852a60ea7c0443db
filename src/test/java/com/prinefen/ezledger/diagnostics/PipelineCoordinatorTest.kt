package com.prinefen.ezledger.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.work.TaskLease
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
    private val db = AppDatabase.getInstance(context)
    private val tasks = db.processingTaskDao()

    @Test
    fun aFailedTaskWaitsForItsRetryAndEndsAfterItsLastAttempt() = runBlocking {
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        tasks.enqueue(listOf(
            ProcessingTaskEntity(mediaId = 1, type = TaskType.OCR, attemptCount = 2),
            ProcessingTaskEntity(mediaId = 2, type = TaskType.OCR),
        ))
        val coordinator = PipelineCoordinator(context)
        tasks.claim(type = TaskType.OCR, limit = 2, leaseDurationMs = 60_000L).forEach { task ->
            TaskWriteFence.run(database = db, task = task) {
                coordinator.fail(TaskLease(taskId = task.id, workerId = "run", claimToken = task.leaseToken), "unreadable image")
            }
        }
        assertEquals(0, tasks.activeCountForMedia(1, TaskType.OCR))
        assertEquals(1, tasks.activeCountForMedia(2, TaskType.OCR))
        assertEquals(0L, tasks.readyCount(TaskType.OCR))
        assertTrue(tasks.claim(type = TaskType.OCR, limit = 2, leaseDurationMs = 60_000L).isEmpty())
    }
}
