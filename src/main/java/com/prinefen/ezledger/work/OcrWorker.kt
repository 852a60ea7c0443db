/*
 * Claims OCR tasks from the processing queue, recognizes each task's media text under a renewed
 * lease and writes the outcome back through PipelineCoordinator. The claim size depends on queue
 * state: a full memory-sized batch when priority OCR work is active, otherwise at most one task,
 * and none while classify or associate work is blocking. For recognized text, a watermark gate
 * decides whether the image carries a verified timestamp overlay. That decision shapes the receipt
 * facts, pending association and watermark evidence handed to completeOcr. Completed tasks then
 * drive watermark persistence, association arbitration, payment evidence, location enqueueing and
 * possible non-ledger closure. After the batch, metrics are recorded, the preprocess cache is
 * trimmed and follow-up workers are enqueued from queue counts.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.AnalysisStatus
import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.PaymentFactsDao
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.applyWatermarkBusinessEvidence
import com.prinefen.ezledger.data.repository.clearMediaAttributionSafely
import com.prinefen.ezledger.data.repository.discardMediaAutomationTasksSafely
import com.prinefen.ezledger.data.repository.discardUnverifiedWatermarkEvidence
import com.prinefen.ezledger.data.repository.enqueuePendingCloudAi
import com.prinefen.ezledger.data.repository.refreshMediaAttributionInferenceSafely
import com.prinefen.ezledger.data.repository.requeueNearbyReceiptAssociationsForEvidence
import com.prinefen.ezledger.data.repository.tombstoneMediaSafely
import com.prinefen.ezledger.data.repository.upsertPaymentEvidenceIfCurrent
import com.prinefen.ezledger.data.repository.upsertWatermarkEvidenceIfTrusted
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.OcrPreprocessCache
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Runs as a coroutine worker, so every database, engine and scheduling call below suspends instead
 * of blocking a thread.
 */
class OcrWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * The recorder gets the class name, the work id and the attempt count, and the body's Result
     * is returned through it unchanged.
     */
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        runWorkerBody()
    }

    private suspend fun runWorkerBody(): Result {
        // Promotion runs first, before the startup policy wait or any database access.
        promoteDataSyncWork(3253, BackgroundPromptKind.LOCAL, null, "本地票据识别正在继续")
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        // Waits for the startup policy before any DAO is touched, so claims never race the app's
        // startup work.
        repository.awaitStartupPolicyForWorker()
        val db = repository.database
        val taskDao = db.processingTaskDao()
        val mediaDao = db.mediaDao()
        val analysisDao = db.documentAnalysisDao()
        val coordinator = PipelineCoordinator(applicationContext)
        // The batch limit comes from memory pressure and applies only when priority OCR work is
        // already active.
        val batchSize = MemoryPressurePolicy.ocrClaim(applicationContext)
        // Counts active OCR tasks at or above priority 50. For example, a count of 2 takes the
        // full-batch claim below, while 0 falls through to the single-task path.
        val currentPriorityActive = taskDao.activeCountAtOrAbove(TaskType.OCR, CURRENT_PRIORITY_FLOOR).toInt()
        val tasks = if (currentPriorityActive > 0) {
            taskDao.claim(type = TaskType.OCR, limit = batchSize, leaseDurationMs = OCR_LEASE_MS)
        } else {
            // One timestamp is shared by all four readiness checks, so they judge the same moment.
            val now = System.currentTimeMillis()
            val foregroundReady = taskDao.hasReadyPendingAtOrAbove(TaskType.CLASSIFY, CURRENT_PRIORITY_FLOOR, now)
            val foregroundRunning = taskDao.liveRunningCountAtOrAbove(TaskType.CLASSIFY, CURRENT_PRIORITY_FLOOR, now).toInt() > 0
            val associationReady = taskDao.hasReadyPendingAtOrAbove(TaskType.ASSOCIATE, CURRENT_PRIORITY_FLOOR, now)
            val associationRunning = taskDao.liveRunningCountAtOrAbove(TaskType.ASSOCIATE, CURRENT_PRIORITY_FLOOR, now).toInt() > 0
            if (OcrSchedulingPolicy.shouldBlockLowPriorityOcr(
                    foregroundReady,
                    foregroundRunning,
                    associationReady,
                    associationRunning
                )
            ) {
                // Claiming nothing makes the worker return at the emptiness check below, so none
                // of the follow-up scheduling at the end runs on this path.
                emptyList()
            } else {
                taskDao.claim(type = TaskType.OCR, limit = 1, leaseDurationMs = OCR_LEASE_MS)
            }
        }
        if (tasks.isEmpty()) {
            return Result.success()
        }
        // Counts only tasks whose completeOcr call returned true. Blank-text, superseded and
        // failed tasks are not included.
        var processedCount = 0
        val failedCount = 0
        // "Straighten images automatically": the engines read each photo upright by its EXIF tag, or as stored.
        val upright = repository.settings.first().autoRotateImages
        val watermarkEngine = WatermarkOverlayOcrEngine(applicationContext, upright)
        // The try/finally closes the watermark engine even when a task throws out of the loop. The
        // receipt engine is closed by use.
        try {
            ReceiptOcrEngine(applicationContext, upright).use { engine ->
                tasks.forEach { task ->
                    TaskWriteFence.run(database = db, task = task) {
                        // The lease ties the task id to this worker id and to the token issued at
                        // claim time. The coordinator checks every write against it.
                        val lease = TaskLease(
                            taskId = task.id,
                            workerId = id.toString(),
                            claimToken = task.leaseToken
                        )
                        // Each task's lease is renewed right before its work, because earlier
                        // tasks in the batch may have used up much of the claim-time lease. On
                        // failure the lease is released, and return@run skips only this task.
                        if (!taskDao.renewLease(lease.taskId, lease.workerId, lease.claimToken, OCR_LEASE_MS)) {
                            coordinator.releaseActive(lease)
                            return@run
                        }
                        try {
                            val media = mediaDao.getById(task.mediaId)
                            // Currency is checked before recognition, so stale or reclaimed tasks
                            // never pay the recognition cost.
                            val current = coordinator.isCurrent(lease, media)
                            if (current && media != null) {
                                // Recognition can be slow, so the media is rechecked with
                                // canWriteAnalysis afterwards rather than relying on the earlier
                                // check.
                                val recognized = engine.recognize(media.uri)
                                val analysisCurrent = coordinator.canWriteAnalysis(lease, media)
                                val completedAt = System.currentTimeMillis()
                                // If the media changed while recognition ran, the result is
                                // dropped and the task is superseded instead of written.
                                if (!analysisCurrent) {
                                    coordinator.supersede(lease, "analysis media changed during OCR")
                                    RuntimeMetrics.record(applicationContext, "ocr", "DISCARDED_MISSING", 1, detail = "task=${task.id}")
                                } else if (recognized.text.isBlank()) {
                                    // The NO_TEXT analysis is keyed by the lease's media
                                    // fingerprint, which ties it to the exact media version that
                                    // was read.
                                    analysisDao.upsert(
                                        DocumentAnalysisEntity(
                                            mediaId = task.mediaId,
                                            mediaFingerprint = lease.mediaFingerprint,
                                            status = AnalysisStatus.NO_TEXT,
                                            failureReason = "没有识别到文字",
                                            completedAt = completedAt,
                                            updatedAt = completedAt
                                        )
                                    )
                                    // The media leaves the OCR queue's waiting state: read, with no text found.
                                    mediaDao.updateOcrOutcome(task.mediaId, OcrState.FAILED, 0)
                                    // Parsing empty text with confidence 0 lets the parser emit a
                                    // system-sourced record if it has one. It is stored only when
                                    // upsertWatermarkEvidenceIfTrusted accepts it.
                                    WatermarkEvidenceParser.parse(
                                        mediaId = task.mediaId,
                                        rawText = "",
                                        engine = recognized.engine,
                                        confidence = 0,
                                        updatedAt = completedAt,
                                        source = EvidenceSource.SYSTEM
                                    )?.let { repository.upsertWatermarkEvidenceIfTrusted(it) }
                                    // The lease is completed here without counting toward
                                    // processedCount.
                                    coordinator.complete(lease)
                                } else {
                                    // The watermark parse runs before the gate because its event,
                                    // if any, serves as the visual prior.
                                    val parsedWatermark = WatermarkEvidenceRules.parse(
                                        prepared = recognized,
                                        mediaId = task.mediaId,
                                        preparedAt = completedAt
                                    )
                                    val parsedEvent = parsedWatermark.event
                                    // A physical-display anchor makes the gate discard non-user
                                    // watermark evidence and reject the overlay.
                                    val physicalScreenshotAnchor = Classifier.hasPhysicalDisplayAnchor(media, recognized.text)
                                    val receiptCandidate = WatermarkEvidenceRules.hasReceiptCandidate(recognized, parsedEvent)
                                    val watermarkGate = inspectWatermarkGate(
                                        repository = repository,
                                        mediaId = media.id,
                                        mediaKind = media.kind,
                                        mediaUri = media.uri,
                                        visualPrior = parsedEvent != null,
                                        parsedText = recognized.text,
                                        physicalScreenshot = physicalScreenshotAnchor,
                                        receiptCandidate = receiptCandidate,
                                        watermarkEngine = watermarkEngine
                                    )
                                    val watermarkConfirmed = watermarkGate.confirmed
                                    val watermarkOverlay = watermarkGate.overlay
                                    // Watermark application follows the gate's confirmation
                                    // exactly. Both names feed the flags, the classifier and the
                                    // arbiter below.
                                    val shouldApplyWatermark = watermarkConfirmed
                                    val legacyConflict = hasAmountCandidateConflict(recognized.text)
                                    // Only a confirmed gate with a parsed event yields projected
                                    // facts. An event whose version key ends in ":8" is promoted
                                    // to ":9" with SPATIAL_OVERLAY_CONFIRMED added once, and any
                                    // other key passes through unchanged.
                                    val projectedParsed = if (watermarkConfirmed && parsedEvent != null) {
                                        if (parsedEvent.versionKey == "${task.mediaId}:WATERMARK_BASE:8") {
                                            parsedEvent.copy(
                                                versionKey = "${task.mediaId}:WATERMARK_BASE:9",
                                                flags = (parsedEvent.flags + "SPATIAL_OVERLAY_CONFIRMED").distinct()
                                            )
                                        } else parsedEvent
                                    } else null
                                    // Whether parsed is null decides later whether the media
                                    // counts as a receipt, both for the arbiter and for the
                                    // location enqueue.
                                    val parsed = coordinator.toReceiptFacts(lease, projectedParsed)
                                    // Nearby watermarks are queried only when the gate confirmed
                                    // and no receipt facts resulted. They are limited to other
                                    // media taken within NEARBY_MATCH_WINDOW_MS of this one.
                                    val managedWatermarkEvent = WatermarkEvidenceRules.managedPrimaryEvent(
                                        base = if (watermarkConfirmed) parsedEvent else null,
                                        nearbyWatermarks = if (watermarkConfirmed && parsed == null) {
                                            mediaDao.recentNearbyWatermarks(
                                                takenAt = media.takenAt,
                                                ownMediaId = media.id,
                                                maxDeltaMs = WatermarkEvidenceRules.NEARBY_MATCH_WINDOW_MS
                                            )
                                        } else emptyList()
                                    )
                                    // Without gate confirmation there is no base pending variant,
                                    // so pending is also null.
                                    val basePending = if (watermarkConfirmed) {
                                        WatermarkEvidenceRules.basePendingVariant(managedWatermarkEvent)
                                    } else null
                                    // When confirmed but without facts, the pending variant is
                                    // re-keyed to ":7" and its flags normalized. Traced: [A,
                                    // SPATIAL_OVERLAY_CONFIRMED, OFFLINE_TIME_PENDING_LOCATION]
                                    // gains FROM_PRIMARY_BASE_FACTS and loses
                                    // SPATIAL_OVERLAY_CONFIRMED. OFFLINE_TIME_PENDING_LOCATION is
                                    // then removed and re-added last, giving [A,
                                    // FROM_PRIMARY_BASE_FACTS, OFFLINE_TIME_PENDING_LOCATION].
                                    val pending = if (watermarkConfirmed && parsed == null) {
                                        basePending?.let {
                                            val pendingVersion = "${task.mediaId}:WATERMARK_BASE:7"
                                            val pendingFlags = ((basePending.flags + "FROM_PRIMARY_BASE_FACTS")
                                                .distinct()
                                                .filterNot { it == "SPATIAL_OVERLAY_CONFIRMED" }
                                                .filterNot { it == "OFFLINE_TIME_PENDING_LOCATION" } + "OFFLINE_TIME_PENDING_LOCATION").distinct()
                                            basePending.copy(
                                                versionKey = pendingVersion,
                                                flags = pendingFlags
                                            )
                                        }
                                    } else basePending
                                    // The pending variant replaces the managed event only in the
                                    // confirmed, no-facts case, and falls back to the managed
                                    // event if pending is null.
                                    val projectedManaged = if (watermarkConfirmed && parsed == null) pending ?: managedWatermarkEvent else managedWatermarkEvent
                                    // Writes the OCR result, evidence and facts under the lease.
                                    // Every follow-up below is gated on its true result, so a lost
                                    // lease leaves no partial side effects.
                                    val completed = coordinator.completeOcr(
                                        lease = lease,
                                        rawText = recognized.text,
                                        engine = recognized.engine,
                                        engineTextsJson = EzGson.json.toJson(recognized.engineTexts),
                                        actualPreprocessStepsJson = EzGson.json.toJson(recognized.actualSteps),
                                        qualityFlagsJson = EzGson.json.toJson(recognized.decisions.map { it.code }),
                                        rawTextFingerprint = Classifier.textFingerprint(Classifier.compactOcrFingerprintText(recognized.text)),
                                        seemsNonFinancial = Classifier.seemsNonFinancialDocument(recognized.text, media, verifiedWatermark = shouldApplyWatermark),
                                        pendingAssociation = pending,
                                        watermarkEvidence = projectedManaged,
                                        receiptFacts = parsed,
                                        timestampWatermarkLikely = shouldApplyWatermark,
                                        extraFlags = buildList {
                                            // The engine's own flags come first, then
                                            // TIMESTAMP_WATERMARK_LIKELY when the watermark was
                                            // confirmed.
                                            recognized.flags.forEach(::add)
                                            if (shouldApplyWatermark) add("TIMESTAMP_WATERMARK_LIKELY")
                                        },
                                        updatedAt = completedAt
                                    )
                                    // This runs only after completion, so overlay evidence is
                                    // never stored for a result that was not written. A null
                                    // overlay, as when evidence already existed, makes it a no-op.
                                    if (completed) persistWatermarkVerification(repository, task.mediaId, watermarkOverlay, parsed != null, media.semanticMaterialType())
                                    // The arbiter gets whether any ASSOCIATE task is active and a
                                    // fence bound to this task, so its decision can respect the
                                    // task's current lease.
                                    val processedDecision = if (completed) AssociationArbiter.afterReceiptOcr(
                                        mediaId = task.mediaId,
                                        ledgerIsReceipt = parsed != null,
                                        watermarkConfirmed = shouldApplyWatermark,
                                        taskActive = taskDao.activeCount(TaskType.ASSOCIATE).toInt() > 0,
                                        taskFence = TaskExecutionFence(taskDao, task),
                                        updatedAt = completedAt
                                    ) else null
                                    if (completed) processedDecision?.let { AssociationRunLogger.record(db, it) }
                                    // Payment evidence is parsed for every text result but stored
                                    // only after completion, once the heartbeat confirms the task
                                    // is still leased. A null normalization skips storage.
                                    val paymentEvidence = PaymentEvidenceRules.parse(recognized, media)
                                    if (completed && paymentEvidence != null) {
                                        PipelineWorkerHeartbeat.requireLeased(applicationContext, javaClass.simpleName, "PAYMENT_FACTS_PERSIST", task.mediaId, task.id)
                                        PaymentFactsDao.normalizeObservationForStorage(paymentEvidence)?.let { storableEvidence ->
                                            repository.upsertPaymentEvidenceIfCurrent(task.mediaId, storableEvidence, task)
                                        }
                                    }
                                    if (completed && parsed != null) {
                                        // The media is re-read because the writes above took time.
                                        // Location resolution is enqueued only if this lease still
                                        // owns the media.
                                        val resolvedCurrent = coordinator.isCurrent(lease, mediaDao.getById(task.mediaId))
                                        if (resolvedCurrent && WatermarkEvidenceRules.shouldResolveLocation(parsed, managedWatermarkEvent)) {
                                            PipelineWorkerHeartbeat.requireLeased(applicationContext, javaClass.simpleName, "LOCATION_ENQUEUE", task.mediaId, task.id)
                                            WorkScheduler.enqueueLocationResolveIfLeased(applicationContext, taskId = task.id, mediaId = task.mediaId, claimToken = lease.claimToken)
                                        }
                                    }
                                    if (completed) {
                                        RuntimeMetrics.record(applicationContext, "document_text", "PARSED", 1)
                                        processedCount += 1
                                    }
                                    if (completed) {
                                        // Branch order matters. A WAIT_WATERMARK decision only
                                        // records a metric, and continuing payment evidence
                                        // records one unless the decision is AUTO_MARK_NON_LEDGER.
                                        // AUTO_MARK_NON_LEDGER always reaches the closing branch.
                                        if (processedDecision?.kind == AssociationKind.WAIT_WATERMARK) RuntimeMetrics.record(applicationContext, "association_gate", "OCR_WAIT_WATERMARK", 1)
                                        else if (PaymentEvidenceRules.shouldContinueAutomatically(paymentEvidence) && processedDecision?.kind != AssociationKind.AUTO_MARK_NON_LEDGER) RuntimeMetrics.record(applicationContext, "payment_evidence", "OCR_CONTINUED", 1)
                                        else if (processedDecision?.kind == AssociationKind.AUTO_MARK_NON_LEDGER) {
                                            // The association index entry is removed first. Then
                                            // the media is tombstoned, its automation tasks
                                            // discarded and its attribution cleared and
                                            // re-inferred. After that, dependent automation is
                                            // cancelled, a review is created and declassification
                                            // is enqueued.
                                            AssociationIndexer.remove(db, task.mediaId)
                                            repository.tombstoneMediaSafely(task.mediaId, "OCR_ASSOCIATION_RUNNER_NON_LEDGER")
                                            repository.discardMediaAutomationTasksSafely(mediaId = task.mediaId, reason = "OCR_ASSOCIATION_RUNNER_NON_LEDGER")
                                            repository.clearMediaAttributionSafely(task.mediaId, Classifier.reviewAttributionReason("OCR_NON_LEDGER"))
                                            repository.refreshMediaAttributionInferenceSafely(task.mediaId, Classifier.reviewAttributionReason("OCR_NON_LEDGER"))
                                            PipelineCoordinator(applicationContext).cancelDependentAutomation(task.mediaId)
                                            PipelineCoordinator(applicationContext).createReviewIfMissing(task.mediaId)
                                            Classifier.nonLedgerReviewReason("OCR_ASSOCIATION_RUNNER_NON_LEDGER").let { reason ->
                                                WorkScheduler.enqueueReceiptDeclassification(task.mediaId, reason)
                                            }
                                            RuntimeMetrics.record(applicationContext, "association_gate", "OCR_CLOSED", 1)
                                        }
                                    }
                                }
                            } else if (media == null && current) {
                                // Media that vanished while the lease was still current gets
                                // superseded, so the task does not stay running.
                                coordinator.supersede(lease, "media missing")
                                RuntimeMetrics.record(applicationContext, "ocr", "DISCARDED_MISSING", 1, detail = "task=${task.id}")
                            } else {
                                // A lease that is no longer current is left untouched. Only the
                                // discard is counted.
                                RuntimeMetrics.record(applicationContext, "ocr", "DISCARDED_MISSING", 1, detail = "task=${task.id}")
                            }
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so WorkManager can stop the worker.
                            // Otherwise the Exception branch below would record it as an OCR
                            // failure.
                            throw cancelled
                        } catch (cause: Exception) {
                            // The task is failed only while this lease still owns the media.
                            // Otherwise the exception is dropped, and whoever holds the task now
                            // decides its state.
                            if (coordinator.isCurrent(lease, mediaDao.getById(task.mediaId))) {
                                coordinator.fail(lease, cause.message ?: "OCR failed")
                                RuntimeMetrics.record(applicationContext, "ocr", "FAILED", 1, detail = "task=${task.id}")
                            }
                        }
                    }
                }
            }
        } finally {
            watermarkEngine.close()
        }
        // Batch totals are recorded once, after every claimed task has been handled.
        RuntimeMetrics.record(applicationContext, "ocr", "PROCESSED", processedCount.toLong())
        RuntimeMetrics.record(applicationContext, "ocr", "FAILED", failedCount.toLong())
        // Cached preprocess output is trimmed down to the media ids of tasks that still hold
        // leases.
        OcrPreprocessCache.trim(applicationContext, taskDao.activeLeasedMediaIds().toSet())
        val activeClassifyCount = taskDao.activeCount(TaskType.CLASSIFY).toInt()
        val readyOcrCount = taskDao.readyCount(TaskType.OCR).toInt()
        // Any active CLASSIFY task re-enqueues classification, whether or not this batch handled
        // anything.
        if (activeClassifyCount > 0) {
            WorkScheduler.enqueueClassification(applicationContext)
        }
        // The policy decides from the ready OCR count whether another OCR run follows.
        if (OcrSchedulingPolicy.shouldEnqueue(readyOcrCount)) {
            WorkScheduler.continueOcr(applicationContext)
        }
        val currentFacts = taskDao.activePrimaryLocalCount().toInt()
        // Association is enqueued only while the active primary local count is at most 24. For
        // example, 30 active primary tasks hold it back even with ASSOCIATE work pending.
        if (currentFacts <= 24 && taskDao.activeCount(TaskType.ASSOCIATE).toInt() > 0) {
            WorkScheduler.enqueueAssociation(applicationContext)
        }
        // Journal reconcile, location resolve and app-data sync run only when this batch processed
        // something and no primary local work remains.
        if (processedCount > 0 && currentFacts == 0) {
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            WorkScheduler.enqueueLocationResolve(applicationContext)
            WorkScheduler.enqueueAppDataSync(applicationContext)
        }
        if (currentFacts == 0 && taskDao.activeCount(TaskType.ACCOUNT_MAP).toInt() > 0) {
            WorkScheduler.enqueueAccountingMapping(applicationContext)
        }
        // Settings are read again here, so a change made during the batch is seen by the cloud
        // step.
        val settings = repository.settings.first()
        val associationRemaining = taskDao.activeCount(TaskType.ASSOCIATE).toInt()
        if (settings.aiSmartRecognitionEnabled && currentFacts == 0 && associationRemaining == 0) {
            // At most 32 pending cloud items are queued per run. Cloud work is enqueued if any
            // were queued or any cloud task is already active.
            val cloudQueued = repository.enqueuePendingCloudAi(32).toInt()
            if (cloudQueued > 0 ||
                taskDao.activeCount(TaskType.CLOUD_AI).toInt() > 0 ||
                taskDao.activeCount(TaskType.HISTORICAL_CLOUD_AI).toInt() > 0
            ) {
                WorkScheduler.enqueueCloudAi(applicationContext)
            }
        }
        return Result.success()
    }

    /**
     * Decides in order. Non-images are rejected. A physical screenshot without user-sourced
     * evidence has its evidence discarded and is rejected. Existing evidence confirms without a
     * spatial run, and a disabled rule or missing text hints rejects. Otherwise the spatial check
     * runs under a 28-second timeout, with a text-heuristic fallback that persists evidence.
     */
    private suspend fun inspectWatermarkGate(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaKind: MediaKind,
        mediaUri: String,
        visualPrior: Boolean,
        parsedText: String,
        physicalScreenshot: Boolean,
        receiptCandidate: Boolean,
        watermarkEngine: WatermarkOverlayOcrEngine
    ): WatermarkGate {
        if (mediaKind != MediaKind.IMAGE) return WatermarkGate(false, null)
        if (physicalScreenshot) {
            val existing = repository.database.watermarkEvidenceDao().get(mediaId)
            // A null record also differs from "USER", so a screenshot with no evidence is rejected
            // here too.
            if (existing?.source != "USER") {
                repository.discardUnverifiedWatermarkEvidence(mediaId)
                return WatermarkGate(false, null)
            }
        }
        val currentEvidence = repository.database.watermarkEvidenceDao().get(mediaId)
        // Any stored evidence, user-sourced or not, confirms without a spatial run, so the gate
        // returns no overlay.
        if (currentEvidence != null) return WatermarkGate(true, null)
        val textLikely = EzLedgerRuleConfig.current().recognition.watermark.enabled &&
            (visualPrior || receiptCandidate || WatermarkEvidenceParser.hasOverlayAnchorCandidate(parsedText))
        if (!textLikely) return WatermarkGate(false, null)
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "WATERMARK_VERIFY")
        // On timeout this yields null, which is recorded and then treated as unconfirmed.
        val overlay = withTimeoutOrNull(WATERMARK_VERIFY_TIMEOUT_MS) {
            inspectWatermarkOverlay(watermarkEngine, mediaUri, trustedCameraPrior = visualPrior)
        }
        if (overlay == null) {
            RuntimeMetrics.record(
                applicationContext,
                "watermark_spatial_ocr",
                "TIMEOUT",
                1,
                detail = "media=$mediaId;timeoutMs=$WATERMARK_VERIFY_TIMEOUT_MS"
            )
        }
        if (overlay?.confirmed == true) return WatermarkGate(true, overlay)
        // Case-insensitive match against a fixed list of watermark-camera names in Chinese and
        // English.
        val brandedOverlay = Regex("(?i)(水印相机|今日水印|马克水印|元道经纬|timestamp\\s*camera|watermark\\s*camera)")
            .containsMatchIn(parsedText)
        // All three tests must hit: a four-digit year starting with 20 joined by '-', '.' or '/',
        // a 24-hour time token standing alone, and a weekday or location word.
        val timestampLike = Regex("\\b20\\d{2}[-./]\\d{1,2}[-./]\\d{1,2}\\b").containsMatchIn(parsedText) &&
            Regex("(?m)(?:^|\\s)(?:[01]?\\d|2[0-3]):[0-5]\\d(?:\\s|$)").containsMatchIn(parsedText) &&
            Regex("(?i)(today|yesterday|星期[一二三四五六日天]|周[一二三四五六日天]|monday|tuesday|wednesday|thursday|friday|saturday|sunday|定位|地点|location)")
                .containsMatchIn(parsedText)
        val parsedCameraLike = visualPrior && timestampLike
        val brandedAnchor = brandedOverlay && WatermarkEvidenceParser.hasOverlayAnchorCandidate(parsedText)
        // The fallback confirms either a camera name together with an overlay anchor, or a visual
        // prior together with timestamp-like text.
        if (!physicalScreenshot && (brandedAnchor || parsedCameraLike)) {
            val persisted = repository.applyWatermarkBusinessEvidence(
                mediaId = mediaId,
                rawText = parsedText,
                verifiedWatermark = true,
                confidence = 96,
                reason = "BRANDED_OVERLAY_FALLBACK"
            )
            // Also confirms when the write reported no change but evidence exists anyway, as when
            // it was already stored.
            if (persisted || repository.database.watermarkEvidenceDao().get(mediaId) != null) {
                RuntimeMetrics.record(
                    applicationContext,
                    "watermark_spatial_ocr",
                    "BRANDED_OVERLAY_CONFIRMED",
                    1,
                    detail = "media=$mediaId;spatialReason=${overlay?.reason.orEmpty()}"
                )
                return WatermarkGate(true, overlay)
            }
        }
        // The overlay is returned even when rejected, so persistWatermarkVerification can discard
        // unverified evidence and record the rejection.
        return WatermarkGate(false, overlay)
    }

    /** The spatial OCR check; it checks for cancellation between the image's bands, so the timeout above can end it. */
    private suspend fun inspectWatermarkOverlay(
        engine: WatermarkOverlayOcrEngine,
        mediaUri: String,
        trustedCameraPrior: Boolean
    ): WatermarkOverlayOcrEngine.Result = engine.inspect(mediaUri, trustedCameraPrior)

    /**
     * A confirmed overlay stores verified evidence, and it reopens nearby receipt associations
     * only when the evidence changed, the media is not a receipt and it has no semantic material
     * type. A rejected overlay discards unverified evidence and clears the image's
     * timestamp-watermark flag if no evidence remains.
     */
    private suspend fun persistWatermarkVerification(
        repository: EzLedgerRepository,
        mediaId: Long,
        overlay: WatermarkOverlayOcrEngine.Result?,
        ledgerIsReceipt: Boolean,
        semanticMaterialType: MaterialType?
    ) {
        overlay ?: return
        val database = repository.database
        if (overlay.confirmed) {
            val evidenceChanged = repository.applyWatermarkBusinessEvidence(
                mediaId = mediaId,
                rawText = overlay.rawText,
                verifiedWatermark = true,
                confidence = overlay.confidence,
                reason = overlay.reason
            )
            val reopenedCount = if (evidenceChanged && !ledgerIsReceipt && semanticMaterialType == null) {
                repository.requeueNearbyReceiptAssociationsForEvidence(mediaId)
            } else 0
            RuntimeMetrics.record(
                applicationContext,
                "watermark_spatial_ocr",
                "DETECTOR_CONFIRMED",
                1,
                detail = "media=$mediaId;reason=${overlay.reason};confidence=${overlay.confidence};evidenceChanged=$evidenceChanged"
            )
            // Projection reconcile is enqueued only when the evidence or the reopened associations
            // actually changed.
            if (evidenceChanged || reopenedCount > 0) {
                WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            }
            return
        }
        repository.discardUnverifiedWatermarkEvidence(mediaId)
        // The flag is cleared only when no evidence survived the discard, so kept evidence such as
        // a user entry keeps it set.
        if (database.watermarkEvidenceDao().get(mediaId) == null) {
            database.imageAnalysisDao().get(mediaId)?.takeIf { it.timestampWatermarkLikely }?.let {
                database.imageAnalysisDao().upsert(
                    it.copy(timestampWatermarkLikely = false, updatedAt = System.currentTimeMillis())
                )
            }
        }
        RuntimeMetrics.record(
            applicationContext,
            "watermark_spatial_ocr",
            "REJECTED",
            1,
            detail = "media=$mediaId;${overlay.reason}"
        )
    }

    /**
     * Scans trimmed lines that contain a total keyword but not "sub total", and extracts amounts
     * with two decimal places, dropping group separators. It returns true when at least two
     * amounts differ by 0.02 or more after deduplicating by cents. For example, "Total 12.50" and
     * "Amount due 12.60" give a difference of 0.10, so true.
     */
    private fun hasAmountCandidateConflict(text: String): Boolean {
        val strong = Regex("(?i)^(?!.*sub\\s*total)(?=.*\\b(grand\\s+total|amount\\s+due|balance\\s+due|order\\s+total|total\\s+charge|total\\s+purchase|final\\s+total|total)\\b).*$")
        val money = Regex("(?i)(?:(?:USD|US\\$|CAD|CA\\$|AUD|A\\$|HKD|HK\\$|TWD|NT\\$|SGD|S\\$|CNY|RMB|CN[¥￥]|JPY|JP[¥￥]|EUR|GBP|KRW)|[$¥￥€£₩])?\\s*(\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2})")
        return text.lineSequence()
            .map(String::trim)
            .filter { line -> strong.matches(line) }
            .flatMap { line ->
                money.findAll(line)
                    .mapNotNull { it.groupValues[1].replace(" ", "").replace(",", "").toDoubleOrNull() }
            }
            .filter { it > 0.0 }
            .distinctBy { amount -> kotlin.math.round(100.0 * amount).toLong() }
            .toList()
            .let { amounts -> amounts.size >= 2 && kotlin.math.abs((amounts.maxOrNull() ?: 0.0) - (amounts.minOrNull() ?: 0.0)) >= 0.02 }
    }

    /**
     * The overlay is null when no spatial check ran or when it timed out.
     */
    private data class WatermarkGate(
        val confirmed: Boolean,
        val overlay: WatermarkOverlayOcrEngine.Result?
    )

    /**
     * The 180-second lease is renewed before each task. The 28-second limit bounds a single
     * spatial watermark check.
     */
    private companion object {
        const val CURRENT_LOCAL_PRIORITY_FLOOR = 50
        const val CURRENT_PRIORITY_FLOOR = 50
        const val OCR_LEASE_MS = 180_000L
        const val WATERMARK_VERIFY_TIMEOUT_MS = 28_000L
    }
}
