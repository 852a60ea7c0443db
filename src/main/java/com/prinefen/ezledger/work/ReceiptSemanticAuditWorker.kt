package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.dao.PaymentFactsDao
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.OcrParser
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer

/**
 * The receipt semantic audit: weighs a file's receipt standing against what its text says. A text
 * that reads as a receipt or invoice, or a file typed one whose text states a total, and has no
 * receipt yet gets one to confirm (date, total and currency, vendor from the text) and goes on to
 * association; an open receipt whose text shows no accounting document and no amount is closed as
 * not a receipt. What the user corrected is left alone.
 */
class ReceiptSemanticAuditWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val audited = runStageTasks(TaskType.RECEIPT_SEMANTIC_AUDIT, BATCH_SIZE, LEASE_MS, ::audit)
        RuntimeMetrics.record(applicationContext, "receipt_semantic_audit", "PROCESSED", audited.toLong())
        // A receipt made or closed here changes its file's journal entry.
        if (audited > 0) WorkScheduler.enqueueJournalProjectionReconcile(applicationContext, append = true)
        if ((applicationContext as EzLedgerApplication).container.database.processingTaskDao().activeCount(TaskType.ASSOCIATE) > 0) {
            WorkScheduler.enqueueAssociation(applicationContext)
        }
        Result.success()
    }

    private suspend fun audit(database: AppDatabase, task: ProcessingTaskEntity, media: MediaFileEntity) {
        val analysis = database.documentAnalysisDao().get(media.id)
        val receiptDao = database.receiptDao()
        val receipt = receiptDao.getBySourceMediaId(media.id)
        val text = listOfNotNull(analysis?.extractedText, receipt?.ocrText).joinToString("\n").trim()
        if (text.isEmpty() || analysis?.userCorrected == true) return
        val evidence = AccountingDocumentEvidenceAnalyzer.analyze(text)
        val now = System.currentTimeMillis()
        // The total and currency as the payment rules read them (thousands groups, currency marks), else the largest amount.
        val payment = PaymentEvidenceRules.parse(text, media)?.let(PaymentFactsDao::normalizeObservationForStorage)
        val amountMinor = payment?.amountMinor ?: Classifier.largestAmountMinor(text)
        when {
            receipt == null && (evidence.semanticType in RECEIPT_TYPES || analysis?.documentType in RECEIPT_TYPES && payment != null) -> {
                receiptDao.insert(
                    ReceiptEntity(
                        sourceMediaId = media.id,
                        receiptDate = OcrParser.paymentDateTime(text, 0L, 0L).takeIf { it > 0L } ?: media.sourceCreatedAt,
                        vendor = text.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() }.orEmpty().take(VENDOR_MAX),
                        amountMinor = amountMinor,
                        currency = payment?.currency.orEmpty(),
                        ocrText = text.take(OCR_TEXT_MAX),
                        reviewState = ReviewState.NEEDS_CONFIRMATION,
                        createdAt = now,
                        updatedAt = now,
                    )
                )
                database.mediaDao().enterMonetaryQueue(media.id, now)
                database.queueStage(media.id, TaskType.ASSOCIATE, task.priority)
                RuntimeMetrics.record(applicationContext, "receipt_semantic_audit", "RECEIPT_CREATED", detail = "media=${media.id}")
            }
            receipt != null && receipt.reviewState in OPEN_STATES && !evidence.isAccountingDocument && amountMinor == 0L -> {
                receiptDao.updateReviewState(receipt.id, ReviewState.NOT_RECEIPT, now)
                database.mediaDao().markNotReceipt(media.id, media.ocrAccuracy)
                RuntimeMetrics.record(applicationContext, "receipt_semantic_audit", "NOT_RECEIPT", detail = "media=${media.id}")
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 16
        const val LEASE_MS = 120_000L
        const val VENDOR_MAX = 60
        const val OCR_TEXT_MAX = 20_000
        val RECEIPT_TYPES = setOf(DocumentType.RECEIPT, DocumentType.INVOICE)
        val OPEN_STATES = setOf(ReviewState.NEEDS_CONFIRMATION, ReviewState.ASSOCIATION_PENDING)
    }
}
