/*
 * Schedules the app's background work through WorkManager, giving each kind of job its own unique
 * work name built from PREFIX. Every call goes through manager(), which on its first use in a
 * process also cancels every name in oldUniqueNames. Most jobs come in up to three forms: enqueueX
 * uses KEEP so a repeat call is dropped while a run is pending or running, continueX uses
 * APPEND_OR_REPLACE with a short delay to chain one more run behind the current one, and
 * forceRestart/restart uses REPLACE to cancel and start over. Most local pipeline enqueues first
 * call enqueuePipelineDrain, which also arms a one-shot watchdog and may start the keep-alive
 * service. Cloud-AI runs are held back until the time stored in a private SharedPreferences file
 * has passed.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.workDataOf
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stateless apart from the one-per-process cancellation flag, so every method can be called from
 * any component that has a Context; WorkManager persists the queued work itself.
 */
object WorkScheduler {
    /**
     * Every current unique name below is PREFIX plus a suffix. If PREFIX changes, new enqueues go
     * under new names while work under the current names keeps its schedule, unless those names
     * are added to oldUniqueNames.
     */
    private const val PREFIX = "ezledger-v03414"
    private const val MIGRATION = "$PREFIX-migration"
    private const val SCAN = "$PREFIX-scan"
    private const val MATERIALIZE = "$PREFIX-materialize"
    private const val CLASSIFY = "$PREFIX-classify"
    private const val OCR = "$PREFIX-ocr"
    private const val DOCUMENT_PARSE = "$PREFIX-document-parse"
    private const val CLOUD_AI = "$PREFIX-cloud-ai"
    /**
     * A separate unique name from CLOUD_AI, so the run scheduled after a pre-login hold never
     * replaces or blocks a CLOUD_AI run, and the two can be cancelled apart.
     */
    private const val CLOUD_AI_AUTH_RESUME = "$PREFIX-cloud-ai-auth-resume"
    private const val AI_APPLY_OUTBOX = "$PREFIX-ai-apply-outbox"
    private const val APP_DATA_SYNC = "$PREFIX-app-data-sync"
    private const val PERIODIC_APP_DATA_SYNC = "$PREFIX-periodic-app-data-sync"
    private const val APP_RUNTIME_LOG = "$PREFIX-app-runtime-log-v2"
    private const val PERIODIC_APP_RUNTIME_LOG = "$PREFIX-periodic-app-runtime-log-v2"
    private const val ACCOUNT_MAP = "$PREFIX-account-map"
    private const val ASSOCIATE = "$PREFIX-associate"
    private const val PIPELINE_DRAIN = "$PREFIX-pipeline-drain-v2"
    private const val PIPELINE_WATCHDOG = "$PREFIX-pipeline-watchdog-v1"
    private const val PERIODIC_PIPELINE_WATCHDOG = "$PREFIX-periodic-pipeline-watchdog-v1"
    private const val JOURNAL_PROJECTION_RECONCILE = "$PREFIX-journal-projection-reconcile-v1"
    private const val LOCATION_RESOLVE = "$PREFIX-location-resolve-v1"
    private const val RECEIPT_SEMANTIC_AUDIT = "$PREFIX-receipt-semantic-audit"
    private const val FILE_DUPLICATE = "$PREFIX-file-duplicate"
    private const val MAINTENANCE = "$PREFIX-maintenance"
    private const val PERIODIC_SCAN = "$PREFIX-periodic-incremental-scan-v2"
    private const val INCREMENTAL_SCAN = "$PREFIX-incremental-scan-v2"
    private const val RECOVERY = "$PREFIX-recovery"
    private const val STORAGE_SAFETY = "$PREFIX-storage-safety"
    private const val EXIF_JOURNAL_BACKFILL = "$PREFIX-exif-journal-backfill-v3"
    private const val FIVE_MIN_SCAN = "$PREFIX-five-minute-import-safety-v1"
    /**
     * Priority given to audit tasks queued by enqueueReceiptDeclassification; it is passed to both
     * the enqueue and the requeue call so the two agree.
     */
    private const val DECLASSIFY_PRIORITY = 60


