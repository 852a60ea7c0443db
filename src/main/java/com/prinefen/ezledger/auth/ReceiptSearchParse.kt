/*
 * sends a free-form receipt search to a remote parsing endpoint on the IO dispatcher and maps the
 * json reply into a [ReceiptSearchCriteria]. the body is built first, then the connection and its
 * headers are set up, the body is written and the status decides between throwing and extracting
 * fields. the connection is released in a finally block on every path.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object WpReceiptSearchAiApi {

    /**
     * parse the user's free-form receipt search into structured criteria.
     *
     * calls the endpoint parse-receipt-search with the raw `query` text plus locale,
     * time zone and the current time. when the response wraps its result in a
     * `criteria` object that object is read, otherwise the top-level json is used.
     *
     * a non-2xx response surfaces as a [CloudAiHttpException].
     */
    suspend fun parse(
        query: String,
        localeTag: String,
        timeZoneId: String,
        nowIso: String,
        token: String,
        context: Context,
    ): ReceiptSearchCriteria = withContext(Dispatchers.IO) {
        val url = ApiBase.resolve("https://receipts.example/wp-json/app/v1/ai/parse-receipt-search")
        // each text field is cut to a fixed length before sending, e.g. a 1000-character query
        // goes out as its first 800 characters, while originalQuery in the result keeps the full
        // text.
        val body = JSONObject()
            .put("query", query.take(800))
            .put("locale", localeTag.take(40))
            .put("time_zone", timeZoneId.take(80))
            .put("now", nowIso.take(40))
            .put("scope", "RECEIPT_ONLY")
            .put("source_version", "0.3.6.5")
            .put("app_version", "1.30-FIELDQA")

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 6000
            readTimeout = 12000
            // redirects are not followed, so a 3xx reply falls outside 200..299 and is raised as a
            // CloudAiHttpException.
            instanceFollowRedirects = false
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // a non-blank token goes out both as a bearer header and as a session header; a blank
            // one marks the call as prelogin instead.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-PrineFen-App-Session", token)
            } else {
                setRequestProperty("X-PrineFen-Prelogin", "1")
                setRequestProperty("X-PrineFen-Prelogin-Mode", "semantic_receipt_search")
            }
            setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
            // every request property must be set before outputStream connects below, because
            // HttpURLConnection rejects header changes once connected.
            AppDeviceHeaders.apply(context, this)
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // errorStream may be null and the body may be empty or not json, so parsing falls back
            // to an empty JSONObject and the error path still has something to read.
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                // only a plain number of seconds is parsed; a missing header or any other form
                // gives 0.
                val retryAfter = connection.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L
                throw CloudAiHttpException(
                    statusCode = status,
                    retryAfterSeconds = retryAfter,
                    backendMessage = json.optString("message").ifBlank { "Semantic search request failed (HTTP $status)" },
                )
            }
            val criteria = json.optJSONObject("criteria") ?: json
            fun textOf(key: String) = criteria.optString(key).trim()
            // a number or numeric string becomes a Double, e.g. 12.5 or "12.5" gives 12.5, while a
            // missing key or non-numeric text gives null.
            fun amountOf(key: String) = criteria.opt(key)?.toString()?.toDoubleOrNull()
            return@withContext ReceiptSearchCriteria(
                originalQuery = query,
                vendor = textOf("vendor"),
                keywords = textOf("keywords"),
                fromDate = textOf("from_date"),
                toDate = textOf("to_date"),
                minAmount = amountOf("min_amount"),
                maxAmount = amountOf("max_amount"),
                paymentMethod = textOf("payment_method"),
                explanation = textOf("explanation"),
                parser = "AI",
            )
        } finally {
            connection.disconnect()
        }
    }
}
