/*
 * Checks MediaDao's paging and progress queries, plus one fenced write, on an in-memory database.
 * Helpers insert a media row, optionally mark it imported, and attach a confirmed receipt. Each
 * paging source is then loaded once with a refresh and its first page read. The tests show that
 * image media holding a receipt appear under receipt imports and not under images, that kind
 * progress leaves such images out, and that a write through a handed-back task claim is refused.
 */
package com.prinefen.ezledger.data.local.dao

import android.app.Application
import androidx.paging.PagingSource
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(),
        AppDatabase::class.java,
    ).build()
    private val dao = db.mediaDao()

    @After
    fun close() = db.close()

    /**
     * insertIgnore returns one id per entity, and single expects exactly one. The file name
     * doubles as the identity hash and the URI, so each test uses distinct names. Imported rows
     * get time 2000 and session 1.
     */
    private suspend fun insert(name: String, kind: MediaKind, imported: Boolean = true): Long {
        val id = dao.insertIgnore(listOf(
            MediaFileEntity(identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "image/jpeg", kind = kind, discoveredAt = 1_000L),
        )).single()
        if (imported) dao.markImportedByIds(listOf(id), now = 2_000L, sessionId = 1L)
        return id
    }

    /**
     * Inserts through the receipt DAO with review state CONFIRMED, linking the receipt to the
     * media by sourceMediaId.
     */
    private suspend fun insertReceipt(mediaId: Long, vendor: String, amountMinor: Long) {
        db.receiptDao().insert(ReceiptEntity(sourceMediaId = mediaId, vendor = vendor, amountMinor = amountMinor, reviewState = ReviewState.CONFIRMED))
    }

    /**
     * Loads the first page with a refresh: null key, load size 20, placeholders off. The cast
     * throws if the source returns anything other than a page.
     */
    private suspend fun <T : Any> PagingSource<Int, T>.rows(): List<T> =
        (load(PagingSource.LoadParams.Refresh(null, 20, false)) as PagingSource.LoadResult.Page).data

    @Test
    fun receiptTabListsReceiptMediaAndPhotoTabTheRest() = runBlocking {
        val receiptPhoto = insert("receipt.jpg", MediaKind.IMAGE)
        val plainPhoto = insert("plain.jpg", MediaKind.IMAGE)
        // Never marked imported, so it appears in neither list below.
        insert("pending.jpg", MediaKind.IMAGE, imported = false)
        insertReceipt(receiptPhoto, "Cafe", 1_250L)

        // Filter ALL with an empty second argument. Each row carries the vendor and amount of its
        // linked receipt.
        val receipts = dao.pagingReceiptImports("ALL", "").rows()
        assertEquals(listOf(receiptPhoto), receipts.map { it.media.id })
        assertEquals("Cafe", receipts.single().vendor)
        assertEquals(1_250L, receipts.single().amountMinor)
        // The receipt photo is left out of the image tab, which leaves only plainPhoto.
        assertEquals(listOf(plainPhoto), dao.pagingImages("ALL").rows().map { it.media.id })
    }

    @Test
    fun kindProgressLeavesOutImagesThatAreReceipts() = runBlocking {
        insertReceipt(insert("receipt.jpg", MediaKind.IMAGE), "Cafe", 100L)
        insert("plain.jpg", MediaKind.IMAGE)
        insert("pending.jpg", MediaKind.IMAGE, imported = false)
        insert("doc.pdf", MediaKind.PDF)

        val progress = dao.observeKindProgress().first().associateBy { it.kind }
        // Three image rows exist, but the receipt image is not counted. The total is 2 (plain and
        // pending) and imported is 1 (plain).
        assertEquals(2 to 1, progress.getValue(MediaKind.IMAGE).let { it.totalCount to it.importedCount })
        assertEquals(1 to 1, progress.getValue(MediaKind.PDF).let { it.totalCount to it.importedCount })
    }

    @Test
    fun materialListBindsTypeAndModeByName() = runBlocking {
        val pdf = insert("doc.pdf", MediaKind.PDF)
        insert("sheet.xlsx", MediaKind.EXCEL)

        // The PDF filter returns only the PDF row, not the EXCEL one, and reports PDF as its
        // material type.
        val rows = dao.pagingMaterialImports(materialType = "PDF", mode = "ALL").rows()
        assertEquals(listOf(pdf), rows.map { it.media.id })
        assertEquals("PDF", rows.single().materialType)
        assertEquals(emptyList<Long>(), dao.pagingMaterialImports(materialType = "WORD", mode = "ALL").rows().map { it.media.id })
    }

    @Test
    fun fencedWriteIsRefusedOnceTheTaskLeaseIsLost() = runBlocking {
        val id = insert("late.jpg", MediaKind.IMAGE, imported = false)
        val tasks = db.processingTaskDao()
        tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = id, type = TaskType.OCR, priority = 50)))
        val task = tasks.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = 60_000L).single()
        // The first run hands the claim back, so the second one no longer owns it.
        TaskWriteFence.run(db, task) { dao.updateOcrState(id, OcrState.RUNNING) }
        // The previous run handed its claim back, so this write is refused. isImported stays false
        // while the RUNNING state from the first run remains.
        TaskWriteFence.run(db, task) { dao.markImported(id, now = 5L, sessionId = 1L) }

        val stored = dao.getById(id)!!
        assertEquals(OcrState.RUNNING, stored.ocrState)
        assertFalse(stored.isImported)
    }
}
