/*
 * doWork hands each claimed DOCUMENT_PARSE task to parse through runStageTasks, then schedules the
 * receipt audit, a journal reconcile and a further parse run. parse reads the file's text once. It
 * feeds that text to the evidence analyzer, the name rules, the taxonomy lookup and the date
 * parser. It then writes the document analysis, the material attributes and the media row, in that
 * order. The document type chosen first decides the rest: the material type, content type,
 * candidate state and whether the audit is queued. A user correction pins type, source and
 * category, and a hand-set kind pins the candidate state.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.AnalysisStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.DocumentContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.OcrParser
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.domain.document.DocumentText

/**
 * The document parse stage: reads the text of each DOCUMENT_PARSE task's file (DocumentText) into
 * its document analysis, types the document from that text (AccountingDocumentEvidenceAnalyzer,
 * else from its name), keeps the date it states, files it in the taxonomy and settles its candidate
 * state. A receipt or invoice, or a file that already has a receipt, goes on to the receipt semantic
 * audit.
 */
class DocumentParseWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        // Each call hands up to BATCH_SIZE (8) tasks with a LEASE_MS (180 000 ms) lease to
        // runStageTasks.
        val parsed = runStageTasks(TaskType.DOCUMENT_PARSE, BATCH_SIZE, LEASE_MS, ::parse)
        RuntimeMetrics.record(applicationContext, "document_parse", "PROCESSED", parsed.toLong())
        val taskDao = (applicationContext as EzLedgerApplication).container.database.processingTaskDao()
        // The audit is scheduled from the task table, so audit tasks queued earlier also get a
        // worker.
        if (taskDao.activeCount(TaskType.RECEIPT_SEMANTIC_AUDIT) > 0) WorkScheduler.enqueueReceiptSemanticAudit(applicationContext)
        // A document's stated date moves it on the journal.
        if (parsed > 0) WorkScheduler.enqueueJournalProjectionReconcile(applicationContext, append = true)
        // Chains another run while ready DOCUMENT_PARSE tasks at priority 0 or above remain.
        if (taskDao.hasReadyPendingAtOrAbove(TaskType.DOCUMENT_PARSE, 0, System.currentTimeMillis())) WorkScheduler.continueDocumentParse(applicationContext)
        Result.success()
    }

    private suspend fun parse(database: AppDatabase, task: ProcessingTaskEntity, media: MediaFileEntity) {
        // A null text and a blank text are told apart below. Null gives parseState NOT_REQUIRED,
        // while blank gives SUCCESS; both get status NO_TEXT and the failure reason.
        val text = DocumentText.read(applicationContext, media.uri, media.kind, media.displayName)
        val now = System.currentTimeMillis()
        val analysisDao = database.documentAnalysisDao()
        val analysis = analysisDao.get(media.id) ?: DocumentAnalysisEntity(mediaId = media.id)
        // A null text is analysed as an empty string.
        val evidence = AccountingDocumentEvidenceAnalyzer.analyze(text.orEmpty())
        val words = "${media.relativePath} ${media.displayName}"
        // Precedence runs user correction, then text evidence, then name. For example,
        // "contract_invoice.pdf" with no accounting text takes INVOICE, the first match in
        // TYPE_WORDS. When neither text nor name names a type, the stored type stays.
        val type = when {
            analysis.userCorrected -> analysis.documentType
            evidence.isAccountingDocument -> evidence.semanticType
            else -> Classifier.documentTypeOf(words).takeIf { it != DocumentType.UNKNOWN } ?: analysis.documentType
        }
        val receipt = type == DocumentType.RECEIPT || type == DocumentType.INVOICE
        // screenshot is fixed to false, so no file becomes SCREENSHOT material here.
        val material = Classifier.materialTypeOf(media.kind, type, screenshot = false)
        // The category is looked up from the name words plus at most the first 2 000 characters of
        // text.
        analysisDao.upsert(
            analysis.copy(
                documentType = type,
                contentType = if (receipt) DocumentContentType.RECEIPT else analysis.contentType,
                classificationSource = if (analysis.userCorrected) analysis.classificationSource else ClassificationSource.LOCAL_RULE,
                classificationConfidence = if (evidence.isAccountingDocument) TEXT_CONFIDENCE else analysis.classificationConfidence,
                businessCategoryCode = if (analysis.userCorrected) analysis.businessCategoryCode
                else Classifier.categoryCode(material, type, "$words ${text.orEmpty().take(2_000)}"),
                extractedText = text.orEmpty(),
                parseState = if (text == null) OcrState.NOT_REQUIRED else OcrState.SUCCESS,
                status = if (text.isNullOrBlank()) AnalysisStatus.NO_TEXT else AnalysisStatus.SUCCESS,
                failureReason = if (text.isNullOrBlank()) "没有识别到文字" else "",
                completedAt = now,
                updatedAt = now,
            )
        )
        // The date the document states is its document date (import lists, journal).
        val documentDate = OcrParser.paymentDateTime(text.orEmpty(), 0L, 0L)
        // A result of 0 writes nothing, so an earlier document date survives a text that states
        // none.
        if (documentDate > 0L) {
            val attributes = database.materialAttributeDao()
            // A missing attributes row starts from the entity's defaults.
            attributes.upsert((attributes.get(media.id) ?: MaterialAttributeEntity(mediaId = media.id)).copy(documentDate = documentDate, updatedAt = now))
        }
        if (!media.manualKindOverride) {
            // A receipt or invoice gets LIKELY_RECEIPT 0.8, other accounting text UNCERTAIN 0.5,
            // and anything else LIKELY_NON_RECEIPT 0.7.
            val (state, score) = when {
                receipt -> CandidateState.LIKELY_RECEIPT to 0.8f
                evidence.isAccountingDocument -> CandidateState.UNCERTAIN to 0.5f
                else -> CandidateState.LIKELY_NON_RECEIPT to 0.7f
            }
            // The OCR state is written as NOT_REQUIRED because the text now comes from the parse.
            database.mediaDao().updateClassification(media.id, state, score, Classifier.VERSION, OcrState.NOT_REQUIRED)
        }
        // Only RECEIPT material, meaning a RECEIPT or INVOICE type, enters the monetary queue.
        if (material in Classifier.MONEY_TYPES) database.mediaDao().enterMonetaryQueue(media.id, now)
        // A file that already has a receipt booked from it is audited again even when its type is
        // now something else.
        if (receipt || database.receiptDao().getBySourceMediaId(media.id) != null) {
            database.queueStage(media.id, TaskType.RECEIPT_SEMANTIC_AUDIT, task.priority)
        }
        // chars is 0 when no text could be read.
        RuntimeMetrics.record(applicationContext, "document_parse", type.name, detail = "media=${media.id};chars=${text?.length ?: 0}")
    }

    private companion object {
        const val BATCH_SIZE = 8
        const val LEASE_MS = 180_000L
        const val TEXT_CONFIDENCE = 80
    }
}
