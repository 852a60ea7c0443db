package com.prinefen.ezledger.ui.screens.imports

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.filter
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImageListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MonetaryQueueMode
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.local.ReceiptQueueSummary
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.components.AppFilePickerDialog
import com.prinefen.ezledger.ui.components.MaterialTypeChangeDialog
import com.prinefen.ezledger.ui.components.MediaPreviewDialog
import com.prinefen.ezledger.ui.screens.receipts.SelectObjectPickerDialog
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.util.startOfToday
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Tabs whose items are shown as a material grid with a type summary.
private val SemanticMaterialTabs = setOf(
    ImportTab.BILL,
    ImportTab.ORDER,
    ImportTab.QUOTE,
    ImportTab.IMAGE,
    ImportTab.SCREENSHOT,
    ImportTab.VIDEO,
    ImportTab.PDF,
    ImportTab.WORD,
    ImportTab.EXCEL,
    ImportTab.OTHER
)
// Order of the tabs in the top tab row.
private val V0344ImportTabs = listOf(
    ImportTab.RECEIPT,
    ImportTab.BILL,
    ImportTab.QUOTE,
    ImportTab.IMAGE,
    ImportTab.SCREENSHOT,
    ImportTab.VIDEO,
    ImportTab.PDF,
    ImportTab.WORD,
    ImportTab.EXCEL,
    ImportTab.WATERMARK,
    ImportTab.DUPLICATE,
    ImportTab.OTHER,
    ImportTab.INTEGRATION
)
/**
 * These tabs take their counts and cached rows from the special import queries instead of the
 * pager alone.
 */
private val SpecialGridTabs = setOf(ImportTab.WATERMARK, ImportTab.DUPLICATE)
private val ImportCornerBadgeSize = 30.dp

