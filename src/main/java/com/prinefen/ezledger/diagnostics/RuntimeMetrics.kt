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
}
