/*
 * Runs each pipeline upkeep worker once and checks what it leaves behind. The watchdog and
 * recovery workers must requeue only stale claims, and the drain worker returns only once the
 * queue is empty. Maintenance and storage safety remove only the rows their queries select, and
 * the legacy migration undoes time-only automatic links. Tables are cleared before every test, and
 * tasks are created through enqueue and claim, so they carry real lease tokens.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineUpkeepWorkersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One database instance for the whole class; tests write rows into it and read the workers'
     * results back.
     */
    private val db = AppDatabase.getInstance(context)
    private val tasks = db.processingTaskDao()
    private val media = db.mediaDao()

    @Before
    fun emptyDatabase() = runBlocking(Dispatchers.IO) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        db.clearAllTables()
    }

    /**
     * Builds one worker of type W and runs it to completion on the test thread.
     */
    private inline fun <reified W : CoroutineWorker> run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<W>(context).build().doWork() }

    /**
     * Enqueues and then claims, so the returned task is RUNNING with a lease token. Filtering by
     * media picks the right one if other OCR tasks are queued.
     */
    private suspend fun claimOcr(mediaId: Long, leaseMs: Long): ProcessingTaskEntity {
        tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.OCR, priority = 50)))
        return tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = leaseMs).single { it.mediaId == mediaId }
    }

    @Test
    fun watchdogRequeuesAStalledLeaseOnceItsWorkerShowsNoLife() = runBlocking {
        // A 1 ms lease followed by a 5 ms wait, so the lease has expired.
        val stalled = claimOcr(mediaId = 1, leaseMs = 1)
        delay(5)
        // The OCR worker beat after the lease ran out: it is still busy, so the claim stays.
        PipelineWorkerHeartbeat.beat(context, "OcrWorker", 1, "WATERMARK_VERIFY")
        assertEquals(ListenableWorker.Result.success(), run<PipelineWatchdogWorker>())
        assertEquals(listOf(stalled.id), tasks.runningTasks().map { it.id })

        // Its stage is stuck: the queued OCR work waits on a constraint that is never met.
        WorkScheduler.enqueueOcr(context)
        val workManager = WorkManager.getInstance(context)
        val stuck = workManager.getWorkInfosForUniqueWork("ezledger-v03414-ocr").get().single()
        // The worker's last beat now reports a finished run, while the task's lease is long
        // expired.
        PipelineWorkerHeartbeat.beat(context, "OcrWorker", status = "FINISH:Success")
        // The watchdog that the stage's enqueue scheduled fires.
        val watchdog = workManager.getWorkInfosForUniqueWork("ezledger-v03414-pipeline-watchdog-v1").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(watchdog.id)
        // The stuck work is replaced, and the new OCR run takes the requeued task back and settles it (its media is gone).
        withTimeout(60_000L) { while (tasks.activeLocalCount() > 0L) delay(100) }
        assertTrue(workManager.getWorkInfosForUniqueWork("ezledger-v03414-ocr").get().none { it.id == stuck.id })
        workManager.cancelAllWork().result.get()
        // Nothing is left to claim after the replacement run.
        assertEquals(0, tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).size)
    }

    @Test
    fun recoveryRequeuesClaimsLeftByAnEarlierProcessAndKeepsLiveOnes() = runBlocking {
        // A RUNNING claim whose lease runs an hour ahead but was last updated at 1000 ms after the
        // epoch.
        tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = 2, type = TaskType.CLASSIFY, state = ProcessingTaskEntity.STATE_RUNNING,
            leaseToken = "dead-run", leaseUntil = System.currentTimeMillis() + 3_600_000L, updatedAt = 1_000L)))
        val live = claimOcr(mediaId = 3, leaseMs = 3_600_000L)
        // Robolectric's uptime clock stands still: let this process have run a while before the claim was renewed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))

        assertEquals(ListenableWorker.Result.success(), run<PipelineRecoveryWorker>())
        // Only the fresh OCR claim keeps running, and the old CLASSIFY claim is ready again.
        assertEquals(listOf(live.id), tasks.runningTasks().map { it.id })
        assertEquals(1L, tasks.readyCount(TaskType.CLASSIFY))
    }

    @Test
    fun drainLastsWhileTasksAreQueuedAndEndsWhenTheQueueIsEmpty() = runBlocking {
        // With no task queued, the drain returns at once.
        assertEquals(ListenableWorker.Result.success(), run<PipelineDrainWorker>())

        val task = claimOcr(mediaId = 4, leaseMs = 60_000L)
        // Runs on Default, so the drain polls on its own thread while this coroutine finishes the
        // lease.
        val drain = async(Dispatchers.Default) { TestListenableWorkerBuilder<PipelineDrainWorker>(context).build().doWork() }
        delay(300)
        // 300 ms in, the claimed task still holds the drain open.
        assertFalse(drain.isCompleted)
        tasks.finishLease(task.id, task.leaseToken, "", System.currentTimeMillis())
        assertEquals(ListenableWorker.Result.success(), withTimeout(3 * PipelineKeepAliveService.QUEUE_POLL_MS) { drain.await() })
    }

    /**
     * Missing media get missingScanCount 5 and source state MISSING; all others are ACTIVE with a
     * count of 0.
     */
    private suspend fun insertMedia(name: String, relativePath: String = "DCIM/Camera/", missingSince: Long = 0L): Long =
        media.insertIgnore(listOf(MediaFileEntity(identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "image/jpeg",
            kind = MediaKind.IMAGE, relativePath = relativePath, trackedByScan = true, missingSince = missingSince, missingScanCount = if (missingSince > 0) 5 else 0,
            sourceState = if (missingSince > 0) "MISSING" else "ACTIVE"))).single()

    @Test
    fun maintenanceAndStorageSafetyTakeOffOnlyWhatTheirQueriesSelect() = runBlocking {
        // Missing since 1000 ms after the epoch, long past; it is removed outright.
        val longGone = insertMedia("gone.jpg", missingSince = 1_000L)
        // Missing only from now, so it is kept.
        val justMissing = insertMedia("moved.jpg", missingSince = System.currentTimeMillis())
        // A file under Download/EzLedger/ is flagged deleted, but its row stays.
        val exported = insertMedia("report.pdf", relativePath = "Download/EzLedger/")
        val photo = insertMedia("photo.jpg")

        assertEquals(ListenableWorker.Result.success(), run<MaintenanceWorker>())
        assertEquals(ListenableWorker.Result.success(), run<StorageSafetyWorker>())
        assertNull(media.getById(longGone))
        assertNotNull(media.getById(justMissing))
        assertTrue(media.getById(exported)!!.isDeleted)
        assertFalse(media.getById(photo)!!.isDeleted)
    }

    @Test
    fun legacyMigrationDropsTimeOnlyAutoLinksAndQueuesTheirReceiptsAgain() = runBlocking {
        val receiptPhoto = insertMedia("receipt.jpg")
        val nearbyPhoto = insertMedia("nearby.jpg")
        // A confirmed receipt with a confirmed automatic link whose only reason is TIME_NEAR.
        val receiptId = db.receiptDao().insert(ReceiptEntity(sourceMediaId = receiptPhoto, vendor = "Cafe", amountMinor = 1_250L, reviewState = ReviewState.CONFIRMED))
        db.associationDao().upsertAll(listOf(
            FileAssociationEntity(receiptId = receiptId, mediaId = nearbyPhoto, status = AssociationStatus.CONFIRMED, score = 80,
                reason = "LOCAL_OCR_AUTO:TIME_NEAR", createdAt = 1L, updatedAt = 1L),
        ))

        assertEquals(ListenableWorker.Result.success(), run<LegacyMigrationWorker>())
        assertTrue(db.associationDao().getForReceipt(receiptId).isEmpty())
        // The receipt's photo gets exactly one active ASSOCIATE task again.
        assertEquals(1, tasks.activeCountForMedia(receiptPhoto, TaskType.ASSOCIATE))
    }
}
