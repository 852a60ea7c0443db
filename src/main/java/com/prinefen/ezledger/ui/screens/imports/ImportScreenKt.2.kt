package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import kotlinx.coroutines.CoroutineScope

// Fills the import screen's lazy grid with its header, tab-specific sections,
// paged items and the upload prompt.
private fun importScreenGridItems(
    standaloneOcrQueue: Boolean,
    selectedTab: ImportTab,
    receiptParentActive: Boolean,
    pageEnd: Int,
    pageStart: Int,
    totalPages: Int,
    gridColumnCount: Int,
    importTabListState: androidx.compose.foundation.lazy.LazyListState,
    repository: EzLedgerRepository,
    selectedTabNameState: MutableState<String>,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    receiptPageState: MutableState<Int>,
    fileModeNameState: MutableState<String?>,
    duplicateSubtypeNameState: MutableState<String>,
    queueModeNameState: MutableState<String?>,
    receiptModeNameState: MutableState<String?>,
    receiptDocumentTypeNameState: MutableState<String?>,
    selectedImportQueueIdsState: MutableState<Set<Long>>,
    imported: Int,
    total: Int,
    materialSummaryState: State<String>,
    importQueueCountState: State<Int>,
    receiptQueueSummaryState: State<String>,
    todayExpenseState: State<String?>,
    totalExpenseState: State<String?>,
    receiptFilterListState: androidx.compose.foundation.lazy.LazyListState,
    receiptMode: FileListMode,
    onCategory: (String) -> Unit,
    fileMode: FileListMode,
    stablePageRows: SnapshotStateMap<Long, Long>,
    pagingItems: LazyPagingItems<DisplayMaterialTableItem>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    importQueueNumbersState: State<Map<Long, Int>>,
    previewMediaState: MutableState<MediaMaterialEntity?>,
    safePage: Int,
    pickerReceiptIdState: MutableState<Long?>,
    scope: CoroutineScope,
    duplicateStateOverrides: SnapshotStateMap<Long, String>,
    resolvingDuplicateIdsState: MutableState<Set<Long>>,
    context: Context,
    merchantOptionsState: State<List<String>>,
    showUploadPickerState: MutableState<Boolean>,
    lazyVerticalGrid: LazyGridScope,
) {
    // Items are emitted in call order, so this sequence sets the vertical layout. Spanning
    // gridColumnCount makes each header item take a full row of the grid.
    lazyVerticalGrid.item(
        span = { GridItemSpan(gridColumnCount) },
    ) {
        ModuleHeroBanner()
    }
    lazyVerticalGrid.item(
        span = { GridItemSpan(gridColumnCount) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = when {
                    // The standalone OCR queue replaces the import title and subtitle with its
                    // own.
                    standaloneOcrQueue -> I18n.t("features.ocr_queue")
                    else -> I18n.t("import.title")
                },
                color = darkBrown,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = when {
                    standaloneOcrQueue -> I18n.t("ocr_queue.subtitle")
                    else -> I18n.t("import.subtitle")
                },
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }
    }
    // The tab strip is left out in the standalone OCR queue, where only the queue is shown.
    if (!standaloneOcrQueue) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            importGridSection4(importTabListState, receiptParentActive, selectedTab, repository, standaloneOcrQueue, selectedTabNameState, linkedFilterActive, onLinkedFilterInvalidated, receiptPageState, fileModeNameState, duplicateSubtypeNameState, queueModeNameState, receiptModeNameState, receiptDocumentTypeNameState, selectedImportQueueIdsState, this)
        }
    }
    if (selectedTab == ImportTab.IMPORT_QUEUE) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            Text(
                text = if (standaloneOcrQueue) I18n.t("ocr_queue.description") else I18n.t("import.queue_desc"),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                color = Color.Gray,
                fontSize = 10.sp,
                maxLines = 1,
            )
        }
    }
    // Every tab except ONE_RECEIPT_ONE_ITEM shows the queue toolbar.
    if (selectedTab != ImportTab.ONE_RECEIPT_ONE_ITEM) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) { ImportQueueToolbar() }
    }
    lazyVerticalGrid.item(
        span = { GridItemSpan(gridColumnCount) },
    ) {
        importGridSection9(selectedTab, standaloneOcrQueue, imported, total, materialSummaryState, importQueueCountState, selectedImportQueueIdsState, receiptQueueSummaryState, todayExpenseState, totalExpenseState, this)
    }
    if (receiptParentActive) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            importGridSection11(receiptFilterListState, receiptQueueSummaryState, selectedTab, receiptMode, linkedFilterActive, onLinkedFilterInvalidated, selectedTabNameState, receiptModeNameState, receiptDocumentTypeNameState, receiptPageState, standaloneOcrQueue, fileModeNameState, duplicateSubtypeNameState, queueModeNameState, selectedImportQueueIdsState, this)
        }
    }
    // The category filter row appears only for tabs in SemanticMaterialTabs. The same set later
    // decides whether the upload prompt appears.
    if (SemanticMaterialTabs.contains(selectedTab)) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            importGridSection13(selectedTab, onCategory, fileMode, linkedFilterActive, onLinkedFilterInvalidated, fileModeNameState, receiptPageState, materialSummaryState, this)
        }
    }
    if (selectedTab == ImportTab.DUPLICATE) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            // The first element of each pair is compared against the stored subtype. The second
            // element is only the chip label. "ALL" is the one entry whose label comes from I18n
            // instead of a MaterialType.
            val duplicateSubtypes = listOf(
                "ALL" to I18n.t("common.all"),
                "RECEIPT" to MaterialType.RECEIPT.label,
                "BILL" to MaterialType.BILL.label,
                "QUOTE" to MaterialType.QUOTE.label,
                "PHOTO" to MaterialType.PHOTO.label,
                "SCREENSHOT" to MaterialType.SCREENSHOT.label,
                "VIDEO" to MaterialType.VIDEO.label,
                "PDF" to MaterialType.PDF.label,
                "WORD" to MaterialType.WORD.label,
                "EXCEL" to MaterialType.EXCEL.label,
                "OTHER" to MaterialType.OTHER.label,
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                duplicateSubtypes.forEach { (key, label) ->
                    val selected =  duplicateSubtypeNameState.currentDuplicateSubtype() == key
                    // The click lambda is remembered per chip key. This keeps each chip bound to
                    // its own subtype and hands it the same instance across recompositions.
                    val onClick = remember(duplicateSubtypeNameState, key, receiptPageState) {
                         { duplicateSubtypeClick(key, duplicateSubtypeNameState, receiptPageState) }
                    }
                    ImportFilterChip(label = label, selected = selected, onClick = onClick)
                }
            }
        }
    }
    // The INTEGRATION tab shows a single full-width block instead of paged cells and has no pager.
    // The other branches share the same count and key rules and differ only in the cell renderer.
    if (selectedTab == ImportTab.INTEGRATION) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) { SpecialContent(selectedTab = selectedTab) }
    } else if (selectedTab == ImportTab.IMPORT_QUEUE) {
        // A negative count is never passed: if pageEnd falls below pageStart, the page renders no
        // cells. For example, pageStart 40 and pageEnd 35 gives 0 items rather than -5.
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            importGridSection20(pageStart, pagingItems, stablePageRows, onReceipt, onMaterial, importQueueNumbersState, selectedImportQueueIdsState, previewMediaState, this, index)
        }
        // The pager row appears only when there is more than one page. A single page shows only
        // its cells.
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { importGridSection22(safePage, totalPages, receiptPageState, this) }
    } else if (selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM) {
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            importGridSection25(pageStart, pagingItems, stablePageRows, onReceipt, onMaterial, pickerReceiptIdState, scope, repository, importQueueNumbersState, previewMediaState, this, index)
        }
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { importGridSection27(safePage, totalPages, receiptPageState, this) }
    }else if (selectedTab == ImportTab.RECEIPT) {
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            importGridSection30(pageStart, pagingItems, stablePageRows, duplicateStateOverrides, receiptMode, onReceipt, scope, repository, onMaterial, pickerReceiptIdState, resolvingDuplicateIdsState, importQueueNumbersState, previewMediaState, this, index)
        }
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { importGridSection32(safePage, totalPages, receiptPageState, this) }
    } else {
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            importGridSection35(pageStart, pagingItems, stablePageRows, duplicateStateOverrides, gridColumnCount, selectedTab, fileMode, onMaterial, scope, repository, context, resolvingDuplicateIdsState, merchantOptionsState, previewMediaState, this, index)
        }
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { importGridSection37(safePage, totalPages, receiptPageState, this) }
    }
    // The upload prompt appears for the import queue and for the semantic material tabs only.
    if (selectedTab == ImportTab.IMPORT_QUEUE || SemanticMaterialTabs.contains(selectedTab)) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The click lambda is rebuilt only when the scope, context, tab or picker state
                // changes.
                val onClick = remember(scope, context, selectedTab, showUploadPickerState) {
                     { uploadPickerClick(scope, context, selectedTab, showUploadPickerState) }
                }
                val shape = RoundedCornerShape(22.dp)
                Surface(
                    modifier = Modifier.clickable(onClick = onClick),
                    shape = shape,
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFD5AB81)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = brown,
                        )
                        Text(
                            text =
                                when (selectedTab) {
                                    ImportTab.IMPORT_QUEUE -> I18n.t("import.click_upload_queue")
                                    ImportTab.IMAGE -> I18n.t("import.click_upload_image")
                                    ImportTab.BILL -> I18n.t("import.click_upload_bill")
                                    // ORDER reuses the bill upload text.
                                    ImportTab.ORDER -> I18n.t("import.click_upload_bill")
                                    ImportTab.QUOTE -> I18n.t("import.click_upload_quote")
                                    ImportTab.SCREENSHOT -> I18n.t("import.click_upload_screenshot")
                                    ImportTab.OTHER -> I18n.t("import.click_upload_other")
                                    ImportTab.VIDEO -> I18n.t("import.click_upload_video")
                                    ImportTab.PDF -> I18n.t("import.click_upload_pdf")
                                    ImportTab.WORD -> I18n.t("import.click_upload_word")
                                    ImportTab.EXCEL -> I18n.t("import.click_upload_excel")
                                    ImportTab.POWERPOINT -> I18n.t("import.click_upload_powerpoint")
                                    ImportTab.DOCUMENT -> I18n.t("import.click_upload_document")
                                    ImportTab.EMAIL -> I18n.t("import.click_upload_email")
                                    ImportTab.ARCHIVE -> I18n.t("import.click_upload_archive")
                                    else -> I18n.t("common.upload")
                                },
                            color = brown,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
