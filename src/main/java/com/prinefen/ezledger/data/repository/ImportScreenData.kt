package com.prinefen.ezledger.data.repository

import android.content.Context
import android.net.Uri
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.DocumentTypeCount
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialImportRow
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.ReceiptQueueSummary
import com.prinefen.ezledger.data.local.dao.ReceiptDaoDefaults
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.util.startOfToday
import com.prinefen.ezledger.work.Classifier
import com.prinefen.ezledger.work.queueStage
import com.prinefen.ezledger.work.WorkScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

// The import screen's data: its paged lists, counters and summaries, the badge lifecycle, and the
// user's edits (duplicates, material type, amounts, deletion).

// Placeholders stay on, so itemCount is the whole list and the screen can page by index.
private fun <T : Any> pages(source: () -> androidx.paging.PagingSource<Int, T>): Flow<PagingData<T>> =
    Pager(PagingConfig(pageSize = 40), pagingSourceFactory = source).flow

// The tabs listed from the material query; the others list their physical kind.
private val MaterialTabs = setOf(
    ImportTab.BILL, ImportTab.ORDER, ImportTab.QUOTE, ImportTab.IMAGE, ImportTab.SCREENSHOT,
    ImportTab.VIDEO, ImportTab.PDF, ImportTab.WORD, ImportTab.EXCEL, ImportTab.OTHER,
)

// How long a receipt seen on the import screen keeps its "new" badge, and the oldest one kept at all.
private const val SEEN_BADGE_MILLIS = 60_000L
private const val NEW_BADGE_MAX_AGE_MILLIS = 7 * 86_400_000L

// What the user asks for runs ahead of the background queue.
private const val USER_EDIT_PRIORITY = 60

val EzLedgerRepository.importQueueCount: Flow<Int>
    get() = mediaDao.observeImportedPhysicalQueueCount()

/** Media id to its number in the import queue. */
val EzLedgerRepository.importQueueNumberMap: Flow<Map<Long, Long>>
    get() = database.importQueueNumberDao().observeAll()

val EzLedgerRepository.receiptDocumentTypeCounts: Flow<List<DocumentTypeCount>>
    get() = mediaDao.observeReceiptDocumentTypeCounts()

/** The newest import session. */
val EzLedgerRepository.latestImportCycle: Flow<ScanSessionEntity?>
    get() = database.scanSessionDao().observeLatest("IMPORT")

fun EzLedgerRepository.customOptions(type: String): Flow<List<CustomOptionEntity>> =
    database.customOptionDao().observeByType(type)

fun EzLedgerRepository.todayRecognizedExpense(): Flow<Long> =
    startOfToday().let { start -> receiptDao.observeRecognizedAmountBetween(start, start + 86_400_000L) }

fun EzLedgerRepository.totalRecognizedExpense(): Flow<Long> =
    receiptDao.observeRecognizedAmountBetween(Long.MIN_VALUE, Long.MAX_VALUE)

fun EzLedgerRepository.importedRecognizedReceiptCountBetween(start: Long, endExclusive: Long): Flow<Int> =
    receiptDao.observeImportedRecognizedCountBetween(start, endExclusive)

fun EzLedgerRepository.importQueueItems(): Flow<PagingData<ImportItemRow>> =
    pages { mediaDao.pagingImportedPhysicalQueue() }

/** The receipt list in [mode]; a null [documentType] filters nothing. */
fun EzLedgerRepository.receiptImportItems(mode: FileListMode, documentType: DocumentType?): Flow<PagingData<ImportItemRow>> =
    pages { mediaDao.pagingReceiptImports(mode.name, documentType?.name ?: "") }

/** WATERMARK or DUPLICATE rows; [subtype] narrows the duplicates to one material type ("ALL" = all). */
fun EzLedgerRepository.specialImportItems(state: String, subtype: String = "ALL"): Flow<PagingData<ImportItemRow>> =
    pages { mediaDao.pagingSpecialImports(state, subtype) }

