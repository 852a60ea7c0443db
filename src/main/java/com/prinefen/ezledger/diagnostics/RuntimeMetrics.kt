package com.prinefen.ezledger.diagnostics

import android.content.Context

// Local counters of runtime events: per "capability:phase" the number of events, the summed
// duration (or count) and the last detail, kept in the app's preferences.
object RuntimeMetrics {
    private const val PREFS = "ezledger_runtime_metrics"

    @Synchronized
    fun record(
        context: Context,
        capability: String,
        phase: String,
        durationMs: Long = 0L,
        detail: String = "",
        message: String = "",
        latencyMs: Int = 0,
    ) {
        val key = "$capability:$phase"
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("$key:count", prefs.getLong("$key:count", 0L) + 1)
            .putLong("$key:total", prefs.getLong("$key:total", 0L) + durationMs + latencyMs)
            .putString("$key:last", RuntimePrivacySanitizer.sanitize(detail.ifEmpty { message }, maxLength = 240))
            .putLong("$key:at", System.currentTimeMillis())
            .apply()
    }

    /** One "capability:phase": how often it happened, the summed duration (or count), the last detail and when. */
    data class Entry(val capability: String, val phase: String, val count: Long, val total: Long, val last: String, val at: Long)

    /** What has been recorded, latest first. */
    @Synchronized
    fun entries(context: Context): List<Entry> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.all.keys.filter { it.endsWith(":count") }.map { it.removeSuffix(":count") }.map { key ->
            Entry(
                key.substringBefore(':'), key.substringAfter(':'), prefs.getLong("$key:count", 0L),
                prefs.getLong("$key:total", 0L), prefs.getString("$key:last", "").orEmpty(), prefs.getLong("$key:at", 0L),
            )
        }.sortedByDescending { it.at }
    }
}
