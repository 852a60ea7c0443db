package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import kotlinx.coroutines.flow.first

/**
 * Removes the receipt links that earlier versions made on rules since dropped: automatic
 * time-only links (unless the user corrected or locked the receipt's analysis) and links from a
 * receipt to another receipt. Receipts that lost such a link are queued for association again.
 */
class LegacyMigrationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val database = (applicationContext as EzLedgerApplication).container.database
        val associationDao = database.associationDao()
        val taskDao = database.processingTaskDao()
        val receiptDao = database.receiptDao()
        // Read before the deletes: the receipts of the time-only links and those holding a receipt or invoice.
        val sourceIds = (associationDao.unsafeLegacyLocalAutoSourceIds(ANY_USER_LOCK) +
            associationDao.ownerReceiptIdsWithReceiptAttachments().mapNotNull { receiptDao.observeById(it).first()?.sourceMediaId }).distinct()
        val deleted = associationDao.deleteUnsafeLegacyLocalAutoLinks(ANY_USER_LOCK) +
            associationDao.deleteReceiptToReceiptLinks()
        val now = System.currentTimeMillis()
        // A receipt whose association is already queued keeps that task.
        sourceIds.filter { taskDao.activeCountForMedia(it, TaskType.ASSOCIATE) == 0 }.forEach { mediaId ->
            taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.ASSOCIATE, priority = REASSOCIATE_PRIORITY, createdAt = now, updatedAt = now)))
            taskDao.requeue(mediaId = mediaId, type = TaskType.ASSOCIATE, priority = REASSOCIATE_PRIORITY, now = now)
        }
        if (deleted > 0) {
            RuntimeMetrics.record(applicationContext, "legacy_migration", "LINKS_PURGED", deleted.toLong(), detail = "receipts=${sourceIds.size}")
        }
        Result.success()
    }

    private companion object {
        // Every lock bit counts: a receipt with any field the user fixed keeps its links.
        const val ANY_USER_LOCK = -1L
        const val REASSOCIATE_PRIORITY = 40
    }
}
