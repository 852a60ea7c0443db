/*
 * doWork first tops up the CLASSIFY queue with images awaiting second-layer classification. It
 * then lets runStageTasks pass each claimed task and its media row to classify. Finally it
 * schedules OCR, document parse and a further classification run from the task table's counts.
 * classify writes the verdict to the media row, then the image analysis, then the document
 * analysis, and only then queues OCR and parse. The worker keeps no state between tasks;
 * everything passes through AppDatabase.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.DocumentContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * The classification stage: each CLASSIFY task gets the local verdict of Classifier on its media
 * (candidate state, image category, document type, taxonomy category) and queues what the verdict
 * asks for next: receipt OCR for images that may be receipts, document parse for text-bearing files.
 * Images still pending their second-layer classification (imported, or in an import session) get a
 * task first. A file whose kind the user set by hand keeps its candidate state and queues nothing.
 */
class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val database = (applicationContext as EzLedgerApplication).container.repository.database
        // At most SECOND_LAYER_LIMIT (200) ids are fetched per run, and an empty list skips the
        // enqueue.
        database.mediaDao().pendingImageIdsForSecondLayer(SECOND_LAYER_LIMIT).takeIf { it.isNotEmpty() }?.let { ids ->
            val now = System.currentTimeMillis()
            database.processingTaskDao().enqueue(ids.map {
                // All tasks in the batch share one time stamp and priority SECOND_LAYER_PRIORITY
                // (40).
                ProcessingTaskEntity(mediaId = it, type = TaskType.CLASSIFY, priority = SECOND_LAYER_PRIORITY, createdAt = now, updatedAt = now)
            })
        }
        // Each call hands up to BATCH_SIZE (24) tasks with a LEASE_MS (120 000 ms) lease to
        // runStageTasks. The count it returns feeds the metric.
        val classified = runStageTasks(TaskType.CLASSIFY, BATCH_SIZE, LEASE_MS, ::classify)
        RuntimeMetrics.record(applicationContext, "classification", "PROCESSED", classified.toLong())
        val taskDao = database.processingTaskDao()
        if (taskDao.activeCount(TaskType.OCR) > 0) WorkScheduler.enqueueOcr(applicationContext)
        if (taskDao.activeCount(TaskType.DOCUMENT_PARSE) > 0) WorkScheduler.enqueueDocumentParse(applicationContext)
        // Chains another classification run while ready CLASSIFY tasks at priority 0 or above
        // remain.
        if (taskDao.hasReadyPendingAtOrAbove(TaskType.CLASSIFY, 0, System.currentTimeMillis())) WorkScheduler.continueClassification(applicationContext)
        Result.success()
    }

    private suspend fun classify(database: AppDatabase, task: ProcessingTaskEntity, media: MediaFileEntity) {
        // A hand-set kind leaves the media row and both analyses untouched, and queues neither OCR
        // nor parse.
        if (media.manualKindOverride) return
        val verdict = Classifier.classify(media)
        val now = System.currentTimeMillis()
        database.mediaDao().updateClassification(media.id, verdict.candidateState, verdict.score, Classifier.VERSION, verdict.ocrState)
        // Only RECEIPT material enters the monetary queue. For example, "invoice.pdf" is named
        // INVOICE, and materialTypeOf(PDF, INVOICE) gives RECEIPT, so it enters. A file named as a
        // bill gets BILL and does not.
        if (verdict.materialType in Classifier.MONEY_TYPES) database.mediaDao().enterMonetaryQueue(media.id, now)
        // Only image verdicts carry a category. An existing image analysis row keeps its other
        // fields.
        verdict.imageCategory?.let { category ->
            val imageDao = database.imageAnalysisDao()
            val image = imageDao.get(media.id) ?: ImageAnalysisEntity(mediaId = media.id)
            imageDao.upsert(image.copy(imageCategory = category, updatedAt = now))
        }
        val analysisDao = database.documentAnalysisDao()
        // A missing row starts from the entity's defaults.
        val analysis = analysisDao.get(media.id) ?: DocumentAnalysisEntity(mediaId = media.id)
        // What the user, the cloud or a parsed text decided stays; the local rule fills the rest.
        if (!analysis.userCorrected) {
            // Source NONE or LOCAL_RULE counts as rule-owned, so source, confidence and category
            // are replaced by this verdict. Any other source keeps all three, except that an empty
            // category is filled. Type and content type are replaced only while UNKNOWN.
            val ruleOwned = analysis.classificationSource == ClassificationSource.NONE ||
                analysis.classificationSource == ClassificationSource.LOCAL_RULE
            analysisDao.upsert(
                analysis.copy(
                    documentType = if (analysis.documentType == DocumentType.UNKNOWN) verdict.documentType else analysis.documentType,
                    contentType = if (analysis.contentType == DocumentContentType.UNKNOWN) verdict.contentType else analysis.contentType,
                    classificationSource = if (ruleOwned) ClassificationSource.LOCAL_RULE else analysis.classificationSource,
                    classificationConfidence = if (ruleOwned) verdict.confidence else analysis.classificationConfidence,
                    businessCategoryCode = if (ruleOwned || analysis.businessCategoryCode.isEmpty()) verdict.categoryCode else analysis.businessCategoryCode,
                    parseState = if (verdict.parseText) OcrState.PENDING else analysis.parseState,
                    updatedAt = now,
                )
            )
        }
        // OCR is queued at the claimed task's priority, using the same ocrState just written to
        // the media row.
        if (verdict.ocrState == OcrState.PENDING) database.queueStage(media.id, TaskType.OCR, task.priority)
        // Only document kinds set parseText, and their parseState was set to PENDING above.
        if (verdict.parseText) database.queueStage(media.id, TaskType.DOCUMENT_PARSE, task.priority)
        // One metric per file, keyed by its material type.
        RuntimeMetrics.record(applicationContext, "classification", verdict.materialType.name, detail = "media=${media.id}")
    }

    private companion object {
        const val BATCH_SIZE = 24
        const val LEASE_MS = 120_000L
        const val SECOND_LAYER_LIMIT = 200
        const val SECOND_LAYER_PRIORITY = 40
    }
}
