/*
 * Drives the application's real container under Robolectric. Each test clears every table, inserts
 * imported media rows directly, calls repository actions, and reads the repository's count flows
 * once with first. Duplicate state is seeded through imageAnalysisDao for an image and through raw
 * SQL for a PDF.
 */
package com.prinefen.ezledger.data.repository

import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.ReceiptQueueSummary
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// What the import screen's duplicate tab and receipt filters count, as the user's edits change it.
@RunWith(RobolectricTestRunner::class)
class ImportScreenDataTest {
    private val app = ApplicationProvider.getApplicationContext<EzLedgerApplication>()
    /**
     * Getters read through the application's container on each access rather than caching the
     * instances.
     */
    private val repository get() = app.container.repository
    private val database get() = app.container.database

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { database.clearAllTables() }

    /**
     * Inserts an already imported row with an empty mime type and returns its new id. The name is
     * also the identity hash, so names must differ within a test.
     */
    private suspend fun media(name: String, kind: MediaKind = MediaKind.IMAGE): Long =
        database.mediaDao().insertIgnore(
            listOf(MediaFileEntity(identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "", kind = kind, isImported = true)),
        ).single()

    /**
     * Count for the DUPLICATE tab under the ALL filter, read once from the flow.
     */
    private suspend fun duplicates() = repository.specialImportCount("DUPLICATE", "ALL").first()

    @Test
    fun aDiscardedDuplicateMovesToTheDuplicateTabUntilKeptOrDeleted() = runBlocking {
        val photo = media("copy.jpg")
        val pdf = media("copy.pdf", MediaKind.PDF)
        database.imageAnalysisDao().upsert(ImageAnalysisEntity(photo, duplicateState = DuplicateState.PENDING_REVIEW, duplicateGroupKey = "g1"))
        // A document's duplicate state lives in file_duplicate, which has no entity.
        database.openHelper.writableDatabase.execSQL(
            "INSERT INTO file_duplicate (mediaId, duplicateState, duplicateGroupKey, contentHash, updatedAt) VALUES (?, 'PENDING_REVIEW', 'g2', '', 0)",
            arrayOf<Any>(pdf),
        )
        // Both rows are pending review but not yet discarded, so neither is counted.
        assertEquals(0, duplicates())

        // Discarding each candidate moves it into the duplicate tab, which raises the count to 2
        // after the next call.
        repository.discardCandidate(photo)
        repository.discardCandidate(pdf)
        assertEquals(2, duplicates())
        // Keeping the photo stores KEEP as its state and drops it from the count, leaving only the
        // PDF.
        repository.keepDuplicate(photo)
        assertEquals(DuplicateState.KEEP, database.imageAnalysisDao().get(photo)!!.duplicateState)
        assertEquals(1, duplicates())
        // Requesting deletion of the PDF removes the last duplicate and marks its media row
        // deleted.
        repository.requestDeleteMediaById(pdf)
        assertEquals(0, duplicates())
        assertTrue(repository.getMediaFile(pdf)!!.isDeleted)
    }

    @Test
    fun theReceiptFilterCountsFollowTheReceiptList() = runBlocking {
        // Seeds receipts with insertUnfenced, outside any task lease, each on its own new media
        // row.
        suspend fun receipt(name: String, state: ReviewState) =
            database.receiptDao().insertUnfenced(ReceiptEntity(sourceMediaId = media(name), reviewState = state))
        receipt("done.jpg", ReviewState.CONFIRMED)
        receipt("check.jpg", ReviewState.NEEDS_CONFIRMATION)
        receipt("not.jpg", ReviewState.NOT_RECEIPT)
        // allCount is 2 because the NOT_RECEIPT row is left out. No association rows exist, so
        // linkedCount is 0.
        assertEquals(
            ReceiptQueueSummary(allCount = 2, availableCount = 1, manualCount = 1, waitingAssociationCount = 1, linkedCount = 0),
            repository.receiptQueueSummary().first(),
        )
    }
}