    /**
     * None of these strings matches a current constant, because they all carry other prefixes.
     * Adding a name here makes manager() cancel work under it on the first call in each process,
     * whether that work is one-time or periodic.
     */
    private val oldUniqueNames: List<String> = listOf(
        "ezledger-v03413-migration",
        "ezledger-v03413-scan",
        "ezledger-v03413-incremental-scan-v2",
        "ezledger-v03413-materialize",
        "ezledger-v03413-classify",
        "ezledger-v03413-ocr",
        "ezledger-v03413-receipt-semantic-audit",
        "ezledger-v03413-document-parse",
        "ezledger-v03413-cloud-ai",
        "ezledger-v03413-app-data-sync",
        "ezledger-v03413-periodic-app-data-sync",
        "ezledger-v03413-account-map",
        "ezledger-v03413-associate",
        "ezledger-v03413-file-duplicate",
        "ezledger-v03413-maintenance",
        "ezledger-v03413-periodic-incremental-scan-v2",
        "ezledger-v03413-recovery",
        "ezledger-v03413-storage-safety",
        "ezledger-v03413-exif-journal-backfill-v3",
        "ezledger-v03413-app-runtime-log-v2",
        "ezledger-v03413-periodic-app-runtime-log-v2",
        "ezledger-v03413-pipeline-drain-v2",
        "ezledger-v03413-pipeline-watchdog-v1",
        "ezledger-v03413-periodic-pipeline-watchdog-v1",
        "ezledger-v03413-journal-projection-reconcile-v1",
        "ezledger-v03413-location-resolve-v1",
        "ezledger-v03413-ai-apply-outbox",
        "ezledger-v03413-ai-apply-outbox-periodic",
        "ezledger-v031-migration",
        "ezledger-v031-scan",
        "ezledger-v031-incremental-scan-v2",
        "ezledger-v031-materialize",
        "ezledger-v031-classify",
        "ezledger-v031-ocr",
        "ezledger-v031-receipt-semantic-audit",
        "ezledger-v031-document-parse",
        "ezledger-v031-cloud-ai",
        "ezledger-v031-app-data-sync",
        "ezledger-v031-periodic-app-data-sync",
        "ezledger-v031-account-map",
        "ezledger-v031-associate",
        "ezledger-v031-file-duplicate",
        "ezledger-v031-maintenance",
        "ezledger-v031-periodic-incremental-scan-v2",
        "ezledger-v031-recovery",
        "ezledger-v031-storage-safety",
        "ezledger-v031-exif-journal-backfill-v3",
        "ezledger-v031-app-runtime-log-v2",
        "ezledger-v031-periodic-app-runtime-log-v2",
        "ezledger-v031-pipeline-drain-v2",
        "ezledger-v031-pipeline-watchdog-v1",
        "ezledger-v031-periodic-pipeline-watchdog-v1",
        "ezledger-v031-journal-projection-reconcile-v1",
        "ezledger-v031-location-resolve-v1",
        "ezledger-v031-ai-apply-outbox",
        "ezledger-v031-ai-apply-outbox-periodic",
        "ezledger-v031-pipeline-drain-v1",
        "ezledger-v030-migration",
        "ezledger-v030-scan",
        "ezledger-v030-incremental-scan-v2",
        "ezledger-v030-materialize",
        "ezledger-v030-classify",
        "ezledger-v030-ocr",
        "ezledger-v030-receipt-semantic-audit",
        "ezledger-v030-document-parse",
        "ezledger-v030-cloud-ai",
        "ezledger-v030-app-data-sync",
        "ezledger-v030-periodic-app-data-sync",
        "ezledger-v030-account-map",
        "ezledger-v030-associate",
        "ezledger-v030-file-duplicate",
        "ezledger-v030-maintenance",
        "ezledger-v030-periodic-incremental-scan-v2",
        "ezledger-v030-recovery",
        "ezledger-v030-storage-safety",
        "ezledger-v030-exif-journal-backfill-v3",
        "ezledger-v030-app-runtime-log-v2",
        "ezledger-v030-periodic-app-runtime-log-v2",
        "ezledger-v020-fix19-materialize",
        "ezledger-v020-fix19-migration",
        "ezledger-v020-fix19-scan",
        "ezledger-v020-fix19-classify",
        "ezledger-v020-fix19-ocr",
        "ezledger-v020-fix19-associate",
        "ezledger-v020-fix19-maintenance",
        "ezledger-v020-fix19-periodic-scan",
        "ezledger-v020-fix19-recovery",
        "ezledger-v020-fix17-materialize",
        "ezledger-v020-fix17-migration",
        "ezledger-v020-fix17-scan",
        "ezledger-v020-fix17-classify",
        "ezledger-v020-fix17-ocr",
        "ezledger-v020-fix17-associate",
        "ezledger-v020-fix17-maintenance",
        "ezledger-v020-fix17-periodic-scan",
        "ezledger-v020-fix17-recovery",
        "ezledger-v020-fix16-materialize",
        "ezledger-v020-fix16-migration",
        "ezledger-v020-fix16-scan",
        "ezledger-v020-fix16-classify",
        "ezledger-v020-fix16-ocr",
        "ezledger-v020-fix16-associate",
        "ezledger-v020-fix16-maintenance",
        "ezledger-v020-fix16-periodic-scan",
        "ezledger-v020-fix16-recovery",
        "ezledger-v020-fix15-materialize",
        "ezledger-v020-fix15-migration",
        "ezledger-v020-fix15-scan",
        "ezledger-v020-fix15-classify",
        "ezledger-v020-fix15-ocr",
        "ezledger-v020-fix15-associate",
        "ezledger-v020-fix15-maintenance",
        "ezledger-v020-fix15-periodic-scan",
        "ezledger-v020-fix15-recovery",
        "ezledger-v020-fix14-materialize",
        "ezledger-v020-fix14-migration",
        "ezledger-v020-fix14-scan",
        "ezledger-v020-fix14-classify",
        "ezledger-v020-fix14-ocr",
        "ezledger-v020-fix14-associate",
        "ezledger-v020-fix14-maintenance",
        "ezledger-v020-fix14-periodic-scan",
        "ezledger-v020-fix14-recovery",
        "ezledger-v020-fix13-migration",
        "ezledger-v020-fix13-scan",
        "ezledger-v020-fix13-classify",
        "ezledger-v020-fix13-ocr",
        "ezledger-v020-fix13-associate",
        "ezledger-v020-fix13-maintenance",
        "ezledger-v020-fix13-periodic-scan",
        "ezledger-v020-fix13-recovery",
        "ezledger-v020-fix5-migration",
        "ezledger-v020-fix5-scan",
        "ezledger-v020-fix5-classify",
        "ezledger-v020-fix5-ocr",
        "ezledger-v020-fix5-associate",
        "ezledger-v020-fix5-maintenance",
        "ezledger-v020-fix5-periodic-scan",
        "ezledger-v020-fix11-migration",
        "ezledger-v020-fix11-scan",
        "ezledger-v020-fix11-classify",
        "ezledger-v020-fix11-ocr",
        "ezledger-v020-fix11-associate",
        "ezledger-v020-fix11-maintenance",
        "ezledger-v020-fix11-periodic-scan",
        "ezledger-v020-fix11-recovery",
        "ezledger-v020-fix5-recovery",
        "ezledger-v020-migration",
        "ezledger-v020-scan",
        "ezledger-v020-classify",
        "ezledger-v020-ocr",
        "ezledger-v020-associate",
        "ezledger-v020-maintenance",
        "ezledger-v020-periodic-scan",
        "ezledger-v020-recovery"
    )