/** A material tab lists its material type; any other tab its media kind (or the kinds no tab holds). */
fun EzLedgerRepository.importItems(tab: ImportTab, mode: FileListMode): Flow<PagingData<ImportItemRow>> {
    val kind = tab.kind
    return when {
        tab in MaterialTabs -> pages { mediaDao.pagingMaterialImports(MaterialType.fromTab(tab).name, mode.name) }
            .map { page -> page.map { it.toImportItemRow() } }
        kind != null -> pages { mediaDao.pagingByKind(kind, mode.name) }
        else -> pages { mediaDao.pagingOther() }
    }
}

private fun MaterialImportRow.toImportItemRow() = ImportItemRow(
    media = media,
    receiptId = receiptId,
    vendor = seller,
    amountMinor = amountMinor,
    currency = currency,
    receiptDate = documentDate,
    reviewState = null,
    newBadgeClearedAt = null,
    associationCount = associationCount,
    aiAssociationCount = 0,
    firstAssociationUri = null,
    firstAssociationName = null,
    firstAssociationKind = null,
    needsManual = needsManual,
    manualReasonMask = 0,
    userCorrected = userCorrected,
    manualReviewResolvedBy = manualReviewResolvedBy,
    documentType = documentType,
    primaryAccountingCategory = categoryCode,
    imageCategory = imageCategory,
    duplicateState = duplicateState,
    duplicateGroupKey = duplicateGroupKey,
    timestampWatermarkLikely = false,
    effectiveDate = effectiveDate,
)

fun EzLedgerRepository.materialSummary(tab: ImportTab): Flow<MaterialTypeSummary> =
    mediaDao.observeMaterialSummary(MaterialType.fromTab(tab).name)

/** The receipt list's size in each of its filter modes. */
fun EzLedgerRepository.receiptQueueSummary(): Flow<ReceiptQueueSummary> = combine(
    mediaDao.observeReceiptImportCount(FileListMode.ALL.name),
    mediaDao.observeReceiptImportCount(FileListMode.AVAILABLE.name),
    mediaDao.observeReceiptImportCount(FileListMode.MANUAL.name),
    mediaDao.observeReceiptImportCount(FileListMode.WAITING_ASSOCIATION.name),
    mediaDao.observeReceiptImportCount(FileListMode.LINKED.name),
) { all, available, manual, waiting, linked -> ReceiptQueueSummary(all, available, manual, waiting, linked) }

fun EzLedgerRepository.specialImportCount(state: String, subtype: String): Flow<Int> =
    mediaDao.observeSpecialImportCount(state, subtype)

/** The count on a tab's chip: the same totals the tab's header shows, 0 for tabs without one. */
fun EzLedgerRepository.importTabCount(tab: ImportTab): Flow<Int> = when (tab) {
    ImportTab.RECEIPT -> dashboard.map { it.recognizedReceipts }
    ImportTab.WATERMARK -> specialImportCount("WATERMARK", "ALL")
    ImportTab.DUPLICATE -> specialImportCount("DUPLICATE", "ALL")
    in MaterialTabs -> materialSummary(tab).map { it.itemCount }
    else -> flowOf(0)
}

/** The rows the watermark or duplicate tab showed last, so returning to it shows them at once. */
fun EzLedgerRepository.specialImportUiSnapshot(state: String, subtype: String = "ALL"): List<ImportItemRow> =
    specialImportSnapshots["$state/$subtype"].orEmpty()

fun EzLedgerRepository.rememberSpecialImportUiSnapshot(state: String, subtype: String, rows: List<ImportItemRow>) {
    specialImportSnapshots["$state/$subtype"] = rows
}

/**
 * Notes when the screen first showed these rows. A receipt keeps its "new" badge until the next
 * refresh at least a minute after that.
 */
fun EzLedgerRepository.markVisibleImportItems(mediaIds: List<Long>) {
    val now = System.currentTimeMillis()
    mediaIds.forEach { importBadgeSeenAt.putIfAbsent(it, now) }
}

