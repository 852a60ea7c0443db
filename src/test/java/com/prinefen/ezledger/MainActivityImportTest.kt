/*
 * Checks how MainActivity takes in shared files. A SEND_MULTIPLE launch intent imports each file
 * once and queues the classify work. Later intents delivered through newIntent import only files
 * not seen before, and an intent with no stream adds nothing. A MediaStore change notification
 * queues the incremental scan. Files are written into a temporary folder and served by
 * MediaStoreFolderProvider, and each test starts with empty tables and a test WorkManager whose
 * unique work is inspected by name but never run.
 */
package com.prinefen.ezledger

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreFolderProvider

// Files shared to the running app: the launch intent, later intents (onNewIntent) and MediaStore changes.
@RunWith(RobolectricTestRunner::class)
class MainActivityImportTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * A getter, so the database is read from the container each time it is used.
     */
    private val database get() = app.container.database
    private lateinit var mediaStore: MediaStoreFolderProvider
    private lateinit var storage: File

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        database.clearAllTables()
        // Called with the current settings before any activity starts.
        prepareLocalTestEnvironment(app, app.container.preferences.settings.value)
        storage = temp.newFolder("storage")
        mediaStore = MediaStoreFolderProvider.install(app, storage)
    }

    /**
     * Writes 20,000 bytes where byte i is i*seed truncated to a byte (seed 1 gives 0,1,2…; seed 2
     * gives 0,2,4…), so different seeds give files with different contents; it returns the folder
     * provider's URI for the file.
     */
    private fun photo(name: String, seed: Int) = mediaStore.uriOf(
        File(storage, "DCIM/Camera/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(20_000) { (it * seed).toByte() }) },
    )

    /**
     * An explicit SEND_MULTIPLE intent to MainActivity carrying the URIs as an EXTRA_STREAM list.
     */
    private fun share(vararg uris: Uri) = Intent(Intent.ACTION_SEND_MULTIPLE)
        .setClass(app, MainActivity::class.java)
        .setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))

    private fun importedCount() = runBlocking { database.mediaDao().countImportedForDiagnostics() }

    /**
     * Runs up to 60 rounds. Each round advances the main looper by 100 ms of shadow time, then
     * sleeps 20 ms of real time so background coroutines can progress. It returns as soon as
     * until() holds; the default never holds, so all 60 rounds run, covering 6 s of looper time.
     */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(20)
        }
    }

    /**
     * The app's unique work names carry this prefix; work infos are fetched by the full name.
     */
    private fun uniqueWork(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-$name").get()

    @Test
    fun sharedFilesAreImportedOnceAndMediaChangesQueueAnIncrementalScan() {
        val first = photo("receipt_1.jpg", 1)
        val second = photo("receipt_2.jpg", 2)
        // use closes the activity controller at the end of the block, even when an assertion
        // fails.
        Robolectric.buildActivity(MainActivity::class.java, share(first, second)).setup().use { activity ->
            settle { uniqueWork("classify").isNotEmpty() }
            assertEquals(2, importedCount())
            // The classify work is only queued, not run, so it is expected in the ENQUEUED state.
            assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("classify").single().state)

            // Shared again while the app runs: the same files add nothing, a new one is imported.
            activity.newIntent(share(first, second))
            // No condition is given because nothing should change; the full settle gives a
            // duplicate import time to appear.
            settle()
            assertEquals(2, importedCount())
            activity.newIntent(share(first, photo("receipt_3.jpg", 3)))
            settle { importedCount() == 3 }
            assertEquals(3, importedCount())
            // A SEND intent with no EXTRA_STREAM must leave the indexed count at 3.
            activity.newIntent(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java))
            settle()
            assertEquals(3, runBlocking { database.mediaDao().countIndexedForDiagnostics() })

            // A MediaStore change queues an incremental scan of the changed URI.
            app.contentResolver.notifyChange(photo("IMG_0001.jpg", 4), null)
            settle { uniqueWork("incremental-scan-v2").isNotEmpty() }
            assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("incremental-scan-v2").single().state)
        }
    }
}
