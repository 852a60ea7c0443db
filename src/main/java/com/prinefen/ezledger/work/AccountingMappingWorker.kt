package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Runs the ACCOUNT_MAP tasks: each maps a receipt (the task's media) to the accounting documents
 * (statements, quotes, orders and the like) that carry its number, or its vendor and amount.
 */
class AccountingMappingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val db = repository.database
        val linker = ReceiptAssociationLinker(db)
        val mapped = runClaimedTasks(db, TaskType.ACCOUNT_MAP) { task -> linker.linkAccountingDocuments(task.mediaId) }
        RuntimeMetrics.record(applicationContext, "accounting_map", "LINKED", mapped.toLong())
        Result.success()
    }
}
