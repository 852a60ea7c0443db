/*
 * Sends queued cloud-AI processing tasks to the document-AI service and applies each answer to the
 * task's media file. doWork runs runWorkerBody under the run recorder. runWorkerBody checks the
 * pre-login hold, reads the runtime config and claims tasks. It then calls analyze for each task,
 * and analyze builds its request through buildRequest, rankAssociationCandidates and the token,
 * grouping and time helpers. One run shares a few things: the session snapshot, the
 * SharedPreferences gate that persists an auth hold, and a queue of claimed tasks that keeps each
 * one until it is applied, failed or returned. Each lease is renewed after the network call and
 * before the result is written inside TaskWriteFence.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.CloudAiHttpException
import com.prinefen.ezledger.auth.CloudAssociationInput
import com.prinefen.ezledger.auth.CloudDocumentAnalysis
import com.prinefen.ezledger.auth.CloudDocumentRequest
import com.prinefen.ezledger.auth.CloudReceiptFields
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.auth.WpDocumentAiApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.repository.cloudReceiptFields
import com.prinefen.ezledger.data.repository.cloudUid
import com.prinefen.ezledger.data.repository.cloudUserLocks
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.CloudVisionImageEncoder
import com.prinefen.ezledger.domain.association.AssociationTimeAnchorResolver
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.ui.AiAnalysisNoticeBus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * WorkManager's default factory creates workers by reflection through this exact (Context,
 * WorkerParameters) constructor, so changing its parameters breaks scheduling unless a custom
 * WorkerFactory is registered. RankedAssociationCandidate is private, so candidate ranking data
 * never leaves this worker.
 *
 * Holds the tuning constants, the precompiled patterns and the stop-word sets used
 * to match documents, and runs the worker body under the run recorder. Its helpers resolve a time
 * for an association, build token lists for matching evidence (associations, merchants,
 * locations), derive batch and sequence keys from file names, and compute dates, effective times
 * and distances.
 */
class CloudAiWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * Tuning values, patterns and word sets read only by this worker's scheduling, request
     * building and candidate ranking.
     */
    private companion object {
        /**
         * Claimed together with CLOUD_NORMAL_BATCH_MAX through minOf, so an idle local pipeline
         * lets a run take up to 2 CLOUD_AI tasks.
         */
        private const val CLOUD_BATCH_SIZE = 2
        private const val CLOUD_NORMAL_BATCH_MAX = 2
        /**
         * While local work is busy, a CLOUD_AI task gets a slot only if a ready pending task sits
         * at or above this priority.
         */
        private const val CLOUD_BUSY_MIN_PRIORITY = 78
        /**
         * Number of CLOUD_AI tasks claimed in the busy case.
         */
        private const val CLOUD_BUSY_NETWORK_CONCURRENCY = 1
        /**
         * At most this many HISTORICAL_CLOUD_AI tasks per run, and only when local work is idle.
         */
        private const val CLOUD_HISTORICAL_BATCH_MAX = 1
        /**
         * Reported in the CLAIMED metric detail only; tasks are still processed one after another.
         */
        private const val CLOUD_DRAIN_NETWORK_CONCURRENCY = 1
        /**
         * Any PRIMARY_LOCAL task type with active tasks at or above this priority marks the local
         * pipeline as busy.
         */
        private const val NORMAL_LOCAL_PRIORITY_FLOOR = 50
        /**
         * Candidate cap for a file that has a receipt; twice this many nearby files are fetched
         * before filtering.
         */
        private const val RECEIPT_CANDIDATE_LIMIT = 6
        /**
         * Candidate cap for a file without a receipt.
         */
        private const val NON_RECEIPT_CANDIDATE_LIMIT = 3
        /**
         * Existing receipt links sent for audit are cut to this count before ranking.
         */
        private const val EXISTING_AUDIT_LIMIT = 4
        private const val JOURNAL_RESCUE_CANDIDATE_LIMIT = 5
        private const val JOURNAL_RESCUE_CONTEXT_LIMIT = 10
        /**
         * Preference file that keeps the auth hold across runs and process restarts.
         */
        private const val PRELOGIN_AI_PREFS = "ezledger_prelogin_ai_gate"
        /**
         * Stores the epoch-millisecond end of the hold; a missing key reads as 0, which means no
         * hold.
         */
        private const val KEY_PRELOGIN_AI_HOLD_UNTIL = "auth_hold_until"
        /**
         * 15 minutes, that is 900,000 ms, added to the current time when the service refuses the
         * sign-in.
         */
        private const val PRELOGIN_AI_AUTH_BACKOFF_MS = 15 * 60_000L
        private const val DAY_MS = 24L * 60L * 60L * 1_000L
        private const val STANDARD_RESULT_VERSION = 19
        /**
         * Lease length used both for claiming and for the renewal after each analysis, 300,000 ms.
         */
        private const val CLOUD_LEASE_MS = 5 * 60_000L
        /**
         * Notification id used when the run is promoted to foreground data-sync work.
         */
        private const val NOTIFICATION_ID = 3254
        /**
         * A GPS distance from 0 to 200 m inclusive counts as the same location; -1 (unknown) does
         * not.
         */
        private const val SAME_LOCATION_METERS = 200
        // HTTP statuses of a refused sign-in: the pre-login hold starts.
        private val AUTH_REFUSED = setOf(401, 403)
        /**
         * Finds a batch key in an uppercased file stem, for example "T7_12345678_01" gives the key
         * "T7_12345678"; the whole stem must match, so extra text after the sequence yields no
         * key.
         */
        private val EXPLICIT_BATCH_GROUP = Regex(
            pattern = "^((?:T|BATCH|GROUP|JOB|ORDER|PROJECT)[A-Z0-9-]*[_-]\\d{8})[_-]\\d{2,5}$",
            option = RegexOption.IGNORE_CASE
        )
        /**
         * Reads 2 to 5 digits after a final underscore or hyphen: "scan_0042" gives 42, while
         * "scan-7" and "IMG5" give no match.
         */
        private val TRAILING_SEQUENCE = Regex("[_-](\\d{2,5})$")
        /**
         * A candidate whose local document type is in this set counts as a transaction on its own
         * and loses 30 ranking points.
         */
        private val STANDALONE_TRANSACTION_TYPES = setOf(
            DocumentType.RECEIPT,
            DocumentType.BILL,
            DocumentType.QUOTE,
            DocumentType.INVOICE,
            DocumentType.BANK_STATEMENT,
            DocumentType.CREDIT_CARD_STATEMENT,
            DocumentType.UTILITY_BILL,
            DocumentType.PURCHASE_ORDER,
            DocumentType.PAYROLL,
            DocumentType.TAX
        )
        /**
         * Matched as substrings of the lowercased label string, so "receipt" also matches inside
         * "receipt-layout"; any hit marks the candidate standalone.
         */
        private val RECEIPT_VISUAL_HINTS = setOf(
            "receipt",
            "receipt-layout",
            "invoice",
            "bill",
            "cash register",
            "point of sale",
            "pos terminal"
        )
        /**
         * Whole labels, compared in lower case, that are too common to serve as visual-label
         * evidence.
         */
        private val GENERIC_VISUAL_LABELS = setOf(
            "document",
            "paper",
            "text",
            "receipt",
            "receipt-layout",
            "invoice",
            "bill",
            "screenshot",
            "image",
            "photo",
            "font",
            "line",
            "pattern",
            "logo",
            "brand",
            "black and white",
            "monochrome",
            "table",
            "form"
        )
        /**
         * Tokens dropped in every association tokenization, in English and Chinese.
         */
        private val ASSOCIATION_STOP_WORDS = setOf(
            "receipt",
            "invoice",
            "total",
            "amount",
            "date",
            "image",
            "screenshot",
            "payment",
            "transaction",
            "customer",
            "store",
            "cashier",
            "subtotal",
            "tax",
            "visa",
            "mastercard",
            "debit",
            "credit",
            "approved",
            "purchase",
            "merchant",
            "item",
            "order",
            "check",
            "收据",
            "发票",
            "合计",
            "金额",
            "日期",
            "图片",
            "付款",
            "商户",
            "订单"
        )
        /**
         * Dropped from merchant tokens after the association stop words have already been removed.
         */
        private val MERCHANT_STOP_WORDS = setOf(
            "company",
            "inc",
            "llc",
            "corp",
            "corporation",
            "store",
            "market",
            "shop",
            "restaurant",
            "services",
            "service",
            "the",
            "and",
            "company",
            "branch",
            "location"
        )
        /**
         * Address words dropped from location tokens so that only distinctive street and place
         * names remain.
         */
        private val LOCATION_STOP_WORDS = setOf(
            "street",
            "road",
            "avenue",
            "boulevard",
            "drive",
            "lane",
            "court",
            "highway",
            "parkway",
            "suite",
            "unit",
            "floor",
            "north",
            "south",
            "east",
            "west",
            "united",
            "states"
        )
    }

    // A media file ranked as an association candidate, with the evidence counts, timing,
    // grouping and location values that went into its scores.
    private data class RankedAssociationCandidate(
        val media: MediaFileEntity,
        val analysis: DocumentAnalysisEntity?,
        val effectiveTime: Long,
        val deltaMs: Long,
        val evidenceHits: Int,
        val strongEvidenceHits: Int,
        val merchantEvidenceHits: Int,
        val locationEvidenceHits: Int,
        val watermarkSemanticHits: Int,
        val watermarkAddressMatch: Boolean,
        val watermarkTimeUsed: Boolean,
        val candidateClockTrusted: Boolean,
        val groupKey: String,
        val duplicateGroupKey: String,
        val timestampWatermarkLikely: Boolean,
        val sameGroup: Boolean,
        val sameDirectory: Boolean,
        val sameCaptureDay: Boolean,
        val sequenceDistance: Int,
        val gpsDistanceMeters: Int,
        val sameLocation: Boolean,
        val latitude: Double,
        val longitude: Double,
        val localScore: Int,
        val rankScore: Int,
        val likelyStandaloneTransaction: Boolean,
    )

    /**
     * The WorkManager Result comes from runWorkerBody; the recorder gets the class name, the work
     * id and the attempt count.
     */
    override suspend fun doWork(): Result {
        return WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) { runWorkerBody() }
    }

    /**
     * One run: claims a batch of cloud-AI tasks (one task of high priority while the local
     * pipeline is busy), reads the document-AI config, sends each file's local OCR text, fields
     * and ranked association candidates (and its image, where the config allows a vision
     * escalation that the first answer asks for), applies the answer under the task's lease and
     * posts the waiting acknowledgements. A refusal of the sign-in holds the AI for
     * PRELOGIN_AI_AUTH_BACKOFF_MS, returns the tasks and schedules the resume; while a pre-login
     * hold lasts a signed-out run only schedules that resume.
     */
    private suspend fun runWorkerBody(): Result {
        // Throws ClassCastException if the application class is not EzLedgerApplication.
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        // No DAO is touched until the repository's startup policy is ready.
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        // Read once: the login state and token stay fixed for the whole run even if the session
        // changes while it runs.
        val session = repository.authSession.value
        val preLoginAi = !session.isLoggedIn
        val gate = applicationContext.getSharedPreferences(PRELOGIN_AI_PREFS, Context.MODE_PRIVATE)
        if (preLoginAi) {
            // Only signed-out runs honour the hold; success is returned rather than retry, so the
            // scheduled resume restarts the work, not WorkManager backoff.
            val holdUntil = gate.getLong(KEY_PRELOGIN_AI_HOLD_UNTIL, 0L)
            if (holdUntil > System.currentTimeMillis()) {
                WorkScheduler.scheduleCloudAiAfterAuthHold(applicationContext, holdUntil)
                return Result.success()
            }
        } else {
            // A signed-in run clears any hold left by an earlier refusal, which also lifts the
            // hold for later signed-out runs.
            gate.edit().remove(KEY_PRELOGIN_AI_HOLD_UNTIL).apply()
        }
        // The config fetch must succeed before any task is claimed, so a failure leaves every task
        // pending.
        val runtime = try {
            WpRuntimeConfigApi.documentAi(session.token, allowPreLogin = preLoginAi)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Any other failure is recorded and the run is retried through WorkManager's backoff.
            RuntimeMetrics.record(applicationContext, "api_cloud_ai", "CONFIG_FAILED", detail = failure.message.orEmpty())
            return Result.retry()
        }
        // A disabled service or blank endpoint ends the run as success without claiming, and the
        // tasks remain pending.
        if (!runtime.enabled || runtime.endpoint.isBlank()) return Result.success()

        val now = System.currentTimeMillis()
        // For example, one PRIMARY_LOCAL task active at priority 60 counts as busy, while many
        // active at priority 40 do not.
        val localBusy = TaskType.PRIMARY_LOCAL.any { taskDao.activeCountAtOrAbove(it, NORMAL_LOCAL_PRIORITY_FLOOR) > 0L }
        // Idle: claim up to 2. Busy with a ready high-priority task: claim 1. Busy without one:
        // claim nothing.
        val normal = when {
            !localBusy -> taskDao.claim(TaskType.CLOUD_AI, minOf(CLOUD_BATCH_SIZE, CLOUD_NORMAL_BATCH_MAX), CLOUD_LEASE_MS)
            taskDao.hasReadyPendingAtOrAbove(TaskType.CLOUD_AI, CLOUD_BUSY_MIN_PRIORITY, now) ->
                taskDao.claim(TaskType.CLOUD_AI, CLOUD_BUSY_NETWORK_CONCURRENCY, CLOUD_LEASE_MS)
            else -> emptyList()
        }
        // Historical review needs an idle local pipeline and a config that both enables it and
        // reports the AI as ready.
        val historical = if (!localBusy && runtime.historicalReview.enabled && runtime.historicalReview.aiReady) {
            taskDao.claim(TaskType.HISTORICAL_CLOUD_AI, CLOUD_HISTORICAL_BATCH_MAX, CLOUD_LEASE_MS)
        } else {
            emptyList()
        }
        if (normal.isEmpty() && historical.isEmpty()) return Result.success()
        // The metric count is the total of normal and historical claims.
        RuntimeMetrics.record(
            applicationContext, "api_cloud_ai", "CLAIMED", tasksCountForMetric(normal.size, historical.size),
            detail = "prelogin=$preLoginAi;busy=$localBusy;concurrency=$CLOUD_DRAIN_NETWORK_CONCURRENCY",
        )
        // Cached texts are used so that promotion to foreground does not wait on the network.
        val notifications = WpRuntimeConfigApi.cachedBackgroundNotifications()
        promoteDataSyncWork(NOTIFICATION_ID, BackgroundPromptKind.DATA_SYNC, notifications.title, notifications.serverAiMessage)

        val coordinator = PipelineCoordinator(applicationContext)
        // Normal tasks are handled before historical ones. A task stays at the front until
        // handled, so a cancellation or auth refusal returns the current task along with the rest.
        val waiting = ArrayDeque(normal + historical)
        var applied = 0
        while (waiting.isNotEmpty()) {
            val task = waiting.first()
            // Writes through this lease are tied to the claim token the task carried when it was
            // claimed.
            val lease = TaskLease(taskId = task.id, workerId = id.toString(), claimToken = task.leaseToken)
            try {
                val media = database.mediaDao().getById(task.mediaId)
                if (media == null || media.isDeleted) {
                    // A deleted or missing file supersedes the task instead of failing it.
                    TaskWriteFence.run(database, task) { coordinator.supersede(lease, "media missing") }
                } else {
                    // This can make two network calls when vision escalation happens, so the lease
                    // is renewed only after it returns.
                    val response = analyze(database, media, runtime, session.token)
                    taskDao.renewLease(task.id, id.toString(), task.leaseToken, CLOUD_LEASE_MS)
                    // done is set only once the apply action returns inside the fence block, so
                    // applied and the UI notice count only results that were written.
                    var done = false
                    TaskWriteFence.run(database, task) {
                        ApplyCloudAiResultAction(
                            repository, app, preLoginAi, session, media, response, this@CloudAiWorker, coordinator, runtime, database, taskDao, task,
                        )()
                        done = true
                    }
                    if (done) {
                        applied++
                        AiAnalysisNoticeBus.emit()
                    }
                }
                // Reached only on the non-throwing path; failures remove the task in the catch
                // branch instead.
                waiting.removeFirst()
            } catch (cancelled: CancellationException) {
                // NonCancellable lets each queued task, the current one included, be handed back
                // although the coroutine is already cancelled.
                withContext(NonCancellable) {
                    waiting.forEach { claimed -> CloudAiCancelReturnAction(this@CloudAiWorker, claimed, taskDao)() }
                }
                throw cancelled
            } catch (failure: Exception) {
                // A 401 or 403 stops the whole run, not just this task. Every queued task goes
                // back to pending and the hold is stored, even when signed in, but only a
                // signed-out run will honour it.
                if (failure is CloudAiHttpException && failure.status in AUTH_REFUSED) {
                    waiting.forEach { claimed -> taskDao.returnToPending(claimed.id, "cloud_ai_auth_hold") }
                    val holdUntil = System.currentTimeMillis() + PRELOGIN_AI_AUTH_BACKOFF_MS
                    gate.edit().putLong(KEY_PRELOGIN_AI_HOLD_UNTIL, holdUntil).apply()
                    WorkScheduler.scheduleCloudAiAfterAuthHold(applicationContext, holdUntil)
                    RuntimeMetrics.record(
                        applicationContext, "cloud_ai_gate", "AUTH_HOLD",
                        detail = "prelogin=$preLoginAi;http=${failure.status};${failure.backendMessage}",
                    )
                    return Result.success()
                }
                // Any other error fails only this task under its fence, and the loop moves on to
                // the next claimed task.
                TaskWriteFence.run(database, task) { coordinator.fail(lease, failure.message ?: failure.javaClass.simpleName) }
                RuntimeMetrics.record(applicationContext, "api_cloud_ai", "FAILED", detail = "media=${task.mediaId};${failure.javaClass.simpleName}")
                waiting.removeFirst()
            }
        }
        // Runs after the loop whether or not anything was applied, sending the acknowledgements
        // that are waiting.
        AiApplyReceiptQueue.send(applicationContext, database, session)
        RuntimeMetrics.record(applicationContext, "api_cloud_ai", "APPLIED", applied.toLong())
        if (applied > 0) {
            // The applied results queued their files' association again and may move them in the journal.
            if (taskDao.activeCount(TaskType.ASSOCIATE) > 0L) WorkScheduler.enqueueAssociation(applicationContext)
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext, append = true)
        }
        // Ready tasks left over, for example beyond the batch limit or because the local pipeline
        // was busy, keep the cloud chain going.
        if (taskDao.readyCount(TaskType.CLOUD_AI) > 0L || taskDao.readyCount(TaskType.HISTORICAL_CLOUD_AI) > 0L) {
            WorkScheduler.continueCloudAi(applicationContext)
        }
        return Result.success()
    }

    /**
     * The document AI's answer for one file: the local facts first; where the config allows a
     * vision escalation and that answer still needs a person, the image as well, merged into it.
     */
    private suspend fun analyze(
        database: AppDatabase,
        media: MediaFileEntity,
        runtime: DocumentAiRuntimeConfig,
        token: String,
    ): CloudDocumentAnalysis {
        // The first request carries only local facts; no image is sent at this stage.
        val request = buildRequest(database, media, runtime)
        val base = WpDocumentAiApi.analyze(applicationContext, token, runtime.endpoint, request)
        // Escalation needs all three conditions: the config allows it, the file is an image, and
        // the first answer still needs manual review.
        if (!runtime.visionEscalationEnabled || media.kind != MediaKind.IMAGE || !base.needsManual) return base
        // Encoding reads the file on the IO dispatcher within the config's byte limit; a null
        // image keeps the first answer.
        val image = withContext(Dispatchers.IO) { CloudVisionImageEncoder.encode(applicationContext, media.uri, runtime.visionMaxBytes) }
            ?: return base
        // Same request with a new uid, the first answer's uid as parent, and the encoded image
        // attached.
        val vision = WpDocumentAiApi.analyze(
            applicationContext, token, runtime.endpoint,
            request.copy(
                aiStage = "VISION_ESCALATION",
                parentRequestUid = base.requestUid,
                requestUid = UUID.randomUUID().toString(),
                visionImage = image,
            ),
        )
        return WpDocumentAiApi.mergeVisionResult(base, vision)
    }

    /**
     * Builds the first-stage request from stored analysis, receipt, watermark evidence and ranked
     * association candidates for the file.
     */
    private suspend fun buildRequest(database: AppDatabase, media: MediaFileEntity, runtime: DocumentAiRuntimeConfig): CloudDocumentRequest {
        val analysis = database.documentAnalysisDao().get(media.id)
        val receipt = database.receiptDao().getBySourceMediaId(media.id)
        val watermark = database.watermarkEvidenceDao().get(media.id)
        // The analysis text wins unless it is blank, and then the receipt's OCR text is used; with
        // neither, the text is empty.
        val text = analysis?.extractedText.orEmpty().ifBlank { receipt?.ocrText.orEmpty() }
        // Without a receipt every field is empty or zero, so all four critical fields are reported
        // missing.
        val fields = receipt?.let(::cloudReceiptFields) ?: CloudReceiptFields()
        // For example, a receipt with vendor and date but amount 0.0 and a blank address reports
        // ["amount", "merchant_address"].
        val missing = buildList {
            if (fields.vendor.isBlank()) add("vendor")
            if (fields.receiptDate.isBlank()) add("receipt_date")
            if (fields.amount <= 0.0) add("amount")
            if (fields.merchantAddress.isBlank()) add("merchant_address")
        }
        // The stage name depends on jevEnabled. recordClass is "receipt" only when a receipt row
        // exists, and the watermark tokens keep only non-blank date, time and location.
        return CloudDocumentRequest(
            aiStage = if (runtime.jevEnabled) "METADATA_GATE" else "METADATA",
            parentRequestUid = "",
            requestUid = UUID.randomUUID().toString(),
            mediaUid = media.cloudUid(),
            relationNumber = receipt?.receiptNumber.orEmpty(),
            recordClass = if (receipt != null) "receipt" else "other_manual",
            mediaKind = media.kind.name,
            mimeType = media.mimeType,
            localText = text,
            localDocumentType = analysis?.documentType?.name ?: DocumentType.UNKNOWN.name,
            localConfidence = analysis?.confidence ?: 0,
            localUserCategory = analysis?.userCategoryCode.orEmpty(),
            localBusinessCategory = analysis?.businessCategoryCode.orEmpty(),
            localContentType = analysis?.contentType?.name.orEmpty(),
            localVisualLabels = analysis?.localVisualLabels.orEmpty(),
            localJournalType = "",
            localWatermarkText = watermark?.text.orEmpty(),
            localWatermarkTokens = listOfNotNull(watermark?.dateText, watermark?.timeText, watermark?.locationText).filter { it.isNotBlank() },
            localCanonicalAccount = analysis?.primaryAccountingCategory.orEmpty(),
            localQuickBooksAccount = "",
            userLocks = cloudUserLocks(media, analysis, receipt),
            localReceiptFields = fields,
            missingCriticalFields = missing,
            requestedTasks = listOf("classification", "receipt_fields", "association_review"),
            associations = rankAssociationCandidates(database, media, receipt, text, fields, watermark?.locationText.orEmpty()),
        )
    }

    /**
     * The receipt's existing links (role EXISTING, at most EXISTING_AUDIT_LIMIT) and the files
     * around its time (role CANDIDATE, at most RECEIPT_CANDIDATE_LIMIT, NON_RECEIPT_CANDIDATE_LIMIT
     * for a file without a receipt), best local score first, one file of a duplicate group.
     */
    private suspend fun rankAssociationCandidates(
        database: AppDatabase,
        source: MediaFileEntity,
        receipt: ReceiptEntity?,
        primaryText: String,
        fields: CloudReceiptFields,
        sourceLocation: String,
    ): List<CloudAssociationInput> {
        // All evidence token lists are built once from the source file and then matched against
        // every candidate's text.
        val mediaDao = database.mediaDao()
        val sourceMeta = database.fileMetadataDao().get(source.id)
        // The anchor time for the search window: the receipt date refined by the file's own times,
        // or the file times when there is no receipt date.
        val center = resolveAssociationCenterTime(
            receipt?.receiptDate ?: 0L, primaryText, sourceMeta?.exifTakenAt ?: 0L, sourceMeta?.createdAt ?: 0L, source.sourceCreatedAt,
        )
        // Project and customer are passed empty, so evidence comes only from the receipt amount
        // and the source file's specific visual labels.
        val evidence = buildAssociationEvidenceTokens(receipt?.amountMinor ?: 0L, "", "", database.documentAnalysisDao().get(source.id)?.localVisualLabels.orEmpty())
        val strong = buildStrongAssociationEvidenceTokens(fields.invoiceNumber, fields.cardLast4, primaryText)
        // Only the receipt's vendor feeds merchant evidence.
        val merchant = buildMerchantEvidenceTokens(fields.vendor, "")
        val location = buildLocationEvidenceTokens(sourceLocation, primaryText)
        // Existing links exist only when a receipt row exists.
        val existing = receipt?.let { database.associationDao().getForReceipt(it.id) }.orEmpty().take(EXISTING_AUDIT_LIMIT)
        val limit = if (receipt != null) RECEIPT_CANDIDATE_LIMIT else NON_RECEIPT_CANDIDATE_LIMIT
        // Twice the limit is fetched so that removing existing links and collapsing duplicate
        // groups still leaves enough candidates.
        val nearby = AssociationTimeAnchorResolver.findCandidates(
            mediaDao, center, EzLedgerRuleConfig.current().association.photoTimeWindowMs, source.id, receipt?.id ?: 0L, limit * 2,
        )

        // Scores one file against the source using its times, text, name, folder, GPS and
        // watermark.
        suspend fun rank(media: MediaFileEntity): RankedAssociationCandidate {
            val meta = database.fileMetadataDao().get(media.id)
            val analysis = database.documentAnalysisDao().get(media.id)
            val image = database.imageAnalysisDao().get(media.id)
            val watermark = database.watermarkEvidenceDao().get(media.id)
            // Takes the first positive value among EXIF time, created, modified, source-created
            // and discovered; with none, 0.
            val effectiveTime = listOf(meta?.exifTakenAt, meta?.createdAt, meta?.modifiedAt, media.sourceCreatedAt, media.discoveredAt)
                .firstOrNull { it != null && it > 0L } ?: 0L
            // Negative when the candidate is older than the anchor. A time of 0 produces a huge
            // gap, which earns no time points.
            val deltaMs = effectiveTime - center
            // Tokens are matched as substrings of the extracted text plus the file name, both in
            // lower case.
            val text = "${analysis?.extractedText.orEmpty()} ${media.displayName}".lowercase(Locale.ROOT)
            val watermarkText = watermark?.text.orEmpty().lowercase(Locale.ROOT)
            // Counts distinct tokens that occur in the text; repeated occurrences of one token
            // count once.
            fun hits(tokens: List<String>, within: String = text) = tokens.count { within.contains(it) }
            val groupKey = explicitBatchGroupKey(media.displayName)
            // Both files must yield a non-empty key, so two names without a batch pattern are
            // never the same group.
            val sameGroup = groupKey.isNotEmpty() && groupKey == explicitBatchGroupKey(source.displayName)
            val directory = normalizedDirectory(media.relativePath)
            val sameDirectory = directory.isNotEmpty() && directory == normalizedDirectory(source.relativePath)
            val sequence = trailingSequenceNumber(media.displayName)
            val sourceSequence = trailingSequenceNumber(source.displayName)
            // -1 unless both files share a directory and both names end in a sequence; "scan_0041"
            // and "scan_0044" give 3.
            val sequenceDistance = if (sameDirectory && sequence >= 0 && sourceSequence >= 0) abs(sequence - sourceSequence) else -1
            val gpsDistance = geoDistanceMeters(sourceMeta?.latitude, sourceMeta?.longitude, meta?.latitude, meta?.longitude)
            // True when any location token appears in the candidate's lowercased watermark
            // location.
            val watermarkAddressMatch = location.isNotEmpty() && hits(location, watermark?.locationText.orEmpty().lowercase(Locale.ROOT)) > 0
            val labels = analysis?.localVisualLabels.orEmpty().lowercase(Locale.ROOT)
            // A standalone transaction is either a standalone document type or a receipt-like
            // visual label.
            val standalone = analysis?.documentType in STANDALONE_TRANSACTION_TYPES || RECEIPT_VISUAL_HINTS.any { labels.contains(it) }
            // Scores start at 0 and are filled in by the copy below. The watermark time counts as
            // used only when a watermark date exists and there is no positive EXIF time.
            val candidate = RankedAssociationCandidate(
                media = media,
                analysis = analysis,
                effectiveTime = effectiveTime,
                deltaMs = deltaMs,
                evidenceHits = hits(evidence),
                strongEvidenceHits = hits(strong),
                merchantEvidenceHits = hits(merchant),
                locationEvidenceHits = hits(location),
                watermarkSemanticHits = hits(evidence + merchant, watermarkText),
                watermarkAddressMatch = watermarkAddressMatch,
                watermarkTimeUsed = watermark?.dateText.orEmpty().isNotEmpty() && meta?.exifTakenAt.let { it == null || it <= 0L },
                candidateClockTrusted = (meta?.exifTakenAt ?: 0L) > 0L,
                groupKey = groupKey,
                duplicateGroupKey = image?.duplicateGroupKey.orEmpty(),
                timestampWatermarkLikely = image?.timestampWatermarkLikely == true,
                sameGroup = sameGroup,
                sameDirectory = sameDirectory,
                sameCaptureDay = effectiveTime > 0L && startOfLocalDay(effectiveTime) == startOfLocalDay(center),
                sequenceDistance = sequenceDistance,
                gpsDistanceMeters = gpsDistance,
                sameLocation = gpsDistance in 0..SAME_LOCATION_METERS || watermarkAddressMatch,
                latitude = meta?.latitude ?: 0.0,
                longitude = meta?.longitude ?: 0.0,
                localScore = 0,
                rankScore = 0,
                likelyStandaloneTransaction = standalone,
            )
            // Worked case: 5 minutes away, same directory, sequence distance 1, one merchant hit
            // and a standalone receipt give 40+10+15+15-30 = 50.
            val minutes = abs(deltaMs) / 60_000L
            // Evidence hits are capped at 3 (30 points) while the other hits are not, and the
            // final sum is clamped to 0..100.
            val score = (when {
                minutes <= 10L -> 40
                minutes <= 60L -> 30
                minutes <= 360L -> 15
                candidate.sameCaptureDay -> 10
                else -> 0
            } + (if (sameGroup) 25 else 0) + (if (sameDirectory) 10 else 0) + (if (sequenceDistance in 1..3) 15 else 0) +
                (if (candidate.sameLocation) 20 else 0) + 10 * minOf(candidate.evidenceHits, 3) + 20 * candidate.strongEvidenceHits +
                15 * candidate.merchantEvidenceHits + 10 * candidate.locationEvidenceHits + 5 * candidate.watermarkSemanticHits +
                (if (candidate.timestampWatermarkLikely && candidate.watermarkTimeUsed) 5 else 0) - (if (standalone) 30 else 0))
                .coerceIn(0, 100)
            // Score first, then closeness: 50 points at 5 minutes gives 49,995. Minutes are capped
            // at 999, so the tiebreak never outweighs one score point of 1,000.
            return candidate.copy(localScore = score, rankScore = score * 1_000 - minOf(minutes, 999L).toInt())
        }

        // Links whose file can no longer be loaded are dropped; existing links are neither
        // deduplicated nor re-sorted.
        val existingRanked = existing.mapNotNull { link -> mediaDao.getById(link.mediaId)?.let { rank(it) to link } }
        // Sorting happens before distinctBy, so each duplicate group keeps its best-ranked file. A
        // file without a group key is keyed by its id and is never merged.
        val candidates = nearby.filter { media -> existing.none { it.mediaId == media.id } }
            .map { rank(it) }
            .sortedByDescending { it.rankScore }
            .distinctBy { it.duplicateGroupKey.ifEmpty { "media:${it.media.id}" } }
            .take(limit)
        // Existing links come first and then candidates, with rank counted from 1 across both. The
        // time delta is signed, and candidates report relation "OTHER".
        return (existingRanked.map { (candidate, link) -> Triple(candidate, "EXISTING", link.relationType) } +
            candidates.map { Triple(it, "CANDIDATE", "") })
            .mapIndexed { index, (candidate, role, relationType) ->
                CloudAssociationInput(
                    mediaId = candidate.media.id,
                    mediaUid = candidate.media.cloudUid(),
                    role = role,
                    mediaKind = candidate.media.kind.name,
                    localScore = candidate.localScore,
                    localReason = "delta_min=${abs(candidate.deltaMs) / 60_000L};group=${candidate.sameGroup};dir=${candidate.sameDirectory};" +
                        "seq=${candidate.sequenceDistance};gps=${candidate.gpsDistanceMeters};standalone=${candidate.likelyStandaloneTransaction}",
                    textExcerpt = candidate.analysis?.extractedText.orEmpty(),
                    rank = index + 1,
                    timeDeltaSeconds = candidate.deltaMs / 1_000L,
                    sameGroup = candidate.sameGroup,
                    sameDirectory = candidate.sameDirectory,
                    sameCaptureDay = candidate.sameCaptureDay,
                    sequenceDistance = candidate.sequenceDistance,
                    evidenceHits = candidate.evidenceHits,
                    strongEvidenceHits = candidate.strongEvidenceHits,
                    merchantEvidenceHits = candidate.merchantEvidenceHits,
                    locationEvidenceHits = candidate.locationEvidenceHits,
                    candidateDocumentType = candidate.analysis?.documentType?.name ?: DocumentType.UNKNOWN.name,
                    candidateBusinessCategory = candidate.analysis?.businessCategoryCode.orEmpty(),
                    candidateContentType = candidate.analysis?.contentType?.name ?: "UNKNOWN",
                    candidateRelationType = relationType.ifEmpty { "OTHER" },
                    candidateVisualLabels = candidate.analysis?.localVisualLabels.orEmpty(),
                    gpsDistanceMeters = candidate.gpsDistanceMeters,
                    sameLocation = candidate.sameLocation,
                    candidateCloudConfidence = candidate.analysis?.cloudConfidence ?: 0,
                )
            }
    }

    private fun resolveAssociationCenterTime(
        receiptDate: Long,
        primaryText: String,
        exifTakenAt: Long,
        fileCreatedAt: Long,
        sourceCreatedAt: Long,
    ): Long {
        // Fallback order is EXIF time, file creation, source creation, then the current time.
        val fallback = listOf(exifTakenAt, fileCreatedAt, sourceCreatedAt, System.currentTimeMillis())
            .firstOrNull { it > 0L } ?: System.currentTimeMillis()
        if (receiptDate <= 0L) return fallback
        // Uses the device's default time zone, so a receipt date at local midnight counts as
        // date-only.
        val calendarDate = Calendar.getInstance().apply { timeInMillis = receiptDate }
        val hasMeaningfulTime = calendarDate.get(Calendar.HOUR_OF_DAY) != 0 ||
            calendarDate.get(Calendar.MINUTE) != 0
        // Any non-zero hour or minute is taken as a real time of purchase and returned unchanged.
        if (hasMeaningfulTime) return receiptDate

        // Only the first 8000 characters are searched.
        val text = primaryText.take(8000)
        val timeMatch = Regex("").find(text)
        // When the pattern matches, groups 1 and 2 are read as hour and minute and set on the
        // receipt's date, with seconds and milliseconds zeroed.
        if (timeMatch != null) {
            val hour = timeMatch.groupValues[1].toIntOrNull()
            val minute = timeMatch.groupValues[2].toIntOrNull()
            if (hour != null && minute != null) {
                calendarDate.set(Calendar.HOUR_OF_DAY, hour)
                calendarDate.set(Calendar.MINUTE, minute)
                calendarDate.set(Calendar.SECOND, 0)
                calendarDate.set(Calendar.MILLISECOND, 0)
                return calendarDate.timeInMillis
            }
        }

        // Date-only receipt taken on the same day as the photo: use the photo's time.
        val sameDayAsExif = if (exifTakenAt > 0L) {
            SimpleDateFormat("", Locale.US).format(Date(receiptDate)) ==
                SimpleDateFormat("", Locale.US).format(Date(exifTakenAt))
        } else false
        // Otherwise the date-only receipt value, at local midnight, is the anchor.
        if (sameDayAsExif) return exifTakenAt
        return receiptDate
    }

    /**
     * Lowercases each value and collects its pattern matches. Tokens shorter than minLength, stop
     * words and tokens matching the exclusion pattern are dropped, and the first occurrence of
     * each token is kept in order.
     */
    private fun tokenizeAssociationValues(values: Iterable<String>, minLength: Int = 3): List<String> =
        values.flatMap { raw ->
            Regex("")
                .findAll(raw.lowercase(Locale.ROOT))
                .map { it.value.trim(*charArrayOf()) }
                .toList()
        }
            .filter {
                it.length >= minLength &&
                    it !in ASSOCIATION_STOP_WORDS &&
                    !Regex("").matches(it)
            }
            .distinct()

    private fun buildAssociationEvidenceTokens(
        amountMinor: Long,
        project: String,
        customer: String,
        visualLabels: String,
    ): List<String> {
        // For example "Paper|Coffee cup|pos" keeps only "Coffee cup": "Paper" is generic and "pos"
        // is shorter than 4 characters.
        val specificLabels = visualLabels
            .split('|', ',', ';')
            .map { it.trim() }
            .filter { it.length >= 4 && it.lowercase(Locale.ROOT) !in GENERIC_VISUAL_LABELS }
        val values = buildList {
            add(project)
            add(customer)
            add(specificLabels.joinToString(" "))
            // Added only for a positive amount, formatted from minor units divided by 100 in US
            // locale.
            if (amountMinor > 0) add(String.format(Locale.US, "", amountMinor / 100.0))
        }
        // Capped at 24 tokens of at least 4 characters.
        return tokenizeAssociationValues(values, minLength = 4).take(24)
    }

    /**
     * Vendor and merchant tokens of at least 4 characters, minus legal-form and generic shop
     * words, at most 16.
     */
    private fun buildMerchantEvidenceTokens(vendor: String, merchant: String): List<String> =
        tokenizeAssociationValues(listOf(vendor, merchant), minLength = 4)
            .filterNot { it in MERCHANT_STOP_WORDS }
            .take(16)

    /**
     * Collects reference-like values: an invoice number, card last digits, labelled reference
     * numbers and other digit-bearing tokens from the text.
     */
    private fun buildStrongAssociationEvidenceTokens(
        invoiceNumber: String,
        cardLast4: String,
        primaryText: String,
    ): List<String> {
        val values = mutableListOf<String>()
        // The invoice number counts only when it has at least 4 characters after trimming.
        if (invoiceNumber.trim().length >= 4) values.add(invoiceNumber.trim())
        if (Regex("").matches(cardLast4)) values.add(cardLast4)
        val text = primaryText.take(8000)
        // Case-insensitive keyword followed by an optional "#", "no", "number" or ":"; for example
        // "Order #AB1234" adds "AB1234". Values need at least 4 characters.
        Regex(
            """(?i)\b(?:order|invoice|inv|check|confirmation|confirm|serial|s/?n|model|sku|ticket|reference|ref|tracking|po)\s*(?:#|no\.?|number|:)?\s*([A-Z0-9][A-Z0-9._/-]{3,})""",
        )
            .findAll(text)
            .mapNotNullTo(values) { it.groupValues.getOrNull(1)?.takeIf(String::isNotBlank) }
        // Only matches that contain a digit and do not match the exclusion pattern are kept, at
        // most 24.
        Regex("")
            .findAll(text)
            .map { it.value }
            .filter { token -> token.any(Char::isDigit) && !Regex("").matches(token) }
            .take(24)
            .forEach(values::add)
        // After tokenization only tokens with a digit remain, at most 28 of them.
        return tokenizeAssociationValues(values, minLength = 4)
            .filter { token -> token.any(Char::isDigit) }
            .distinct()
            .take(28)
    }

    /**
     * Combines the stored location with up to four address-like matches from the first 8000
     * characters of text.
     */
    private fun buildLocationEvidenceTokens(address: String, primaryText: String): List<String> {
        val values = buildList {
            add(address)
            Regex("")
                .findAll(primaryText.take(8000))
                .take(4)
                .forEach { add(it.value) }
        }
        // Street-type and direction words are removed so that only distinctive place tokens count;
        // at most 24.
        return tokenizeAssociationValues(values, minLength = 4)
            .filterNot { it in LOCATION_STOP_WORDS }
            .take(24)
    }

    private fun explicitBatchGroupKey(displayName: String): String {
        // The extension is removed before matching, so "T7_12345678_01.jpg" and
        // "T7_12345678_02.png" share a key.
        val stem = displayName.substringBeforeLast('.').uppercase(Locale.ROOT)
        return EXPLICIT_BATCH_GROUP
            .find(stem)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
    }

    /**
     * Returns -1 when the stem has no trailing sequence, which rules the file out of the sequence
     * bonus.
     */
    private fun trailingSequenceNumber(displayName: String): Int {
        val stem = displayName.substringBeforeLast('.')
        return TRAILING_SEQUENCE.find(stem)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: -1
    }

    /**
     * Backslashes become slashes and case is folded, so " DCIM\Camera" and "dcim/camera" compare
     * equal.
     */
    private fun normalizedDirectory(relativePath: String): String =
        relativePath
            .trim()
            .replace('\\', '/')
            .trim(*charArrayOf())
            .lowercase(Locale.ROOT)

    private fun formatIsoDate(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMs))

    /**
     * Midnight in the device's default time zone; the capture-day check compares these values for
     * the two times.
     */
    private fun startOfLocalDay(value: Long): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = value
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    private fun journalRowEffectiveTime(row: JournalSourceRow): Long =
        listOf(
            row.contextConfirmedDate,
            row.receiptDate,
            row.pipelineSourceDate,
            row.exifTakenAt,
            row.fileCreatedAt,
            row.fileModifiedAt,
            row.sourceCreatedAt,
            row.discoveredAt,
        ).firstOrNull { it != null && it > 0L } ?: 0L

    // Haversine distance; -1 when a coordinate is missing or out of range.
    private fun geoDistanceMeters(
        lat1: Double?,
        lng1: Double?,
        lat2: Double?,
        lng2: Double?,
    ): Int {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return -1
        if (lat1 !in -90.0..90.0 || lat2 !in -90.0..90.0 ||
            lng1 !in -180.0..180.0 || lng2 !in -180.0..180.0
        ) return -1
        val earthRadiusMeters = 6_371_000.0
        val latitude1 = Math.toRadians(lat1)
        val latitude2 = Math.toRadians(lat2)
        // 0.001 degrees of latitude with equal longitude gives about 111 m, inside the 200 m
        // same-location limit.
        val deltaLatitude = Math.toRadians(lat2 - lat1)
        val deltaLongitude = Math.toRadians(lng2 - lng1)
        val a = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
            cos(latitude1) * cos(latitude2) *
            sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        // The distance in metres is truncated to a whole number.
        return (earthRadiusMeters * c).toInt().coerceAtLeast(0)
    }

    /**
     * Total of normal and historical claims, as a Long for the metrics recorder.
     */
    private fun tasksCountForMetric(normal: Int, historical: Int): Long =
        (normal + historical).toLong()
}