/** Clears the badges of receipts seen a minute ago or more, and of any older than a week. */
suspend fun EzLedgerRepository.refreshImportBadges() {
    val now = System.currentTimeMillis()
    val seen = importBadgeSeenAt.filterValues { now - it >= SEEN_BADGE_MILLIS }.keys.toList()
    runCatching {
        if (seen.isNotEmpty()) ReceiptDaoDefaults.clearNewBadgesForMediaIds(receiptDao, seen, now)
        ReceiptDaoDefaults.expireNewBadges(receiptDao, now - NEW_BADGE_MAX_AGE_MILLIS, now)
    }
}

fun EzLedgerRepository.observeDocumentAnalysis(mediaId: Long): Flow<DocumentAnalysisEntity?> =
    documentAnalysisDao.observe(mediaId)

suspend fun EzLedgerRepository.getMediaFile(mediaId: Long): MediaFileEntity? = mediaDao.getById(mediaId)

/** The receipt made from this media, unless it was found not to be one. */
suspend fun EzLedgerRepository.receiptIdForMedia(mediaId: Long): Long? =
    receiptDao.getBySourceMediaId(mediaId)?.takeIf { it.reviewState != ReviewState.NOT_RECEIPT }?.id

/**
 * The material type the import lists file this media under: the user's choice, then the document
 * type, then a receipt, then the kind (a screenshot is an image of that category).
 */
suspend fun EzLedgerRepository.resolveMaterialType(media: MediaFileEntity): MaterialType {
    database.materialAttributeDao().get(media.id)?.materialTypeOverride
        ?.let { override -> MaterialType.entries.firstOrNull { it.name == override } }
        ?.let { return it }
    when (documentAnalysisDao.get(media.id)?.documentType) {
        DocumentType.BILL, DocumentType.UTILITY_BILL, DocumentType.CREDIT_CARD_STATEMENT -> return MaterialType.BILL
        DocumentType.QUOTE -> return MaterialType.QUOTE
        DocumentType.RECEIPT, DocumentType.INVOICE -> return MaterialType.RECEIPT
        else -> Unit
    }
    if (receiptIdForMedia(media.id) != null) return MaterialType.RECEIPT
    return when (media.kind) {
        MediaKind.IMAGE -> if (imageAnalysisDao.get(media.id)?.imageCategory == ImageCategory.SCREENSHOT) MaterialType.SCREENSHOT else MaterialType.PHOTO
        MediaKind.RECEIPT -> MaterialType.PHOTO
        MediaKind.VIDEO -> MaterialType.VIDEO
        MediaKind.PDF -> MaterialType.PDF
        MediaKind.WORD -> MaterialType.WORD
        MediaKind.EXCEL -> MaterialType.EXCEL
        else -> MaterialType.OTHER
    }
}

suspend fun EzLedgerRepository.resolveMaterialType(mediaId: Long): MaterialType =
    mediaDao.getById(mediaId)?.let { resolveMaterialType(it) } ?: MaterialType.OTHER

/**
 * The user files this media under [type]: the choice is stored as the material's override, a
 * change to RECEIPT queues the file for receipt OCR, and a change away from RECEIPT sets its
 * receipt aside.
 */
suspend fun EzLedgerRepository.changeImportType(media: MediaFileEntity, type: MaterialType, context: Context) =
    withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        updateMaterialAttribute(media.id, now) { it.copy(materialTypeOverride = type.name) }
        if (type in Classifier.MONEY_TYPES) mediaDao.enterMonetaryQueue(media.id, now)
        val receipt = receiptDao.getBySourceMediaId(media.id)
        if (type == MaterialType.RECEIPT) {
            if (receipt == null) {
                queueReceiptOcr(media.id)
            } else if (receipt.reviewState == ReviewState.NOT_RECEIPT) {
                ReceiptDaoDefaults.updateReviewState(receiptDao, receipt.id, ReviewState.NEEDS_CONFIRMATION, now)
            }
        } else if (receipt != null && receipt.reviewState != ReviewState.NOT_RECEIPT) {
            ReceiptDaoDefaults.updateReviewState(receiptDao, receipt.id, ReviewState.NOT_RECEIPT, now)
            if (media.kind == MediaKind.RECEIPT) mediaDao.convertReceiptToImage(media.id)
        }
    }

