/*
 * Fetches runtime configuration JSON from the server and turns it into typed settings for logging,
 * import auth, local data policy, data sync, report email and document AI. Each public suspend
 * getter runs on the IO dispatcher, returns its own cached value while it is under ten minutes old
 * and no refresh is forced, and otherwise issues a GET through getJson and stores the parsed
 * result with its load time. Responses for the app_runtime slug also carry background notification
 * texts, which are kept in memory and written to shared preferences so initialize can restore them
 * on the next start. clearCache drops every timed cache but keeps those texts.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object WpRuntimeConfigApi {
    /**
     * Set by initialize; while null, notification texts from the server are kept in memory only
     * and not persisted.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Each config kind has a value and a load-time pair; a null value with time 0 means nothing is
     * cached, so the next call fetches.
     */
    @Volatile private var cachedReportEmail: ReportEmailRuntimeConfig? = null
    @Volatile private var cachedReportEmailAt: Long = 0L
    @Volatile private var cachedDocumentAi: DocumentAiRuntimeConfig? = null
    @Volatile private var cachedDocumentAiAt: Long = 0L
    @Volatile private var cachedLocalPolicy: AppLocalDataRuntimePolicy? = null
    @Volatile private var cachedLocalPolicyAt: Long = 0L
    @Volatile private var cachedAppDataSync: AppDataSyncRuntimeConfig? = null
    @Volatile private var cachedAppDataSyncAt: Long = 0L
    @Volatile private var cachedRuntimeLogging: AppRuntimeLoggingConfig? = null
    @Volatile private var cachedRuntimeLoggingAt: Long = 0L
    @Volatile private var cachedImportAuth: AppImportAuthRuntimeConfig? = null
    @Volatile private var cachedImportAuthAt: Long = 0L
    /**
     * Starts as defaults rather than null, so cachedBackgroundNotifications() has a value before
     * initialize or any fetch.
     */
    @Volatile private var cachedBackgroundNotifications = AppBackgroundNotificationRuntimeConfig()
    /**
     * 10 × 60,000 = 600,000 ms, the lifetime shared by every timed cache below.
     */
    private const val CACHE_TTL_MS = 10 * 60_000L

    /**
     * Keeps the application context, not the caller's, and restores the notification texts saved
     * by cacheBackgroundNotifications, applying the same blank fallback and 80/160 character caps
     * used when they were written.
     */
    fun initialize(context: Context) {
        val safeContext = context.applicationContext
        appContext = safeContext
        val defaults = AppBackgroundNotificationRuntimeConfig()
        val prefs = safeContext.getSharedPreferences("ezledger_runtime_text", Context.MODE_PRIVATE)
        // getString can return null, so orEmpty lets ifBlank swap in the default for missing, null
        // and blank values alike.
        val title = prefs.getString("background_title", defaults.title).orEmpty()
            .ifBlank { defaults.title }
            .take(80)
        val local = prefs.getString("background_local", defaults.localMessage).orEmpty()
            .ifBlank { defaults.localMessage }
            .take(160)
        val server = prefs.getString("background_server_ai", defaults.serverAiMessage).orEmpty()
            .ifBlank { defaults.serverAiMessage }
            .take(160)
        cachedBackgroundNotifications = AppBackgroundNotificationRuntimeConfig(title, local, server)
    }

    /**
     * Trailing slashes are trimmed first so that removeSuffix can match; with the literal URL
     * unchanged by resolve, the root ends at /ledger/v1 and callers append paths such as
     * /api-config.
     */
    private fun apiRoot(): String =
        ApiBase.resolve("https://ledger.example/wp-json/ledger/v1/app-users").trimEnd('/').removeSuffix("/app-users")

    /**
     * Sends no session token, so the request carries no auth headers; a missing app_logging
     * section yields all defaults.
     */
    suspend fun runtimeLogging(forceRefresh: Boolean = false): AppRuntimeLoggingConfig = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // return@withContext leaves the IO block early with the cached value; forceRefresh skips
        // the cache but still overwrites it afterwards.
        cachedRuntimeLogging?.takeIf { !forceRefresh && now - cachedRuntimeLoggingAt < CACHE_TTL_MS }?.let { return@withContext it }

        val root = getJson("${apiRoot()}/api-config?api_slug=app_runtime", "")
        // Every app_runtime response also refreshes the background notification texts as a side
        // effect.
        cacheBackgroundNotifications(root)
        val item = root.optJSONObject("app_logging") ?: JSONObject()
        // Server values are clamped, e.g. max_entries 50 becomes 100 and 9000 becomes 5000,
        // retention_days 0 becomes 1 and 400 becomes 180.
        val config = AppRuntimeLoggingConfig(
            enabled = item.optBoolean("enabled", true),
            level = item.optString("level", "info"),
            remoteEnabled = item.optBoolean("remote_enabled", false),
            remoteAuthRequired = item.optBoolean("remote_auth_required", true),
            remoteEndpoint = item.optString("remote_endpoint"),
            maxEntries = item.optInt("max_entries", 800).coerceIn(100, 5000),
            retentionDays = item.optInt("retention_days", 30).coerceIn(1, 180),
        )
        cachedRuntimeLogging = config
        // The timestamp is taken before the request, so the ten minutes count from when the call
        // began.
        cachedRuntimeLoggingAt = now
        config
    }

    /**
     * Reads the import_auth section of the app_ai slug without a token; a generation of 0 or below
     * is raised to 1.
     */
    suspend fun importAuthPolicy(forceRefresh: Boolean = false): AppImportAuthRuntimeConfig =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            cachedImportAuth?.takeIf { !forceRefresh && now - cachedImportAuthAt < CACHE_TTL_MS }
                ?.let { return@withContext it }

            val root = getJson("${apiRoot()}/api-config?api_slug=app_ai", "")
            val item = root.optJSONObject("import_auth") ?: JSONObject()
            val config = AppImportAuthRuntimeConfig(
                enabled = item.optBoolean("enabled", true),
                authRequired = item.optBoolean("auth_required", true),
                inviteCodeRequired = item.optBoolean("invite_code_required", true),
                redeemEndpoint = item.optString("redeem_endpoint"),
                generation = item.optLong("generation", 1L).coerceAtLeast(1L),
            )
            cachedImportAuth = config
            cachedImportAuthAt = now
            config
        }

    /**
     * Also called by reportEmail, whose cached value is checked against this policy's generation.
     */
    suspend fun appLocalDataPolicy(forceRefresh: Boolean = false): AppLocalDataRuntimePolicy = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        cachedLocalPolicy?.takeIf { !forceRefresh && now - cachedLocalPolicyAt < CACHE_TTL_MS }?.let { return@withContext it }

        val root = getJson("${apiRoot()}/api-config?api_slug=app_runtime", "")
        cacheBackgroundNotifications(root)
        val local = root.optJSONObject("app_local_data") ?: JSONObject()
        val backup = local.optJSONObject("backup") ?: JSONObject()
        // schedule_days is kept within 0..365, and loadedAt records the time this fetch started.
        val policy = AppLocalDataRuntimePolicy(
            requireOtpForSensitiveData = local.optBoolean("require_otp_for_sensitive_data", true),
            invoiceImageStorage = local.optString("invoice_image_storage", "local_only").lowercase(Locale.ROOT),
            jevPolicyMaxAgeSeconds = local.optLong("jev_policy_max_age_seconds", 24L * 60L * 60L),
            localBackup = AppLocalBackupPolicy(
                enabled = backup.optBoolean("enabled", false),
                scheduleDays = backup.optInt("schedule_days", 0).coerceIn(0, 365),
                autoBackup = backup.optBoolean("auto_backup", false),
                autoRestore = backup.optBoolean("auto_restore", false),
                autoStrategy = backup.optString("auto_strategy", "disabled").lowercase(Locale.ROOT),
            ),
            policyGeneration = local.optLong("policy_generation", 1L).coerceAtLeast(1L),
            loadedAt = now,
            enforcedByServer = local.optBoolean("enforced_by_server", true),
        )
        cachedLocalPolicy = policy
        cachedLocalPolicyAt = now
        policy
    }

    suspend fun appDataSync(token: String, forceRefresh: Boolean = false): AppDataSyncRuntimeConfig = withContext(Dispatchers.IO) {
        // A blank token returns default settings without a request and without touching the cache.
        if (token.isBlank()) return@withContext AppDataSyncRuntimeConfig()
        val now = System.currentTimeMillis()
        cachedAppDataSync?.takeIf { !forceRefresh && now - cachedAppDataSyncAt < CACHE_TTL_MS }
            ?.let { return@withContext it }

        val root = getJson("${apiRoot()}/api-config?api_slug=app_runtime", token)
        cacheBackgroundNotifications(root)
        val item = root.optJSONObject("app_data_sync") ?: JSONObject()
        // Entries are trimmed, uppercased and blanks dropped; the set folds duplicates, so ["
        // pdf", "PDF", ""] becomes {"PDF"}.
        val types = buildSet {
            val array = item.optJSONArray("selected_types")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val value = array.optString(i).trim().uppercase(Locale.ROOT)
                    if (value.isNotBlank()) add(value)
                }
            }
        }
        // Default limits are 100 × 1024 × 1024 = 104,857,600 bytes per file and 300 MiB of
        // storage; zero or negative values become 1.
        val config = AppDataSyncRuntimeConfig(
            enabled = item.optBoolean("enabled", false),
            selectedTypes = types,
            uploadEndpoint = item.optString("upload_endpoint"),
            maxFileBytes = item.optLong("max_file_bytes", 100L * 1024L * 1024L).coerceAtLeast(1L),
            maxStorageBytes = item.optLong("max_storage_bytes", 300L * 1024L * 1024L).coerceAtLeast(1L),
            silentBackground = item.optBoolean("silent_background", true),
            generation = item.optLong("generation", 1L).coerceAtLeast(1L),
        )
        cachedAppDataSync = config
        cachedAppDataSyncAt = now
        config
    }

    suspend fun reportEmail(token: String, forceRefresh: Boolean = false): ReportEmailRuntimeConfig = withContext(Dispatchers.IO) {
        val sessionToken = token.trim()
        // Without a token the result is disabled and not ready but still points at the default
        // endpoints under the API root; no request is made.
        if (sessionToken.isBlank()) {
            return@withContext ReportEmailRuntimeConfig(
                remoteEnabled = false,
                endpoint = "${apiRoot()}/ledger-reports/email",
                statusEndpoint = "${apiRoot()}/ledger-reports/email-status",
                ready = false,
            )
        }

        // The policy is loaded first, possibly over the network with forceRefresh passed through,
        // because a cached report config is reused only when its generation is at least the
        // policy's, e.g. cached 2 against policy 3 forces a refetch.
        val policy = appLocalDataPolicy(forceRefresh)
        val now = System.currentTimeMillis()
        cachedReportEmail?.takeIf { !forceRefresh && now - cachedReportEmailAt < CACHE_TTL_MS }
            ?.takeIf { it.generation >= policy.policyGeneration }
            ?.let { return@withContext it }

        val root = getJson("${apiRoot()}/app-users/report-email/config", sessionToken)
        // When the server omits policy_generation, the local policy's generation is stored, so the
        // cached value passes the generation check next time.
        val generation = root.optLong("policy_generation", policy.policyGeneration).coerceAtLeast(1L)
        // Blank endpoint fields fall back to the same default paths used for the no-token result.
        val config = ReportEmailRuntimeConfig(
            remoteEnabled = root.optBoolean("remote_endpoint_enabled", false),
            endpoint = root.optString("endpoint").ifBlank { "${apiRoot()}/ledger-reports/email" },
            statusEndpoint = root.optString("status_endpoint").ifBlank { "${apiRoot()}/ledger-reports/email-status" },
            ready = root.optBoolean("ready", false),
            generation = generation,
            loadedAt = now,
            enforcedByServer = root.optBoolean("enforced_by_server", false),
        )
        cachedReportEmail = config
        cachedReportEmailAt = now
        config
    }

    suspend fun documentAi(
        token: String,
        forceRefresh: Boolean = false,
        allowPreLogin: Boolean = false
    ): DocumentAiRuntimeConfig {
        return withContext(Dispatchers.IO) {
            // With a blank token and allowPreLogin false this throws IllegalArgumentException
            // before any cache lookup or request.
            require(token.isNotBlank() || allowPreLogin) { "App login required" }
            val now = System.currentTimeMillis()
            cachedDocumentAi?.takeIf { !forceRefresh && now - cachedDocumentAiAt < CACHE_TTL_MS }
                ?.let { return@withContext it }

            // With allowPreLogin, any fetch failure, network or non-2xx, is replaced by this
            // built-in document_ai section, which is then parsed and cached for the full lifetime
            // like a server reply; without it the failure propagates.
            val root = runCatching { getJson("${apiRoot()}/api-config?api_slug=app_ai", token) }
                .getOrElse { failure ->
                    if (!allowPreLogin) throw failure
                    // Fallback configuration used when the pre-login fetch fails.
                    JSONObject().put("document_ai", JSONObject()
                        .put("enabled", true)
                        .put("endpoint", "${apiRoot()}/ai/analyze-document")
                        .put("apply_result_endpoint", "")
                        .put("jev_enabled", true)
                        .put("jev_health_status", "prelogin_unknown")
                        .put("selected_api_slug", "prelogin_broker")
                        .put("selected_api_name", "WordPress AI Broker")
                        .put("provider", "server_selected")
                        .put("model", "")
                        .put("payload_mode", "local_metadata_only")
                        .put("raw_source_in_ai_request", false)
                        .put("vision_escalation_enabled", false)
                        .put("vision_max_bytes", 665600)
                        .put("schema_version", "ezledger.ai.document.v14")
                        .put("audit_log_enabled", false)
                        .put("auth_mode", "prelogin_optional")
                        .put("local_first", true))
                }
            // item may be null; historical review settings are looked up at the root first, then
            // inside document_ai, else an empty object gives defaults.
            val item = root.optJSONObject("document_ai")
            val historical = root.optJSONObject("historical_receipt_review")
                ?: item?.optJSONObject("historical_receipt_review")
                ?: JSONObject()
            // When document_ai is absent, root cloud_ai_enabled decides enabled and the other
            // fields take their literal defaults; model falls back from model to model_version to
            // selected_model; vision_max_bytes is kept within 131072..1048576.
            val config = DocumentAiRuntimeConfig(
                enabled = item?.optBoolean("enabled") ?: root.optBoolean("cloud_ai_enabled", false),
                endpoint = item?.optString("endpoint").orEmpty(),
                applyResultEndpoint = item?.optString("apply_result_endpoint").orEmpty(),
                jevEnabled = item?.optBoolean("jev_enabled", false) ?: false,
                jevHealthStatus = item?.optString("jev_health_status", "unknown") ?: "unknown",
                selectedApiSlug = item?.optString("selected_api_slug").orEmpty(),
                selectedApiName = item?.optString("selected_api_name").orEmpty(),
                provider = item?.optString("provider").orEmpty(),
                model = item?.optString("model").orEmpty().ifBlank { item?.optString("model_version").orEmpty() }.ifBlank { item?.optString("selected_model").orEmpty() },
                payloadMode = item?.optString("payload_mode", "local_metadata_only") ?: "local_metadata_only",
                rawSourceInAiRequest = item?.optBoolean("raw_source_in_ai_request", false) ?: false,
                visionEscalationEnabled = item?.optBoolean("vision_escalation_enabled", false) ?: false,
                visionMaxBytes = (item?.optInt("vision_max_bytes", 665600) ?: 665600).coerceIn(131072, 1048576),
                schemaVersion = item?.optString("schema_version", "ezledger.ai.document.v14") ?: "ezledger.ai.document.v14",
                auditLogEnabled = item?.optBoolean("audit_log_enabled", true) ?: true,
                authMode = item?.optString("auth_mode", "app_session") ?: "app_session",
                localFirst = item?.optBoolean("local_first", true) ?: true,
                historicalReview = HistoricalReviewRuntimeConfig(
                    enabled = historical.optBoolean("enabled", false),
                    generation = historical.optLong("generation", 0L).coerceAtLeast(0L),
                    aiReady = historical.optBoolean("ai_ready", false),
                    scope = historical.optString("scope"),
                    pipelineVersion = historical.optInt("pipeline_version", 1).coerceAtLeast(1),
                )
            )
            cachedDocumentAi = config
            cachedDocumentAiAt = now
            config
        }
    }

    /**
     * Returns the last known texts from initialize, a server reply or the defaults; never null.
     */
    fun cachedBackgroundNotifications(): AppBackgroundNotificationRuntimeConfig = cachedBackgroundNotifications
    private fun cacheBackgroundNotifications(root: JSONObject) {
        // A reply without this section leaves the current texts and stored preferences untouched.
        val item = root.optJSONObject("app_background_notifications") ?: return
        val defaults = AppBackgroundNotificationRuntimeConfig()
        // Each field is trimmed, blank ones take the default, and lengths are capped at 80
        // characters for the title and 160 for the messages, matching initialize.
        val configured = AppBackgroundNotificationRuntimeConfig(
            title = item.optString("title").trim().ifBlank { defaults.title }.take(80),
            localMessage = item.optString("local_message").trim().ifBlank { defaults.localMessage }.take(160),
            serverAiMessage = item.optString("server_ai_message").trim().ifBlank { defaults.serverAiMessage }.take(160),
        )
        cachedBackgroundNotifications = configured
        // apply writes asynchronously; with no context from initialize the write is skipped and
        // only memory is updated.
        appContext?.getSharedPreferences("ezledger_runtime_text", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("background_title", configured.title)
            ?.putString("background_local", configured.localMessage)
            ?.putString("background_server_ai", configured.serverAiMessage)
            ?.apply()
    }

    /**
     * Blocking GET called only from the IO blocks above; it returns the parsed body on 2xx and
     * throws otherwise.
     */
    private fun getJson(endpoint: String, sessionToken: String): JSONObject {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 25_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // A non-blank token is sent both as a Bearer Authorization header and in the app
            // session header.
            if (sessionToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("X-PrineFen-App-Session", sessionToken)
            }
            setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
        }
        // The finally block disconnects after both a normal return and a thrown error.
        return try {
            val status = connection.responseCode
            // For non-2xx statuses the error stream is read instead, and it may be null, which
            // leaves the body empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object becomes an empty object, so a 2xx reply with bad
            // JSON makes callers fall back to defaults.
            val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            // error throws IllegalStateException with the server message, then data.message, then
            // e.g. "Runtime config failed (HTTP 503)".
            if (status !in 200..299) {
                val message = json.optString("message").ifBlank {
                    json.optJSONObject("data")?.optString("message").orEmpty()
                }.ifBlank { "Runtime config failed (HTTP $status)" }
                error(message)
            }
            json
        } finally { connection.disconnect() }
    }

    /**
     * Resets only the timed caches; the background texts and the saved context stay, so
     * notifications keep their last known wording.
     */
    fun clearCache() {
        cachedReportEmail = null
        cachedReportEmailAt = 0L
        cachedDocumentAi = null
        cachedDocumentAiAt = 0L
        cachedLocalPolicy = null
        cachedLocalPolicyAt = 0L
        cachedAppDataSync = null
        cachedAppDataSyncAt = 0L
        cachedRuntimeLogging = null
        cachedRuntimeLoggingAt = 0L
        cachedImportAuth = null
        cachedImportAuthAt = 0L
    }
}
