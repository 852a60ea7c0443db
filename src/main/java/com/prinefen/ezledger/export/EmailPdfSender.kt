package com.prinefen.ezledger.export

import org.json.JSONObject

/** Reads the report e-mail endpoint's answers. */
internal object EmailPdfSender {
    /** The server's own text ("message", or "data.message") of an answer or a refusal; blank when the body carries none. */
    fun serverMessage(body: String): String {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return ""
        return json.optString("message").ifBlank { json.optJSONObject("data")?.optString("message").orEmpty() }.trim()
    }
}
