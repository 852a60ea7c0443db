package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppDiagnosticsApi {
    /**
     * A blank token returns false with no network call. Errors while building the URL or opening
     * the connection reach the caller, because they happen before the try block.
     */
    suspend fun submit(token: String, snapshot: AppDiagnosticsSnapshot, context: Context): Boolean = withContext(Dispatchers.IO) {
        if (token.isBlank()) return@withContext false
        val connection = (URL(endpoint()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 20_000
            doOutput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-PrineFen-App-Session", token)
            setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
            AppDeviceHeaders.apply(context, this)
        }
        try {
            // The event type is cut to its first 40 characters. The remaining counters are copied
            // from the snapshot unchanged.
            val payload = JSONObject()
                .put("event_type", snapshot.eventType.take(40))
                .put("app_version", "1.30-FIELDQA")
                .put("app_version_code", BuildConfig.VERSION_CODE)
                .put("physical_scan_count", snapshot.physicalScanCount)
                .put("local_index_count", snapshot.localIndexCount)
                .put("imported_count", snapshot.importedCount)
                .put("receipt_count", snapshot.receiptCount)
                .put("duplicate_count", snapshot.duplicateCount)
                .put("pending_task_count", snapshot.pendingTaskCount)
                .put("generated_source_rows", snapshot.generatedSourceRows)
                .put("private_materialized_count", snapshot.privateMaterializedCount)
                .put("private_materialized_bytes", snapshot.privateMaterializedBytes)
                .put("legacy_public_backup_present", snapshot.legacyPublicBackupPresent)
                .put("legacy_deleted_entries", snapshot.legacyDeletedEntries)
                .put("legacy_rows_migrated_last_run", snapshot.legacyRowsMigratedLastRun)
                .put("legacy_rows_purged_last_run", snapshot.legacyRowsPurgedLastRun)
                .put("recorded_at", snapshot.recordedAt)
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Any non-2xx status means failure, and the response body is never read.
            if (code !in 200..299) return@withContext false
            val body = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or unparseable response body still counts as success.
            body.isBlank() || runCatching { JSONObject(body).optBoolean("success", true) }.getOrDefault(true)
        } catch (_: Throwable) {
            // Any failure while writing the request or reading the response turns into false.
            false
        } finally {
            // Runs on every path once the connection exists, including the early return for a
            // non-2xx status.
            connection.disconnect()
        }
    }

    // The diagnostics route sits next to the app-users route, like the other auth APIs.
    private fun endpoint(): String =
        ApiBase.resolve(BuildConfig.APP_USER_API_BASE).trimEnd('/').removeSuffix("/app-users") + "/app-diagnostics"
}