    /**
     * Set by the first manager() call in the process. The cancellation loop over oldUniqueNames
     * runs once per process, not once per enqueue.
     */
    private val legacyCancellationRequested = AtomicBoolean(false)

    /**
     * compareAndSet lets exactly one caller switch the flag from false to true, so two threads
     * calling at the same moment cannot both run the cancellation loop. The loop runs before the
     * instance is returned, so the first enqueue of a process is issued after those cancellations
     * are requested.
     */
    private fun manager(context: Context): WorkManager {
        val workManager = WorkManager.getInstance(context.applicationContext)
        // Old unique work names are cancelled once per process.
        if (legacyCancellationRequested.compareAndSet(false, true)) {
            oldUniqueNames.forEach { workManager.cancelUniqueWork(it) }
        }
        return workManager
    }

    /**
     * Each call starts its own unique chain, and WorkManager does not order runs across different
     * unique names, so the calling order here decides only the order in which requests are
     * submitted. Run order comes from delays and constraints. enqueueRecovery also enqueues the AI
     * apply outbox, and enqueueDocumentParse already calls enqueuePipelineDrain. Under KEEP the
     * later direct enqueuePipelineDrain call adds no second drain, but it does ask the keep-alive
     * service to start again.
     */
    fun enqueueDeferredStartup(context: Context) {
        enqueueLegacyMigration(context)
        enqueueStorageSafety(context)
        cancelMaterialization(context)
        enqueueRecovery(context)
        enqueueDailyMaintenance(context)
        enqueuePeriodicScan(context)
        // Nothing in this object enqueues under FIVE_MIN_SCAN. Startup only clears whatever work
        // under that name is still in WorkManager's store.
        manager(context).cancelUniqueWork(FIVE_MIN_SCAN)
        enqueueFileDuplicateCheck(context)
        enqueueDocumentParse(context)
        enqueuePeriodicAppDataSync(context)
        enqueueAppRuntimeLog(context)
        enqueuePeriodicAppRuntimeLog(context)
        enqueuePipelineDrain(context)
        enqueuePeriodicPipelineWatchdog(context)
    }

