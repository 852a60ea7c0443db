package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImportTab
import kotlin.collections.emptySet
import kotlin.collections.listOf

// Horizontal row of receipt filter chips, followed by the one-receipt-one-item tab chip.
@Composable
internal fun ImportScreenFilterRow(
    receiptFilterListState: LazyListState,
    receiptQueueSummary: State<ReceiptQueueSummary>,
    selectedTab: ImportTab,
    receiptMode: FileListMode,
    receiptModeName: MutableState<String>,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    selectedTabName: MutableState<String>,
    standaloneOcrQueue: Boolean,
    fileModeName: MutableState<String>,
    duplicateSubtypeName: MutableState<String>,
    queueModeName: MutableState<String>,
    receiptDocumentTypeName: MutableState<String>,
    receiptPage: MutableState<Int>,
    selectedImportQueueIds: MutableState<Set<Long>>,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        state = receiptFilterListState,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        contentPadding = PaddingValues(horizontal = 1.dp),
    ) {
        // This list order is the chip order on screen.
        val receiptFilterModes = listOf(
            FileListMode.AVAILABLE,
            FileListMode.ALL,
            FileListMode.MANUAL,
            FileListMode.WAITING_ASSOCIATION,
            FileListMode.LINKED,
        )
        // Keys are prefixed with RECEIPT_ so each mode keeps a stable, unique key that cannot
        // collide with the fixed ONE_RECEIPT_ONE_ITEM key below.
        items(
            receiptFilterModes.size,
            key = { index -> "RECEIPT_${receiptFilterModes[index].name}" },
        ) { index ->
            val mode = receiptFilterModes[index]
            val summary = receiptQueueSummary.value
            // A click always clears the document-type filter and the selected queue ids and resets
            // the page to 1, so a stale page number or selection never carries into the new
            // filter.
            ImportFilterChip(
                label = receiptFilterLabel(mode, summary),
                selected = selectedTab == ImportTab.RECEIPT && receiptMode == mode,
                onClick = {
                    if (linkedFilterActive) {
                        // This runs on any receipt chip click, including LINKED itself, before the
                        // mode changes.
                        onLinkedFilterInvalidated()
                    }
                    if (selectedTab != ImportTab.RECEIPT) {
                        // The tab name is written only when it differs, so a click within the
                        // receipt tab leaves it untouched.
                        selectedTabName.value = ImportTab.RECEIPT.name
                    }
                    receiptModeName.value = mode.name
                    receiptDocumentTypeName.value = ""
                    selectedImportQueueIds.value = emptySet()
                    receiptPage.value = 1
                },
            )
        }
        item(key = "ONE_RECEIPT_ONE_ITEM") {
            // The count shown here is the receipt summary's allCount, the same total the receipt
            // chips draw from.
            ImportFilterChip(
                label = "${I18n.t("feature.one_receipt_one_item")} · ${receiptQueueSummary.value.allCount}",
                selected = selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM,
                onClick = {
                    selectImportTab(
                        standaloneOcrQueue = standaloneOcrQueue,
                        linkedFilterActive = linkedFilterActive,
                        onLinkedFilterInvalidated = onLinkedFilterInvalidated,
                        selectedTabName = selectedTabName,
                        receiptPage = receiptPage,
                        selectedImportQueueIds = selectedImportQueueIds,
                        fileModeName = fileModeName,
                        duplicateSubtypeName = duplicateSubtypeName,
                        queueModeName = queueModeName,
                        receiptModeName = receiptModeName,
                        receiptDocumentTypeName = receiptDocumentTypeName,
                        tab = ImportTab.ONE_RECEIPT_ONE_ITEM,
                    )
                },
            )
        }
    }
}
