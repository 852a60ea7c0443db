package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

/**
 * Horizontal scrolling row of import tab chips; the caller owns the scroll state and all selection
 * state passed down.
 */
@Composable
private fun ImportTabRow(
    tabListState: LazyListState,
    receiptParentActive: Boolean,
    selectedTab: ImportTab,
    repository: EzLedgerRepository,
    standaloneOcrQueue: Boolean,
    selectedTabName: MutableState<String>,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    receiptPage: MutableState<Int>,
    fileModeName: MutableState<String>,
    duplicateSubtypeName: MutableState<String>,
    queueModeName: MutableState<String>,
    receiptModeName: MutableState<String>,
    receiptDocumentTypeName: MutableState<String>,
    selectedImportQueueIds: MutableState<Set<Long>>
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        state = tabListState,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Chips appear in the iteration order of V0344ImportTabs.
        for (tab in V0344ImportTabs) {
            // Keying items by tab name keeps each chip's remembered state tied to its tab if the
            // list order changes.
            item(key = "IMPORT_TAB_${tab.name}") {
                ImportTabChip(
                    tab = tab,
                    receiptParentActive = receiptParentActive,
                    selectedTab = selectedTab,
                    standaloneOcrQueue = standaloneOcrQueue,
                    selectedTabName = selectedTabName,
                    linkedFilterActive = linkedFilterActive,
                    onLinkedFilterInvalidated = onLinkedFilterInvalidated,
                    receiptPage = receiptPage,
                    fileModeName = fileModeName,
                    duplicateSubtypeName = duplicateSubtypeName,
                    queueModeName = queueModeName,
                    receiptModeName = receiptModeName,
                    receiptDocumentTypeName = receiptDocumentTypeName,
                    repository = repository,
                    selectedImportQueueIds = selectedImportQueueIds
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.ImportTabChip(
    tab: ImportTab,
    receiptParentActive: Boolean,
    selectedTab: ImportTab,
    standaloneOcrQueue: Boolean,
    selectedTabName: MutableState<String>,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    receiptPage: MutableState<Int>,
    fileModeName: MutableState<String>,
    duplicateSubtypeName: MutableState<String>,
    queueModeName: MutableState<String>,
    receiptModeName: MutableState<String>,
    receiptDocumentTypeName: MutableState<String>,
    repository: EzLedgerRepository,
    selectedImportQueueIds: MutableState<Set<Long>>
) {
    // The receipt chip follows the receipt parent state rather than the selected tab.
    val selected = if (tab == ImportTab.RECEIPT) receiptParentActive else tab == selectedTab
    // remember(tab) keeps one count flow per tab across recompositions, so collection does not
    // restart each frame; 0 is shown until the flow first emits.
    val count by remember(tab) { repository.importTabCount(tab) }.collectAsState(initial = 0)
    // Only the receipt, semantic material, watermark and duplicate tabs show a count; every other
    // tab shows its bare label.
    val showCount = tab == ImportTab.RECEIPT || tab in SemanticMaterialTabs || tab in setOf(ImportTab.WATERMARK, ImportTab.DUPLICATE)
    // The click lambda is remembered so clickable is not handed a new instance on every
    // recomposition; it is rebuilt only when one of the listed keys changes.
    val onTabClick = remember(
        tab,
        standaloneOcrQueue,
        selectedTabName,
        linkedFilterActive,
        onLinkedFilterInvalidated,
        receiptPage,
        fileModeName,
        duplicateSubtypeName,
        queueModeName,
        receiptModeName,
        receiptDocumentTypeName
    ) {
        {
            selectImportTab(
                standaloneOcrQueue,
                linkedFilterActive,
                onLinkedFilterInvalidated,
                selectedTabName,
                receiptPage,
                selectedImportQueueIds,
                fileModeName,
                duplicateSubtypeName,
                queueModeName,
                receiptModeName,
                receiptDocumentTypeName,
                tab
            )
        }
    }
    // A selected chip is filled brown with white text; an unselected one is white with a pale
    // border, so the 1dp border keeps chip sizes equal.
    Surface(
        modifier = Modifier.clickable(onClick = onTabClick),
        shape = RoundedCornerShape(22.dp),
        color = if (selected) brown else Color.White,
        border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE4DED8))
    ) {
        // With a count the label reads like "Label · 3"; maxLines = 1 keeps every chip one line
        // tall.
        Text(
            text = if (showCount) "${tab.label} · $count" else tab.label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
            color = if (selected) Color.White else darkBrown,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Chooses the summary card for the selected tab; tabs not matched below fall back to the generic
 * imported/total card.
 */
@Composable
private fun LazyGridItemScope.SummaryItem(
    selectedTab: ImportTab,
    standaloneOcrQueue: Boolean,
    imported: Int,
    total: Int,
    materialSummary: State<MaterialTypeSummary>,
    importQueueCount: State<Int>,
    selectedImportQueueIds: MutableState<Set<Long>>,
    receiptQueueSummary: State<ReceiptQueueSummary>,
    todayExpense: State<Long>,
    totalExpense: State<Long>
) {
    when (selectedTab) {
        ImportTab.IMPORT_QUEUE -> {
            // The selected figure is the size of the current selection set, so it drops to 0 when
            // the set is cleared.
            ImportQueueSummaryCard(
                total = importQueueCount.value,
                selected = selectedImportQueueIds.value.size,
                ocrQueue = standaloneOcrQueue
            )
        }

        ImportTab.BILL, ImportTab.ORDER, ImportTab.QUOTE -> {
            BillQuoteSummary(
                label = selectedTab.label,
                uploaded = materialSummary.value.itemCount,
                amountMinor = materialSummary.value.amountMinor,
                sellerCount = materialSummary.value.sellerCount
            )
        }

        ImportTab.RECEIPT, ImportTab.ONE_RECEIPT_ONE_ITEM -> {
            ReceiptSummary(
                imported = receiptQueueSummary.value.allCount,
                total = receiptQueueSummary.value.allCount,
                todayExpense = todayExpense.value,
                totalExpense = totalExpense.value
            )
        }

        ImportTab.INTEGRATION -> {
            SpecialSummary(
                title = I18n.t("features.integrations"),
                description = I18n.t("import.integration_summary")
            )
        }

        else -> {
            GenericSummary(selectedTab.label, imported, total)
        }
    }
}