    /**
     * With append=false, a call made while a reconcile is pending or running is dropped. With
     * append=true, the new run is chained behind it, or replaces the chain if that chain failed or
     * was cancelled, so a change made during a reconcile still gets one more pass. The first run
     * starts after 1 second.
     */
    fun enqueueJournalProjectionReconcile(context: Context, append: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<JournalProjectionReconcileWorker>()
            .setInitialDelay(1, TimeUnit.SECONDS)
            .build()
        manager(context).enqueueUniqueWork(
            JOURNAL_PROJECTION_RECONCILE,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Works like enqueueJournalProjectionReconcile, under LOCATION_RESOLVE and with a 2-second
     * delay.
     */
    fun enqueueLocationResolve(context: Context, append: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<LocationResolveWorker>()
            .setInitialDelay(2, TimeUnit.SECONDS)
            .build()
        manager(context).enqueueUniqueWork(
            LOCATION_RESOLVE,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    /** Location resolution queued for a media only while its task still holds the lease it was claimed with. */
    suspend fun enqueueLocationResolveIfLeased(context: Context, taskId: Long, mediaId: Long, claimToken: String) {
        // deferOwnership is called with the status "processing", the task id, the claim token and
        // the current time. Its Boolean result is what gates everything after it.
        val held = AppDatabase.getInstance(context).processingTaskDao()
            .deferOwnership("processing", taskId, claimToken, System.currentTimeMillis())
        // If the lease is no longer held, the method returns without recording a metric and
        // without enqueuing any work.
        if (!held) return
        RuntimeMetrics.record(context, "location_resolve", "ENQUEUED", detail = "media=$mediaId;task=$taskId")
        enqueueLocationResolve(context)
    }

    /**
     * A receipt judged no ledger item goes to the receipt semantic audit again, which settles its standing. The
     * caller has no Context: the application context of the process's WorkManager is used.
     */
    suspend fun enqueueReceiptDeclassification(mediaId: Long, reason: String) {
        // Takes the application context from the process-wide WorkManager instance. If WorkManager
        // has not been initialized yet, checkNotNull throws IllegalStateException with the given
        // message before any database call is made.
        val context = checkNotNull(WorkManagerImpl.getInstance()) { "WorkManager is not initialized" }.applicationContext
        val taskDao = AppDatabase.getInstance(context).processingTaskDao()
        val now = System.currentTimeMillis()
        // Both DAO calls use the same media id, the same type RECEIPT_SEMANTIC_AUDIT,
        // DECLASSIFY_PRIORITY and one shared timestamp, so createdAt, updatedAt and the requeue
        // time are equal. The audit worker is enqueued only after both calls and the metric have
        // finished.
        taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, type = TaskType.RECEIPT_SEMANTIC_AUDIT, priority = DECLASSIFY_PRIORITY, createdAt = now, updatedAt = now)))
        taskDao.requeue(mediaId = mediaId, type = TaskType.RECEIPT_SEMANTIC_AUDIT, priority = DECLASSIFY_PRIORITY, now = now)
        RuntimeMetrics.record(context, "receipt_declassification", "ENQUEUED", detail = "media=$mediaId;$reason")
        enqueueReceiptSemanticAudit(context)
    }

    /**
     * The request needs storage that is not low. A retry waits 30 s times the attempt count, so
     * 30, 60 and then 90 s. append works as in enqueueJournalProjectionReconcile.
     */
    fun enqueueStorageSafety(context: Context, append: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<StorageSafetyWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        manager(context).enqueueUniqueWork(
            STORAGE_SAFETY,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Uses KEEP, so a second call while a backfill is pending or running is dropped. The first run
     * waits 2 seconds and needs storage that is not low.
     */
    fun enqueueExifJournalBackfill(context: Context) {
        val request = OneTimeWorkRequestBuilder<ExifJournalBackfillWorker>()
            .setInitialDelay(2, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .build()
        manager(context).enqueueUniqueWork(
            EXIF_JOURNAL_BACKFILL,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Under the same unique name as enqueueExifJournalBackfill, but APPEND_OR_REPLACE queues this
     * run behind one that is still executing instead of dropping it as KEEP would. It waits 1
     * second instead of 2.
     */
    fun continueExifJournalBackfill(context: Context) {
        val request = OneTimeWorkRequestBuilder<ExifJournalBackfillWorker>()
            .setInitialDelay(1, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .build()
        manager(context).enqueueUniqueWork(
            EXIF_JOURNAL_BACKFILL,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }

    /**
     * Posts the waiting apply-result acknowledgements once a network is connected. KEEP leaves a
     * pending send alone; what the server refuses waits for the next send.
     */
    fun enqueueAiApplyOutbox(context: Context) {
        manager(context).enqueueUniqueWork(
            AI_APPLY_OUTBOX,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AiApplyOutboxWorker>()
                .setConstraints(networkConnected())
                .build()
        )
    }

    /**
     * The AI apply outbox is queued before the recovery worker. Recovery uses KEEP, has no
     * constraints and starts after 1 second.
     */
    fun enqueueRecovery(context: Context) {
        enqueueAiApplyOutbox(context)
        manager(context).enqueueUniqueWork(RECOVERY, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<PipelineRecoveryWorker>()
            .setInitialDelay(1, TimeUnit.SECONDS)
            .build()
        )
    }

    /**
     * Has no constraints, so it may run as soon as WorkManager allows. KEEP makes repeat startup
     * calls no-ops while a migration is pending or running. Retries back off linearly from 30 s.
     */
    fun enqueueLegacyMigration(context: Context) {
        manager(context).enqueueUniqueWork(
            MIGRATION,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<LegacyMigrationWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * replaceRunning=true uses REPLACE, which cancels a scan in progress and starts this one.
     * forceFull reaches the worker as the Boolean input "force_full_scan". With the defaults, a
     * call while a scan is pending or running is dropped.
     */
    fun enqueueScan(context: Context, replaceRunning: Boolean = false, forceFull: Boolean = false) {
        manager(context).enqueueUniqueWork(
            SCAN,
            if (replaceRunning) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ScanWorker>()
                .setInputData(workDataOf("force_full_scan" to forceFull))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Sends no input data, so the worker sees no "changed_media_uris" key. APPEND_OR_REPLACE
     * chains the run behind any pending or running incremental scan. Linear backoff gives retries
     * at 15, 30 and then 45 s.
     */
    fun enqueueIncrementalDrain(context: Context) {
        manager(context).enqueueUniqueWork(
            INCREMENTAL_SCAN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<IncrementalScanWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Shares INCREMENTAL_SCAN with enqueueIncrementalDrain, so URI batches and plain drains line
     * up in one chain and do not run side by side.
     */
    fun enqueueIncrementalScan(context: Context, uriTexts: Collection<String>) {
        val concreteUris = uriTexts.asSequence()
            .map(String::trim)
            .filter { it.startsWith("content://") }
            .distinct()
            .take(64)
            .toList()
        // An empty list, including one where every input was filtered out, enqueues nothing, not
        // even a plain drain.
        if (concreteUris.isEmpty()) {
            return
        }
        // The URIs travel as a String array under "changed_media_uris". WorkManager input Data has
        // a size limit, and the 64-item cap keeps each batch bounded.
        manager(context).enqueueUniqueWork(
            INCREMENTAL_SCAN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<IncrementalScanWorker>()
                .setInputData(
                    workDataOf(
                        "changed_media_uris" to concreteUris.toTypedArray()
                    )
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build()
        )
    }

    fun cancelMaterialization(context: Context) {
        // Only cancels pending materialize work; nothing new is scheduled.
        manager(context).cancelUniqueWork(MATERIALIZE)
    }

    /**
     * KEEP means a drain that is pending or running absorbs this call. The keep-alive request and
     * the watchdog enqueue still happen on every call, whether or not a new drain was queued.
     * Retries back off linearly from 15 s.
     */
    fun enqueuePipelineDrain(context: Context, startKeepAlive: Boolean = true) {
        manager(context).enqueueUniqueWork(
            PIPELINE_DRAIN,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PipelineDrainWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build()
        )
        // Pass startKeepAlive=false to queue work without asking for the service. The reason
        // string "enqueue_pipeline" is passed to the service.
        if (startKeepAlive) {
            PipelineKeepAliveService.startIfAllowed(context, "enqueue_pipeline")
        }
        // The watchdog uses KEEP with a 3-minute delay, so a pending watchdog keeps its first
        // timer. It fires about 3 minutes after the first enqueue, not the last.
        enqueuePipelineWatchdog(context)
    }

    fun enqueuePipelineWatchdog(context: Context) {
        manager(context).enqueueUniqueWork(
            PIPELINE_WATCHDOG,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PipelineWatchdogWorker>()
                .setInitialDelay(3, TimeUnit.MINUTES)
                .build()
        )
    }

    /**
     * 15 minutes is WorkManager's minimum period for periodic work. KEEP leaves an existing
     * schedule and its timing unchanged.
     */
    fun enqueuePeriodicPipelineWatchdog(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_PIPELINE_WATCHDOG,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PipelineWatchdogWorker>(15, TimeUnit.MINUTES).build()
        )
    }

    /**
     * Each of the five requests has no constraints and no backoff, unlike the enqueueX variants.
     * Under KEEP, an already pending request keeps its own constraints, and only names with no
     * pending or running work get one of these. No drain or watchdog is started.
     */
    fun kickLocalWorkers(context: Context) {
        val wm = manager(context)
        wm.enqueueUniqueWork(CLASSIFY, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ClassificationWorker>().build())
        wm.enqueueUniqueWork(OCR, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<OcrWorker>().build())
        wm.enqueueUniqueWork(DOCUMENT_PARSE, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<DocumentParseWorker>().build())
        wm.enqueueUniqueWork(RECEIPT_SEMANTIC_AUDIT, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ReceiptSemanticAuditWorker>().build())
        wm.enqueueUniqueWork(ASSOCIATE, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<AssociationWorker>().build())
    }

    fun enqueueQaLocalAssociation(context: Context) {
        throw IllegalStateException("QA-only association replay in a production build")
    }

    /**
     * REPLACE cancels any running or pending work under all six names, including the drain, and
     * enqueues unconstrained runs. Unlike enqueuePipelineDrain, this starts no keep-alive service
     * and no watchdog.
     */
    fun forceRestartLocalPipeline(context: Context) {
        val wm = manager(context)
        wm.enqueueUniqueWork(CLASSIFY, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<ClassificationWorker>().build())
        wm.enqueueUniqueWork(OCR, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<OcrWorker>().build())
        wm.enqueueUniqueWork(DOCUMENT_PARSE, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<DocumentParseWorker>().build())
        wm.enqueueUniqueWork(RECEIPT_SEMANTIC_AUDIT, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<ReceiptSemanticAuditWorker>().build())
        wm.enqueueUniqueWork(ASSOCIATE, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<AssociationWorker>().build())
        wm.enqueueUniqueWork(PIPELINE_DRAIN, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<PipelineDrainWorker>().build())
    }

    /**
     * This and the next three methods return the Operation from enqueueUniqueWork, so a caller can
     * wait on its result to learn when the replacement has been recorded.
     */
    fun forceRestartClassification(context: Context): Operation = manager(context).enqueueUniqueWork(
        CLASSIFY,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<ClassificationWorker>().build()
    )

    fun forceRestartOcr(context: Context): Operation = manager(context).enqueueUniqueWork(
        OCR,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<OcrWorker>().build()
    )

    fun forceRestartDocumentParse(context: Context): Operation = manager(context).enqueueUniqueWork(
        DOCUMENT_PARSE,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<DocumentParseWorker>().build()
    )

    fun forceRestartAssociation(context: Context): Operation = manager(context).enqueueUniqueWork(
        ASSOCIATE,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequestBuilder<AssociationWorker>().build()
    )

    /**
     * Maps a display label to each unique name. linkedMapOf keeps this order when the map is
     * iterated. The 14 entries leave out the periodic names and several one-time names such as
     * MIGRATION and STORAGE_SAFETY. The label "JOURNAL_RECONCILE" differs from the constant it
     * names.
     */
    fun diagnosticUniqueWorkNames(): Map<String, String> = linkedMapOf(
        "PIPELINE_DRAIN" to PIPELINE_DRAIN,
        "PIPELINE_WATCHDOG" to PIPELINE_WATCHDOG,
        "JOURNAL_RECONCILE" to JOURNAL_PROJECTION_RECONCILE,
        "LOCATION_RESOLVE" to LOCATION_RESOLVE,
        "CLASSIFY" to CLASSIFY,
        "OCR" to OCR,
        "DOCUMENT_PARSE" to DOCUMENT_PARSE,
        "RECEIPT_SEMANTIC_AUDIT" to RECEIPT_SEMANTIC_AUDIT,
        "ASSOCIATE" to ASSOCIATE,
        "CLOUD_AI" to CLOUD_AI,
        "RECOVERY" to RECOVERY,
        "SCAN" to SCAN,
        "INCREMENTAL_SCAN" to INCREMENTAL_SCAN,
        "APP_RUNTIME_LOG" to APP_RUNTIME_LOG
    )

    /**
     * The drain is enqueued before the classification request, so the drain, its watchdog and the
     * keep-alive request are set up even when KEEP drops this classification run.
     */
    fun enqueueClassification(context: Context) {
        // Same drain-first order as in enqueueOcr, enqueueReceiptSemanticAudit,
        // enqueueDocumentParse, enqueueAccountingMapping and enqueueAssociation.
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ClassificationWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }


    /**
     * APPEND_OR_REPLACE puts a new run behind the current one even while that one is still
     * executing, and replaces the chain instead if the last run failed or was cancelled, so a
     * failure does not block later runs. The 250 ms delay counts from when the previous run
     * finishes. Unlike enqueueClassification, it calls no drain.
     */
    fun continueClassification(context: Context) {
        manager(context).enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<ClassificationWorker>()
                .setInitialDelay(250, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same pattern as enqueueClassification, under the OCR name with OcrWorker.
     */
    fun enqueueOcr(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OcrWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }


    /**
     * Same chaining rule and 250 ms delay as continueClassification, applied to the OCR chain.
     */
    fun continueOcr(context: Context) {
        manager(context).enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<OcrWorker>()
                .setInitialDelay(250, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same pattern as enqueueClassification, under RECEIPT_SEMANTIC_AUDIT. It has no continue
     * variant here, so a call made while an audit is running is dropped by KEEP.
     */
    fun enqueueReceiptSemanticAudit(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            RECEIPT_SEMANTIC_AUDIT,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ReceiptSemanticAuditWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same pattern as enqueueClassification, under DOCUMENT_PARSE; enqueueDeferredStartup also
     * calls it.
     */
    fun enqueueDocumentParse(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DocumentParseWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }


    /**
     * Same chaining rule and 250 ms delay as continueClassification, applied to the document-parse
     * chain.
     */
    fun continueDocumentParse(context: Context) {
        manager(context).enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<DocumentParseWorker>()
                .setInitialDelay(250, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Cancels both the immediate run and one waiting for a pre-login hold to end, so neither
     * starts afterwards.
     */
    fun cancelCloudAi(context: Context) {
        manager(context).cancelUniqueWork(CLOUD_AI)
        manager(context).cancelUniqueWork(CLOUD_AI_AUTH_RESUME)
    }

    /**
     * Cancels only the run scheduled after a hold, and leaves CLOUD_AI work in place.
     */
    fun cancelCloudAiAuthResume(context: Context) {
        manager(context).cancelUniqueWork(CLOUD_AI_AUTH_RESUME)
    }

    fun enqueueCloudAi(context: Context) {
        enqueueCloudAiWork(context, ExistingWorkPolicy.KEEP)
    }

    /**
     * REPLACE cancels a running or pending CLOUD_AI run. During a hold, though, it only
     * reschedules the run for after the hold and leaves any existing CLOUD_AI work alone.
     */
    fun restartCloudAi(context: Context) {
        enqueueCloudAiWork(context, ExistingWorkPolicy.REPLACE)
    }

    /**
     * Same chaining rule as continueClassification, applied to the cloud-AI chain.
     */
    fun continueCloudAi(context: Context) {
        enqueueCloudAiWork(context, ExistingWorkPolicy.APPEND_OR_REPLACE, delayMs = 250L)
    }

    /**
     * While a pre-login hold lasts, the run waits for its end under CLOUD_AI_AUTH_RESUME instead.
     * The worker waits for a connected network; retries back off exponentially from 30 s.
     */
    private fun enqueueCloudAiWork(context: Context, policy: ExistingWorkPolicy, delayMs: Long = 0L) {
        // Read on every call, so a hold written to preferences takes effect on the next enqueue
        // without a restart.
        val holdUntil = preLoginAiHoldUntil(context)
        // When a hold is in force, the requested policy and delayMs are ignored and only the run
        // for after the hold is scheduled. The method returns before touching CLOUD_AI.
        if (holdUntil > System.currentTimeMillis()) {
            scheduleCloudAiAfterAuthHold(context, holdUntil)
            return
        }
        manager(context).enqueueUniqueWork(
            CLOUD_AI,
            policy,
            OneTimeWorkRequestBuilder<CloudAiWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }


    /**
     * Reads a private SharedPreferences file. A missing key gives 0, which is never later than the
     * current time, so no hold applies.
     */
    private fun preLoginAiHoldUntil(context: Context): Long {
        return context.getSharedPreferences("ezledger_prelogin_ai_gate", Context.MODE_PRIVATE)
            .getLong("auth_hold_until", 0L)
    }

    /**
     * Public, so a caller that sets a hold can schedule the resume directly. It does not check the
     * hold itself; it trusts the holdUntil it is given.
     */
    fun scheduleCloudAiAfterAuthHold(context: Context, holdUntil: Long) {
        // For example, holdUntil = now + 5000 gives a 5000 ms delay, while a hold that ended 2 s
        // ago gives -2000, raised to 1000 ms. The run therefore waits at least 1 second.
        val delay = (holdUntil - System.currentTimeMillis()).coerceAtLeast(1_000L)
        // REPLACE means only the latest scheduled resume survives. A second hold moves the start
        // to its own end, even if that is earlier than the first.
        manager(context).enqueueUniqueWork(
            CLOUD_AI_AUTH_RESUME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CloudAiWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * The sync waits for a network. KEEP leaves a sync that is pending or running alone; the
     * worker continues itself while items remain.
     */
    fun enqueueAppDataSync(context: Context) {
        manager(context).enqueueUniqueWork(
            APP_DATA_SYNC,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AppDataSyncWorker>()
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same chaining rule as continueClassification, applied to the data-sync chain, after 1 second.
     */
    fun continueAppDataSync(context: Context) {
        manager(context).enqueueUniqueWork(
            APP_DATA_SYNC,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<AppDataSyncWorker>()
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(networkConnected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Catches what changed while no import ran. KEEP leaves an existing schedule untouched.
     */
    fun enqueuePeriodicAppDataSync(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_APP_DATA_SYNC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AppDataSyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(networkConnected())
                .build()
        )
    }

    /**
     * The start-up log. KEEP drops it while another log is pending or running.
     */
    fun enqueueAppRuntimeLog(context: Context) {
        enqueueRuntimeLog(context, ExistingWorkPolicy.KEEP, 0L, "STARTUP")
    }

    /**
     * APPEND_OR_REPLACE chains a forced log behind a pending one, so its reason is never dropped.
     */
    fun enqueueForcedAppRuntimeLog(context: Context, delaySeconds: Long = 90L, forceReason: String = "FORCED_EVENT") {
        enqueueRuntimeLog(context, ExistingWorkPolicy.APPEND_OR_REPLACE, delaySeconds, forceReason)
    }

    /**
     * Chains behind any pending log under APP_RUNTIME_LOG, as forced logs do, with the reason
     * "POST_LOGIN" and a default delay of 3 seconds.
     */
    fun enqueuePostLoginRuntimeLog(context: Context, delaySeconds: Long = 3L) {
        enqueueRuntimeLog(context, ExistingWorkPolicy.APPEND_OR_REPLACE, delaySeconds, "POST_LOGIN")
    }

    /**
     * The startup, forced and post-login logs all share APP_RUNTIME_LOG, so they take turns in one
     * chain. The periodic log uses its own name and does not interact with them. The reason
     * reaches the worker under AppRuntimeLogWorker.REASON.
     */
    private fun enqueueRuntimeLog(context: Context, policy: ExistingWorkPolicy, delaySeconds: Long, reason: String) {
        manager(context).enqueueUniqueWork(
            APP_RUNTIME_LOG,
            policy,
            OneTimeWorkRequestBuilder<AppRuntimeLogWorker>()
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setInputData(workDataOf(AppRuntimeLogWorker.REASON to reason))
                .setConstraints(networkConnected())
                .build()
        )
    }

    /**
     * The first run waits a day, because each deferred startup already sends a log.
     */
    fun enqueuePeriodicAppRuntimeLog(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_APP_RUNTIME_LOG,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AppRuntimeLogWorker>(24, TimeUnit.HOURS)
                .setInitialDelay(24, TimeUnit.HOURS)
                .setInputData(workDataOf(AppRuntimeLogWorker.REASON to "PERIODIC"))
                .setConstraints(networkConnected())
                .build()
        )
    }

    /**
     * Builds a new Constraints object on each call that requires any connected network; no metered
     * or unmetered distinction is made.
     */
    private fun networkConnected(): Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Drain first, then a KEEP mapping request with no constraints. Retries back off linearly from
     * 30 s.
     */
    fun enqueueAccountingMapping(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            ACCOUNT_MAP,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AccountingMappingWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same shape as enqueueAccountingMapping, under ASSOCIATE; kickLocalWorkers and the
     * force-restart methods use the same name.
     */
    fun enqueueAssociation(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AssociationWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }


    /**
     * Same chaining rule as continueClassification, but with a 300 ms delay and no storage
     * constraint.
     */
    fun continueAssociation(context: Context) {
        manager(context).enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<AssociationWorker>()
                .setInitialDelay(300, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * APPEND_OR_REPLACE means every call, including each startup, adds another run to the chain
     * instead of being dropped. Each run waits 3 seconds after it becomes eligible and needs both
     * battery and storage not low.
     */
    fun enqueueFileDuplicateCheck(context: Context) {
        manager(context).enqueueUniqueWork(
            FILE_DUPLICATE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<FileDuplicateWorker>()
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Repeats IncrementalScanWorker every 15 minutes with no input data, and so with no
     * "changed_media_uris". The first run waits 15 minutes, so startup does not scan at once. This
     * schedule uses its own name and does not join the INCREMENTAL_SCAN chain.
     */
    fun enqueuePeriodicScan(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_SCAN,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<IncrementalScanWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .build()
        )
    }

    /**
     * Runs about once a day, first after 24 hours, whether or not a network is available, but only
     * when the battery is not low. KEEP means repeat startup calls do not push the schedule back.
     */
    fun enqueueDailyMaintenance(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            MAINTENANCE,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MaintenanceWorker>(24, TimeUnit.HOURS)
                .setInitialDelay(24, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build()
        )
    }
}
