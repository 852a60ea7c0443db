/*
 * Checks the lifetime of PipelineKeepAliveService. A start request yields a started-service
 * intent, and the service built from it posts a foreground notification and keeps running while a
 * task is queued. Once the only task is claimed and finished, it must stop itself within three
 * queue poll intervals.
 */
package com.prinefen.ezledger.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipelineKeepAliveServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun runsInTheForegroundWhileWorkIsQueuedAndStopsOnceTheQueueIsEmpty() {
        PipelineKeepAliveService.startIfAllowed(context, "test")
        // The intent Robolectric recorded from startIfAllowed; the service is built from it.
        val started = shadowOf(context).nextStartedService
        assertEquals(PipelineKeepAliveService::class.java.name, started.component?.className)

        val database = AppDatabase.getInstance(context)
        val tasks = database.processingTaskDao()
        // Cleared and seeded with one OCR task before the service starts, so its first look finds
        // a non-empty queue.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        runBlocking { tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = 1, type = TaskType.OCR))) }
        val service = Robolectric.buildService(PipelineKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Half a second with the task still queued must not stop the service.
        Thread.sleep(500)
        assertFalse(shadowOf(service).isStoppedBySelf)

        runBlocking {
            val task = tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).single()
            // Claiming and finishing the lease empties the queue.
            tasks.finishLease(task.id, task.leaseToken, "", System.currentTimeMillis())
        }
        // Polls every 100 ms, for up to three poll intervals.
        val deadline = System.currentTimeMillis() + 3 * PipelineKeepAliveService.QUEUE_POLL_MS
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