@Composable
fun ImportScreen(
    repository: EzLedgerRepository,
    initialTab: ImportTab = ImportTab.RECEIPT,
    initialReceiptMode: FileListMode? = null,
    initialQueueMode: MonetaryQueueMode? = null,
    dataVisible: Boolean = true,
    linkedFilterActive: Boolean = false,
    linkedReceiptIds: Set<Long> = emptySet(),
    linkedMediaIds: Set<Long> = emptySet(),
    onLinkedFilterInvalidated: () -> Unit = {},
    standaloneOcrQueue: Boolean = false,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit = {},
    onCategory: (ImportTab) -> Unit = {}
) {
    // The import queue tab is only honoured in the standalone OCR queue. Any other entry asking
    // for it opens receipts instead.
    val effectiveTab = if (!standaloneOcrQueue && initialTab == ImportTab.IMPORT_QUEUE) ImportTab.RECEIPT else initialTab
    // The tab is saved by name so it survives recreation. Keying on the entry tab resets the
    // choice when the screen is opened for a different tab.
    var selectedTabName by rememberSaveable(effectiveTab.name, standaloneOcrQueue) { mutableStateOf(effectiveTab.name) }
    // A saved name that no longer matches a tab falls back to receipts instead of throwing.
    val restoredTab = runCatching { ImportTab.valueOf(selectedTabName) }.getOrDefault(ImportTab.RECEIPT)
    // The standalone OCR queue always shows the import queue; elsewhere the queue tab falls back to receipts.
    val selectedTab = when {
        standaloneOcrQueue -> ImportTab.IMPORT_QUEUE
        restoredTab == ImportTab.IMPORT_QUEUE -> ImportTab.RECEIPT
        else -> restoredTab
    }
    val receiptActive = selectedTab == ImportTab.RECEIPT || selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM
    var imageModeName by rememberSaveable { mutableStateOf("AVAILABLE") }
    var receiptModeName by rememberSaveable(initialTab.name, initialReceiptMode?.name) { mutableStateOf(initialReceiptMode?.name ?: "AVAILABLE") }
    var queueModeName by rememberSaveable(initialTab.name, initialQueueMode?.name) { mutableStateOf(initialQueueMode?.name ?: "ALL") }
    var receiptDocumentTypeName by rememberSaveable { mutableStateOf("") }
    // An incoming mode is reused for material files only when the entry tab is a material tab and
    // the mode is one of the four file modes. Anything else starts at AVAILABLE.
    var fileModeName by rememberSaveable(effectiveTab.name, initialReceiptMode?.name) {
        val restoredMode = initialReceiptMode
            ?.takeIf { effectiveTab in SemanticMaterialTabs && it in setOf(
                FileListMode.AVAILABLE,
                FileListMode.DUPLICATE,
                FileListMode.ALL,
                FileListMode.MANUAL
            ) }
            ?.name
            ?: "AVAILABLE"
        mutableStateOf(restoredMode)
    }
    var duplicateSubtypeName by rememberSaveable { mutableStateOf("ALL") }
    var activePage by rememberSaveable { mutableStateOf(1) }
    var associationRequest by rememberSaveable { mutableStateOf<Long?>(null) }
    var uploadMenuVisible by rememberSaveable { mutableStateOf(false) }
    val imageMode = runCatching { ImageListMode.valueOf(imageModeName) }.getOrDefault(ImageListMode.AVAILABLE)
    val receiptMode = runCatching { FileListMode.valueOf(receiptModeName) }.getOrDefault(FileListMode.AVAILABLE)
    val queueMode = runCatching { MonetaryQueueMode.valueOf(queueModeName) }.getOrDefault(MonetaryQueueMode.ALL)
    // A blank value means no document type filter. A stored value is normalized before parsing,
    // and one that still does not parse also means no filter.
    val receiptDocumentType = receiptDocumentTypeName.takeIf { it.isNotBlank() }
        ?.let { storedValue -> runCatching { DocumentType.valueOf(BusinessText.normalizedDocumentTypeCode(storedValue)) }.getOrNull() }
    // WAITING_ASSOCIATION and LINKED apply only to the receipt filter, so a material list given
    // either of them shows AVAILABLE instead.
    val fileMode = runCatching { FileListMode.valueOf(fileModeName) }.getOrDefault(FileListMode.AVAILABLE).let { mode ->
        if (mode == FileListMode.WAITING_ASSOCIATION || mode == FileListMode.LINKED) FileListMode.AVAILABLE else mode
    }
    var selectedImportQueueIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var showImportGenerationConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val merchants by repository.customOptions("MERCHANT").collectAsState(emptyList())
    val dashboard by repository.dashboard.collectAsState()
    repository.monetaryQueueSummary.collectAsState(MonetaryQueueSummary())
    val importQueueCount by repository.importQueueCount.collectAsState(0)
    val pendingImportNumbers by repository.importQueueNumberMap.collectAsState(emptyMap())
    repository.receiptDocumentTypeCounts.collectAsState(emptyList())
    val currentImportCycle by repository.latestImportCycle.collectAsState(null)
    // Ticks once a minute so relative import times and badges stay current.
    val relativeTimeMinute by produceState(
        initialValue = System.currentTimeMillis(),
        key1 = currentImportCycle?.id
    ) {
        // The loop restarts whenever a new import cycle appears, so the minute ticks realign to
        // that moment.
        while (true) {
            value = System.currentTimeMillis()
            delay(60_000L)
        }
    }
    // The key is the minute number, for example 125_000 ms gives minute 2. Badge refresh therefore
    // runs on entry and then once per minute tick, off the main thread.
    LaunchedEffect(relativeTimeMinute / 60_000L) {
        withContext(Dispatchers.IO) { repository.refreshImportBadges() }
    }
    val importUiSession by repository.importUiSession.collectAsState()
    val todayRecognizedExpenseAmount by repository.todayRecognizedExpense().collectAsState(0L)
    val totalRecognizedExpenseAmount by repository.totalRecognizedExpense().collectAsState(0L)
    // Remembered without keys, so the progress flow keeps the time of first composition until the
    // screen leaves composition.
    val dailyKindProgressFlow = remember { repository.dailyImportKindProgress(System.currentTimeMillis()) }
    val dailyKindProgress by dailyKindProgressFlow.collectAsState(emptyMap())
    val todayStart = remember { startOfToday() }
    // A window of one day from midnight, computed once; it does not move forward while the screen
    // stays open past midnight.
    remember { repository.importedRecognizedReceiptCountBetween(todayStart, todayStart + 86_400_000L) }.collectAsState(0)
    var previewMedia by remember { mutableStateOf<MediaFileEntity?>(null) }
    var typeChangeMedia by remember { mutableStateOf<MediaFileEntity?>(null) }
    var targetMaterialType by remember { mutableStateOf(MaterialType.OTHER) }
    var originalMaterialType by remember { mutableStateOf(MaterialType.OTHER) }
    var changingMaterialType by remember { mutableStateOf(false) }
    var resolvingDuplicateIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    val locallyResolvedDuplicateStates = remember { mutableStateMapOf<Long, String>() }
    // Tabs without a kind are always treated as visible, as long as data is visible at all.
    val currentTabDataVisible = dataVisible && (selectedTab.kind?.let { importUiSession.isVisible(it) } ?: true)
    // The paging flow is rebuilt whenever any filter or the linked scope changes, and the paged
    // list then starts over from empty.
    val items = remember(
        selectedTab,
        imageMode,
        receiptMode,
        queueMode,
        receiptDocumentType,
        fileMode,
        duplicateSubtypeName,
        currentTabDataVisible,
        linkedFilterActive,
        linkedReceiptIds,
        linkedMediaIds
    ) {
        val sourceFlow = when {
            !currentTabDataVisible -> flowOf(PagingData.empty<ImportItemRow>())
            selectedTab == ImportTab.IMPORT_QUEUE -> repository.importQueueItems()
            // With a linked filter the mode is widened to ALL, so the id filter below sees every
            // row regardless of the chosen mode.
            selectedTab == ImportTab.RECEIPT -> repository.receiptImportItems(
                if (linkedFilterActive) FileListMode.ALL else receiptMode,
                receiptDocumentType
            )
            selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM -> repository.receiptImportItems(FileListMode.ALL, null)
            selectedTab == ImportTab.WATERMARK -> repository.specialImportItems("WATERMARK")
            selectedTab == ImportTab.DUPLICATE -> repository.specialImportItems("DUPLICATE", duplicateSubtypeName)
            selectedTab in SemanticMaterialTabs -> repository.importItems(selectedTab, if (linkedFilterActive) FileListMode.ALL else fileMode)
            else -> repository.importItems(selectedTab, if (linkedFilterActive) FileListMode.ALL else fileMode)
        }
        val rowsFlow = if (selectedTab in setOf(ImportTab.WATERMARK, ImportTab.DUPLICATE)) {
            sourceFlow
        } else {
            sourceFlow.map { pagingData -> pagingData }
        }
        // A linked filter narrows the list to the receipts or media of the linked scope.
        if (linkedFilterActive) {
            // Receipts are matched by receipt id and every other tab by media id. An empty id set
            // therefore leaves an empty list.
            rowsFlow.map { pagingData ->
                pagingData.filter { row ->
                    if (selectedTab == ImportTab.RECEIPT) row.receiptId in linkedReceiptIds else row.media.id in linkedMediaIds
                }
            }
        } else {
            rowsFlow
        }
    }
    val imagePagingItems = items.collectAsLazyPagingItems()
    val materialSummaryFlow = remember(selectedTab) {
        if (selectedTab in SemanticMaterialTabs) repository.materialSummary(selectedTab) else flowOf(MaterialTypeSummary())
    }
    val materialSummary by materialSummaryFlow.collectAsState(MaterialTypeSummary())
    val receiptQueueSummaryFlow = remember(repository) { repository.receiptQueueSummary() }
    val receiptQueueSummary by receiptQueueSummaryFlow.collectAsState(ReceiptQueueSummary())
    val specialImportCount by remember(selectedTab, duplicateSubtypeName) {
        when (selectedTab) {
            ImportTab.WATERMARK -> repository.specialImportCount("WATERMARK", "ALL")
            ImportTab.DUPLICATE -> repository.specialImportCount("DUPLICATE", duplicateSubtypeName)
            else -> flowOf(0)
        }
    }.collectAsState(0)
    // These are all rows the pager has loaded so far, not only those on screen. The effect runs
    // again each time that list changes.
    val visibleImportIds = imagePagingItems.itemSnapshotList.items.map { row -> row.media.id }
    LaunchedEffect(visibleImportIds) {
        withContext(Dispatchers.IO) {
            repository.markVisibleImportItems(visibleImportIds)
        }
    }
    val linkedImportScopeTotalCount = if (selectedTab == ImportTab.RECEIPT) linkedReceiptIds.size else linkedMediaIds.size
    val selectedKindProgress = selectedTab.kind?.let { dailyKindProgress[it] }
    // Picks where the header total comes from. A linked filter counts the linked ids, not the
    // filtered rows.
    val totalImportCount = when {
        !currentTabDataVisible -> 0
        linkedFilterActive -> linkedImportScopeTotalCount
        selectedTab == ImportTab.IMPORT_QUEUE -> importQueueCount
        selectedTab == ImportTab.RECEIPT -> dashboard.recognizedReceipts
        selectedTab in SemanticMaterialTabs -> materialSummary.itemCount
        selectedTab in SpecialGridTabs -> specialImportCount
        selectedTab.kind == null -> imagePagingItems.itemCount
        selectedKindProgress != null -> selectedKindProgress.totalCount
        else -> 0
    }
    // Same sources as the total except the last branch, where daily progress reports its imported
    // count.
    val importedCount = when {
        !currentTabDataVisible -> 0
        linkedFilterActive -> linkedImportScopeTotalCount
        selectedTab == ImportTab.IMPORT_QUEUE -> importQueueCount
        selectedTab == ImportTab.RECEIPT -> dashboard.recognizedReceipts
        selectedTab in SemanticMaterialTabs -> materialSummary.itemCount
        selectedTab in SpecialGridTabs -> specialImportCount
        selectedTab.kind == null -> imagePagingItems.itemCount
        selectedKindProgress != null -> selectedKindProgress.importedCount
        else -> 0
    }
    val pageSize = when (selectedTab) {
        ImportTab.IMPORT_QUEUE -> 80
        ImportTab.WATERMARK, ImportTab.DUPLICATE -> 20
        ImportTab.RECEIPT -> 20
        ImportTab.ONE_RECEIPT_ONE_ITEM -> 40
        ImportTab.INTEGRATION -> 20
        else -> if (selectedTab in SemanticMaterialTabs) 80 else 20
    }
    // Keeps the rows around the visible page so the grid does not flash empty while paging refreshes.
    val stablePageRows = remember(
        selectedTab,
        imageMode,
        receiptMode,
        queueMode,
        receiptDocumentType,
        fileMode,
        duplicateSubtypeName,
        linkedFilterActive,
        linkedReceiptIds,
        linkedMediaIds
    ) {
        // The special tabs start from the rows remembered by the repository, so returning to them
        // shows the last page at once instead of an empty grid.
        val rows = mutableStateMapOf<Int, ImportItemRow>()
        val snapshotRows = when (selectedTab) {
            ImportTab.WATERMARK -> repository.specialImportUiSnapshot("WATERMARK")
            ImportTab.DUPLICATE -> repository.specialImportUiSnapshot("DUPLICATE", duplicateSubtypeName)
            else -> emptyList()
        }
        snapshotRows.forEachIndexed { index, row -> rows[index] = row }
        rows
    }
    var stableItemCount by remember(
        selectedTab,
        imageMode,
        receiptMode,
        queueMode,
        receiptDocumentType,
        fileMode,
        duplicateSubtypeName,
        linkedFilterActive,
        linkedReceiptIds,
        linkedMediaIds
    ) { mutableStateOf(stablePageRows.size) }
    val refreshLoading = imagePagingItems.loadState.refresh is LoadState.Loading
    // Only non-zero counts are recorded, so the zero seen during a refresh does not wipe the
    // remembered count.
    LaunchedEffect(imagePagingItems.itemCount) {
        if (imagePagingItems.itemCount > 0) stableItemCount = imagePagingItems.itemCount
    }
    LaunchedEffect(imagePagingItems.itemCount, refreshLoading) {
        // This effect restarts whenever the count or the refresh state changes, which cancels a
        // pending delay. So the kept rows are cleared only if the list stays empty and idle for
        // the full 700 ms.
        if (imagePagingItems.itemCount == 0 && !refreshLoading && stablePageRows.isNotEmpty()) {
            // Only drop the kept rows when the list is still empty after a short grace period.
            delay(700L)
            if (imagePagingItems.itemCount == 0 && imagePagingItems.loadState.refresh !is LoadState.Loading) {
                stablePageRows.clear()
                stableItemCount = 0
            }
        }
    }
    val effectiveItemCount = when {
        // The special tabs use the largest of the stored count, the loaded count and the
        // remembered count. This lets pages beyond what the pager has loaded still be reachable.
        selectedTab in SpecialGridTabs -> maxOf(specialImportCount, maxOf(imagePagingItems.itemCount, stableItemCount))
        imagePagingItems.itemCount > 0 -> imagePagingItems.itemCount
        stablePageRows.isNotEmpty() -> stableItemCount
        else -> 0
    }
    val pageCount = if (selectedTab in SpecialGridTabs) specialImportCount else effectiveItemCount
    // Ceiling division with a floor of one page. For example, 45 items at 20 per page gives 3
    // pages, and 0 items still gives 1.
    val totalPages = maxOf((pageCount + pageSize - 1) / pageSize, 1)
    // Clamped here for reading; the effect further down writes the clamp back into activePage once
    // the page count drops.
    val currentPage = activePage.coerceIn(1, totalPages)
    val startIndex = (currentPage - 1) * pageSize
    val endExclusive = minOf(startIndex + pageSize, effectiveItemCount)
    LaunchedEffect(imagePagingItems.itemSnapshotList.items, startIndex, endExclusive, pageSize) {
        // Keeps one page on each side of the current one and drops the rest. For example, page 3
        // with size 20 shows 40..59 and keeps indices 20..79.
        val prefetchStart = maxOf(startIndex - pageSize, 0)
        val prefetchEnd = endExclusive + pageSize
        stablePageRows.keys.toList().forEach { index ->
            if (index < prefetchStart || index >= prefetchEnd) stablePageRows.remove(index)
        }
        val currentCount = imagePagingItems.itemCount
        // Only indices the pager has already loaded are copied. peek reads without triggering a
        // load, and runCatching covers the count shrinking between the check and the read.
        for (index in startIndex until minOf(endExclusive, currentCount)) {
            if (index in 0 until imagePagingItems.itemCount) {
                runCatching { imagePagingItems.peek(index) }.getOrNull()?.let { localItem -> stablePageRows[index] = localItem }
            }
        }
    }
    LaunchedEffect(selectedTab, duplicateSubtypeName, imagePagingItems.itemSnapshotList.items) {
        if (selectedTab in SpecialGridTabs) {
            val rows = imagePagingItems.itemSnapshotList.items
            if (rows.isNotEmpty()) {
                // Empty lists are never remembered, so a refresh that is briefly empty cannot
                // overwrite the last good snapshot.
                repository.rememberSpecialImportUiSnapshot(
                    if (selectedTab == ImportTab.WATERMARK) "WATERMARK" else "DUPLICATE",
                    if (selectedTab == ImportTab.DUPLICATE) duplicateSubtypeName else "ALL",
                    rows
                )
            }
        }
    }
    LaunchedEffect(totalPages) {
        // Writes the clamped page back once the page count shrinks, for example after items are
        // removed.
        if (activePage > totalPages) activePage = totalPages
    }

    val gridCellsCount = when (selectedTab) {
        ImportTab.IMPORT_QUEUE -> 4
        ImportTab.WATERMARK, ImportTab.DUPLICATE -> 4
        ImportTab.RECEIPT, ImportTab.ONE_RECEIPT_ONE_ITEM -> 1
        ImportTab.INTEGRATION -> 1
        else -> if (selectedTab in SemanticMaterialTabs) 4 else 1
    }

    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) { 
            // Persistent read access is requested only for the first document, and a refusal is
            // ignored so the import still proceeds.
            scope.launch { runCatching { context.contentResolver.takePersistableUriPermission(uris.first(), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                // The kind is only passed on for multi-file batches; a single file goes through
                // the receipt waiting path with its tab.
                val kind = when {
                    selectedTab == ImportTab.VIDEO || selectedTab == ImportTab.SCREENSHOT -> "VIDEO"
                    selectedTab == ImportTab.PDF -> "PDF"
                    selectedTab == ImportTab.WORD -> "WORD"
                    selectedTab == ImportTab.EXCEL -> "EXCEL"
                    selectedTab == ImportTab.IMPORT_QUEUE -> "IMAGE" // 待导入队列默认按图片类型导入
                    else -> "IMAGE"
                }
                if (uris.size == 1) {
                    repository.importUrisForReceiptWaiting(listOf(uris.first()), selectedTab, -1L, "EXTERNAL_FILE_IMPORT")
                } else {
                    repository.createImportBatch(uris, kind, "EXTERNAL_FILE_IMPORT")
                }
                // The list is refreshed after the import call returns, so new rows appear without
                // changing tabs.
                imagePagingItems.refresh()
            }
        } }

    val filterTabListState = rememberLazyListState()
    // Index 5 is the one-receipt-one-item chip; the other indices follow the order of the receipt
    // filter chips.
    val selectedReceiptFilterIndex = if (selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM) {
        5
    } else {
        when (receiptMode) {
            FileListMode.AVAILABLE -> 0
            FileListMode.ALL -> 1
            FileListMode.MANUAL -> 2
            FileListMode.WAITING_ASSOCIATION -> 3
            FileListMode.LINKED -> 4
            else -> 0
        }
    }
    // The row scrolls to the chip before the selected one, so the selection is not pinned to the
    // left edge.
    val receiptFilterAnchorIndex = (selectedReceiptFilterIndex - 1).coerceAtLeast(0)
    LaunchedEffect(receiptActive, selectedReceiptFilterIndex, receiptFilterAnchorIndex) {
        if (!receiptActive) return@LaunchedEffect
        // The filter row may not be laid out yet, so retry a few times before giving up.
        repeat(6) {
            if (filterTabListState.layoutInfo.totalItemsCount > receiptFilterAnchorIndex) {
                runCatching { filterTabListState.scrollToItem(receiptFilterAnchorIndex) }
                return@LaunchedEffect
            }
            delay(40)
        }
    }
    val topTabListState = rememberLazyListState()
    LaunchedEffect(selectedTab) {
        // Tabs missing from the top row map to 0, and index 0 is never scrolled to, so the row
        // stays where it is for them.
        val selectedIndex = V0344ImportTabs.indexOf(selectedTab).coerceAtLeast(0)
        if (selectedIndex > 0) topTabListState.animateScrollToItem(selectedIndex)
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) { 
        LazyVerticalGrid(
            columns = GridCells.Fixed(gridCellsCount), 
            modifier = Modifier.fillMaxSize(), 
            contentPadding = PaddingValues(12.dp, 0.dp, 12.dp, 88.dp), 
            verticalArrangement = Arrangement.spacedBy(12.dp), 
            horizontalArrangement = Arrangement.spacedBy(if (gridCellsCount == 4) 6.dp else 10.dp)
        ) {}

        if (selectedTab == ImportTab.IMPORT_QUEUE) {
            // Generating needs at least one selected queue item; without one the button is
            // disabled and the click does nothing.
            val showImportQueueGenerateButton = selectedImportQueueIds.isNotEmpty()
            Button(
                onClick = { if (showImportQueueGenerateButton) showImportGenerationConfirm = true }, 
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 44.dp)
                    .height(44.dp), 
                enabled = showImportQueueGenerateButton,
                shape = RoundedCornerShape(24.dp), 
                border = BorderStroke(
                    1.dp, 
                    if (showImportQueueGenerateButton) Brown else Color(0xFF9A6A43)
                ), 
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brown, 
                    contentColor = Color.White, 
                    disabledContainerColor = Color(0xFFD5B18D).copy(alpha = 0.82f), 
                    disabledContentColor = Color(0xFF6B4529)
                )
            ) {}
        }
    }

    if (showImportGenerationConfirm) {
        AlertDialog(
            onDismissRequest = { showImportGenerationConfirm = false }, 
            confirmButton = {},
            dismissButton = {},
            title = {}, 
            text = {}
        )
    }

    if (uploadMenuVisible) {
        AppFilePickerDialog(
            repository = repository,
            category = selectedTab,
            onDismiss = { uploadMenuVisible = false },
            onUseSystemPicker = {},
            onImportSelected = {}
        )
    }

    associationRequest?.let { receiptId ->
        SelectObjectPickerDialog(
            repository = repository, 
            receiptId = receiptId, 
            onDismiss = { associationRequest = null }, 
            onSaved = {
                associationRequest = null
                imagePagingItems.refresh()
            }
        )
    }

    previewMedia?.let { media ->
        val previewAnalysis by repository.observeDocumentAnalysis(media.id).collectAsState(null)
        // Until the type is resolved off the main thread this holds OTHER, and Modify pressed in
        // that moment seeds the change dialog with OTHER.
        val resolvedType by produceState(MaterialType.OTHER, media.id) {
            value = withContext(Dispatchers.IO) { repository.resolveMaterialType(media) }
        }
        MediaPreviewDialog(
            media = media, 
            onDismiss = { previewMedia = null }, 
            analysis = previewAnalysis, 
            onModify = {
                originalMaterialType = resolvedType
                targetMaterialType = resolvedType
                typeChangeMedia = media
            }, 
            modifyText = I18n.t("common.modify")
        )
    }

    typeChangeMedia?.let { media ->
        MaterialTypeChangeDialog(
            originalType = originalMaterialType,
            selectedType = targetMaterialType,
            loading = changingMaterialType,
            onSelect = { targetMaterialType = it },
            onConfirm = {},
            onDismiss = { typeChangeMedia = null }
        )
    }
}
