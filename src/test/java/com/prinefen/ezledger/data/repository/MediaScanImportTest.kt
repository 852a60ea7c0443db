/*
 * Runs the repository's scan and import paths against real files. Before each test, a stub
 * MediaStore provider is installed over a temporary storage folder, WorkManager is set to run work
 * synchronously, and all tables are cleared. Files written under storage are indexed by
 * scanMediaStore, or by scanChangedMedia for given content URIs. importUris and importPendingKinds
 * then mark rows imported and queue CLASSIFY tasks. Rows are read back through
 * activeForFormatAudit.
 */
package com.prinefen.ezledger.data.repository

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MediaStoreFolderProvider

@RunWith(RobolectricTestRunner::class)
class MediaScanImportTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    private val repository get() = app.container.repository
    private val mediaDao get() = repository.database.mediaDao()
    private lateinit var storage: File
    private lateinit var mediaStore: MediaStoreFolderProvider

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        // The test WorkManager is initialized first and runs work on a synchronous executor, so
        // work enqueued during imports runs in place.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        repository.database.clearAllTables()
        storage = temp.newFolder("storage")
        // Installed over the fresh storage folder. Tests use it to get the content URI of a
        // written file.
        mediaStore = MediaStoreFolderProvider.install(app, storage)
    }

    /**
     * Creates parent folders, then writes 20000 bytes from a pattern that depends on seed, so
     * files with different seeds differ in content.
     */
    private fun file(path: String, root: File = storage, seed: Int = 1) = File(root, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(20_000) { (it * seed % 251).toByte() })
    }

    /**
     * Reads rows with offset 0 and limit 100, which covers every row these tests create.
     */
    private suspend fun rows() = mediaDao.activeForFormatAudit(0, 100)

    @Test
    fun scanIndexesTheFolderAndNoticesChangesAndRemovals() = runBlocking {
        file("DCIM/Camera/IMG_0001.jpg")
        file("Pictures/Screenshots/Screenshot_1.png")
        file("Documents/invoice.pdf")
        val clip = file("Movies/clip.mp4")
        file("Documents/.nomedia")

        // Returns 4, one per media file. The .nomedia file is not indexed.
        assertEquals(4, repository.scanMediaStore(forceFull = false))
        val scanned = rows().associateBy { it.displayName }
        assertEquals(setOf("IMG_0001.jpg", "Screenshot_1.png", "invoice.pdf", "clip.mp4"), scanned.keys)
        assertEquals(MediaKind.PDF, scanned.getValue("invoice.pdf").kind)
        assertEquals("DCIM/Camera/", scanned.getValue("IMG_0001.jpg").relativePath)
        assertEquals(CandidateState.PENDING, scanned.getValue("IMG_0001.jpg").candidateState)
        // Scanned rows start unimported and flagged as tracked by the scan.
        assertTrue(scanned.values.none { it.isImported } && scanned.values.all { it.trackedByScan })
        // Nothing changed: a second scan writes nothing and adds no row.
        assertEquals(0, repository.scanMediaStore(forceFull = false))

        // A change notification for a removed file marks it missing; one for a new file indexes it.
        val clipUri = mediaStore.uriOf(clip).toString()
        // The URI is taken before the delete, while the provider can still map the file.
        clip.delete()
        val added = file("DCIM/Camera/IMG_0002.jpg")
        repository.scanChangedMedia(listOf(clipUri, mediaStore.uriOf(added).toString()))
        assertEquals("MISSING", mediaDao.getById(scanned.getValue("clip.mp4").id)!!.sourceState)
        // The four original rows plus IMG_0002. The clip's row is only marked MISSING, so it still
        // counts.
        assertEquals(5, rows().size)

        // A full scan marks every tracked source it does not see.
        File(storage, "Documents/invoice.pdf").delete()
        // The forced full scan sees that invoice.pdf is gone and marks it MISSING, while the photo
        // that is still present stays ACTIVE.
        repository.scanMediaStore(forceFull = true)
        assertEquals("MISSING", mediaDao.getById(scanned.getValue("invoice.pdf").id)!!.sourceState)
        assertEquals("ACTIVE", mediaDao.getById(scanned.getValue("IMG_0001.jpg").id)!!.sourceState)
    }

    @Test
    fun sharedFilesAreImportedOnceAndQueuedForClassification() = runBlocking {
        val scannedPhoto = file("DCIM/Camera/receipt_cafe.jpg")
        repository.scanMediaStore(forceFull = false)
        // Written outside storage with seed 3, so it has different bytes and is reachable only
        // through a file URI.
        val outside = file("share/lunch.pdf", root = temp.root, seed = 3)
        val shared = listOf(mediaStore.uriOf(scannedPhoto), Uri.fromFile(outside))

        // Both URIs count as imported, giving 2.
        assertEquals(2, repository.importUris(shared, false))
        // The scanned photo was imported in place; only the outside file added a row.
        val imported = rows()
        assertEquals(2, imported.size)
        assertTrue(imported.all { it.isImported })
        // Each imported row has exactly one active CLASSIFY task.
        imported.forEach { assertEquals(1, repository.database.processingTaskDao().activeCountForMedia(it.id, TaskType.CLASSIFY)) }

        // The same share again, an empty one and an unreadable one change nothing.
        assertEquals(0, repository.importUris(shared, false))
        assertEquals(0, repository.importUris(emptyList(), false))
        assertEquals(0, repository.importUris(listOf(Uri.parse("content://nowhere/1")), false))
        assertEquals(2, rows().size)
    }

    @Test
    fun pendingKindsImportTheScannedRows() = runBlocking {
        file("DCIM/Camera/IMG_0001.jpg")
        file("Documents/report.pdf")
        repository.scanMediaStore(forceFull = false)
        // The explicit request imports both scanned rows. The second call finds nothing pending
        // and returns 0.
        assertEquals(2, repository.importPendingKinds(explicitRequest = true))
        assertTrue(rows().all { it.isImported })
        assertEquals(0, repository.importPendingKinds(explicitRequest = true))
    }
}
