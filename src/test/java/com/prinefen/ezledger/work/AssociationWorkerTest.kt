package com.prinefen.ezledger.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssociationWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDatabase.getInstance(context)
    private val t0 = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 10, 12, 30) }.timeInMillis
    private val minute = 60_000L

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    // A camera photo in DCIM/Camera, already classified as a plain photo of the same phone.
    private suspend fun photo(name: String, takenAt: Long): Long {
        val id = db.mediaDao().insertIgnore(listOf(
            MediaFileEntity(
                identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "image/jpeg",
                kind = MediaKind.IMAGE, sourceCreatedAt = takenAt, relativePath = "DCIM/Camera/",
                candidateState = CandidateState.LIKELY_NON_RECEIPT,
            ),
        )).single()
        db.mediaDao().markImportedByIds(listOf(id), now = takenAt, sessionId = 1L)
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO file_metadata (mediaId, exifTakenAt, createdAt, modifiedAt, captureTimeSource, exifMake, exifModel, updatedAt) VALUES (?, ?, 0, 0, 'EXIF_DATETIME_ORIGINAL', 'Google', 'Pixel 7', 0)",
            arrayOf<Any>(id, takenAt),
        )
        db.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = id, imageCategory = ImageCategory.PHOTO))
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = id, documentType = DocumentType.OTHER, localVisualLabels = "food|table"))
        return id
    }

    private suspend fun receipt(name: String, takenAt: Long): Long {
        val mediaId = photo(name, takenAt)
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = mediaId, documentType = DocumentType.RECEIPT))
        val receiptId = db.receiptDao().insert(ReceiptEntity(sourceMediaId = mediaId, receiptDate = takenAt, vendor = "Cafe", amountMinor = 1_250L))
        db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.ASSOCIATE, priority = 60)))
        return receiptId
    }

    private fun runWorker() = runBlocking {
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<AssociationWorker>(context).build().doWork())
    }

    private fun links(receiptId: Long) = runBlocking {
        db.associationDao().getForReceipt(receiptId).associate { it.mediaId to it.status }
    }

    @Test
    fun photosTakenMinutesAfterTheReceiptAreSuggestedAndOneFromAnotherDayIsNot() {
        val (receiptId, near, later, _) = runBlocking {
            listOf(
                receipt("IMG_0001.jpg", t0),
                photo("IMG_0002.jpg", t0 + 3 * minute),
                photo("IMG_0003.jpg", t0 + 6 * minute),
                photo("IMG_0004.jpg", t0 + 24 * 60 * minute),
            )
        }
        runWorker()

        assertEquals(mapOf(near to AssociationStatus.SUGGESTED, later to AssociationStatus.SUGGESTED), links(receiptId))
        runBlocking {
            // The nearest photo ranks first and scores higher; both land in the picker's visible range.
            val scores = db.associationDao().getForReceipt(receiptId).associate { it.mediaId to it.score }
            assertTrue(scores.toString(), scores.getValue(near) > scores.getValue(later) && scores.getValue(later) >= 30)
            assertEquals(0, db.processingTaskDao().activeCount(TaskType.ASSOCIATE))
            // The receipt goes on to accounting mapping.
            assertEquals(1L, db.processingTaskDao().activeCount(TaskType.ACCOUNT_MAP))
        }
    }

    @Test
    fun aPhotoBetweenTwoReceiptsStaysWithTheReceiptTakenClosest() {
        val (first, second, shared) = runBlocking {
            listOf(
                receipt("IMG_0001.jpg", t0),
                receipt("IMG_0050.jpg", t0 + 40 * minute),
                photo("IMG_0002.jpg", t0 + 3 * minute),
            )
        }
        runWorker()

        assertEquals(mapOf(shared to AssociationStatus.SUGGESTED), links(first))
        assertEquals(emptyMap<Long, AssociationStatus>(), links(second))
    }
}
