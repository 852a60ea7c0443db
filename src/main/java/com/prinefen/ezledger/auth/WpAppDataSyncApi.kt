/*
 * Uploads one local file and its descriptive form fields as a multipart POST, then turns the JSON
 * reply into an AppDataSyncUploadResult. A blank token or a non-HTTPS endpoint is rejected first.
 * Next FixedLengthMultipart prepares the source from the URI text within maxBytes, and a null
 * source ends the call. The prepared source and the connection are both released in finally, after
 * the response is read or a failure is caught.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object WpAppDataSyncApi {
    suspend fun upload(
        context: Context,
        token: String,
        endpoint: String,
        mediaUid: String,
        fileType: String,
        displayName: String,
        mimeType: String,
        uriText: String,
        sourceUpdatedAt: Long,
        metadataJson: String,
        maxBytes: Long
    ): AppDataSyncUploadResult = withContext(Dispatchers.IO) {
        // Checked before any I/O, so no connection is opened for these cases.
        if (token.isBlank() || !endpoint.startsWith("https://", ignoreCase = true)) {
            return@withContext AppDataSyncUploadResult(false)
        }
        val source = FixedLengthMultipart.prepareSource(context, uriText, maxBytes)
            ?: return@withContext AppDataSyncUploadResult(false)
        // The timestamp makes the boundary differ between calls; the same value goes into the
        // Content-Type header and to the multipart writer below.
        val boundary = "----EZLedgerSync${System.currentTimeMillis()}"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 120_000
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-PrineFen-App-Session", token)
            setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
            AppDeviceHeaders.apply(context, this)
        }
        try {
            // metadata_json is cut to its first 100,000 characters, and the file part reuses
            // displayName and mimeType as its name and content type.
            FixedLengthMultipart.upload(
                connection = connection,
                boundary = boundary,
                fields = listOf(
                    "media_uid" to mediaUid,
                    "file_type" to fileType,
                    "display_name" to displayName,
                    "mime_type" to mimeType,
                    "source_updated_at" to sourceUpdatedAt.toString(),
                    "metadata_json" to metadataJson.take(100_000)
                ),
                fileField = "source_file",
                fileName = displayName,
                contentType = mimeType,
                source = source
            )
            val status = connection.responseCode
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            // An empty or unparsable body becomes an empty object, so the defaults apply: success
            // true, cached false, syncId 0 and an empty sha256.
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // Success needs a 2xx status and no explicit success=false; for example, a 200 with
            // {"success":false} fails, while a 200 with an empty body succeeds.
            AppDataSyncUploadResult(
                (status in 200..299) && json.optBoolean("success", true),
                cached = json.optBoolean("cached", false),
                syncId = json.optLong("sync_id", 0L),
                sha256 = json.optString("sha256")
            )
        } catch (e: Throwable) {
            // Any Throwable from writing or reading collapses to a plain failure that carries no
            // detail.
            AppDataSyncUploadResult(false)
        } finally {
            // Cleanup runs on every path once the source is prepared, including the catch.
            source.cleanup()
            connection.disconnect()
        }
    }
}
