package com.prinefen.ezledger.data.repository

import android.net.Uri
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.work.queueStage
import com.prinefen.ezledger.work.WorkScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Priorities of the first task of an import: what the user hands over explicitly runs at once.
private const val USER_IMPORT_PRIORITY = 60
private const val PENDING_IMPORT_PRIORITY = 50
private const val PENDING_IMPORT_LIMIT = 5_000

/**
 * Imports the files behind shared, opened or picked URIs into one IMPORT session and queues their
 * classification (or, with [receiptWaiting], their receipt OCR). A URI whose file is indexed already
 * (same MediaStore id, same URI, or same file at the same place) imports that row instead of adding
 * another; one that is imported already, or cannot be read, adds nothing. Returns the number of
 * files newly imported.
 */
suspend fun EzLedgerRepository.importUris(uris: List<Uri>, receiptWaiting: Boolean): Int = withContext(Dispatchers.IO) {
    val items = uris.distinct().mapNotNull { scanner.resolve(it) }.distinctBy { it.sourceStableId.ifEmpty { it.uri } }
    if (items.isEmpty()) return@withContext 0
    val now = System.currentTimeMillis()
    val sessionId = database.scanSessionDao().insert(ScanSessionEntity(sessionType = "IMPORT", startedAt = now, finishedAt = now))
    val importedIds = ArrayList<Long>()
    for (item in items) {
        val existing = findIndexed(item)
        when {
            existing == null -> mediaDao.insertIgnore(listOf(scannedEntity(item, sessionId, now, imported = true)))
                .singleOrNull()?.takeIf { it > 0 }?.let(importedIds::add)
            existing.isDeleted -> {
                // A file shared again after it was deleted in the app comes back.
                mediaDao.refreshScannedSource(
                    existing.id, item.sourceStableId, item.uri, item.displayName, item.mimeType, existing.kind,
                    item.sizeBytes, item.createdAt, item.relativePath, now, sessionId, existing.trackedByScan,
                )
                importedIds += existing.id
            }
            mediaDao.markImported(existing.id, now, sessionId) > 0 -> importedIds += existing.id
        }
    }
    queueImported(importedIds, if (receiptWaiting) TaskType.OCR else TaskType.CLASSIFY, USER_IMPORT_PRIORITY)
    if (receiptWaiting) importedIds.forEach { mediaDao.forceReceiptManual(it) }
    importedIds.size
}

private suspend fun EzLedgerRepository.findIndexed(item: ScannedMedia): MediaFileEntity? =
    item.sourceStableId.takeIf { it.isNotEmpty() }?.let { mediaDao.getBySourceStableIds(listOf(it)).firstOrNull() }
        ?: mediaDao.getByAnySourceUris(listOf(item.uri)).firstOrNull()
        ?: item.relativePath.takeIf { it.isNotEmpty() }?.let {
            mediaDao.activePhysicalCandidates(item.kind, item.sizeBytes, item.displayName, it, 1).firstOrNull()
        }

private suspend fun EzLedgerRepository.queueImported(ids: List<Long>, type: TaskType, priority: Int) {
    ids.forEach { database.queueStage(it, type, priority) }
    // Association weighs the photos' EXIF capture time, so it is read as soon as they come in.
    if (ids.isNotEmpty()) WorkScheduler.enqueueExifJournalBackfill(context)
}

/**
 * The in-screen picker's single file: imported into the receipt waiting lane (forced receipt, OCR
 * first) from a receipt tab, as a plain import from any other tab. [targetId] -1 names no target.
 */
suspend fun EzLedgerRepository.importUrisForReceiptWaiting(
    uris: List<Uri>,
    tab: ImportTab,
    targetId: Long,
    source: String,
): Int {
    val receiptWaiting = MaterialType.fromTab(tab) == MaterialType.RECEIPT
    val imported = importUris(uris, receiptWaiting)
    if (imported > 0) {
        if (receiptWaiting) WorkScheduler.enqueueOcr(context) else WorkScheduler.enqueueClassification(context)
    }
    RuntimeMetrics.record(context, "import", source, imported.toLong(), detail = "tab=${tab.name};target=$targetId")
    return imported
}

/**
 * Imports the scanned, not yet imported files of the kinds the user chose (updatePendingImportKinds;
 * all kinds but OTHER until then) and queues their classification. Returns how many were imported.
 */
suspend fun EzLedgerRepository.importPendingKinds(explicitRequest: Boolean): Int = withContext(Dispatchers.IO) {
    val ids = mediaDao.pendingUnimportedIdsByKinds(pendingImportKinds().toList(), PENDING_IMPORT_LIMIT)
    if (ids.isEmpty()) return@withContext 0
    val now = System.currentTimeMillis()
    val sessionId = database.scanSessionDao().insert(ScanSessionEntity(sessionType = "IMPORT", startedAt = now, finishedAt = now))
    val imported = ids.chunked(500).sumOf { mediaDao.markImportedByIds(it, now, sessionId) }
    val eligible = ids.chunked(500).flatMap { mediaDao.eligibleImportedIds(it) }
    queueImported(eligible, TaskType.CLASSIFY, if (explicitRequest) USER_IMPORT_PRIORITY else PENDING_IMPORT_PRIORITY)
    imported
}

/** After sign-in: the pending kinds imported, and their classification queued when anything came in. */
suspend fun EzLedgerRepository.resumeImportAfterLogin(explicitRequest: Boolean): Int =
    importPendingKinds(explicitRequest).also { if (it > 0) WorkScheduler.enqueueClassification(context) }

/** The kinds an import of pending files takes: the user's choice, all kinds but OTHER until there is one. */
fun EzLedgerRepository.pendingImportKinds(): Set<MediaKind> =
    preferences.pendingImportKinds.ifEmpty { MediaKind.entries.toSet() - MediaKind.OTHER }

/** Stores the kinds the next import of pending files takes; visible at once to importPendingKinds. */
fun EzLedgerRepository.updatePendingImportKinds(kinds: Set<MediaKind>) {
    preferences.pendingImportKinds = kinds
}

/** Remembers that the all-files access prompt was shown. */
suspend fun EzLedgerRepository.markAllFilesAccessPrompted() = preferences.markAllFilesAccessPrompted()

/** "Continue import": picks up what MediaStore holds now, then imports the pending kinds. */
suspend fun EzLedgerRepository.confirmPendingImport(): Int {
    scanMediaStore(forceFull = false)
    return importPendingKinds(explicitRequest = true).also { if (it > 0) WorkScheduler.enqueueClassification(context) }
}