// A file the user calls a receipt: marked so, with its OCR queued first.
private suspend fun EzLedgerRepository.queueReceiptOcr(mediaId: Long) {
    mediaDao.forceReceiptManual(mediaId)
    database.queueStage(mediaId, TaskType.OCR, USER_EDIT_PRIORITY)
}

/** The selected files of the import queue become receipts waiting for OCR; returns how many. */
suspend fun EzLedgerRepository.generateReceipts(mediaIds: Collection<Long>): Int = withContext(Dispatchers.IO) {
    mediaIds.forEach { queueReceiptOcr(it) }
    mediaIds.size
}

/** As changeImportType, then the media as it stands now. */
suspend fun EzLedgerRepository.changeMaterialType(context: Context, media: MediaFileEntity, type: MaterialType): MediaFileEntity? {
    changeImportType(media, type, context)
    return mediaDao.getById(media.id)
}

/** The amount (null keeps the stored one) and seller the user typed on a material card. */
suspend fun EzLedgerRepository.saveMediaDetails(mediaId: Long, amountMinor: Long?, seller: String) {
    updateMaterialAttribute(mediaId, System.currentTimeMillis()) { current ->
        current.copy(amountMinor = amountMinor ?: current.amountMinor, seller = seller)
    }
}

// Every edit by hand also marks the material as reviewed by the user.
private suspend fun EzLedgerRepository.updateMaterialAttribute(
    mediaId: Long,
    now: Long,
    change: (MaterialAttributeEntity) -> MaterialAttributeEntity,
) {
    val attributes = database.materialAttributeDao()
    val current = attributes.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId)
    attributes.upsert(change(current).copy(manualReviewedAt = now, updatedAt = now))
}

/**
 * The in-screen picker's several files, imported as one batch (one import session); [kind] is the
 * tab's file kind, recorded with the [source].
 */
suspend fun EzLedgerRepository.createImportBatch(uris: List<Uri>, kind: String, source: String): Int {
    val imported = importUris(uris, receiptWaiting = false)
    if (imported > 0) WorkScheduler.enqueueClassification(context)
    RuntimeMetrics.record(context, "import", source, imported.toLong(), detail = "kind=$kind")
    return imported
}

/** The date and amount edited on a receipt card. */
suspend fun EzLedgerRepository.updateReceiptDateAndAmount(receiptId: Long, date: Long, amountMinor: Long) {
    ReceiptDaoDefaults.updateDateAmount(receiptDao, receiptId, date, amountMinor, System.currentTimeMillis())
}

/** Keeps this file of its duplicate group; it shows again in the normal lists. */
suspend fun EzLedgerRepository.keepDuplicate(mediaId: Long) {
    setDuplicateState(mediaId, DuplicateState.KEEP)
    ReceiptDaoDefaults.clearNewBadgesForDuplicateGroup(receiptDao, mediaId, System.currentTimeMillis())
}

/** Hides this duplicate candidate; it moves to the duplicate tab. */
suspend fun EzLedgerRepository.discardCandidate(mediaId: Long) {
    setDuplicateState(mediaId, DuplicateState.DISCARDED)
}

// An image's duplicate state is in image_analysis, any other file's in file_duplicate.
private suspend fun EzLedgerRepository.setDuplicateState(mediaId: Long, state: DuplicateState) {
    val now = System.currentTimeMillis()
    if (imageAnalysisDao.updateDuplicateState(mediaId, state, now) == 0) {
        imageAnalysisDao.updateFileDuplicateState(mediaId, state, now)
    }
}

/**
 * Removes a media file from the ledger: the row is marked deleted and its links and receipt go.
 * The file on the device stays. [onResult] runs once it is done.
 */
suspend fun EzLedgerRepository.requestDeleteMediaById(mediaId: Long, onResult: () -> Unit = {}) {
    withContext(Dispatchers.IO) {
        mediaDao.softDelete(mediaId)
        associationDao.deleteByMediaId(mediaId)
        ReceiptDaoDefaults.deleteBySourceMediaId(receiptDao, mediaId)
    }
    onResult()
}
