/*
 * Fetches the server-approved rule configuration with an HTTP GET, hands it to EzLedgerRuleConfig
 * to install, and reports the outcome as a SyncResult. sync runs on the IO dispatcher and builds
 * its request against endpoint(). It reads the body from either the input or the error stream. It
 * then checks the HTTP status, the JSON shape, the success flag and the required fields in that
 * order, returning a coded failure at the first check that fails. Success is judged only after
 * installServerApproved runs, by rereading the current config and its load status.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object RuleConfigSyncApi {
    private const val APP_USERS_ENDPOINT =
        "https://ledger-host.example/wp-json/ledger/v1/app-users"

    /**
     * Outcome of one sync: code holds the failure reason, "OK" after an install, or
     * NO_ACTIVE_CONFIG, which counts as success with nothing installed.
     */
    data class SyncResult(
        val success: Boolean,
        val changed: Boolean = false,
        val code: String = "",
        val configVersion: String = "",
        val sha256: String = "",
        val rollback: Boolean = false
    )

    // The rule config route sits next to the app-users route.
    internal fun endpoint(): String =
        ApiBase.resolve(APP_USERS_ENDPOINT).trimEnd('/').removeSuffix("/app-users") + "/app-rule-config"

    suspend fun sync(context: Context, token: String): SyncResult = withContext(Dispatchers.IO) {
        val connection = URL(endpoint()).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 20000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // With a blank token no auth headers are sent, but the request still goes out.
        if (token.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-PrineFen-App-Session", token)
        }
        connection.setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
        AppDeviceHeaders.apply(context, connection)
        try {
            val status = connection.responseCode
            // errorStream can be null, and the null-safe chain turns that into an empty string.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) return@withContext SyncResult(false, code = "HTTP_$status")
            val json = runCatching { JSONObject(raw) }.getOrNull()
                ?: return@withContext SyncResult(false, code = "INVALID_JSON")
            // A missing success key defaults to true, so only an explicit false rejects the
            // response.
            if (!json.optBoolean("success", true)) {
                return@withContext SyncResult(false, code = json.optString("code", "SERVER_REJECTED"))
            }
            if (json.optString("code") == "NO_ACTIVE_CONFIG") {
                return@withContext SyncResult(true, code = "NO_ACTIVE_CONFIG")
            }
            val version = json.optString("config_version")
            val sha256 = json.optString("sha256")
            val rollback = json.optBoolean("rollback", false)
            val configJson = json.optString("config_json")
            // All three fields must be non-blank; for example, a reply with a version and sha256
            // but an empty config_json yields INCOMPLETE_CONFIG and never reaches the installer.
            if (version.isBlank() || sha256.isBlank() || configJson.isBlank()) {
                return@withContext SyncResult(false, code = "INCOMPLETE_CONFIG")
            }
            val changed = EzLedgerRuleConfig.installServerApproved(
                context,
                configJson,
                version,
                sha256,
                rollback
            )
            // changed alone is not trusted: success also needs the active version to equal the
            // served one and the load status to report no error, so an install that leaves another
            // version active is reported as INSTALL_REJECTED.
            val installed = EzLedgerRuleConfig.current().configVersion == version &&
                EzLedgerRuleConfig.loadStatus().error.isBlank()
            SyncResult(
                installed,
                changed,
                if (installed) "OK" else "INSTALL_REJECTED",
                version,
                sha256,
                rollback
            )
        } finally {
            // This runs on every return from the try block, including the early coded failures.
            connection.disconnect()
        }
    }
}
