/*
 * Holds a helper that drains the test WorkManager's queued one-time work, and a Robolectric test
 * of the app data sync upload. The runtime log test in this package also calls the helper. The
 * test signs in to a local VendorApiServer and serves a generated file through
 * MediaStoreFolderProvider. It records the file as an imported media row and runs the sync twice.
 * The server's log of received requests must then hold exactly one upload, typed RECEIPT, whose
 * stored bytes equal the file's.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.ApiBase
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.signIn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RobolectricTestRunner
import stubs.MediaStoreFolderProvider
import stubs.VendorApiServer

/** Runs the queued one-time work, its constraints and delays met, until none is left waiting or running. */
internal fun runQueuedWork(context: Context) {
    // The same WorkManager that initializeTestWorkManager set up, so its work runs on the
    // synchronous executor.
    val manager = WorkManager.getInstance(context)
    // The test driver exists only after initializeTestWorkManager has run for this context; the !!
    // fails otherwise.
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    // Up to 300 polls at 100 ms each, about 30 s, before giving up.
    repeat(300) {
        // Periodic work never finishes, so only one-time entries, whose periodicityInfo is null,
        // are waited on.
        val open = manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().filter { it.periodicityInfo == null }
        if (open.isEmpty()) return
        // Running work is left alone. Enqueued work is released by marking its constraints and
        // initial delay as met, and it may enqueue follow-up work for a later pass.
        open.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) }
        Thread.sleep(100)
    }
    error("the queued work did not finish")
}

// Signed in against the API stand-in, the data sync sends a selected file once.
@RunWith(RobolectricTestRunner::class)
class AppDataSyncWorkerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private lateinit var server: VendorApiServer

    @Before
    fun start() {
        // The synchronous executor runs released work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = VendorApiServer.start(0, mapOf("demo" to "secret"), temp.newFolder("server").toPath())
        System.setProperty(ApiBase.PROPERTY, server.baseUrl())
        // Clears the runtime config cache, so that a config cached during an earlier test is not
        // reused.
        WpRuntimeConfigApi.clearCache()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(ApiBase.PROPERTY)
    }

    @Test
    fun aSelectedFileIsUploadedOnceAndSkippedOnTheNextRun() = runBlocking {
        val repository = app.container.repository
        // Empties the database, so that the media inserted below is the only candidate for the
        // sync.
        runBlocking(Dispatchers.IO) { repository.database.clearAllTables() }
        val storage = temp.newFolder("storage")
        // uriOf gives the content uri the sync reads the file through.
        val mediaStore = MediaStoreFolderProvider.install(app, storage)
        // 300,000 bytes that cycle through 0 to 250 (it % 251), so a truncated or shifted upload
        // does not compare equal.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val file = File(storage, "Documents/receipt.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val mediaDao = repository.database.mediaDao()
        val id = mediaDao.insertIgnore(listOf(MediaFileEntity(
            identityHash = "media-1", uri = mediaStore.uriOf(file).toString(), displayName = file.name,
            mimeType = "image/jpeg", kind = MediaKind.RECEIPT, sizeBytes = file.length(),
        ))).single()
        mediaDao.markImportedByIds(listOf(id), now = 1L, sessionId = 1L)
        repository.signIn("demo", "secret")

        // Two sync runs: the second must find the file already sent and upload nothing.
        repeat(2) {
            WorkScheduler.enqueueAppDataSync(app)
            runQueuedWork(app)
        }
        // received() records every request, so only those on the upload route are counted.
        val uploads = server.received().filter { it["route"] == "/app-data-sync/upload" }
        assertEquals(1, uploads.size)
        @Suppress("UNCHECKED_CAST")
        val fields = uploads.single()["body"] as Map<String, Any?>
        assertEquals("RECEIPT", fields["file_type"])
        // The server reports where it saved the upload as stored_file, and that file's bytes must
        // equal the original.
        assertArrayEquals(bytes, File(fields["stored_file"] as String).readBytes())
    }
}
