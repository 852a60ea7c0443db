package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.WpAppDataSyncApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.repository.resolveMaterialType
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlinx.coroutines.flow.first
import kotlin.comparisons.maxOf
import org.json.JSONObject

/**
 * Uploads app media, with its receipt and analysis metadata, to the configured endpoint. It sends
 * at most three changed items per run and resumes from a cursor kept in preferences.
 */
class AppDataSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        val session = repository.authSession.first()
        if (!session.isLoggedIn) return Result.success()
        // While the primary local pipeline still has active tasks, the run ends as success, so
        // WorkManager does not retry. A later scheduled run picks it up.
        val localBacklog = repository.database.processingTaskDao().activePrimaryLocalCount()
        if (localBacklog > 0) {
            RuntimeMetrics.record(applicationContext, "app_data_sync", "DEFERRED_LOCAL_PIPELINE", 1, detail = "primaryBacklog=$localBacklog")
            return Result.success()
        }
        // A config fetch failure also ends the run as success rather than retry, recording only
        // the exception class name.
        val configResult = runCatching { WpRuntimeConfigApi.appDataSync(session.token, forceRefresh = false) }
        configResult.exceptionOrNull()?.let {
            RuntimeMetrics.record(applicationContext, "app_data_sync", "WP_CONFIG_UNAVAILABLE", detail = it.javaClass.simpleName)
            return Result.success()
        }
        val config = configResult.getOrThrow()
        // Sync runs only when enabled, with at least one selected type and an https endpoint.
        // Otherwise nothing is sent.
        if (!config.enabled || config.selectedTypes.isEmpty() || !config.uploadEndpoint.startsWith("https://", true)) {
            return Result.success()
        }
        val preferences = applicationContext.getSharedPreferences("ezledger_app_data_sync", Context.MODE_PRIVATE)
        // A new config generation wipes every stored key, including the cursor and all success
        // fingerprints, so every item is re-sent under the new generation.
        if (preferences.getLong("generation", 0L) != config.generation) {
            preferences.edit().clear().putLong("generation", config.generation).apply()
        }
        var cursor = preferences.getLong("cursor", 0L)
        val mediaDao = repository.database.mediaDao()
        val receiptDao = repository.database.receiptDao()
        val journalDao = repository.database.journalDao()
        var candidates = mediaDao.appSyncCandidates(cursor, limit = 100)
        // If nothing lies past a saved cursor, the scan wraps to zero once, so items before the
        // cursor are checked again on later runs.
        if (candidates.isEmpty() && cursor > 0L) {
            cursor = 0L
            preferences.edit().putLong("cursor", cursor).apply()
            candidates = mediaDao.appSyncCandidates(cursor, limit = 100)
        }
        if (candidates.isEmpty()) return Result.success()
        // Promotion happens only after at least one candidate has been found.
        promoteDataSyncWork(3202, BackgroundPromptKind.DATA_SYNC, "一秒记账后台同步", "App数据同步正在后台继续")
        var attempts = 0
        var hasMore = false
        var interrupted = false
        for (item in candidates) {
            // The cursor moves to every item examined, including ones skipped by type or size and
            // the one whose upload fails.
            cursor = item.id
            // A receipt marked NOT_RECEIPT counts as no receipt, so the file type falls back to
            // the media kind.
            val receipt = receiptDao.getBySourceMediaId(item.id)?.takeIf {
                it.reviewState != ReviewState.NOT_RECEIPT
            }
            val fileType = if (receipt != null) "RECEIPT" else item.kind.name
            val materialAttribute = repository.database.materialAttributeDao().get(item.id)
            val documentAnalysis = repository.database.documentAnalysisDao().get(item.id)
            val semanticMaterialType = repository.resolveMaterialType(item.id).name
            val receiptContext = receipt?.let { journalDao.getReceiptContext(it.id) }
            val mediaContext = if (receipt == null) journalDao.getMediaContext(item.id) else null
            // A size of zero or less bypasses the limit. The limit is the smaller of the two caps;
            // for example, with caps of 20 MB and 5 MB, the limit is 5 MB.
            if (fileType in config.selectedTypes &&
                (item.sizeBytes <= 0L || item.sizeBytes <= minOf(config.maxFileBytes, config.maxStorageBytes))
            ) {
                val metadata = JSONObject()
                    .put("media_id", item.id)
                    .put("file_uid", item.fileUid)
                    .put("media_uid", item.identityHash)
                    .put("file_type", fileType)
                    .put("media_kind", item.kind.name)
                    .put("relative_path", item.relativePath)
                    .put("source_created_at", item.sourceCreatedAt)
                    .put("imported_at", item.importedAt)
                    .put("semantic_material_type", semanticMaterialType)
                materialAttribute?.let { attribute ->
                    metadata.put(
                        "material_attribute",
                        JSONObject()
                            .put("material_type_override", attribute.materialTypeOverride)
                            .put("amount_minor", attribute.amountMinor)
                            .put("currency", attribute.currency)
                            .put("category_code", attribute.categoryCode)
                            .put("project", attribute.project)
                            .put("seller", attribute.seller)
                            .put("payee", attribute.payee)
                            .put("document_date", attribute.documentDate)
                            .put("manual_reviewed_at", attribute.manualReviewedAt)
                            .put("updated_at", attribute.updatedAt),
                    )
                }
                documentAnalysis?.let { analysis ->
                    metadata.put(
                        "document_analysis",
                        JSONObject()
                            .put("document_type", analysis.documentType.name)
                            .put("content_type", analysis.contentType.name)
                            .put("classification_source", analysis.classificationSource.name)
                            .put("classification_confidence", analysis.classificationConfidence)
                            .put("user_corrected", analysis.userCorrected)
                            .put("user_confirmed", analysis.userConfirmed)
                            .put("needs_manual", analysis.needsManual)
                            .put("updated_at", analysis.updatedAt),
                    )
                }
                receipt?.let {
                    metadata.put(
                        "receipt",
                        JSONObject()
                            .put("receipt_id", it.id)
                            .put("receipt_number", it.receiptNumber)
                            .put("receipt_date", it.receiptDate)
                            .put("vendor", it.vendor)
                            .put("amount_minor", it.amountMinor)
                            .put("currency", it.currency)
                            .put("tax_minor", it.taxMinor)
                            .put("subtotal_minor", it.subtotalMinor)
                            .put("payment_method", it.paymentMethod)
                            .put("card_last4", it.cardLast4)
                            .put("invoice_number", it.invoiceNumber)
                            .put("subject", it.subject)
                            .put("review_state", it.reviewState.name)
                            .put("updated_at", it.updatedAt),
                    )
                }
                // At most one of these two contexts is non-null, because mediaContext is fetched
                // only when there is no receipt, so "link_context" is written once at most.
                receiptContext?.let { context ->
                    metadata.put(
                        "link_context",
                        JSONObject()
                            .put("project_id", context.projectId ?: JSONObject.NULL)
                            .put("customer_id", context.customerId ?: JSONObject.NULL)
                            .put("event_id", context.eventId ?: JSONObject.NULL)
                            .put("journal_id", context.journalId ?: JSONObject.NULL)
                            .put("activity_content", context.activityContent)
                            .put("journal_type", context.journalType)
                            .put("confirmed_date", context.confirmedDate)
                            .put("source", context.source)
                            .put("updated_at", context.updatedAt),
                    )
                }
                mediaContext?.let { context ->
                    metadata.put(
                        "link_context",
                        JSONObject()
                            .put("source_receipt_id", context.sourceReceiptId ?: JSONObject.NULL)
                            .put("project_id", context.projectId ?: JSONObject.NULL)
                            .put("customer_id", context.customerId ?: JSONObject.NULL)
                            .put("event_id", context.eventId ?: JSONObject.NULL)
                            .put("journal_id", context.journalId ?: JSONObject.NULL)
                            .put("activity_content", context.activityContent)
                            .put("journal_type", context.journalType)
                            .put("confirmed_date", context.confirmedDate)
                            .put("relation_type", context.relationType)
                            .put("source", context.source)
                            .put("updated_at", context.updatedAt),
                    )
                }
                // Changing any of these fields changes the string and its hash, which forces a
                // re-upload. The result is stored as the decimal text of String.hashCode().
                val fingerprint = listOf(
                    item.fileUid,
                    item.sizeBytes,
                    item.sourceCreatedAt,
                    item.importedAt,
                    item.uri,
                    fileType,
                    semanticMaterialType,
                    receipt?.updatedAt ?: 0L,
                    receipt?.subject.orEmpty(),
                    receipt?.reviewState?.name.orEmpty(),
                    materialAttribute?.updatedAt ?: 0L,
                    materialAttribute?.materialTypeOverride.orEmpty(),
                    documentAnalysis?.updatedAt ?: 0L,
                    documentAnalysis?.documentType?.name.orEmpty(),
                    receiptContext?.updatedAt ?: 0L,
                    mediaContext?.updatedAt ?: 0L,
                    receiptContext?.journalId ?: mediaContext?.journalId ?: 0L,
                    receiptContext?.eventId ?: mediaContext?.eventId ?: 0L,
                ).joinToString("|").hashCode().toString()
                val successKey = "synced_${config.generation}_${item.identityHash}"
                // A missing key returns an empty string, which never equals a hash string, so
                // items never synced always upload.
                if (preferences.getString(successKey, "") != fingerprint) {
                    val result = WpAppDataSyncApi.upload(
                        context = applicationContext,
                        token = session.token,
                        endpoint = config.uploadEndpoint,
                        mediaUid = item.identityHash,
                        fileType = fileType,
                        displayName = item.displayName,
                        mimeType = item.mimeType,
                        uriText = item.uri,
                        sourceUpdatedAt = maxOf(
                            item.sourceCreatedAt,
                            receipt?.updatedAt ?: 0L,
                            materialAttribute?.updatedAt ?: 0L,
                            documentAnalysis?.updatedAt ?: 0L,
                            receiptContext?.updatedAt ?: 0L,
                            mediaContext?.updatedAt ?: 0L,
                        ),
                        metadataJson = metadata.toString(),
                        maxBytes = minOf(config.maxFileBytes, config.maxStorageBytes),
                    )
                    if (result.success) {
                        preferences.edit()
                            .putString(successKey, fingerprint)
                            .remove("failed_${item.identityHash}")
                            .apply()
                    } else {
                        // A failed upload records the failure time and stops the run. Because
                        // interrupted is set, no continuation is scheduled.
                        preferences.edit().putLong("failed_${item.identityHash}", System.currentTimeMillis()).apply()
                        RuntimeMetrics.record(
                            applicationContext,
                            "app_data_sync",
                            "WP_UPLOAD_DEFERRED",
                            1,
                            detail = "server_write_failed",
                        )
                        interrupted = true
                        break
                    }
                    // Only actual uploads count toward the per-run limit.
                    attempts += 1
                    // After three uploads the run stops. hasMore stays false when the stopping
                    // item was the last candidate.
                    if (attempts >= 3) {
                        hasMore = item.id != candidates.last().id
                        break
                    }
                }
            }
        }
        preferences.edit().putLong("cursor", cursor).apply()
        // A full batch of 100 may mean more rows exist beyond it, so a continuation is queued even
        // if every item was already synced.
        if (!interrupted && (hasMore || candidates.size >= 100)) {
            WorkScheduler.continueAppDataSync(applicationContext)
        }
        return Result.success()
    }
}
