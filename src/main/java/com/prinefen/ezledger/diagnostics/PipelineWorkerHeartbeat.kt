package com.prinefen.ezledger.diagnostics

import android.content.Context

// The last sign of life of each pipeline worker: status, media and time, kept in the app's
// preferences.
object PipelineWorkerHeartbeat {
    private const val PREFS = "ezledger_worker_heartbeat"

    fun beat(context: Context, workerName: String, mediaId: Long? = null, status: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("$workerName:status", status)
            .putLong("$workerName:mediaId", mediaId ?: 0L)
            .putLong("$workerName:at", System.currentTimeMillis())
            .apply()
    }
}
