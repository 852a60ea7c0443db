/*
 * Checks AssociationDao on an in-memory database. Links are keyed by their receipt and media pair,
 * so a second upsert for the same pair replaces the first. The media queries list confirmed or
 * competing links for one media in a fixed order.
 */
package com.prinefen.ezledger.data.local.dao

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssociationDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(),
        AppDatabase::class.java,
    ).build()
    private val dao = db.associationDao()

    @After
    fun close() = db.close()

    /**
     * Every link points at media 7 with a fixed reason and fixed timestamps, so tests vary only
     * the receipt, status and score.
     */
    private fun link(receiptId: Long, status: AssociationStatus, score: Int) = FileAssociationEntity(
        receiptId = receiptId, mediaId = 7L, status = status, score = score, reason = "TIME_NEAR", createdAt = 1L, updatedAt = 1L,
    )

    @Test
    fun upsertReplacesTheLinkOfTheSamePair() = runBlocking {
        dao.upsertAll(listOf(link(1L, AssociationStatus.SUGGESTED, 40)))
        dao.upsertAll(listOf(link(1L, AssociationStatus.CONFIRMED, 90)))

        val links = dao.getForReceipt(1L)
        // Only one link remains for receipt 1, and it carries the second upsert's status and
        // score: CONFIRMED, 90.
        assertEquals(listOf(AssociationStatus.CONFIRMED to 90), links.map { it.status to it.score })
        assertEquals(listOf(1L), dao.confirmedReceiptIdsForMedia(7L))
    }

    @Test
    fun competingLinksPutConfirmedFirstAndLeaveOutTheOwnReceipt() = runBlocking {
        dao.upsertAll(listOf(
            link(1L, AssociationStatus.CONFIRMED, 50),
            link(2L, AssociationStatus.SUGGESTED, 95),
            link(3L, AssociationStatus.CONFIRMED, 30),
        ))

        // Receipt 1 is excluded. The confirmed link for receipt 3 (score 30) comes before the
        // suggested link for receipt 2 (score 95), so status ranks ahead of score.
        assertEquals(listOf(3L, 2L), dao.competingLinksForMedia(mediaId = 7L, excludeReceiptId = 1L).map { it.receiptId })
        // Only confirmed links are listed, receipt 1 before receipt 3. The suggested link for
        // receipt 2 is left out.
        assertEquals(listOf(1L, 3L), dao.confirmedLinksForMedia(7L).map { it.receiptId })
    }
}
