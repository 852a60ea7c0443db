package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.DocumentTypeCount
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.local.ReceiptQueueSummary
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.domain.model.ImportUiSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun selectedTabName(state: MutableState<String>): String = state.value

private fun setSelectedTabName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun imageModeName(state: MutableState<String>): String = state.value

private fun setImageModeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun receiptModeName(state: MutableState<String>): String = state.value

private fun setReceiptModeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun queueModeName(state: MutableState<String>): String = state.value

private fun setQueueModeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun receiptDocumentTypeName(state: MutableState<String>): String = state.value

private fun setReceiptDocumentTypeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun fileModeName(state: MutableState<String>): String = state.value

private fun setFileModeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun duplicateSubtypeName(state: MutableState<String>): String = state.value

private fun setDuplicateSubtypeName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun receiptPage(state: MutableState<Int>): Int = state.value

private fun setReceiptPage(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun pickerReceiptId(state: MutableState<Long?>): Long? = state.value

private fun setPickerReceiptId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun showUploadPicker(state: MutableState<Boolean>): Boolean = state.value

private fun setShowUploadPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedImportQueueIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun setSelectedImportQueueIds(state: MutableState<Set<Long>>, value: Set<Long>) {
    state.value = value
}

private fun showGenerateReceiptConfirm(state: MutableState<Boolean>): Boolean = state.value

private fun setShowGenerateReceiptConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectImportTab(
    standaloneOcrQueue: Boolean,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    selectedTabName: MutableState<String>,
    receiptPage: MutableState<Int>,
    selectedImportQueueIds: MutableState<Set<Long>>,
    fileModeName: MutableState<String>,
    duplicateSubtypeName: MutableState<String>,
    queueModeName: MutableState<String>,
    receiptModeName: MutableState<String>,
    receiptDocumentTypeName: MutableState<String>,
    tab: ImportTab,
) {
    // In the standalone OCR queue only the import queue tab can be selected, so taps on any other
    // tab are ignored.
    if (standaloneOcrQueue && tab != ImportTab.IMPORT_QUEUE) return
    // Tapping the current tab again does nothing, except for RECEIPT, where it falls through and
    // resets the receipt filters and page below.
    if (tab.name == selectedTabName.value && tab != ImportTab.RECEIPT) return
    // Any real tab change makes the linked filter stale, so its owner is told before the tab state
    // changes.
    if (linkedFilterActive) {
        onLinkedFilterInvalidated()
    }
    selectedTabName.value = tab.name
    // The page and the selection are reset on every switch, so queue ids picked on one tab never
    // carry over to another.
    receiptPage.value = 1
    selectedImportQueueIds.value = emptySet()
    when (tab) {
        ImportTab.IMPORT_QUEUE -> {
            receiptPage.value = 1
        }

        ImportTab.IMAGE,
        ImportTab.BILL,
        ImportTab.ORDER,
        ImportTab.QUOTE,
        ImportTab.SCREENSHOT,
        ImportTab.OTHER,
        ImportTab.WATERMARK -> fileModeName.value = "AVAILABLE"

        // Besides the file mode, the duplicate subtype filter is also set back to ALL.
        ImportTab.DUPLICATE -> {
            fileModeName.value = "AVAILABLE"
            duplicateSubtypeName.value = "ALL"
        }

        ImportTab.VIDEO,
        ImportTab.PDF,
        ImportTab.WORD,
        ImportTab.EXCEL,
        ImportTab.POWERPOINT,
        ImportTab.DOCUMENT,
        ImportTab.EMAIL,
        ImportTab.ARCHIVE -> fileModeName.value = "AVAILABLE"

        // Receipt state is reset as a whole: queue mode ALL, receipt mode AVAILABLE, the document
        // type cleared, and back to page 1.
        ImportTab.RECEIPT -> {
            queueModeName.value = "ALL"
            receiptModeName.value = "AVAILABLE"
            receiptDocumentTypeName.value = ""
            receiptPage.value = 1
        }

        else -> Unit
    }
}

private fun merchantOptions(state: State<List<CustomOptionEntity>>): List<CustomOptionEntity> = state.value

private fun dashboard(state: State<DashboardState>): DashboardState = state.value

private fun monetarySummary(state: State<MonetaryQueueSummary>): MonetaryQueueSummary = state.value

private fun importQueueCount(state: State<Int>): Int = state.value

private fun importQueueNumbers(state: State<Map<Long, Long>>): Map<Long, Long> = state.value

private fun receiptDocumentTypeCounts(state: State<List<DocumentTypeCount>>): List<DocumentTypeCount> = state.value

private fun latestImportCycle(state: State<ScanSessionEntity?>): ScanSessionEntity? = state.value

private fun badgeClock(state: State<Long>): Long = state.value

private fun importUiSession(state: State<ImportUiSessionState?>): ImportUiSessionState? = state.value

private fun todayExpense(state: State<Long>): Long = state.value

private fun totalExpense(state: State<Long>): Long = state.value

private fun todayKindProgress(state: State<Map<MediaKind, MediaKindProgress>>): Map<MediaKind, MediaKindProgress> = state.value

private fun todayReceiptImported(state: State<Int>): Int = state.value

private fun previewMedia(state: MutableState<MediaFileEntity?>): MediaFileEntity? = state.value

private fun setPreviewMedia(state: MutableState<MediaFileEntity?>, value: MediaFileEntity?) {
    state.value = value
}

private fun pendingFileTypeMedia(state: MutableState<MediaFileEntity?>): MediaFileEntity? = state.value

private fun setPendingFileTypeMedia(state: MutableState<MediaFileEntity?>, value: MediaFileEntity?) {
    state.value = value
}

private fun selectedFileType(state: MutableState<MaterialType>): MaterialType = state.value

private fun setSelectedFileType(state: MutableState<MaterialType>, value: MaterialType) {
    state.value = value
}

private fun currentFileType(state: MutableState<MaterialType>): MaterialType = state.value

private fun setCurrentFileType(state: MutableState<MaterialType>, value: MaterialType) {
    state.value = value
}

private fun changingFileType(state: MutableState<Boolean>): Boolean = state.value

private fun setChangingFileType(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resolvingDuplicateIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun setResolvingDuplicateIds(state: MutableState<Set<Long>>, value: Set<Long>) {
    state.value = value
}

private fun materialSummary(state: State<MaterialTypeSummary>): MaterialTypeSummary = state.value

private fun receiptQueueSummary(state: State<ReceiptQueueSummary>): ReceiptQueueSummary = state.value

private fun specialDbCount(state: State<Int>): Int = state.value

private fun stableItemCount(state: MutableState<Int>): Int = state.value

private fun setStableItemCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Peeks without triggering a page load; any failure yields null.
private fun safePeek(pagingItems: LazyPagingItems<ImportItemRow>, index: Int): ImportItemRow? {
    val currentCount = pagingItems.itemCount
    // itemCount can shrink between recompositions, so the range check keeps peek from being called
    // with a stale index.
    if (index !in 0 until currentCount) return null
    return runCatching { pagingItems.peek(index) }.getOrNull()
}

// Falls back to the last stable row for the index when the paged row is unavailable.
private fun rowAt(
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    index: Int,
): ImportItemRow? {
    val currentCount = pagingItems.itemCount
    // Unlike safePeek, indexing with get may ask paging to load around this index. When the row is
    // out of range, not loaded yet or throws, the last stable row for that index keeps the cell
    // filled.
    val pagedRow = if (index in 0 until currentCount) runCatching { pagingItems[index] }.getOrNull() else null
    return pagedRow ?: stablePageRows[index]
}

private fun gridKeyAt(
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    selectedTab: ImportTab,
    pagingItems: LazyPagingItems<ImportItemRow>,
    index: Int,
): String {
    val row = safePeek(pagingItems, index)
    // The key is built from peeked or cached rows only, so computing it never starts a load. When
    // no row is known for the index, the media id part becomes 0.
    val mediaId = row?.media?.id ?: stablePageRows[index]?.media?.id ?: 0L
    // The tab name and index keep keys distinct across tabs and positions. For example, tab
    // RECEIPT, index 3 and media 42 give "RECEIPT:3:42". When a different media item lands at the
    // same index, the key changes too.
    return "${selectedTab.name}:$index:$mediaId"
}

private fun importPickedUris(
    scope: CoroutineScope,
    context: Context,
    repository: EzLedgerRepository,
    selectedTab: ImportTab,
    pagingItems: LazyPagingItems<ImportItemRow>,
    uris: List<Uri>,
) {
    // Read access is made persistent for each URI so picked files stay readable later. A URI that
    // offers no persistable grant throws here; that error is dropped and the URI is still
    // imported.
    uris.forEach { uri ->
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }
    // The grants are taken synchronously first, so they are already in place when the import
    // coroutine starts.
    scope.launch {
        importFromPickedUris(
            repository = repository,
            uris = uris,
            selectedTab = selectedTab,
            context = context,
            pagingItems = pagingItems,
        )
    }
}
