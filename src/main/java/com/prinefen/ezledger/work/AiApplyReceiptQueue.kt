/*
 * enqueue stores one row for each applied analysis, and send later posts the signed-in user's rows
 * and deletes each one the server accepts. The two share state only through table
 * ai_apply_receipt, keyed by userId, so one user's acknowledgements are never sent under another
 * user's token.
 */
package com.prinefen.ezledger.work

import android.content.Context
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.CloudApplyOutcome
import com.prinefen.ezledger.auth.WpDocumentAiApi
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The outbox of apply-result acknowledgements (table ai_apply_receipt): each applied analysis of a
 * signed-in user leaves its acknowledgement, made once with its own ack uid, until the server has
 * accepted it.
 */
internal object AiApplyReceiptQueue {
    /**
     * A blank endpoint stores nothing. The ack uid is fixed into the payload at insert, so every
     * retry of this row sends the same uid.
     */
    suspend fun enqueue(database: AppDatabase, userId: Long, endpoint: String, applied: CloudApplyOutcome) {
        if (endpoint.isBlank()) return
        val ackUid = UUID.randomUUID().toString()
        withContext(Dispatchers.IO) {
            database.openHelper.writableDatabase.execSQL(
                "INSERT INTO ai_apply_receipt (userId, endpoint, ackUid, payload, attempts, lastError, createdAt) VALUES (?, ?, ?, ?, 0, '', ?)",
                arrayOf<Any>(userId, endpoint, ackUid, WpDocumentAiApi.acknowledgementPayload(applied, ackUid), System.currentTimeMillis()),
            )
        }
    }

    /** Posts the waiting acknowledgements of the signed-in user, oldest first; returns how many the server accepted. */
    suspend fun send(context: Context, database: AppDatabase, session: AppAuthSession): Int {
        if (!session.isLoggedIn) return 0
        val db = database.openHelper.writableDatabase
        val waiting = withContext(Dispatchers.IO) {
            db.query("SELECT id, endpoint, payload FROM ai_apply_receipt WHERE userId = ? ORDER BY id", arrayOf<Any>(session.user.id)).use { cursor ->
                buildList { while (cursor.moveToNext()) add(Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2))) }
            }
        }
        var accepted = 0
        // Rows go one at a time in id order. A rejected row stays, with attempts raised and its
        // error cut to 240 characters, and the rows after it are still tried.
        for ((id, endpoint, payload) in waiting) {
            val result = WpDocumentAiApi.acknowledgePayload(context, session.token, endpoint, payload)
            withContext(Dispatchers.IO) {
                if (result.accepted) {
                    db.execSQL("DELETE FROM ai_apply_receipt WHERE id = ?", arrayOf<Any>(id))
                } else {
                    db.execSQL("UPDATE ai_apply_receipt SET attempts = attempts + 1, lastError = ? WHERE id = ?", arrayOf<Any>(result.error.take(240), id))
                }
            }
            if (result.accepted) accepted++
        }
        // For example, with three rows waiting and two accepted, this records ACKNOWLEDGED 2 with
        // detail "waiting=3" and one row is left. An empty outbox records nothing.
        if (waiting.isNotEmpty()) {
            RuntimeMetrics.record(context, "api_cloud_ai", "ACKNOWLEDGED", accepted.toLong(), detail = "waiting=${waiting.size}")
        }
        return accepted
    }
}
