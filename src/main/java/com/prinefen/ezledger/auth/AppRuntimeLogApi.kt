/*
 * Posts runtime log JSON to a server over HttpURLConnection and turns the reply into a
 * SubmitResult. Both entry points share one private post call. submit sends the payload as given,
 * with the session token. submitDevice first builds a scrubbed copy through deviceSafePayload and
 * sends it with no token and with prelogin headers. Scrubbing walks the JSON tree recursively
 * through scrubObject and scrubArray, redacting values under listed keys and passing other strings
 * to RuntimePrivacySanitizer.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.diagnostics.RuntimePrivacySanitizer
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AppRuntimeLogApi {
    /**
     * The -1 defaults on the disk fields mean the reply carried no such value; success is false
     * for any non-2xx status.
     */
    data class SubmitResult(
        val success: Boolean,
        val httpStatus: Int = 0,
        val code: String = "",
        val message: String = "",
        val serverDiskFreeBytes: Long = -1L,
        val serverDiskTotalBytes: Long = -1L,
        val serverDiskUsedPercent: Double = -1.0,
        val ruleCorrectionAck: List<String> = emptyList(),
        val activeRuleConfigVersion: String = "",
        val activeRuleConfigSha256: String = "",
        val adminIndexed: Boolean = false,
        val adminIndexCode: String = ""
    )

    /**
     * Trailing slashes are trimmed first, so a base ending in /v1/app-users/ loses its last
     * segment and becomes one ending in /v1.
     */
    private fun apiRoot(): String {
        return ApiBase.resolve("https://ledger-service.example/wp-json/ledger/v1/app-users").trimEnd('/').removeSuffix("/app-users")
    }

    internal fun endpoint(): String {
        return "${apiRoot()}/app-runtime-log"
    }

    internal fun deviceEndpoint(): String {
        return "${apiRoot()}/app-runtime-log/device"
    }

    suspend fun submit(context: Context, token: String, payload: JSONObject): SubmitResult = withContext(Dispatchers.IO) {
        return@withContext post(
            context = context,
            url = endpoint(),
            payload = payload,
            token = token,
            deviceScoped = false
        )
    }

    suspend fun submitDevice(context: Context, payload: JSONObject): SubmitResult = withContext(Dispatchers.IO) {
        return@withContext post(
            context = context,
            url = deviceEndpoint(),
            payload = deviceSafePayload(payload),
            token = "",
            deviceScoped = true
        )
    }

    private fun post(
        context: Context,
        url: String,
        payload: JSONObject,
        token: String,
        deviceScoped: Boolean
    ): SubmitResult {
        // Each call opens its own connection, and the finally block disconnects it.
        val connection = (URL(url).openConnection() as HttpURLConnection)

        connection.requestMethod = "POST"
        connection.connectTimeout = 12_000
        connection.readTimeout = 25_000
        connection.doOutput = true
        connection.useCaches = false
        // Redirects are not followed, so a 3xx reply counts as a non-2xx status and yields success
        // false.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
        connection.setRequestProperty("X-EzLedger-Runtime-Schema", payload.optString("schema_version"))
        // optString gives an empty header value when the key is missing; the report uid is capped
        // at 80 characters.
        connection.setRequestProperty("X-EzLedger-Report-Uid", payload.optString("report_uid").take(80))
        // A blank token skips both auth headers, which is how submitDevice sends no account
        // credential.
        if (token.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-PrineFen-App-Session", token)
        }
        if (deviceScoped) {
            connection.setRequestProperty("X-PrineFen-Prelogin", "1")
            connection.setRequestProperty("X-PrineFen-Runtime-Mode", "device_scoped")
        }
        AppDeviceHeaders.apply(context, connection)

        return try {
            connection.outputStream.use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            // errorStream can be null; the safe call then leaves raw empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()

            // An empty or non-JSON body leaves json null, so a 204 with no body still reports
            // success true with empty fields.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            val success = if (statusCode in 200..299) {
                // A 2xx reply whose body says "success": false is still reported as a failure.
                json?.optBoolean("success", true) ?: true
            } else {
                false
            }

            // message is capped at 240 characters, and blank entries in the ack array are dropped.
            SubmitResult(
                success = success,
                httpStatus = statusCode,
                code = json?.optString("code").orEmpty(),
                message = json?.optString("message").orEmpty().take(240),
                serverDiskFreeBytes = json?.optJSONObject("server_disk")?.optLong("free_bytes", -1L) ?: -1L,
                serverDiskTotalBytes = json?.optJSONObject("server_disk")?.optLong("total_bytes", -1L) ?: -1L,
                serverDiskUsedPercent = json?.optJSONObject("server_disk")?.optDouble("used_percent", -1.0) ?: -1.0,
                ruleCorrectionAck = json?.optJSONArray("rule_corrections_ack")?.let { array ->
                    (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
                }.orEmpty(),
                activeRuleConfigVersion = json?.optString("active_rule_config_version").orEmpty(),
                activeRuleConfigSha256 = json?.optString("active_rule_config_sha256").orEmpty(),
                adminIndexed = json?.optBoolean("admin_indexed") ?: false,
                adminIndexCode = json?.optString("admin_index_code").orEmpty()
            )
        } finally {
            // There is no catch, so I/O exceptions reach the caller after the connection is
            // closed.
            connection.disconnect()
        }
    }

    private fun deviceSafePayload(payload: JSONObject): JSONObject {
        // Re-parsing the text gives a deep copy, so the caller's payload is never changed; text
        // that fails to parse falls back to an empty object.
        val safe = runCatching { JSONObject(payload.toString()) }.getOrElse { JSONObject() }
        safe.remove("rule_corrections")
        safe.remove("classification_feedback_recent")
        safe.remove("file_change_audit")
        scrubObject(safe)
        // The contract marker is added after scrubbing, so the sanitizer never alters it.
        safe.put("device_upload_contract", "AGGREGATE_RUNTIME_NO_ACCOUNT_TOKEN")
        // The flags are set only when a collection object is already present.
        safe.optJSONObject("collection")
            ?.put("device_scoped_upload", true)
            ?.put("account_token_attached", false)
        return safe
    }

    private fun scrubObject(obj: JSONObject) {
        // Keys are copied into a list first, so that put calls made during the loop do not disturb
        // the iteration.
        val keys = obj.keys().asSequence().toList()
        keys.forEach { key ->
            // Sensitive keys are redacted whatever their value type.
            if (key.lowercase() in SENSITIVE_KEYS) {
                // The key is lowercased, so "Access_Token" matches, but the match is exact, so
                // "user_token" does not.
                obj.put(key, "<redacted>")
                return@forEach
            }
            // Numbers, booleans and JSON null pass through unchanged.
            when (val value = obj.opt(key)) {
                is JSONObject -> scrubObject(value)
                is org.json.JSONArray -> scrubArray(value)
                is String -> obj.put(key, RuntimePrivacySanitizer.sanitize(value, DEVICE_STRING_LIMIT))
            }
        }
    }

    private fun scrubArray(array: org.json.JSONArray) {
        // Array items have no key, so only strings and nested objects are cleaned here; items are
        // replaced in place by index.
        for (index in 0 until array.length()) {
            when (val item = array.opt(index)) {
                is JSONObject -> scrubObject(item)
                is org.json.JSONArray -> scrubArray(item)
                is String -> array.put(index, RuntimePrivacySanitizer.sanitize(item, DEVICE_STRING_LIMIT))
            }
        }
    }

    /**
     * All entries are lowercase because they are compared against the lowercased key.
     */
    private val SENSITIVE_KEYS = setOf(
        "token", "access_token", "refresh_token", "authorization", "password", "secret",
        "api_key", "apikey", "session_token", "content_uri", "file_uri", "absolute_path",
        "local_path", "filename", "file_name", "ocr_text", "raw_text", "raw_ocr_text"
    )

    /**
     * Passed to the sanitizer with each string in the device payload.
     */
    private const val DEVICE_STRING_LIMIT = 1_200
}
