/*
 * The run is a chain of gates: fetch the config, check it allows sending for this session, build
 * and post the log payload, and only when signed in and accepted go on to the diagnostics snapshot
 * and the rule-config check. The work states are read once and feed both the log's work_states and
 * the snapshot's pending count. Each return gives success, and a failure leaves only a
 * RuntimeMetrics record behind.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppDiagnosticsApi
import com.prinefen.ezledger.auth.AppDiagnosticsSnapshot
import com.prinefen.ezledger.auth.AppRuntimeLogApi
import com.prinefen.ezledger.auth.RuleConfigSyncApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the runtime log: what RuntimeMetrics recorded, within what the server's runtime-logging
 * config allows, under the session or, where the config needs none, device-scoped. Signed in, the
 * diagnostics snapshot follows, and a rule config the log's answer names that is not the installed
 * one is fetched and installed.
 */
class AppRuntimeLogWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        val session = repository.authSession.first()
        // Like the data sync, a failed config fetch or send ends the run as success; the next
        // start-up or period sends again.
        val config = runCatching { WpRuntimeConfigApi.runtimeLogging() }.getOrElse {
            RuntimeMetrics.record(applicationContext, "app_runtime_log", "WP_CONFIG_UNAVAILABLE", detail = it.javaClass.simpleName)
            return Result.success()
        }
        // Logging off, remote sending off, or auth required while signed out each end the run with
        // nothing sent and no metric recorded.
        if (!config.enabled || !config.remoteEnabled || (config.remoteAuthRequired && !session.isLoggedIn)) return Result.success()
        val reason = inputData.getString(REASON).orEmpty().ifBlank { "SCHEDULED" }
        val now = System.currentTimeMillis()
        // Entries older than retentionDays are dropped, then the first maxEntries are kept in the
        // order RuntimeMetrics returns them. For example, retentionDays 7 keeps entries at most
        // 604,800,000 ms old.
        val entries = RuntimeMetrics.entries(applicationContext)
            .filter { now - it.at <= config.retentionDays * DAY_MS }
            .take(config.maxEntries)
        val workManager = WorkManager.getInstance(applicationContext)
        // Read off this worker's thread, which WorkManager may need to answer.
        val states = withContext(Dispatchers.IO) {
            // The keys come from diagnosticUniqueWorkNames. Each value is the state of the last
            // WorkInfo for that unique name, or null when there is none, which the payload writes
            // as "NONE".
            WorkScheduler.diagnosticUniqueWorkNames().mapValues { (_, name) -> workManager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state }
        }
        val payload = JSONObject()
            .put("schema_version", "ezledger.runtime-log.v2")
            .put("report_uid", UUID.randomUUID().toString())
            .put("reason", reason)
            .put("level", config.level)
            .put("app_version", "1.30-FIELDQA")
            .put("recorded_at", now)
            .put("rule_config_version", EzLedgerRuleConfig.current().configVersion)
            .put("collection", JSONObject().put("entries", entries.size).put("max_entries", config.maxEntries).put("retention_days", config.retentionDays))
            .put("metrics", JSONArray(entries.map {
                JSONObject().put("capability", it.capability).put("phase", it.phase).put("count", it.count)
                    .put("total", it.total).put("last", it.last).put("at", it.at)
            }))
            .put("work_states", JSONObject(states.mapValues { it.value?.name ?: "NONE" }))
        // When signed in this posts with the session token, otherwise it posts device-scoped. A
        // thrown exception records SEND_FAILED, while a rejection returned by the server is
        // recorded as REJECTED with "reason;code" below.
        val result = runCatching {
            if (session.isLoggedIn) AppRuntimeLogApi.submit(applicationContext, session.token, payload)
            else AppRuntimeLogApi.submitDevice(applicationContext, payload)
        }.getOrElse {
            RuntimeMetrics.record(applicationContext, "app_runtime_log", "SEND_FAILED", detail = it.javaClass.simpleName)
            return Result.success()
        }
        RuntimeMetrics.record(applicationContext, "app_runtime_log", if (result.success) "SENT" else "REJECTED", detail = "$reason;${result.code}")
        // Rejected or signed-out runs stop here, so the snapshot and the rule sync need both an
        // accepted log and a token.
        if (!result.success || !session.isLoggedIn) return Result.success()

        val mediaDao = repository.database.mediaDao()
        // Media stored under the app's private files directory are recognised by this URI prefix
        // for the materialized count and byte total.
        val privateUriPrefix = "file://${applicationContext.filesDir.absolutePath}"
        // Only the latest SCAN session is counted; with no scan session, physicalScanCount is 0.
        val lastScan = repository.database.scanSessionDao().observeLatest("SCAN").first()
        val snapshot = AppDiagnosticsSnapshot(
            eventType = reason,
            physicalScanCount = lastScan?.let { mediaDao.countSeenInScan(it.id) } ?: 0,
            localIndexCount = mediaDao.countIndexedForDiagnostics(),
            importedCount = mediaDao.countImportedForDiagnostics(),
            receiptCount = repository.database.receiptDao().observeImportedRecognizedCountBetween(0L, Long.MAX_VALUE).first(),
            duplicateCount = mediaDao.countDuplicateMarkedForDiagnostics(),
            // The background work of the diagnostic names that has not finished.
            pendingTaskCount = states.values.count { it != null && !it.isFinished },
            generatedSourceRows = mediaDao.generatedSourceCount(),
            privateMaterializedCount = mediaDao.countByUriPrefix(privateUriPrefix),
            privateMaterializedBytes = mediaDao.sumBytesByUriPrefix(privateUriPrefix),
            // The public backup and the row migration of earlier versions are not part of this build.
            legacyPublicBackupPresent = false,
            legacyDeletedEntries = 0,
            legacyRowsMigratedLastRun = 0,
            legacyRowsPurgedLastRun = 0,
            recordedAt = now,
        )
        // A failed snapshot only records SEND_FAILED, and the rule check below still runs.
        if (!AppDiagnosticsApi.submit(session.token, snapshot, applicationContext)) {
            RuntimeMetrics.record(applicationContext, "app_diagnostics", "SEND_FAILED", detail = reason)
        }
        val activeRules = result.activeRuleConfigVersion
        // Sync runs only when the server names a non-blank version that differs from the installed
        // one. The metric detail is the sync's code or, if the sync threw, the exception's class
        // name.
        if (activeRules.isNotBlank() && activeRules != EzLedgerRuleConfig.current().configVersion) {
            val sync = runCatching { RuleConfigSyncApi.sync(applicationContext, session.token) }
            RuntimeMetrics.record(applicationContext, "rule_config", "SYNC", detail = sync.getOrNull()?.code ?: sync.exceptionOrNull()?.javaClass?.simpleName.orEmpty())
        }
        return Result.success()
    }

    companion object {
        /**
         * The input-data key for the run reason; an absent or blank value reads as "SCHEDULED".
         */
        const val REASON = "reason"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, used to turn retentionDays into an age limit.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
