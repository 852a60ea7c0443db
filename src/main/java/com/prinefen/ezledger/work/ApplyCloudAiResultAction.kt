/*
 * Applies a finished cloud document analysis to a media file, but only if the sign-in state still
 * matches the one the analysis was started under. The repository writes the result, and it also
 * runs a watermark review when the JEV decision was used. The pipeline coordinator then refreshes
 * the file. Signed-in runs with audit logging enabled queue an apply receipt, while pre-login runs
 * record a metric instead. The task is marked done only after every earlier step has succeeded.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.CloudDocumentAnalysis
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.applyCloudAiResult
import com.prinefen.ezledger.data.repository.applyJevWatermarkReview
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.RuntimeMetrics


import kotlinx.coroutines.flow.first

internal class ApplyCloudAiResultAction(
    private val repository: EzLedgerRepository,
    private val app: EzLedgerApplication,
    private val preLoginAi: Boolean,
    private val session: AppAuthSession,
    private val media: MediaFileEntity,
    private val response: CloudDocumentAnalysis,
    private val worker: CloudAiWorker,
    private val pipelineCoordinator: PipelineCoordinator,
    private val runtime: DocumentAiRuntimeConfig,
    private val database: AppDatabase,
    private val taskDao: ProcessingTaskDao,
    private val task: ProcessingTaskEntity,
) {
    /**
     * Each failed check throws IllegalStateException before anything is written, so the result is
     * not applied and the task is not marked done.
     */
    suspend operator fun invoke() {
        val sessionNow = repository.authSession.first()
        val ownerIdNow = app.container.preferences.businessDataOwnerId.first()
        if (preLoginAi) {
            // A pre-login result may only be applied while nobody is signed in and no business owner is set.
            check(!sessionNow.isLoggedIn && ownerIdNow <= 0L) { "ai_apply_prelogin_owner_changed" }
        } else {
            // Compares the account that started the analysis, captured in session, with whoever is
            // signed in now, so a result cannot land in another user's data.
            check(sessionNow.isLoggedIn && sessionNow.user.id == session.user.id) {
                "ai_apply_account_changed"
            }
        }
        // The returned value is kept for the audit receipt queued further down.
        val applied = repository.applyCloudAiResult(media.id, response)
        if (response.jevDecision.used) {
            RuntimeMetrics.record(
                worker.applicationContext,
                "api_jev",
                "USED",
                latencyMs = response.jevDecision.latencyMs,
                message = "model=${response.jevDecision.model};doc=${response.jevDecision.documentType};confidence=${response.jevDecision.documentConfidence}",
            )
            repository.applyJevWatermarkReview(media.id, response.jevDecision)
        }
        pipelineCoordinator.refresh(media.id, "AI_REVIEW_COMPLETE", "cloud AI applied")
        // A signed-in run without audit logging takes neither branch and records nothing here.
        if (!preLoginAi && runtime.auditLogEnabled) {
            AiApplyReceiptQueue.enqueue(
                database = database,
                userId = session.user.id,
                endpoint = runtime.applyResultEndpoint,
                applied = applied,
            )
        } else if (preLoginAi) {
            RuntimeMetrics.record(
                worker.applicationContext,
                "cloud_ai_gate",
                "PRELOGIN_RESULT_APPLIED",
                1L,
                message = "media=${media.id};jev=${response.jevDecision.used};journal=${response.journalHint.confidence}",
            )
        }
        // Marking done comes last so that any exception above leaves the task unfinished; the
        // completion flush follows the write it covers.
        taskDao.markDone(task.id)
        TaskWriteFence.flushCompletion()
    }
}
