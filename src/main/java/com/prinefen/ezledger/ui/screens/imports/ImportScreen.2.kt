package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.ui.components.PaginationControls

@Composable
private fun filterChipsRow(
    selectedTab: ImportTab,
    onCategory: (ImportTab) -> Unit,
    fileMode: FileListMode,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    fileModeName: MutableState<String?>,
    receiptPage: MutableState<Int>,
    materialSummary: State<MaterialTypeSummary?>,
) {
    val materialTypeSummary = materialSummary.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Switching file mode clears an active linked filter first, then returns to page 1 so the
        // new list never opens past its end.
        listOf(FileListMode.AVAILABLE, FileListMode.ALL, FileListMode.MANUAL).forEach { mode ->
            ImportFilterChip(
                label = materialFilterLabel(mode, materialTypeSummary),
                selected = mode == fileMode,
                onClick = {
                    if (linkedFilterActive) onLinkedFilterInvalidated()
                    fileModeName.value = mode.name
                    receiptPage.value = 1
                },
            )
        }
        // This chip is never shown selected; tapping it hands back the current tab.
        ImportFilterChip(
            label = categoryFilterLabel(selectedTab),
            selected = false,
            onClick = { onCategory(selectedTab) },
        )
    }
}

/**
 * A new subtype changes the result set, so paging restarts at 1.
 */
private fun selectDuplicateSubtype(
    code: String,
    duplicateSubtypeName: MutableState<String?>,
    receiptPage: MutableState<Int>,
) {
    duplicateSubtypeName.value = code
    receiptPage.value = 1
}

@Composable
private fun importQueueItem(
    pageStart: Int,
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    importQueueNumbers: State<Map<Long, Long>>,
    selectedImportQueueIds: MutableState<Set<Long>>,
    previewMedia: MutableState<MediaFileEntity?>,
    index: Int,
) {
    // Renders nothing while the row at the absolute position pageStart + index is not available.
    val item = rowAt(pagingItems, stablePageRows, pageStart + index) ?: return
    val isReceipt = item.receiptId != null
    // Only a non-receipt of an accepted kind that is not a hidden duplicate counts as a candidate.
    val isCandidate = importQueueReceiptCandidateKind(item.media.kind) && !isReceipt && !isDuplicateHidden(item.duplicateState)
    // Media with no assigned queue number shows 0.
    val automaticQueueNumber = importQueueNumbers.value[item.media.id] ?: 0L
    // Receipts always render as selected, whatever the selection set holds, so a receipt row
    // cannot be toggled off visually.
    val isSelected = isReceipt || item.media.id in selectedImportQueueIds.value
    ImportQueueItemCard(
        item = item,
        queueNumber = automaticQueueNumber,
        isSelected = isSelected,
        isCandidate = isCandidate,
        isReceipt = isReceipt,
        onToggle = { mediaId -> selectedImportQueueIds.value = if (selectedImportQueueIds.value.contains(mediaId)) selectedImportQueueIds.value - mediaId else selectedImportQueueIds.value + mediaId },
        onPreview = { previewMedia.value = it },
        onSelect = { if (item.receiptId != null) onReceipt(item.receiptId) else onMaterial(it) },
    )
}

@Composable
private fun receiptPagination(
    safePage: Int,
    totalPages: Int,
    receiptPage: MutableState<Int>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        PaginationControls(pageIndex = safePage, pageCount = totalPages, onPageChange = { receiptPage.value = it })
    }
}
