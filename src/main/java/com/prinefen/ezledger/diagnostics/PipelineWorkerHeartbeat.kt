package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskLeaseLostException
import com.prinefen.ezledger.data.local.TaskWriteFence

// The last sign of life of each pipeline worker: status, media and time, kept in the app's
// preferences. The watchdog reads it to tell a stalled lease from one whose worker is still busy.
object PipelineWorkerHeartbeat {
    private const val PREFS = "ezledger_worker_heartbeat"

    data class Beat(val at: Long, val status: String)

    fun beat(context: Context, workerName: String, mediaId: Long? = null, status: String) {
        prefs(context).edit()
            .putString("$workerName:status", status)
            .putLong("$workerName:mediaId", mediaId ?: 0L)
            .putLong("$workerName:at", System.currentTimeMillis())
            .apply()
    }

    fun last(context: Context, workerName: String): Beat? {
        val prefs = prefs(context)
        val at = prefs.getLong("$workerName:at", 0L)
        return if (at > 0L) Beat(at, prefs.getString("$workerName:status", "").orEmpty()) else null
    }

    // Beats for the stage, then ends the caller's fenced block (TaskLeaseLostException) unless its
    // claim on the task is still held.
    suspend fun requireLeased(context: Context, workerName: String, stage: String, mediaId: Long, taskId: Long) {
        beat(context, workerName, mediaId, stage)
        val token = TaskWriteFence.token(taskId)
        val held = AppDatabase.getInstance(context).processingTaskDao()
            .deferOwnership("processing", taskId, token, System.currentTimeMillis())
        if (!held) throw TaskLeaseLostException(taskId)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
