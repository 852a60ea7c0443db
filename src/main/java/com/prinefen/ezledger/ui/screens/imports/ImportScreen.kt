/*
 * Renders the import screen as one lazy grid: a banner, a title, the tab row, a summary card and
 * filter chips, then one page of paged import rows. Depending on the selected tab, each row is
 * drawn as a queue card, a receipt card or a material card. ImportScreen keeps the tab, the filter
 * modes and the page number as saveable strings and ints. When any of them changes, it rebuilds
 * the repository paging flow and cuts the loaded items into fixed-size pages instead of scrolling
 * through them. A map of stable rows keeps the current page drawn while paging refreshes. A map of
 * optimistic duplicate states lets keep and hide actions show at once; each entry is dropped when
 * the stored state catches up or the call fails. Dialogs for file picking, media preview, material
 * type change, association choice and receipt generation open when the grid items write the state
 * holders ImportScreen hands them.
 */
package com.prinefen.ezledger.ui.screens.imports

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.filter
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.Strings
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.ImageListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.MonetaryQueueMode
import com.prinefen.ezledger.data.local.DocumentTypeCount
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.ImportMedia
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.local.ReceiptQueueSummary
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.changeMaterialType
import com.prinefen.ezledger.data.repository.createImportBatch
import com.prinefen.ezledger.data.repository.customOptions
import com.prinefen.ezledger.data.repository.dailyImportKindProgress
import com.prinefen.ezledger.data.repository.discardCandidate
import com.prinefen.ezledger.data.repository.generateReceipts
import com.prinefen.ezledger.data.repository.importItems
import com.prinefen.ezledger.data.repository.importQueueCount
import com.prinefen.ezledger.data.repository.importQueueItems
import com.prinefen.ezledger.data.repository.importQueueNumberMap
import com.prinefen.ezledger.data.repository.importTabCount
import com.prinefen.ezledger.data.repository.importUrisForReceiptWaiting
import com.prinefen.ezledger.data.repository.importedRecognizedReceiptCountBetween
import com.prinefen.ezledger.data.repository.keepDuplicate
import com.prinefen.ezledger.data.repository.latestImportCycle
import com.prinefen.ezledger.data.repository.markVisibleImportItems
import com.prinefen.ezledger.data.repository.materialSummary
import com.prinefen.ezledger.data.repository.observeDocumentAnalysis
import com.prinefen.ezledger.data.repository.receiptDocumentTypeCounts
import com.prinefen.ezledger.data.repository.receiptIdForMedia
import com.prinefen.ezledger.data.repository.receiptImportItems
import com.prinefen.ezledger.data.repository.receiptQueueSummary
import com.prinefen.ezledger.data.repository.refreshImportBadges
import com.prinefen.ezledger.data.repository.rememberSpecialImportUiSnapshot
import com.prinefen.ezledger.data.repository.resolveMaterialType
import com.prinefen.ezledger.data.repository.saveMediaDetails
import com.prinefen.ezledger.data.repository.specialImportCount
import com.prinefen.ezledger.data.repository.specialImportItems
import com.prinefen.ezledger.data.repository.specialImportUiSnapshot
import com.prinefen.ezledger.data.repository.todayRecognizedExpense
import com.prinefen.ezledger.data.repository.totalRecognizedExpense
import com.prinefen.ezledger.data.repository.updateReceiptDateAndAmount
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.domain.model.ImportUiSessionState
import com.prinefen.ezledger.ui.components.AppFilePickerDialog
import com.prinefen.ezledger.ui.components.CenteredControlText
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.components.MaterialTypeChangeDialog
import com.prinefen.ezledger.ui.components.MediaPreviewDialog
import com.prinefen.ezledger.ui.components.PaginationControls
import com.prinefen.ezledger.ui.components.preparePickerFiles
import com.prinefen.ezledger.ui.screens.receipts.SelectObjectPickerDialog
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.Cream
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatAmountInput
import com.prinefen.ezledger.util.formatFileSize
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate
import com.prinefen.ezledger.util.parseAmountInputMinor
import com.prinefen.ezledger.util.startOfToday
import java.util.Calendar
import kotlin.collections.emptySet
import kotlin.collections.listOf
import kotlinx.coroutines.CoroutineScope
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
private val TopImportTabs = listOf(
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
 * The watermark and duplicate tabs. Their page counts come from specialImportCount rather than the
 * paging list, and their rows are saved as a repository snapshot so a later visit can draw them
 * before paging loads.
 */
private val SpecialGridTabs = setOf(ImportTab.WATERMARK, ImportTab.DUPLICATE)
/**
 * Shared diameter of the round corner badges on receipt cards: the association count badge,
 * ReceiptStateBadge and ManualStateBadge all use it, so they line up in the preview corner.
 */
private val ImportCornerBadgeSize = 30.dp

/**
 * Hosts the whole import screen. initialTab IMPORT_QUEUE only holds when standaloneOcrQueue is
 * true; otherwise it becomes RECEIPT. dataVisible false, or a session that hides the tab's media
 * kind, swaps the list for empty paging data and every count for 0. While linkedFilterActive is
 * true, the list is narrowed to linkedReceiptIds on the receipt tab or to linkedMediaIds
 * elsewhere. Every user filter or tab change then calls onLinkedFilterInvalidated so the caller
 * can drop the linked scope.
 */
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
    // For example, initialTab IMPORT_QUEUE with standaloneOcrQueue false gives RECEIPT, so the
    // queue tab can only be reached through the standalone screen.
    val effectiveTab = if (!standaloneOcrQueue && initialTab == ImportTab.IMPORT_QUEUE) ImportTab.RECEIPT else initialTab
    // Keyed on the effective tab name and the standalone flag, so a caller that navigates in with
    // a different initial tab starts from that tab instead of the saved one. The tab is stored as
    // its enum name so rememberSaveable can keep it across configuration changes.
    val selectedTabNameState = rememberSaveable(effectiveTab.name, standaloneOcrQueue) { mutableStateOf(effectiveTab.name) }
    val selectedTabName by selectedTabNameState
    // A saved name that no longer matches an ImportTab constant falls back to RECEIPT instead of
    // throwing from valueOf.
    val restoredTab = runCatching { ImportTab.valueOf(selectedTabName) }.getOrDefault(ImportTab.RECEIPT)
    // The standalone OCR queue always shows the import queue; elsewhere the queue tab falls back to receipts.
    val selectedTab = when {
        standaloneOcrQueue -> ImportTab.IMPORT_QUEUE
        restoredTab == ImportTab.IMPORT_QUEUE -> ImportTab.RECEIPT
        else -> restoredTab
    }
    // Both receipt-family tabs count as the receipt parent: the RECEIPT chip stays highlighted and
    // the receipt filter row is shown for either one.
    val receiptActive = selectedTab == ImportTab.RECEIPT || selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM
    var imageModeName by rememberSaveable { mutableStateOf("AVAILABLE") }
    // Keyed on the initial tab and initial receipt mode, so navigating in with a new mode replaces
    // the saved one. With no initial mode the list opens on AVAILABLE.
    val receiptModeNameState = rememberSaveable(initialTab.name, initialReceiptMode?.name) { mutableStateOf(initialReceiptMode?.name ?: "AVAILABLE") }
    val receiptModeName by receiptModeNameState
    // Same keying as the receipt mode. The queue mode starts from initialQueueMode, or ALL when
    // none is given.
    val queueModeNameState = rememberSaveable(initialTab.name, initialQueueMode?.name) { mutableStateOf(initialQueueMode?.name ?: "ALL") }
    val queueModeName by queueModeNameState
    // An empty string stands for no document type filter; see the parse below, which turns a blank
    // name into null.
    val receiptDocumentTypeNameState = rememberSaveable { mutableStateOf("") }
    val receiptDocumentTypeName by receiptDocumentTypeNameState
    // An initial mode is kept only when the effective tab is a material tab and the mode is one of
    // the four modes those tabs offer. For example, effectiveTab VIDEO with initialReceiptMode
    // LINKED starts on AVAILABLE, and RECEIPT with MANUAL also starts on AVAILABLE because RECEIPT
    // is not a material tab.
    val fileModeNameState = rememberSaveable(effectiveTab.name, initialReceiptMode?.name) {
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
    val fileModeName by fileModeNameState
    // The duplicate subtype code sent to the repository; "ALL" means no subtype filter.
    // selectImportTab resets it to "ALL" on every switch into the DUPLICATE tab.
    val duplicateSubtypeNameState = rememberSaveable { mutableStateOf("ALL") }
    val duplicateSubtypeName by duplicateSubtypeNameState
    // One-based page number shared by every tab. Tab and filter changes write 1 to it, and it is
    // clamped to the page range below before any slicing.
    val activePageState = rememberSaveable { mutableStateOf(1) }
    var activePage by activePageState
    // Receipt id whose association picker is open. Non-null shows SelectObjectPickerDialog;
    // writing null closes it.
    val associationRequestState = rememberSaveable { mutableStateOf<Long?>(null) }
    var associationRequest by associationRequestState
    // Whether the in-app file picker dialog is shown. openUploadPicker sets it, and both picker
    // paths clear it before importing.
    val uploadMenuVisibleState = rememberSaveable { mutableStateOf(false) }
    var uploadMenuVisible by uploadMenuVisibleState
    // Each saved name is parsed back to its enum; an unknown name falls back to the default
    // instead of crashing.
    val imageMode = runCatching { ImageListMode.valueOf(imageModeName) }.getOrDefault(ImageListMode.AVAILABLE)
    val receiptMode = runCatching { FileListMode.valueOf(receiptModeName) }.getOrDefault(FileListMode.AVAILABLE)
    val queueMode = runCatching { MonetaryQueueMode.valueOf(queueModeName) }.getOrDefault(MonetaryQueueMode.ALL)
    // A blank name gives null, meaning no filter. Otherwise the stored value is normalized through
    // BusinessText before valueOf, and a value that still does not parse also gives null, so a
    // stale name drops the filter instead of throwing.
    val receiptDocumentType = receiptDocumentTypeName.takeIf { it.isNotBlank() }
        ?.let { storedValue -> runCatching { DocumentType.valueOf(BusinessText.normalizedDocumentTypeCode(storedValue)) }.getOrNull() }
    // WAITING_ASSOCIATION and LINKED are receipt filters only. A material tab that holds one of
    // them lists AVAILABLE instead, so the material chips always have one selected mode.
    val fileMode = runCatching { FileListMode.valueOf(fileModeName) }.getOrDefault(FileListMode.AVAILABLE).let { mode ->
        if (mode == FileListMode.WAITING_ASSOCIATION || mode == FileListMode.LINKED) FileListMode.AVAILABLE else mode
    }
    // Media ids picked in the queue. Held with plain remember, so the selection is lost on
    // configuration change. It is cleared on tab changes and after receipts are generated.
    val selectedImportQueueIdsState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val selectedImportQueueIds by selectedImportQueueIdsState
    // Controls the generate confirmation dialog. The floating button sets it only when at least
    // one id is selected.
    val showImportGenerationConfirmState = remember { mutableStateOf(false) }
    var showImportGenerationConfirm by showImportGenerationConfirmState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Merchant options supply the seller suggestions in ImportItemCard's seller editor; an empty
    // list until the flow emits.
    val merchantsState = repository.customOptions("MERCHANT").collectAsState(emptyList())
    val dashboard by repository.dashboard.collectAsState()
    repository.monetaryQueueSummary.collectAsState(MonetaryQueueSummary())
    val importQueueCountState = repository.importQueueCount.collectAsState(0)
    val importQueueCount by importQueueCountState
    // Maps a media id to its queue number. Queue and receipt cards show that number; a missing id
    // reads as 0 and is drawn as an ellipsis.
    val pendingImportNumbersState = repository.importQueueNumberMap.collectAsState(emptyMap())
    repository.receiptDocumentTypeCounts.collectAsState(emptyList())
    // The latest import cycle keys the ticker below, so a new cycle restarts it with a fresh
    // timestamp at once.
    val currentImportCycle by repository.latestImportCycle.collectAsState(null)
    // Ticks once a minute so relative import times and badges stay current.
    val relativeTimeMinute by produceState(
        initialValue = System.currentTimeMillis(),
        key1 = currentImportCycle?.id
    ) {
        // The loop runs until produceState leaves composition or its key changes, publishing the
        // current time every minute.
        while (true) {
            value = System.currentTimeMillis()
            delay(60_000L)
        }
    }
    // Keyed on the whole-minute number, so the badge refresh runs once per distinct minute and not
    // on every tick value. For example, 125_000 ms and 170_000 ms both give key 2, while 180_000
    // ms gives 3 and refreshes again. The refresh runs on the IO dispatcher.
    LaunchedEffect(relativeTimeMinute / 60_000L) {
        withContext(Dispatchers.IO) { repository.refreshImportBadges() }
    }
    // The import UI session decides, per media kind, whether a tab's data may be shown; see
    // currentTabDataVisible.
    val importUiSession by repository.importUiSession.collectAsState()
    // Recognized expense totals in minor units, formatted by ReceiptSummary. Both start at 0 until
    // their flows emit.
    val todayRecognizedExpenseAmountState = repository.todayRecognizedExpense().collectAsState(0L)
    val totalRecognizedExpenseAmountState = repository.totalRecognizedExpense().collectAsState(0L)
    // Built once with the time of first composition. The timestamp it was given stays fixed even
    // as the minute ticker advances.
    val dailyKindProgressFlow = remember { repository.dailyImportKindProgress(System.currentTimeMillis()) }
    val dailyKindProgress by dailyKindProgressFlow.collectAsState(emptyMap())
    val todayStart = remember { startOfToday() }
    remember { repository.importedRecognizedReceiptCountBetween(todayStart, todayStart + 86_400_000L) }.collectAsState(0)
    // A non-null value opens MediaPreviewDialog for that media; writing null closes it.
    val previewMediaState = remember { mutableStateOf<MediaFileEntity?>(null) }
    var previewMedia by previewMediaState
    // A non-null value opens MaterialTypeChangeDialog for that media. applyResolvedType sets it,
    // and confirming or dismissing clears it.
    val typeChangeMediaState = remember { mutableStateOf<MediaFileEntity?>(null) }
    var typeChangeMedia by typeChangeMediaState
    // The type chosen in the change dialog. applyResolvedType sets it to the same value as the
    // original type, so the dialog opens with no change picked.
    val targetMaterialTypeState = remember { mutableStateOf(MaterialType.OTHER) }
    var targetMaterialType by targetMaterialTypeState
    val originalMaterialTypeState = remember { mutableStateOf(MaterialType.OTHER) }
    val originalMaterialType by originalMaterialTypeState
    // Busy flag passed to the change dialog. It is set before the repository call is launched and
    // cleared after that call succeeds or fails.
    val changingMaterialTypeState = remember { mutableStateOf(false) }
    val changingMaterialType by changingMaterialTypeState
    // Media ids whose keep or discard call is still in flight. Cards disable their duplicate
    // buttons while their id is here, so a second click cannot start a second call.
    val resolvingDuplicateIdsState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Optimistic duplicate states by media id. Cards draw these instead of the row's stored state
    // until syncDuplicateState sees the stored state agree, or a failed call removes them.
    val locallyResolvedDuplicateStates = remember { mutableStateMapOf<Long, DuplicateState>() }
    // Tabs with no media kind skip the session check and depend only on dataVisible. When this is
    // false, the paging source is empty and both progress counts read 0.
    val currentTabDataVisible = dataVisible && (selectedTab.kind?.let { importUiSession.isVisible(it) } ?: true)
    // Every input that changes the query is a key. Any change builds a new flow and so a new
    // paging collection; leaving an input out of the keys would keep the old list on screen after
    // that filter changes.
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
        // Branches are tried in order, so hidden data wins over every tab.
        val sourceFlow = when {
            // Hidden data yields a single empty PagingData, and no repository query is made.
            !currentTabDataVisible -> flowOf(PagingData.empty<ImportItemRow>())
            selectedTab == ImportTab.IMPORT_QUEUE -> repository.importQueueItems()
            // Under a linked filter the repository is asked for ALL receipts, so the id filter
            // below sees every receipt of the linked scope and not only those the chosen mode
            // would list.
            selectedTab == ImportTab.RECEIPT -> repository.receiptImportItems(
                if (linkedFilterActive) FileListMode.ALL else receiptMode,
                receiptDocumentType
            )
            // The one-receipt-one-item tab always lists every receipt, ignoring the saved receipt
            // mode and document type.
            selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM -> repository.receiptImportItems(FileListMode.ALL, null)
            selectedTab == ImportTab.WATERMARK -> repository.specialImportItems("WATERMARK")
            // The duplicate tab passes the subtype code, for example "PDF", so the repository
            // lists only that subtype's duplicates.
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
            // The receipt tab matches by receipt id and every other tab by media id. A row whose
            // receiptId is null never matches on the receipt tab, because the id set holds only
            // Longs.
            rowsFlow.map { pagingData ->
                pagingData.filter { row ->
                    if (selectedTab == ImportTab.RECEIPT) row.receiptId in linkedReceiptIds else row.media.id in linkedMediaIds
                }
            }
        } else {
            rowsFlow
        }
    }
    // Collects the chosen flow. The grid reads items from here by absolute index, and refresh() on
    // this object reloads the current query.
    val pagingItems = items.collectAsLazyPagingItems()
    // Only material tabs have a type summary. Other tabs get an empty default summary so its
    // counts read as the defaults.
    val materialSummaryFlow = remember(selectedTab) {
        if (selectedTab in SemanticMaterialTabs) repository.materialSummary(selectedTab) else flowOf(MaterialTypeSummary())
    }
    val materialSummaryState = materialSummaryFlow.collectAsState(MaterialTypeSummary())
    val materialSummary by materialSummaryState
    // Remembered per repository, so switching tabs does not restart it. Its counts label the
    // receipt filter chips and feed the receipt summary.
    val receiptQueueSummaryFlow = remember(repository) { repository.receiptQueueSummary() }
    val receiptQueueSummaryState = receiptQueueSummaryFlow.collectAsState(ReceiptQueueSummary())
    // Keyed on the tab and the subtype. The watermark count always uses "ALL", while the duplicate
    // count follows the chosen subtype; other tabs get a constant 0.
    val specialImportCount by remember(selectedTab, duplicateSubtypeName) {
        when (selectedTab) {
            ImportTab.WATERMARK -> repository.specialImportCount("WATERMARK", "ALL")
            ImportTab.DUPLICATE -> repository.specialImportCount("DUPLICATE", duplicateSubtypeName)
            else -> flowOf(0)
        }
    }.collectAsState(0)
    // Ids of every row loaded into the current paging snapshot, not only those on the visible
    // page. Unloaded placeholders are left out by items.
    val visibleImportIds = pagingItems.itemSnapshotList.items.map { row -> row.media.id }
    // Reruns each time the list of loaded ids changes and marks those rows on the IO dispatcher.
    LaunchedEffect(visibleImportIds) {
        withContext(Dispatchers.IO) {
            repository.markVisibleImportItems(visibleImportIds)
        }
    }
    // A linked filter's total is simply the size of the id set for the tab, for example 3 linked
    // receipts gives 3.
    val linkedImportScopeTotalCount = if (selectedTab == ImportTab.RECEIPT) linkedReceiptIds.size else linkedMediaIds.size
    val selectedKindProgress = selectedTab.kind?.let { dailyKindProgress[it] }
    // The first matching branch wins. Hidden data shows 0, a linked filter shows its id count on
    // any tab, the queue and receipt tabs use their own counters, and material and special tabs
    // use their summaries. Only tabs with no kind fall back to the number of loaded rows.
    val totalImportCount = when {
        !currentTabDataVisible -> 0
        linkedFilterActive -> linkedImportScopeTotalCount
        selectedTab == ImportTab.IMPORT_QUEUE -> importQueueCount
        selectedTab == ImportTab.RECEIPT -> dashboard.recognizedReceipts
        selectedTab in SemanticMaterialTabs -> materialSummary.itemCount
        selectedTab in SpecialGridTabs -> specialImportCount
        selectedTab.kind == null -> pagingItems.itemCount
        selectedKindProgress != null -> selectedKindProgress.totalCount
        else -> 0
    }
    // Follows the same branch order as the total. Only the last branch differs, reading
    // importedCount instead of totalCount, so every other branch shows imported equal to total.
    val importedCount = when {
        !currentTabDataVisible -> 0
        linkedFilterActive -> linkedImportScopeTotalCount
        selectedTab == ImportTab.IMPORT_QUEUE -> importQueueCount
        selectedTab == ImportTab.RECEIPT -> dashboard.recognizedReceipts
        selectedTab in SemanticMaterialTabs -> materialSummary.itemCount
        selectedTab in SpecialGridTabs -> specialImportCount
        selectedTab.kind == null -> pagingItems.itemCount
        selectedKindProgress != null -> selectedKindProgress.importedCount
        else -> 0
    }
    // Rows per page. The queue and material tabs use four columns, so 80 items give 20 grid rows;
    // receipt cards are one per row, 20 per page, and the one-receipt-one-item tab shows 40.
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
        // Absolute index to row. The map outlives single paging snapshots, so a page keeps drawing
        // while a refresh briefly empties the paging list.
        val rows = mutableStateMapOf<Int, ImportItemRow>()
        // Special tabs seed the map from the repository snapshot saved on an earlier visit, so
        // their grid can draw before the first page loads. Other tabs start empty.
        val snapshotRows = when (selectedTab) {
            ImportTab.WATERMARK -> repository.specialImportUiSnapshot("WATERMARK")
            ImportTab.DUPLICATE -> repository.specialImportUiSnapshot("DUPLICATE", duplicateSubtypeName)
            else -> emptyList()
        }
        snapshotRows.forEachIndexed { index, row -> rows[index] = row }
        rows
    }
    // Starts at the number of seeded rows and is keyed like the map, so a filter change resets
    // both together.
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
    val refreshLoading = pagingItems.loadState.refresh is LoadState.Loading
    // Keeps the last non-zero paged count. A refresh that briefly reports 0 then leaves the page
    // count where it was.
    LaunchedEffect(pagingItems.itemCount) {
        if (pagingItems.itemCount > 0) stableItemCount = pagingItems.itemCount
    }
    // Only when paging is empty, not loading, and stable rows are still held does a delayed clear
    // start.
    LaunchedEffect(pagingItems.itemCount, refreshLoading) {
        if (pagingItems.itemCount == 0 && !refreshLoading && stablePageRows.isNotEmpty()) {
            // Only drop the kept rows when the list is still empty after a short grace period.
            delay(700L)
            // Rechecked after the delay. If a refresh started or items arrived, the kept rows
            // stay. A key change during the delay cancels this coroutine, so the stale check never
            // runs.
            if (pagingItems.itemCount == 0 && pagingItems.loadState.refresh !is LoadState.Loading) {
                stablePageRows.clear()
                stableItemCount = 0
            }
        }
    }
    // Special tabs take the largest of three counts. For example, a stored count of 45, 20 loaded
    // rows and a stable count of 40 give 45, so all pages are reachable before paging has loaded
    // them. Other tabs prefer the live paged count and fall back to the stable count while paging
    // is empty.
    val effectiveItemCount = when {
        selectedTab in SpecialGridTabs -> maxOf(specialImportCount, maxOf(pagingItems.itemCount, stableItemCount))
        pagingItems.itemCount > 0 -> pagingItems.itemCount
        stablePageRows.isNotEmpty() -> stableItemCount
        else -> 0
    }
    // Special tabs page by the stored count alone; other tabs page by the effective count.
    val pageCount = if (selectedTab in SpecialGridTabs) specialImportCount else effectiveItemCount
    // Ceiling division with a floor of one page. For example, 45 items at 20 per page give (45 +
    // 19) / 20 = 3 pages, and 0 items still give 1 page, so the clamp below always has a valid
    // range.
    val totalPages = maxOf((pageCount + pageSize - 1) / pageSize, 1)
    // The saved page may exceed the range after the list shrinks. Clamping here keeps the slice
    // valid at once, before the effect below writes the clamped value back.
    val currentPage = activePage.coerceIn(1, totalPages)
    // Page bounds as absolute indexes. For example, page 3 of 45 items at 20 per page gives start
    // 40 and end min(60, 45) = 45.
    val startIndex = (currentPage - 1) * pageSize
    val endExclusive = minOf(startIndex + pageSize, effectiveItemCount)
    // Reruns when loaded items change or the page window moves, copying the page into
    // stablePageRows and trimming entries far from it.
    LaunchedEffect(pagingItems.itemSnapshotList.items, startIndex, endExclusive, pageSize) {
        // Keeps one page on each side. With start 40, end 45 and size 20, the kept window is
        // indexes 20 through 64.
        val prefetchStart = maxOf(startIndex - pageSize, 0)
        val prefetchEnd = endExclusive + pageSize
        // Iterates over a copy of the keys, because entries are removed from the map during the
        // loop.
        stablePageRows.keys.toList().forEach { index ->
            if (index < prefetchStart || index >= prefetchEnd) stablePageRows.remove(index)
        }
        val currentCount = pagingItems.itemCount
        // Copies only rows already loaded. peek reads them without marking them accessed, so this
        // copy does not itself cause page loads.
        for (index in startIndex until minOf(endExclusive, currentCount)) {
            if (index in 0 until pagingItems.itemCount) {
                runCatching { pagingItems.peek(index) }.getOrNull()?.let { localItem -> stablePageRows[index] = localItem }
            }
        }
    }
    // Saves the loaded rows of a special tab as its repository snapshot. The next composition of
    // that tab seeds stablePageRows from it.
    LaunchedEffect(selectedTab, duplicateSubtypeName, pagingItems.itemSnapshotList.items) {
        if (selectedTab in SpecialGridTabs) {
            val rows = pagingItems.itemSnapshotList.items
            // An empty list is not saved, so a refresh that momentarily shows nothing keeps the
            // earlier snapshot.
            if (rows.isNotEmpty()) {
                repository.rememberSpecialImportUiSnapshot(
                    if (selectedTab == ImportTab.WATERMARK) "WATERMARK" else "DUPLICATE",
                    if (selectedTab == ImportTab.DUPLICATE) duplicateSubtypeName else "ALL",
                    rows
                )
            }
        }
    }
    // Writes the clamp back to the saved page, so later increments start from a valid page.
    LaunchedEffect(totalPages) {
        if (activePage > totalPages) activePage = totalPages
    }

    // The queue, special and material tabs use four-column grids of small cards. The receipt
    // family and integration use one full-width card per row.
    val gridCellsCount = when (selectedTab) {
        ImportTab.IMPORT_QUEUE -> 4
        ImportTab.WATERMARK, ImportTab.DUPLICATE -> 4
        ImportTab.RECEIPT, ImportTab.ONE_RECEIPT_ONE_ITEM -> 1
        ImportTab.INTEGRATION -> 1
        else -> if (selectedTab in SemanticMaterialTabs) 4 else 1
    }

    // The system document picker can return several files. An empty result, such as a cancelled
    // picker, imports nothing.
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) { 
            importPickedUris(scope, context, repository, selectedTab, pagingItems, uris)
        } }

    val filterTabListState = rememberLazyListState()
    // Position of the active chip in the receipt filter row. 0 to 4 follow the order of the
    // receipt modes in ImportScreenFilterRow, and 5 is the one-receipt-one-item chip added after
    // them.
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
    // Scrolls to one chip before the active one, so a neighbour stays visible on its left. For
    // example, LINKED at 4 scrolls to 3, and AVAILABLE at 0 stays at 0.
    val receiptFilterAnchorIndex = (selectedReceiptFilterIndex - 1).coerceAtLeast(0)
    // Runs only while a receipt-family tab is shown, since the filter row does not exist
    // otherwise.
    LaunchedEffect(receiptActive, selectedReceiptFilterIndex, receiptFilterAnchorIndex) {
        if (!receiptActive) return@LaunchedEffect
        // The filter row may not be laid out yet, so retry a few times before giving up.
        repeat(6) {
            // With 6 tries 40 ms apart, the scroll waits up to about 240 ms for the row to report
            // enough items. After that it gives up silently.
            if (filterTabListState.layoutInfo.totalItemsCount > receiptFilterAnchorIndex) {
                runCatching { filterTabListState.scrollToItem(receiptFilterAnchorIndex) }
                return@LaunchedEffect
            }
            delay(40)
        }
    }
    val topTabListState = rememberLazyListState()
    LaunchedEffect(selectedTab) {
        // RECEIPT sits at index 0, and a tab missing from TopImportTabs gives -1, which becomes 0.
        // Both leave the row scrolled as it is; for example, ONE_RECEIPT_ONE_ITEM does not move
        // the tab row.
        val selectedIndex = TopImportTabs.indexOf(selectedTab).coerceAtLeast(0)
        if (selectedIndex > 0) topTabListState.animateScrollToItem(selectedIndex)
    }

    // A Box lets the generate button float over the bottom right of the grid.
    Box(
        modifier = Modifier.fillMaxSize()
    ) { 
        // The 88 dp bottom padding keeps the last cards from being hidden under the floating
        // button.
        LazyVerticalGrid(
            columns = GridCells.Fixed(gridCellsCount), 
            modifier = Modifier.fillMaxSize(), 
            contentPadding = PaddingValues(12.dp, 0.dp, 12.dp, 88.dp), 
            verticalArrangement = Arrangement.spacedBy(12.dp), 
            horizontalArrangement = Arrangement.spacedBy(if (gridCellsCount == 4) 6.dp else 10.dp)
        ) {
            // Every state holder is passed down as is, so grid items read and write the same state
            // this composable reads.
            importScreenGridItems(
                standaloneOcrQueue = standaloneOcrQueue,
                selectedTab = selectedTab,
                receiptParentActive = receiptActive,
                pageEnd = endExclusive,
                pageStart = startIndex,
                totalPages = totalPages,
                gridColumnCount = gridCellsCount,
                importTabListState = topTabListState,
                repository = repository,
                selectedTabNameState = selectedTabNameState,
                linkedFilterActive = linkedFilterActive,
                onLinkedFilterInvalidated = onLinkedFilterInvalidated,
                receiptPageState = activePageState,
                fileModeNameState = fileModeNameState,
                duplicateSubtypeNameState = duplicateSubtypeNameState,
                queueModeNameState = queueModeNameState,
                receiptModeNameState = receiptModeNameState,
                receiptDocumentTypeNameState = receiptDocumentTypeNameState,
                selectedImportQueueIdsState = selectedImportQueueIdsState,
                imported = importedCount,
                total = totalImportCount,
                materialSummaryState = materialSummaryState,
                importQueueCountState = importQueueCountState,
                receiptQueueSummaryState = receiptQueueSummaryState,
                todayExpenseState = todayRecognizedExpenseAmountState,
                totalExpenseState = totalRecognizedExpenseAmountState,
                receiptFilterListState = filterTabListState,
                receiptMode = receiptMode,
                onCategory = onCategory,
                fileMode = fileMode,
                stablePageRows = stablePageRows,
                pagingItems = pagingItems,
                onReceipt = onReceipt,
                onMaterial = onMaterial,
                importQueueNumbersState = pendingImportNumbersState,
                previewMediaState = previewMediaState,
                safePage = currentPage,
                pickerReceiptIdState = associationRequestState,
                scope = scope,
                duplicateStateOverrides = locallyResolvedDuplicateStates,
                resolvingDuplicateIdsState = resolvingDuplicateIdsState,
                context = context,
                merchantOptionsState = merchantsState,
                showUploadPickerState = uploadMenuVisibleState,
                lazyVerticalGrid = this,
            )
        }

        // The generate button exists only on the queue tab.
        if (selectedTab == ImportTab.IMPORT_QUEUE) {
            val showImportQueueGenerateButton = selectedImportQueueIds.isNotEmpty()
            // Greyed out and disabled with an empty selection. The click handler checks the
            // selection again before opening the confirmation.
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
            ) { Text(I18n.t("import.generate_receipt")) }
        }
    }

    // The confirm button reads the selection at click time, so ids picked after the dialog opened
    // are still included.
    if (showImportGenerationConfirm) {
        AlertDialog(
            onDismissRequest = { showImportGenerationConfirm = false }, 
            confirmButton = {
                GenerateReceiptButton(scope, repository, context, pagingItems, selectedImportQueueIdsState, showImportGenerationConfirmState)
            },
            dismissButton = { CancelGenerateReceiptButton(showImportGenerationConfirmState) },
            title = { Text(I18n.t("import.generate_receipt")) }, 
            text = { GenerateReceiptMessage(selectedImportQueueIds.size) }
        )
    }

    if (uploadMenuVisible) {
        // The system picker option closes this dialog and launches the document picker with MIME
        // types for the tab. Picking in the dialog itself closes it and imports the chosen uris.
        AppFilePickerDialog(
            repository = repository,
            category = selectedTab,
            onDismiss = { uploadMenuVisible = false },
            onUseSystemPicker = { launchFilePicker(openDocument, selectedTab, uploadMenuVisibleState) },
            onImportSelected = { uris -> onUrisPicked(scope, uploadMenuVisibleState, selectedTab, repository, context, pagingItems, uris) }
        )
    }

    // After a save, the request is cleared and the list refreshed so the card shows its new
    // association.
    associationRequest?.let { receiptId ->
        SelectObjectPickerDialog(
            repository = repository, 
            receiptId = receiptId, 
            onDismiss = { associationRequest = null }, 
            onSaved = { onPickerReset(pagingItems, associationRequestState) }
        )
    }

    // The preview dialog shows while previewMedia is set. Its analysis flow and resolved type are
    // scoped to the previewed media.
    previewMedia?.let { media ->
        val previewAnalysisState = repository.observeDocumentAnalysis(media.id).collectAsState(null)
        // Starts as OTHER and is replaced once the repository resolves the type on IO. Keyed on
        // the media id, so opening a different file resolves again; pressing Modify before it
        // resolves opens the change dialog with OTHER.
        val resolvedTypeState = produceState(MaterialType.OTHER, media.id) {
            value = withContext(Dispatchers.IO) { repository.resolveMaterialType(media) }
        }
        MediaPreviewDialog(
            media = media, 
            onDismiss = { previewMedia = null }, 
            analysis = previewAnalysis(previewAnalysisState), 
            onModify = {
                applyResolvedType(media, resolvedTypeState, originalMaterialTypeState, targetMaterialTypeState, typeChangeMediaState)
            }, 
            modifyText = I18n.t("common.modify")
        )
    }

    // Shown while a media waits for a type change. Picking a type only updates the target state;
    // nothing is written until confirm.
    typeChangeMedia?.let { media ->
        MaterialTypeChangeDialog(
            current = originalMaterialType,
            selected = targetMaterialType,
            busy = changingMaterialType,
            onSelected = { targetMaterialType = it },
            onConfirm = {
                confirmMaterialTypeChange(scope, targetMaterialTypeState, typeChangeMediaState, changingMaterialTypeState, linkedFilterActive, onLinkedFilterInvalidated, pagingItems, context, media, repository, previewMediaState)
            },
            onDismiss = { typeChangeMedia = null }
        )
    }
}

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

/**
 * Switches the top tab and resets the state the new tab depends on. The standalone queue ignores
 * every other tab. Clicking the current tab does nothing, except RECEIPT, where it resets the
 * receipt filters to their defaults. A linked filter is given up before the switch, because the
 * new tab lists a different scope.
 */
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
    // Keeps the standalone OCR screen on the queue whichever chip reports a click.
    if (standaloneOcrQueue && tab != ImportTab.IMPORT_QUEUE) return
    // RECEIPT is let through even when selected, so clicking it again clears the receipt mode and
    // document type.
    if (tab.name == selectedTabName.value && tab != ImportTab.RECEIPT) return
    // The linked scope is dropped before any state changes, so the caller's filter and the new tab
    // never disagree.
    if (linkedFilterActive) {
        onLinkedFilterInvalidated()
    }
    // Writing the name changes the selected tab on the next composition, which rebuilds the paging
    // flow for it.
    selectedTabName.value = tab.name
    // Page and queue selection are cleared for every tab, because old indexes and ids do not apply
    // to another list.
    receiptPage.value = 1
    selectedImportQueueIds.value = emptySet()
    when (tab) {
        ImportTab.IMPORT_QUEUE -> {
            receiptPage.value = 1
        }

        // Material tabs and WATERMARK reset the material filter to AVAILABLE.
        ImportTab.IMAGE,
        ImportTab.BILL,
        ImportTab.ORDER,
        ImportTab.QUOTE,
        ImportTab.SCREENSHOT,
        ImportTab.OTHER,
        ImportTab.WATERMARK -> fileModeName.value = "AVAILABLE"

        // Entering DUPLICATE also clears the subtype to "ALL", so it opens with every duplicate.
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

        // RECEIPT restores the queue mode, receipt mode and document type filter to their
        // defaults.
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

private fun importQueueMap(state: State<Map<Long, Long>>): Map<Long, Long> = state.value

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

private fun resolvingIdSet(state: MutableState<Set<Long>>): Set<Long> = state.value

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
    // An index outside the loaded range returns null before peek runs. For example, index 20 with
    // 20 loaded items gives null.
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
    // Unlike peek, indexing marks the item as accessed, which lets paging load the pages around
    // it. Out-of-range indexes and failures fall through to the stable copy.
    val pagedRow = if (index in 0 until currentCount) runCatching { pagingItems[index] }.getOrNull() else null
    return pagedRow ?: stablePageRows[index]
}

/**
 * Builds a grid item key from the tab, the absolute index and the media id. The index keeps keys
 * unique within a page, and the media id changes the key when a different row lands on an index.
 * It uses peek, so building keys causes no loads; an unknown row uses media id 0.
 */
private fun gridKeyAt(
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    selectedTab: ImportTab,
    pagingItems: LazyPagingItems<ImportItemRow>,
    index: Int,
): String {
    val row = safePeek(pagingItems, index)
    val mediaId = row?.media?.id ?: stablePageRows[index]?.media?.id ?: 0L
    return "${selectedTab.name}:$index:$mediaId"
}

/**
 * Takes a persistable read grant for each picked uri so the app can still open the files later.
 * Each grant is attempted separately, and a failed grant does not stop the others or the import.
 * The import itself runs in the given scope.
 */
private fun importPickedUris(
    scope: CoroutineScope,
    context: Context,
    repository: EzLedgerRepository,
    selectedTab: ImportTab,
    pagingItems: LazyPagingItems<ImportItemRow>,
    uris: List<Uri>,
) {
    uris.forEach { uri ->
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }
    scope.launch {
        importUris(
            repository = repository,
            uris = uris,
            selectedTab = selectedTab,
            context = context,
            pagingItems = pagingItems,
        )
    }
}

/**
 * Imports picked uris and then refreshes the list. An empty list returns before any repository
 * call.
 */
private suspend fun importUris(
    selectedTab: ImportTab,
    repository: EzLedgerRepository,
    uris: List<Uri>,
    context: Context,
    pagingItems: LazyPagingItems<*>,
) {
    if (uris.isEmpty()) return
                // Maps the tab to the kind given to a batch import; any tab not listed here
                // imports as IMAGE.
                val kind = when {
                    selectedTab == ImportTab.VIDEO -> "VIDEO"
                    selectedTab == ImportTab.PDF -> "PDF"
                    selectedTab == ImportTab.WORD -> "WORD"
                    selectedTab == ImportTab.EXCEL -> "EXCEL"
                    selectedTab == ImportTab.IMPORT_QUEUE -> "IMAGE" // 待导入队列默认按图片类型导入
                    else -> "IMAGE"
                }
                // A single uri goes through importUrisForReceiptWaiting with the tab and -1L. Two
                // or more uris become one batch tagged with the kind above.
                if (uris.size == 1) {
                    repository.importUrisForReceiptWaiting(listOf(uris.first()), selectedTab, -1L, "EXTERNAL_FILE_IMPORT")
                } else {
                    repository.createImportBatch(uris, kind, "EXTERNAL_FILE_IMPORT")
                }
                // Refreshing reloads the current query, so new rows appear without a tab change.
                pagingItems.refresh()
}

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
    importTabListState: LazyListState,
    repository: EzLedgerRepository,
    selectedTabNameState: MutableState<String>,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    receiptPageState: MutableState<Int>,
    fileModeNameState: MutableState<String>,
    duplicateSubtypeNameState: MutableState<String>,
    queueModeNameState: MutableState<String>,
    receiptModeNameState: MutableState<String>,
    receiptDocumentTypeNameState: MutableState<String>,
    selectedImportQueueIdsState: MutableState<Set<Long>>,
    imported: Int,
    total: Int,
    materialSummaryState: State<MaterialTypeSummary>,
    importQueueCountState: State<Int>,
    receiptQueueSummaryState: State<ReceiptQueueSummary>,
    todayExpenseState: State<Long>,
    totalExpenseState: State<Long>,
    receiptFilterListState: LazyListState,
    receiptMode: FileListMode,
    onCategory: (ImportTab) -> Unit,
    fileMode: FileListMode,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    pagingItems: LazyPagingItems<ImportItemRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    importQueueNumbersState: State<Map<Long, Long>>,
    previewMediaState: MutableState<MediaFileEntity?>,
    safePage: Int,
    pickerReceiptIdState: MutableState<Long?>,
    scope: CoroutineScope,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    resolvingDuplicateIdsState: MutableState<Set<Long>>,
    context: Context,
    merchantOptionsState: State<List<CustomOptionEntity>>,
    showUploadPickerState: MutableState<Boolean>,
    lazyVerticalGrid: LazyGridScope,
) {
    lazyVerticalGrid.item(
        span = { GridItemSpan(gridColumnCount) },
    ) {
        // The banner and the title block each take a full row by spanning every column.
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
    // The standalone queue hides the tab row, since selectImportTab would ignore any other tab
    // there anyway.
    if (!standaloneOcrQueue) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            ImportTabRow(importTabListState, receiptParentActive, selectedTab, repository, standaloneOcrQueue, selectedTabNameState, linkedFilterActive, onLinkedFilterInvalidated, receiptPageState, fileModeNameState, duplicateSubtypeNameState, queueModeNameState, receiptModeNameState, receiptDocumentTypeNameState, selectedImportQueueIdsState)
        }
    }
    // Only the queue tab shows the one-line description, with text chosen by whether this is the
    // standalone OCR screen.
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
    // Every tab except ONE_RECEIPT_ONE_ITEM shows the rule under the header.
    if (selectedTab != ImportTab.ONE_RECEIPT_ONE_ITEM) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) { ImportHeaderDivider() }
    }
    // Every tab gets one summary card; SummaryItem picks its layout.
    lazyVerticalGrid.item(
        span = { GridItemSpan(gridColumnCount) },
    ) {
        SummaryItem(selectedTab, standaloneOcrQueue, imported, total, materialSummaryState, importQueueCountState, selectedImportQueueIdsState, receiptQueueSummaryState, todayExpenseState, totalExpenseState)
    }
    // The receipt filter row appears for both receipt-family tabs, so the user can move between
    // them.
    if (receiptParentActive) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            ImportScreenFilterRow(receiptFilterListState, receiptQueueSummaryState, selectedTab, receiptMode, receiptModeNameState, linkedFilterActive, onLinkedFilterInvalidated, selectedTabNameState, standaloneOcrQueue, fileModeNameState, duplicateSubtypeNameState, queueModeNameState, receiptDocumentTypeNameState, receiptPageState, selectedImportQueueIdsState)
        }
    }
    // Material tabs show the three mode chips and the category chip.
    if (SemanticMaterialTabs.contains(selectedTab)) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            filterChipsRow(selectedTab, onCategory, fileMode, linkedFilterActive, onLinkedFilterInvalidated, fileModeNameState, receiptPageState, materialSummaryState)
        }
    }
    if (selectedTab == ImportTab.DUPLICATE) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            // The first value of each pair is the subtype code sent to the repository as
            // duplicateSubtypeName. The second is the chip label.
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
                    val selected =  duplicateSubtypeName(duplicateSubtypeNameState) == key
                    // Each chip's click lambda is remembered per subtype, so recomposition reuses
                    // it instead of building a new one.
                    val onClick = remember(duplicateSubtypeNameState, key, receiptPageState) {
                         { selectDuplicateSubtype(key, duplicateSubtypeNameState, receiptPageState) }
                    }
                    ImportFilterChip(label = label, selected = selected, onClick = onClick)
                }
            }
        }
    }
    // The integration tab has only static content and no paged rows.
    if (selectedTab == ImportTab.INTEGRATION) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) { SpecialContent(tab = selectedTab) }
    } else if (selectedTab == ImportTab.IMPORT_QUEUE) {
        // One item per row of the current page, with local indexes offset by pageStart. The count
        // is floored at 0 for the case where the end index falls below the start after the list
        // shrinks.
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            importQueueItem(pageStart, pagingItems, stablePageRows, onReceipt, onMaterial, importQueueNumbersState, selectedImportQueueIdsState, previewMediaState, index)
        }
        // Pagination controls only appear when there is more than one page.
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { PaginationItem(safePage, totalPages, receiptPageState) }
    } else if (selectedTab == ImportTab.ONE_RECEIPT_ONE_ITEM) {
        // The one-receipt-one-item tab draws plain receipt cards with duplicate and manual
        // controls turned off.
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            ReceiptRowItem(pageStart, pagingItems, stablePageRows, onReceipt, onMaterial, pickerReceiptIdState, scope, repository, importQueueNumbersState, previewMediaState, index)
        }
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { PaginationItem(safePage, totalPages, receiptPageState) }
    }else if (selectedTab == ImportTab.RECEIPT) {
        // The receipt tab uses cards whose duplicate and manual controls follow the chosen receipt
        // mode.
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            DuplicateReceiptRowItem(pageStart, pagingItems, stablePageRows, duplicateStateOverrides, receiptMode, onReceipt, scope, repository, onMaterial, pickerReceiptIdState, resolvingDuplicateIdsState, importQueueNumbersState, previewMediaState, index)
        }
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { PaginationItem(safePage, totalPages, receiptPageState) }
    } else {
        // Material and special tabs use ImportItemCard through gridItem.
        lazyVerticalGrid.items(
            count = (pageEnd - pageStart).coerceAtLeast(0),
            key = { localIndex -> gridKeyAt(stablePageRows, selectedTab, pagingItems, pageStart + localIndex) },
            span = { GridItemSpan(1) },
        ) { index ->
            gridItem(pageStart, pagingItems, stablePageRows, duplicateStateOverrides, gridColumnCount, selectedTab, fileMode, onMaterial, scope, repository, context, resolvingDuplicateIdsState, merchantOptionsState, previewMediaState, index)
        }
        if (totalPages > 1)
            lazyVerticalGrid.item(
                span = { GridItemSpan(gridColumnCount) },
            ) { PaginationItem(safePage, totalPages, receiptPageState) }
    }
    // Only the queue and material tabs offer the upload prompt at the bottom of the list.
    if (selectedTab == ImportTab.IMPORT_QUEUE || SemanticMaterialTabs.contains(selectedTab)) {
        lazyVerticalGrid.item(
            span = { GridItemSpan(gridColumnCount) },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The click starts listing picker files in the background and shows the in-app
                // picker at once.
                val onClick = remember(scope, context, selectedTab, showUploadPickerState) {
                     { openUploadPicker(scope, context, selectedTab, showUploadPickerState) }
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
                                    // Each tab has its own prompt text. ORDER reuses the bill
                                    // text, and tabs not listed use the generic upload text.
                                    ImportTab.IMPORT_QUEUE -> I18n.t("import.click_upload_queue")
                                    ImportTab.IMAGE -> I18n.t("import.click_upload_image")
                                    ImportTab.BILL -> I18n.t("import.click_upload_bill")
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

// The module's banner: a plain brown band above the page title.
@Composable
private fun ModuleHeroBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth().height(40.dp).padding(top = 8.dp),
        shape = RoundedCornerShape(18.dp),
        color = brown,
    ) {}
}

// A thin rule between the page header and the tab's own sections.
@Composable
private fun ImportHeaderDivider() {
    HorizontalDivider(color = Color(0xFFE9DED3))
}

// Lists the device's files for the in-app picker while it opens.
private fun prepareUploadPicker(context: Context, selectedTab: ImportTab) {
    preparePickerFiles(context, selectedTab)
}

// Turns the selected queue files into receipts waiting for OCR, then clears the selection.
private suspend fun generateReceipts(
    selectedIds: Set<Long>,
    context: Context,
    pagingItems: LazyPagingItems<*>,
    repository: EzLedgerRepository,
    selectedImportQueueIdsState: MutableState<Set<Long>>,
) {
    // An empty selection makes no repository call and leaves the list as it is.
    if (selectedIds.isEmpty()) return
    repository.generateReceipts(selectedIds)
    // Clearing the selection disables the floating button. The refresh then shows the items as
    // generated receipts.
    setSelectedImportQueueIds(selectedImportQueueIdsState, emptySet())
    pagingItems.refresh()
}

/**
 * A horizontal row of tab chips driven by the given list state, so ImportScreen can scroll the
 * selected chip into view.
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
        // Chips appear in the iteration order of TopImportTabs.
        for (tab in TopImportTabs) {
            // Each chip's key is fixed by its tab name, so chips keep their state when the row
            // recomposes.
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

/**
 * One tab chip with an optional live count. A click goes through selectImportTab with every state
 * holder it may reset.
 */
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
    // Remembered per tab, so the count flow is created once and not on every recomposition. It
    // reads 0 until its first value.
    val count by remember(tab) { repository.importTabCount(tab) }.collectAsState(initial = 0)
    // Counts show on the receipt, material, watermark and duplicate chips. Other tabs show only
    // their label.
    val showCount = tab == ImportTab.RECEIPT || tab in SemanticMaterialTabs || tab in setOf(ImportTab.WATERMARK, ImportTab.DUPLICATE)
    // The click lambda is rebuilt only when one of these inputs changes.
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
    Surface(
        modifier = Modifier.clickable(onClick = onTabClick),
        shape = RoundedCornerShape(22.dp),
        color = if (selected) brown else Color.White,
        border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE4DED8))
    ) {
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
 * Chooses the summary card for the tab. The queue shows its total and how many are selected.
 * Bills, orders and quotes show item count, amount and seller count from the material summary. The
 * receipt family shows counts and expenses, integration a fixed text, and every other tab the
 * imported and total counts from ImportScreen.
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
        // The order of these modes sets the chip indexes that ImportScreen maps in
        // selectedReceiptFilterIndex. Reordering them here means updating that mapping too, or the
        // row scrolls to the wrong chip.
        val receiptFilterModes = listOf(
            FileListMode.AVAILABLE,
            FileListMode.ALL,
            FileListMode.MANUAL,
            FileListMode.WAITING_ASSOCIATION,
            FileListMode.LINKED,
        )
        // Keys are built from mode names, so each chip keeps a stable identity.
        items(
            receiptFilterModes.size,
            key = { index -> "RECEIPT_${receiptFilterModes[index].name}" },
        ) { index ->
            val mode = receiptFilterModes[index]
            val summary = receiptQueueSummary.value
            // A mode chip is only highlighted on the RECEIPT tab. On the one-receipt-one-item tab
            // no mode chip is selected, although the receipt mode is still saved.
            ImportFilterChip(
                label = receiptFilterLabel(mode, summary),
                selected = selectedTab == ImportTab.RECEIPT && receiptMode == mode,
                onClick = {
                    if (linkedFilterActive) {
                        // Picking a mode changes the listed scope, so the linked filter is given
                        // up first.
                        onLinkedFilterInvalidated()
                    }
                    if (selectedTab != ImportTab.RECEIPT) {
                        // From the one-receipt-one-item tab, a mode chip switches back to RECEIPT
                        // by writing the name directly rather than through selectImportTab. The
                        // queue mode is left as it is.
                        selectedTabName.value = ImportTab.RECEIPT.name
                    }
                    receiptModeName.value = mode.name
                    receiptDocumentTypeName.value = ""
                    selectedImportQueueIds.value = emptySet()
                    receiptPage.value = 1
                },
            )
        }
        // The chip for the one-receipt-one-item tab goes through selectImportTab, so its resets
        // and linked-filter handling match the top tab row. Its count is the receipt total.
        item(key = "ONE_RECEIPT_ONE_ITEM") {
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

/**
 * Writes the chosen page to the shared page state. ImportScreen clamps it to the page range before
 * slicing.
 */
@Composable
internal fun PaginationItem(
    safePage: Int,
    totalPages: Int,
    receiptPageState: MutableState<Int>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        PaginationControls(
            page = safePage,
            totalPages = totalPages,
            onPageSelected = { page ->
                setReceiptPage(receiptPageState, page)
            },
        )
    }
}

/**
 * Starts listing the picker's files on the IO dispatcher, then shows the dialog at once without
 * waiting for the listing.
 */
private fun openUploadPicker(
    scope: CoroutineScope,
    context: Context,
    selectedTab: ImportTab,
    showUploadPickerState: MutableState<Boolean>,
) {
    scope.launch(Dispatchers.IO) {
        prepareUploadPicker(context, selectedTab)
    }
    setShowUploadPicker(showUploadPickerState, true)
}

/**
 * The selection size is passed as the "count" argument to the localized confirmation text.
 */
@Composable
private fun GenerateReceiptMessage(selectedCount: Int) {
    Text(
        I18n.t("import.generate_receipt_confirm_message", "count" to selectedCount),
        color = Color.Gray,
        fontSize = 12.sp
    )
}

/**
 * The confirm button of the generate dialog. A click reads the selected ids, closes the dialog,
 * then launches generation, which clears the selection and refreshes the list when it finishes.
 */
@Composable
private fun GenerateReceiptButton(
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    context: Context,
    pagingItems: LazyPagingItems<*>,
    selectedImportQueueIdsState: MutableState<Set<Long>>,
    showGenerateReceiptConfirmState: MutableState<Boolean>,
) {
    // The lambda is remembered per scope, repository, context and paging list. The selection is
    // read from its state inside the click, so it is current at click time.
    val onClick = remember(scope, repository, context, pagingItems) {
        {
            // The ids are read before the dialog closes and before the launch, so the coroutine
            // works on the selection as it was when the user confirmed.
            val selectedIds = selectedImportQueueIds(selectedImportQueueIdsState)
            setShowGenerateReceiptConfirm(showGenerateReceiptConfirmState, false)
            scope.launch {
                generateReceipts(
                    selectedIds = selectedIds,
                    context = context,
                    pagingItems = pagingItems,
                    repository = repository,
                    selectedImportQueueIdsState = selectedImportQueueIdsState,
                )
            }
            // The launch returns a Job; ending with Unit makes the lambda's type () -> Unit, as
            // Button's onClick expects.
            Unit
        }
    }
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = brown)
    ) {
        Text(I18n.t("import.generate_receipt"))
    }
}

@Composable
private fun CancelGenerateReceiptButton(showGenerateReceiptConfirmState: MutableState<Boolean>) {
    // Cancelling only closes the dialog; the selection is kept.
    val onClick = remember {
        { setShowGenerateReceiptConfirm(showGenerateReceiptConfirmState, false) }
    }
    TextButton(onClick = onClick) {
        Text(I18n.t("common.cancel"))
    }
}

/**
 * Closes the in-app picker, then opens the system picker with the MIME types of the selected tab.
 * For example, WORD accepts the old and new Word formats, and EXCEL also takes CSV. The queue tab
 * and any tab not listed accept every type.
 */
private fun launchFilePicker(
    externalFilePicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    selectedTab: ImportTab,
    showUploadPickerState: MutableState<Boolean>,
) {
    setShowUploadPicker(showUploadPickerState, false)
    externalFilePicker.launch(
        when (selectedTab) {
            ImportTab.IMPORT_QUEUE -> arrayOf("*/*")
            ImportTab.IMAGE, ImportTab.SCREENSHOT -> arrayOf(
                "image/*"
            )

            ImportTab.VIDEO -> arrayOf("video/*")
            // Bills, orders and quotes accept the same set: PDF, images and Word documents.
            ImportTab.BILL -> arrayOf(
                "application/pdf",
                "image/*",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            )

            ImportTab.ORDER -> arrayOf(
                "application/pdf",
                "image/*",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            )

            ImportTab.QUOTE -> arrayOf(
                "application/pdf",
                "image/*",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            )

            ImportTab.PDF -> arrayOf("application/pdf")
            ImportTab.WORD -> arrayOf(
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            )

            ImportTab.EXCEL -> arrayOf(
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/csv"
            )

            ImportTab.POWERPOINT -> arrayOf(
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            )

            ImportTab.DOCUMENT -> arrayOf(
                "text/plain",
                "text/rtf",
                "application/rtf"
            )

            ImportTab.EMAIL -> arrayOf(
                "message/rfc822",
                "application/vnd.ms-outlook"
            )

            ImportTab.ARCHIVE -> arrayOf(
                "application/zip",
                "application/x-rar-compressed",
                "application/x-7z-compressed"
            )

            else -> arrayOf("*/*")
        }
    )
}

/**
 * Import path for the in-app picker: the dialog closes first, then the uris are imported in the
 * screen's scope and the list refreshes when done.
 */
private fun onUrisPicked(
    scope: CoroutineScope,
    showUploadPickerState: MutableState<Boolean>,
    selectedTab: ImportTab,
    repository: EzLedgerRepository,
    context: Context,
    pagingItems: LazyPagingItems<*>,
    uris: List<Uri>,
) {
    setShowUploadPicker(showUploadPickerState, false)
    scope.launch {
        importUris(
            selectedTab = selectedTab,
            repository = repository,
            uris = uris,
            context = context,
            pagingItems = pagingItems,
        )
    }
}

/**
 * Closes the association picker and reloads the list, so the saved association shows on its card.
 */
private fun onPickerReset(pagingItems: LazyPagingItems<*>, pickerReceiptIdState: MutableState<Long?>) {
    setPickerReceiptId(pickerReceiptIdState, null)
    pagingItems.refresh()
}

private fun previewAnalysis(previewAnalysisState: State<DocumentAnalysisEntity?>): DocumentAnalysisEntity? =
    previewAnalysisState.value

private fun resolvedType(resolvedTypeState: State<MaterialType>): MaterialType =
    resolvedTypeState.value

/**
 * Opens the type change dialog for a media. The current and selected types both start at the
 * resolved type, so the dialog opens with nothing changed. The pending media is written last; it
 * is the state that makes ImportScreen show the dialog.
 */
private fun applyResolvedType(
    media: MediaFileEntity,
    resolvedTypeState: State<MaterialType>,
    currentFileTypeState: MutableState<MaterialType>,
    selectedFileTypeState: MutableState<MaterialType>,
    pendingFileTypeMediaState: MutableState<MediaFileEntity?>,
) {
    setCurrentFileType(currentFileTypeState, resolvedType(resolvedTypeState))
    setSelectedFileType(selectedFileTypeState, resolvedType(resolvedTypeState))
    setPendingFileTypeMedia(pendingFileTypeMediaState, media)
}

/**
 * Confirms a type change. The chosen type is read, the pending media is cleared, which closes the
 * dialog, and the change then runs in a coroutine.
 */
private fun confirmMaterialTypeChange(
    scope: CoroutineScope,
    selectedFileTypeState: MutableState<MaterialType>,
    pendingFileTypeMediaState: MutableState<MediaFileEntity?>,
    changingFileTypeState: MutableState<Boolean>,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    pagingItems: LazyPagingItems<*>,
    context: Context,
    media: MediaFileEntity,
    repository: EzLedgerRepository,
    previewMediaState: MutableState<MediaFileEntity?>,
) {
    // The target must be read before the pending media is cleared, because the dialog and its
    // selection go away on the next composition.
    val target = selectedFileType(selectedFileTypeState)
    setPendingFileTypeMedia(pendingFileTypeMediaState, null)
    // The changing flag is set before the launch and its state is passed to changeMaterialTypeAndReload
    // along with the media and target.
    setChangingFileType(changingFileTypeState, true)
    scope.launch {
        changeMaterialTypeAndReload(
            linkedFilterActive = linkedFilterActive,
            onLinkedFilterInvalidated = onLinkedFilterInvalidated,
            pagingItems = pagingItems,
            context = context,
            media = media,
            repository = repository,
            target = target,
            previewMediaState = previewMediaState,
            changingFileTypeState = changingFileTypeState,
        )
    }
}

// Files the media under the chosen type. The preview then shows the file as it stands, a linked
// filter (which held the file under its old type) is let go, and the list reloads.
private suspend fun changeMaterialTypeAndReload(
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    pagingItems: LazyPagingItems<*>,
    context: Context,
    media: MediaFileEntity,
    repository: EzLedgerRepository,
    target: MaterialType,
    previewMediaState: MutableState<MediaFileEntity?>,
    changingFileTypeState: MutableState<Boolean>,
) {
    // A failure shows a short toast and leaves the preview, the linked filter and the list as they
    // were.
    runCatching { repository.changeMaterialType(context, media, target) }
        .onSuccess { updated ->
            setPreviewMedia(previewMediaState, updated)
            if (linkedFilterActive) onLinkedFilterInvalidated()
            pagingItems.refresh()
        }
        .onFailure { Toast.makeText(context, I18n.t("library.change_type_failed"), Toast.LENGTH_SHORT).show() }
    // Reached after success and after failure alike, since runCatching does not rethrow, so the
    // busy flag always resets.
    setChangingFileType(changingFileTypeState, false)
}

private fun importTabForPhysicalKind(kind: MediaKind): ImportTab =
    when (kind) {
        MediaKind.IMAGE, MediaKind.RECEIPT -> ImportTab.IMAGE
        MediaKind.VIDEO -> ImportTab.VIDEO
        MediaKind.PDF -> ImportTab.PDF
        MediaKind.WORD -> ImportTab.WORD
        MediaKind.EXCEL -> ImportTab.EXCEL
        MediaKind.POWERPOINT -> ImportTab.POWERPOINT
        MediaKind.DOCUMENT -> ImportTab.DOCUMENT
        MediaKind.EMAIL -> ImportTab.EMAIL
        MediaKind.ARCHIVE -> ImportTab.ARCHIVE
        MediaKind.OTHER -> ImportTab.OTHER
    }

/**
 * A label over the localized "imported of total" progress line. Both texts shrink with their
 * length through adaptiveMetricFontSize and stay on one line.
 */
@Composable
private fun GenericSummary(label: String, imported: Int, total: Int) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = cream, border = BorderStroke(1.dp, Color(0xFFE4D1BE))) {
        Column(Modifier.padding(16.dp)) {
            Text(label, color = Color.Gray, fontSize = adaptiveMetricFontSize(label, 13), maxLines = 1)
            val progress = I18n.t("home.upload_progress", "imported" to imported, "total" to total)
            Text(progress, color = darkBrown, fontSize = adaptiveMetricFontSize(progress, 17), fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
        }
    }
}

@Composable
private fun SpecialSummary(title: String, description: String) {
    // A title with a smaller grey description below it, on the same card style as the other
    // summaries.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = cream, border = BorderStroke(1.dp, Color(0xFFE4D1BE))) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = darkBrown, fontSize = 17.sp, fontWeight = FontWeight.Black)
            Text(description, color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}

/**
 * Static content card. Its title and description are chosen by whether the tab is INTEGRATION, and
 * the note below is the same for every tab.
 */
@Composable
private fun SpecialContent(tab: ImportTab) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE9DED3))) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                if (tab == ImportTab.INTEGRATION) I18n.t("features.integrations") else I18n.t("import.one_item_expense_association"),
                color = darkBrown,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (tab == ImportTab.INTEGRATION) I18n.t("import.integration_products") else I18n.t("import.association_flow"),
                modifier = Modifier.padding(top = 10.dp),
                color = brown,
                fontSize = 12.sp
            )
            Text(I18n.t("import.future_services_note"), modifier = Modifier.padding(top = 12.dp), color = Color.Gray, fontSize = 11.sp)
        }
    }
}

@Composable
private fun SmallMetric(label: String, value: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(value, color = darkBrown, fontWeight = FontWeight.Black)
            Text(label, color = Color.Gray, fontSize = 9.sp)
        }
    }
}

/**
 * Chip used by the filter rows. A selected chip is filled brown with white text; an unselected one
 * is white with a light border and dark text.
 */
@Composable
private fun ImportFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val modifier = Modifier.clickable(onClick = onClick)
    val shape = RoundedCornerShape(18.dp)
    val background = if (selected) brown else Color.White
    val border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE4DED8))
    val contentColor = if (selected) Color.White else darkBrown
    Surface(
        modifier = modifier,
        shape = shape,
        color = background,
        border = border
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = contentColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Material tabs offer three mode chips and a category chip that is never drawn as selected. The
 * category chip hands the tab to onCategory. A mode click drops the linked filter, saves the mode
 * and goes back to page 1.
 */
@Composable
private fun filterChipsRow(
    selectedTab: ImportTab,
    onCategory: (ImportTab) -> Unit,
    fileMode: FileListMode,
    linkedFilterActive: Boolean,
    onLinkedFilterInvalidated: () -> Unit,
    fileModeName: MutableState<String>,
    receiptPage: MutableState<Int>,
    materialSummary: State<MaterialTypeSummary>,
) {
    val materialTypeSummary = materialSummary.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only AVAILABLE, ALL and MANUAL get chips. Their counts come from the tab's material
        // summary, for example the available count beside the available label.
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
        ImportFilterChip(
            label = categoryFilterLabel(selectedTab),
            selected = false,
            onClick = { onCategory(selectedTab) },
        )
    }
}

/**
 * Changing the subtype changes the list, so the page goes back to 1 to stay in range.
 */
private fun selectDuplicateSubtype(
    code: String,
    duplicateSubtypeName: MutableState<String>,
    receiptPage: MutableState<Int>,
) {
    duplicateSubtypeName.value = code
    receiptPage.value = 1
}

/**
 * One queue card. When neither paging nor the stable rows have a row at the index, nothing is
 * drawn. Clicking the preview sets the previewed media, and the detail area opens the receipt if
 * one exists, otherwise the material.
 */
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
    val item = rowAt(pagingItems, stablePageRows, pageStart + index) ?: return
    val isReceipt = item.receiptId != null
    // A row can be picked only when its kind can become a receipt, it has no receipt yet, and it
    // is not a hidden duplicate. For example, a PDF with no receipt is selectable, while a video
    // or a pending-review duplicate is not.
    val isCandidate = importQueueReceiptCandidateKind(item.media.kind) && !isReceipt && !item.duplicateState.isDuplicateHidden()
    val automaticQueueNumber = importQueueMap(importQueueNumbers)[item.media.id] ?: 0L
    // A generated receipt always reads as selected, so its card shows a check even though its id
    // is never in the selection set.
    val isSelected = isReceipt || item.media.id in selectedImportQueueIds.value
    ImportQueueItemCard(
        row = item,
        displayNumber = automaticQueueNumber,
        selected = isSelected,
        selectable = isCandidate,
        generatedReceipt = isReceipt,
        onToggleSelected = { mediaId -> selectedImportQueueIds.value = if (selectedImportQueueIds.value.contains(mediaId)) selectedImportQueueIds.value - mediaId else selectedImportQueueIds.value + mediaId },
        onPreview = { previewMedia.value = it },
        onOpenDetail = { if (item.receiptId != null) onReceipt(item.receiptId) else onMaterial(it) },
    )
}

/**
 * Card for the one-receipt-one-item tab. Duplicate and manual controls are turned off, and
 * resolving a duplicate does nothing here. Date and amount edits and association picks still work.
 */
@Composable
private fun ReceiptRowItem(
    pageStart: Int,
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    pickerReceiptId: MutableState<Long?>,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    importQueueNumbers: State<Map<Long, Long>>,
    previewMedia: MutableState<MediaFileEntity?>,
    localIndex: Int
) {
    rowAt(pagingItems, stablePageRows, pageStart + localIndex)?.let { row ->
        val queueNumber = importQueueMap(importQueueNumbers)[row.media.id] ?: 0L
        // A row counts as new until its new badge has a clearing time.
        val isNew = row.newBadgeClearedAt == null
        ReceiptImportCard(
            row = row,
            displayNumber = queueNumber,
            isNew = isNew,
            showDuplicateBadge = false,
            showDuplicateActions = false,
            showManualBadge = false,
            resolving = false,
            onReceipt = onReceipt,
            onMaterial = onMaterial,
            onPreview = { entity -> setPreviewMedia(previewMedia, entity) },
            onSelectAssociation = { receiptId ->
                setPickerReceiptId(pickerReceiptId, receiptId)
            },
            onUpdateReceiptCard = { receiptId, createdAt, amount ->
                launchReceiptUpdate(scope, repository, receiptId, createdAt, amount)
            },
            onResolveDuplicate = { _, _ -> }
        )
    }
}

/**
 * Saves a card's edited date and amount in the screen's scope. The list is not refreshed here.
 */
private fun launchReceiptUpdate(scope: CoroutineScope, repository: EzLedgerRepository, receiptId: Long, createdAt: Long, amount: Long) {
    scope.launch {
        saveReceiptDateAndAmount(repository, receiptId, createdAt, amount)
    }
}

/**
 * Card for the RECEIPT tab. It reads the row by absolute index, applies any optimistic duplicate
 * state, and shows duplicate and manual controls according to the receipt mode.
 */
@Composable
private fun DuplicateReceiptRowItem(
    pageStart: Int,
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    receiptMode: FileListMode,
    onReceipt: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    onMaterial: (Long) -> Unit,
    pickerReceiptId: MutableState<Long?>,
    resolvingDuplicateIds: MutableState<Set<Long>>,
    importQueueNumbers: State<Map<Long, Long>>,
    previewMedia: MutableState<MediaFileEntity?>,
    localIndex: Int
) {
    rowAt(pagingItems, stablePageRows, pageStart + localIndex)?.let { row ->
        val duplicateOverride = duplicateStateOverrides[row.media.id]
        // Reruns whenever the row's stored state, the override or the in-flight set changes. An
        // override therefore goes away as soon as paging delivers a matching stored state.
        LaunchedEffect(row.media.id, row.duplicateState, duplicateOverride, resolvingIdSet(resolvingDuplicateIds)) {
            syncDuplicateState(row.media.id, row.duplicateState, duplicateOverride, duplicateStateOverrides, resolvingDuplicateIds)
        }
        // A locally overridden duplicate state takes precedence over the paged row's state.
        val rowWithDuplicateState = duplicateOverride?.let { row.copy(duplicateState = it) } ?: row
        // Queue numbers come from the pending import map; a media that has left the queue reads 0
        // and shows an ellipsis.
        val queueNumber = importQueueMap(importQueueNumbers)[row.media.id] ?: 0L
        val isNew = row.newBadgeClearedAt == null
        // The card shows the overridden row, but onReceiptDuplicate below gets the original
        // paged row. DUPLICATE turns on duplicate mode, ALL or DUPLICATE shows duplicate controls,
        // ALL or MANUAL shows the manual button. A row counts as resolved while its id is in the
        // resolving set.
        ReceiptImportCard(
            row = rowWithDuplicateState,
            displayNumber = queueNumber,
            isNew = isNew,
            showDuplicateBadge = receiptMode == FileListMode.DUPLICATE,
            showDuplicateActions = receiptMode in setOf(FileListMode.ALL, FileListMode.DUPLICATE),
            showManualBadge = receiptMode in setOf(FileListMode.ALL, FileListMode.MANUAL),
            resolving = resolvingIdSet(resolvingDuplicateIds).contains(row.media.id),
            onReceipt = onReceipt,
            onMaterial = { launchOpenReceiptForMedia(scope, onReceipt, onMaterial, repository, it) },
            onPreview = { entity -> setPreviewMedia(previewMedia, entity) },
            onSelectAssociation = { receiptId ->
                setPickerReceiptId(pickerReceiptId, receiptId)
            },
            onUpdateReceiptCard = { receiptId, createdAt, amount ->
                launchReceiptUpdate(scope, repository, receiptId, createdAt, amount)
            },
            onResolveDuplicate = { mediaId, checked ->
                onReceiptDuplicate(
                    duplicateStateOverrides = duplicateStateOverrides,
                    scope = scope,
                    resolvingDuplicateIds = resolvingDuplicateIds,
                    pagingItems = pagingItems,
                    row = row,
                    repository = repository,
                    mediaId = mediaId,
                    keepOnlyThis = checked
                )
            }
        )
    }
}

/**
 * openReceiptForMedia gets both callbacks, so it can forward the media as a billing request or as
 * material.
 */
private fun launchOpenReceiptForMedia(scope: CoroutineScope, onReceipt: (Long) -> Unit, onMaterial: (Long) -> Unit, repository: EzLedgerRepository, mediaId: Long) {
    // The receipt lookup is a suspend call, so opening runs in the screen's scope instead of the
    // click handler.
    scope.launch {
        openReceiptForMedia(onReceipt, onMaterial, mediaId, repository)
    }
}

// Writes the date and amount edited on a receipt card back to the receipt.
private suspend fun saveReceiptDateAndAmount(repository: EzLedgerRepository, receiptId: Long, createdAt: Long, amount: Long) {
    // Failures are swallowed, so a rejected edit leaves the card showing its old values after the
    // next load.
    runCatching { repository.updateReceiptDateAndAmount(receiptId, createdAt, amount) }
}

// Opens the receipt made from this media when there is one, otherwise the media itself.
private suspend fun openReceiptForMedia(onReceipt: (Long) -> Unit, onMaterial: (Long) -> Unit, mediaId: Long, repository: EzLedgerRepository) {
    // Looks up the receipt made from this media. Null means none exists, and the material screen
    // opens instead.
    val receiptId = repository.receiptIdForMedia(mediaId)
    if (receiptId != null) onReceipt(receiptId) else onMaterial(mediaId)
}

/**
 * Starts a keep or discard for one receipt card's media. A call already in flight for the id
 * ignores the click. Otherwise the optimistic state is stored and the id marked in flight before
 * the call, so the card changes and locks its buttons at once.
 */
private fun onReceiptDuplicate(
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    scope: CoroutineScope,
    resolvingDuplicateIds: MutableState<Set<Long>>,
    pagingItems: LazyPagingItems<ImportItemRow>,
    row: ImportItemRow,
    repository: EzLedgerRepository,
    mediaId: Long,
    keepOnlyThis: Boolean,
) {
    // Guards against a double click while the first call runs.
    if (!resolvingDuplicateIds.value.contains(mediaId)) {
        // For example, keepOnlyThis true stores KEEP and the card leaves the hidden look straight
        // away; false stores DISCARDED.
        duplicateStateOverrides[mediaId] = if (keepOnlyThis) DuplicateState.KEEP else DuplicateState.DISCARDED
        resolvingDuplicateIds.value = resolvingDuplicateIds.value + mediaId
        scope.launch {
            resolveReceiptDuplicateAction(
                pagingItems = pagingItems,
                mediaId = mediaId,
                row = row,
                repository = repository,
                keepOnlyThis = keepOnlyThis,
                resolvingDuplicateIds = resolvingDuplicateIds,
            )
            // An id no longer in flight here means the change failed or has already synced, so the
            // card falls back to the stored state.
            if (!resolvingDuplicateIds.value.contains(mediaId)) duplicateStateOverrides.remove(mediaId)
        }
    }
}

/**
 * Runs the repository call. On failure it removes the id from the in-flight set; its caller then
 * sees the id gone and removes the override. On success the id stays in flight until
 * syncDuplicateState sees the stored state match.
 */
private suspend fun resolveReceiptDuplicateAction(
    pagingItems: LazyPagingItems<ImportItemRow>,
    mediaId: Long,
    row: ImportItemRow,
    repository: EzLedgerRepository,
    keepOnlyThis: Boolean,
    resolvingDuplicateIds: MutableState<Set<Long>>,
) {
    runCatching {
        if (keepOnlyThis) {
            repository.keepDuplicate(mediaId)
        } else {
            repository.discardCandidate(mediaId)
        }
    }.onFailure {
        resolvingDuplicateIds.value = resolvingDuplicateIds.value - mediaId
    }
}

/**
 * Card for material and special tabs. It reads the row by absolute index, works out its material
 * type, applies any optimistic duplicate state and wires saving and duplicate actions. A missing
 * row draws nothing.
 */
@Composable
private fun LazyGridItemScope.gridItem(
    pageStart: Int,
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    gridColumnCount: Int,
    selectedTab: ImportTab,
    fileMode: FileListMode,
    onMaterial: (Long) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    context: Context,
    resolvingDuplicateIds: MutableState<Set<Long>>,
    merchantOptions: State<List<CustomOptionEntity>>,
    previewMedia: MutableState<MediaFileEntity?>,
    localIndex: Int,
) {
    val row = rowAt(pagingItems, stablePageRows, pageStart + localIndex) ?: return
    val mediaId = row.media.id
    val overrideDuplicateState = duplicateStateOverrides[mediaId]

    // Same sync as the receipt card: once paging shows the stored state the override predicted,
    // the override and the in-flight mark are both dropped.
    LaunchedEffect(row.media.id, row.duplicateState, overrideDuplicateState, resolvingDuplicateIds.value) {
        syncDuplicateState(
            mediaId = row.media.id,
            repositoryDuplicateState = row.duplicateState,
            overrideDuplicateState = overrideDuplicateState,
            duplicateStateOverrides = duplicateStateOverrides,
            resolvingDuplicateIds = resolvingDuplicateIds,
        )
    }

    val displayRow = overrideDuplicateState?.let { row.copy(duplicateState = it) } ?: row
    val fourColumns = gridColumnCount == 4
    // Special tabs mix every type, so the type is worked out per row. A row with a receipt is
    // RECEIPT, bill-like documents are BILL, an image screenshot is SCREENSHOT, and a PDF with no
    // document type is PDF. A plain image ends as PHOTO. Other tabs take the tab's own type.
    val materialType = when (selectedTab) {
        ImportTab.WATERMARK,
        ImportTab.DUPLICATE,
        -> when {
            row.receiptId != null -> MaterialType.RECEIPT
            row.documentType in setOf(DocumentType.BILL, DocumentType.UTILITY_BILL, DocumentType.CREDIT_CARD_STATEMENT) -> MaterialType.BILL
            row.documentType == DocumentType.QUOTE -> MaterialType.QUOTE
            row.media.kind == MediaKind.IMAGE && row.imageCategory == ImageCategory.SCREENSHOT -> MaterialType.SCREENSHOT
            row.media.kind != MediaKind.IMAGE && row.media.kind != MediaKind.RECEIPT -> when (row.media.kind) {
                MediaKind.VIDEO -> MaterialType.VIDEO
                MediaKind.PDF -> MaterialType.PDF
                MediaKind.WORD -> MaterialType.WORD
                MediaKind.EXCEL -> MaterialType.EXCEL
                else -> MaterialType.OTHER
            }
            else -> MaterialType.PHOTO
        }
        else -> MaterialType.fromTab(selectedTab)
    }
    // Only the option values are kept, as the plain strings matched against the seller draft.
    val merchantLabels = merchantOptions.value.map { it.value }
    // Duplicate badges show on the duplicate tab, or in DUPLICATE mode on a material tab.
    val isDuplicateMode = selectedTab == ImportTab.DUPLICATE || fileMode == FileListMode.DUPLICATE
    // Duplicate buttons show in every material mode except MANUAL, and always on the duplicate
    // tab.
    val duplicateEnabled = selectedTab == ImportTab.DUPLICATE ||
        fileMode in setOf(FileListMode.AVAILABLE, FileListMode.DUPLICATE, FileListMode.ALL)
    // The manual badge shows only in the MANUAL and AVAILABLE modes.
    val showMaterialAction = fileMode in setOf(FileListMode.MANUAL, FileListMode.AVAILABLE)

    ImportItemCard(
        row = displayRow,
        displayNumber = mediaId.coerceAtLeast(1L),
        fourColumns = fourColumns,
        materialType = materialType,
        merchantLabels = merchantLabels,
        isDuplicateMode = isDuplicateMode,
        duplicateEnabled = duplicateEnabled,
        showMaterialAction = showMaterialAction,
        onPreview = { previewMedia.value = it },
        onMaterial = { onMaterial(it) },
        onSave = { selectedMediaId, amountMinor, merchantName ->
            scope.launch {
                // Saves the amount and seller, then refreshes so the card shows the stored values.
                saveMediaAction(
                    pagingItems = pagingItems,
                    repository = repository,
                    mediaId = selectedMediaId,
                    amountMinor = amountMinor,
                    seller = merchantName,
                )
            }
        },
        isResolving = resolvingDuplicateIds.value.contains(row.media.id),
        onDuplicate = { selectedMediaId, keep ->
            if (!resolvingDuplicateIds.value.contains(selectedMediaId)) {
                // Same optimistic pattern as onReceiptDuplicate. Here the override is removed only
                // by syncDuplicateState or by resolveDuplicateAction's failure path.
                duplicateStateOverrides[selectedMediaId] = if (keep) DuplicateState.KEEP else DuplicateState.DISCARDED
                resolvingDuplicateIds.value = resolvingDuplicateIds.value + selectedMediaId
                scope.launch {
                    resolveDuplicateAction(
                        context = context,
                        keep = keep,
                        selectedTab = selectedTab,
                        row = row,
                        pagingItems = pagingItems,
                        repository = repository,
                        mediaId = selectedMediaId,
                        duplicateStateOverrides = duplicateStateOverrides,
                        resolvingDuplicateIds = resolvingDuplicateIds,
                    )
                }
            }
        },
    )
}

// Drops the optimistic override once the stored duplicate state has caught up with it.
private fun syncDuplicateState(
    mediaId: Long,
    repositoryDuplicateState: DuplicateState,
    overrideDuplicateState: DuplicateState?,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    resolvingDuplicateIds: MutableState<Set<Long>>,
) {
    if (overrideDuplicateState == null) return
    // A keep is caught up when the stored state is UNIQUE or KEEP, so a keep that leaves the file
    // UNIQUE still clears the override. A hide waits for DISCARDED.
    val stateCaughtUp = if (overrideDuplicateState == DuplicateState.KEEP) {
        repositoryDuplicateState in setOf(DuplicateState.UNIQUE, DuplicateState.KEEP)
    } else {
        repositoryDuplicateState == DuplicateState.DISCARDED
    }
    // Clearing both the override and the in-flight mark re-enables the buttons, which now follow
    // the stored state.
    if (stateCaughtUp) {
        duplicateStateOverrides.remove(mediaId)
        resolvingDuplicateIds.value = resolvingDuplicateIds.value - mediaId
    }
}

private suspend fun resolveDuplicateAction(
    context: Context,
    keep: Boolean,
    selectedTab: ImportTab,
    row: ImportItemRow,
    pagingItems: LazyPagingItems<ImportItemRow>,
    repository: EzLedgerRepository,
    mediaId: Long,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    resolvingDuplicateIds: MutableState<Set<Long>>,
) {
    // On failure both the override and the in-flight mark are removed, so the card returns to its
    // stored state with its buttons active again.
    runCatching {
        if (keep) {
            repository.keepDuplicate(mediaId)
        } else {
            repository.discardCandidate(mediaId)
        }
    }.onFailure {
        duplicateStateOverrides.remove(mediaId)
        resolvingDuplicateIds.value = resolvingDuplicateIds.value - mediaId
    }
}

private suspend fun saveMediaAction(
    pagingItems: LazyPagingItems<ImportItemRow>,
    repository: EzLedgerRepository,
    mediaId: Long,
    amountMinor: Long?,
    seller: String,
) {
    // The refresh after saving lets the card show the stored amount and seller.
    repository.saveMediaDetails(mediaId, amountMinor, seller)
    pagingItems.refresh()
}

@Composable
private fun ReceiptSummary(imported: Int, total: Int, todayExpense: Long, totalExpense: Long) {
    // Three equal-width metrics; both expense amounts are minor units turned into text by
    // formatMoney.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SummaryTopMetric(I18n.t("import.receipt_images"), I18n.t("home.upload_progress", "imported" to imported, "total" to total), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("import.today_expense"), formatMoney(todayExpense), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("import.total_expense"), formatMoney(totalExpense), Modifier.weight(1f))
        }
    }
}

@Composable
private fun ImportQueueSummaryCard(total: Int, selected: Int, ocrQueue: Boolean = false) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SummaryTopMetric(I18n.t(if (ocrQueue) "ocr_queue.total" else "import.queue_total"), total.toString(), Modifier.weight(1f))
            SummaryTopMetric(I18n.t(if (ocrQueue) "ocr_queue.selected" else "import.queue_selected"), selected.toString(), Modifier.weight(1f))
        }
    }
}

@Composable
private fun MonetaryQueueSummaryCard(summary: MonetaryQueueSummary) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            SummaryTopMetric(I18n.t("queue.total"), summary.totalCount.toString(), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("queue.processing"), summary.processingCount.toString(), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("queue.review"), summary.reviewCount.toString(), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("queue.receipt"), summary.receiptCount.toString(), Modifier.weight(1f))
        }
    }
}

private fun monetaryQueueFilterLabel(mode: MonetaryQueueMode, summary: MonetaryQueueSummary): String {
    val (label, count) = when (mode) {
        MonetaryQueueMode.ALL -> I18n.t("queue.all") to summary.totalCount
        MonetaryQueueMode.PROCESSING -> I18n.t("queue.processing") to summary.processingCount
        MonetaryQueueMode.REVIEW -> I18n.t("queue.review") to summary.reviewCount
        MonetaryQueueMode.RECEIPT -> I18n.t("queue.receipt") to summary.receiptCount
        MonetaryQueueMode.WAITING_ASSOCIATION -> I18n.t("queue.waiting_association") to summary.waitingAssociationCount
        MonetaryQueueMode.LINKED -> I18n.t("queue.linked") to summary.linkedCount
        MonetaryQueueMode.DUPLICATE -> I18n.t("import.base_duplicate") to summary.duplicateCount
    }
    return "$label · $count"
}

private fun monetaryQueueMaterialType(row: ImportItemRow): MaterialType {
    return when {
        row.receiptId != null -> MaterialType.RECEIPT
        row.documentType in setOf(DocumentType.BILL, DocumentType.UTILITY_BILL, DocumentType.CREDIT_CARD_STATEMENT, DocumentType.INVOICE) -> MaterialType.BILL
        row.documentType == DocumentType.PURCHASE_ORDER -> MaterialType.ORDER
        row.documentType == DocumentType.QUOTE -> MaterialType.QUOTE
        row.media.kind == MediaKind.IMAGE && row.imageCategory == ImageCategory.SCREENSHOT -> MaterialType.SCREENSHOT
        row.media.kind == MediaKind.IMAGE -> MaterialType.PHOTO
        row.media.kind == MediaKind.VIDEO -> MaterialType.VIDEO
        row.media.kind == MediaKind.PDF -> MaterialType.PDF
        row.media.kind == MediaKind.WORD -> MaterialType.WORD
        row.media.kind == MediaKind.EXCEL -> MaterialType.EXCEL
        else -> MaterialType.OTHER
    }
}

@Composable
private fun SummaryTopMetric(label: String, value: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFEEDFD1))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, color = Color.Gray, fontSize = 9.sp, maxLines = 1)
            Text(
                value,
                modifier = Modifier.padding(top = 4.dp),
                color = darkBrown,
                fontSize = adaptiveMetricFontSize(value, 13),
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun ImageSmartImportSummary(dashboard: DashboardState, imported: Int, total: Int, selectedMode: ImageListMode, onMode: (ImageListMode) -> Unit) {
    val duplicateCount = dashboard.duplicatePending
    val otherCount = (imported - duplicateCount).coerceAtLeast(0)
    val values = listOf(I18n.t("home.upload_progress", "imported" to imported, "total" to total), otherCount.toString(), duplicateCount.toString())
    // All three tiles share one value font size, fitted to the longest value.
    val sharedValueFont = adaptiveMetricFontSize(values.maxByOrNull { it.length }.orEmpty(), 13)
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), cream, border = BorderStroke(1.dp, Color(0xFFE4D1BE))) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            ImageSummaryMetric(I18n.t("image.mode.all"), values[0], selectedMode == ImageListMode.ALL, { onMode(ImageListMode.ALL) }, sharedValueFont, Modifier.weight(1f))
            ImageSummaryMetric(I18n.t("image.mode.other"), values[1], selectedMode == ImageListMode.OTHER, { onMode(ImageListMode.OTHER) }, sharedValueFont, Modifier.weight(1f))
            ImageSummaryMetric(I18n.t("image.mode.duplicate"), values[2], selectedMode == ImageListMode.DUPLICATE, { onMode(ImageListMode.DUPLICATE) }, sharedValueFont, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ImageSummaryMetric(label: String, value: String, selected: Boolean, onClick: () -> Unit, valueFontSize: TextUnit, modifier: Modifier) {
    Surface(modifier.height(76.dp).clickable(onClick = onClick), RoundedCornerShape(14.dp), if (selected) Color(0xFFFFF0E0) else Color.White, border = BorderStroke(1.dp, if (selected) brown else Color(0xFFEEDFD1))) {
        // The fixed height with SpaceBetween pins the label to the top and the value to the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 7.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = Color.Gray,
                fontSize = 9.sp,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                text = value,
                color = darkBrown,
                fontSize = valueFontSize,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

// Shrinks the font for longer values, never going below 7sp.
private fun adaptiveMetricFontSize(value: String, baseSp: Int): TextUnit {
    // Longer values get smaller steps from the base, never below 7 sp. For example, with base 13 a
    // 10-character value gives 11 sp, and a 20-character value gives 9 sp. With base 17 a
    // 14-character value gives 14 sp.
    return when {
        value.length >= 18 -> (baseSp - 4).coerceAtLeast(7).sp
        value.length >= 13 -> (baseSp - 3).coerceAtLeast(7).sp
        value.length >= 9 -> (baseSp - 2).coerceAtLeast(7).sp
        else -> baseSp.sp
    }
}

@Composable
private fun BillQuoteSummary(
    label: String,
    uploaded: Int,
    amountMinor: Long,
    sellerCount: Int,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SummaryTopMetric(label, uploaded.toString(), modifier = Modifier.weight(1f))
            SummaryTopMetric(I18n.t("material.amount"), formatMoney(amountMinor), modifier = Modifier.weight(1f))
            SummaryTopMetric(I18n.t("material.seller"), sellerCount.toString(), modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Builds a receipt chip label as the label, a middle dot and a count from the receipt queue
 * summary; ALL and NORMAL share the "all" text and count.
 */
private fun receiptFilterLabel(mode: FileListMode, summary: ReceiptQueueSummary): String {
    val (label, count) = when (mode) {
        FileListMode.ALL, FileListMode.NORMAL -> I18n.t("import.base_all") to summary.allCount
        FileListMode.AVAILABLE -> I18n.t("import.available") to summary.availableCount
        FileListMode.DUPLICATE -> I18n.t("import.base_duplicate") to 0
        FileListMode.MANUAL -> I18n.t("business.review.needs_confirmation") to summary.manualCount
        FileListMode.WAITING_ASSOCIATION -> I18n.t("import.waiting_link") to summary.waitingAssociationCount
        FileListMode.LINKED -> I18n.t("import.linked") to summary.linkedCount
    }
    return "$label · $count"
}

/**
 * Same format as the receipt labels, with counts from the tab's material summary. For example,
 * MANUAL uses the manual count.
 */
private fun materialFilterLabel(mode: FileListMode, summary: MaterialTypeSummary): String {
    val (label, count) = when (mode) {
        FileListMode.ALL, FileListMode.NORMAL -> I18n.t("import.base_all") to summary.itemCount
        FileListMode.AVAILABLE -> I18n.t("import.available") to summary.availableCount
        FileListMode.DUPLICATE -> I18n.t("import.base_duplicate") to summary.duplicateCount
        FileListMode.MANUAL -> I18n.t("import.base_manual") to summary.manualCount
        FileListMode.WAITING_ASSOCIATION -> I18n.t("import.waiting_link") to summary.waitingAssociationCount
        FileListMode.LINKED -> I18n.t("import.linked") to summary.linkedCount
    }
    return "$label · $count"
}

/**
 * Label of the category chip. Each material tab maps to its own category text, and anything else
 * gets the generic category text.
 */
private fun categoryFilterLabel(tab: ImportTab): String = when (tab) {
    ImportTab.IMAGE -> I18n.t("category.tab_photo")
    ImportTab.VIDEO -> I18n.t("category.tab_video")
    ImportTab.BILL -> I18n.t("category.tab_bill")
    ImportTab.ORDER -> I18n.t("business.media.order")
    ImportTab.QUOTE -> I18n.t("category.tab_quote")
    ImportTab.RECEIPT -> I18n.t("category.tab_receipt")
    ImportTab.PDF -> I18n.t("category.tab_pdf")
    ImportTab.WORD -> I18n.t("category.tab_word")
    ImportTab.EXCEL -> I18n.t("category.tab_excel")
    ImportTab.SCREENSHOT -> I18n.t("category.tab_screenshot")
    ImportTab.OTHER -> I18n.t("category.tab_other")
    else -> I18n.t("import.category")
}

// Card shown in the import queue for a row with one receipt and one item.
// Clicking the card opens the receipt; nothing is drawn when the row has no receipt.
@Composable
private fun OneReceiptOneItemQueueCard(
    row: ImportItemRow,
    onReceipt: (Long) -> Unit,
    onSelectAssociation: (Long) -> Unit
) {
    val receiptId = row.receiptId ?: return
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(222.dp)
            .clickable { onReceipt(receiptId) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFD7C3B0))
    ) {
        OneReceiptOneItemQueueCardContent(row, onSelectAssociation, receiptId, onReceipt)
    }
}

@Composable
private fun ColumnScope.OneReceiptOneItemQueueCardContent(
    row: ImportItemRow,
    onSelectAssociation: (Long) -> Unit,
    receiptId: Long,
    onReceipt: (Long) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(7.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${I18n.t("business.media.receipt")} ${FileNumbering.compactSequence(row.media.id)}",
                modifier = Modifier.weight(1f),
                color = darkBrown,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
            Text(
                FileNumbering.canonical(row.media.fileUid, row.media.id),
                color = brown,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f)) {
                Text(I18n.t("queue.receipt_source"), color = darkBrown, fontSize = 7.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(92.dp)
                        .padding(top = 3.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = cream,
                    border = BorderStroke(1.dp, Color(0xFFD5AB81))
                ) {
                    PreviewTile(
                        uri = row.media.uri,
                        displayName = row.media.displayName,
                        kind = row.media.kind,
                        modifier = Modifier.fillMaxSize(),
                        onClick = { onReceipt(receiptId) }
                    )
                }
                Text(row.media.displayName, modifier = Modifier.padding(top = 3.dp), color = darkBrown, fontSize = 7.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(Modifier.weight(1f).clickable { onSelectAssociation(receiptId) }) {
                Text(I18n.t("queue.association_content"), color = darkBrown, fontSize = 7.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(92.dp)
                        .padding(top = 3.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = cream,
                    border = BorderStroke(1.dp, Color(0xFFD5AB81))
                ) {
                    val uri = row.firstAssociationUri
                    if (!uri.isNullOrBlank()) {
                        Box(Modifier.fillMaxSize()) {
                            FileThumbnail(
                                uri = uri,
                                displayName = row.firstAssociationName.orEmpty(),
                                mediaKind = row.firstAssociationKind ?: MediaKind.IMAGE,
                                modifier = Modifier.fillMaxSize()
                            )
                            if (row.associationCount > 1) {
                                Surface(
                                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                                    shape = CircleShape,
                                    color = brown
                                ) {
                                    Text(
                                        "+${row.associationCount - 1}",
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                                        color = Color.White,
                                        fontSize = 7.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            Surface(
                                modifier = Modifier.align(Alignment.BottomCenter).padding(3.dp),
                                shape = RoundedCornerShape(10.dp),
                                color = Color.White.copy(alpha = 0.9f)
                            ) {
                                Text(
                                    I18n.t("queue.change_association"),
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                    color = brown,
                                    fontSize = 6.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    } else {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(22.dp), tint = brown)
                            Text(I18n.t("queue.association_content"), color = darkBrown, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                            Text(I18n.t("queue.no_association"), color = Color.Gray, fontSize = 6.sp)
                        }
                    }
                }
                Text(
                    row.firstAssociationName?.takeIf { it.isNotBlank() } ?: I18n.t("queue.no_association"),
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color.Gray,
                    fontSize = 7.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                formatShortDate(row.effectiveDate.takeIf { it > 0L } ?: row.media.sourceCreatedAt),
                color = Color.Gray,
                fontSize = 7.sp
            )
            Text(
                formatMoney(row.amountMinor ?: 0L, row.currency?.takeIf { it.isNotBlank() } ?: AppLocales.region(I18n.localeSettings().regionCode).defaultCurrency),
                color = darkBrown,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Receipt card with a number header, a preview tile, an association tile, a date and amount line
 * and optional duplicate buttons. Clicking the card opens the receipt, or the material when no
 * receipt exists. The date and amount can be edited only when a receipt exists, and edits go out
 * through onUpdateReceiptCard.
 */
@Composable
private fun ReceiptImportCard(
    row: ImportItemRow,
    displayNumber: Long,
    isNew: Boolean,
    showDuplicateActions: Boolean,
    showDuplicateBadge: Boolean,
    showManualBadge: Boolean,
    resolving: Boolean,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    onPreview: (MediaFileEntity) -> Unit,
    onSelectAssociation: (Long) -> Unit,
    onUpdateReceiptCard: (Long, Long, Long) -> Unit,
    onResolveDuplicate: (Long, Boolean) -> Unit
) {
    // A null receipt id means the media has no receipt yet. Edits are then disabled, and opening
    // the card goes to the material.
    val receiptId = row.receiptId
    val context = LocalContext.current
    // Remembered per receipt, callbacks and row, so the click lambda is rebuilt whenever any of
    // them changes. A receipt id wins over the media itself.
    val openPrimary = remember(receiptId, onReceipt, onMaterial, row) {
        {
            openReceiptOrMaterial(receiptId, onReceipt, onMaterial, row)
        }
    }
    // A row counts as a duplicate only with a non-blank group key and one of these four states. A
    // UNIQUE row, or a row with no group, gets no duplicate styling or buttons.
    val hasDuplicateState = !row.duplicateGroupKey.isNullOrBlank() && row.duplicateState in setOf(
        DuplicateState.PENDING_REVIEW,
        DuplicateState.PREFERRED,
        DuplicateState.KEEP,
        DuplicateState.DISCARDED
    )
    val duplicateKept = row.duplicateState.isDuplicateKept()
    val duplicateHidden = row.duplicateState.isDuplicateHidden()
    // Hidden duplicates are dimmed to 42% opacity. The alpha goes on the preview and the date and
    // amount line, so the card's white background and border stay fully opaque.
    val cardAlpha = if (hasDuplicateState && duplicateHidden) 0.42f else 1f
    // Counts as resolved when the user corrected the row, or when its manual review was closed by
    // "AI" or "USER".
    val manualResolved = row.userCorrected || row.manualReviewResolvedBy in setOf(
        "AI",
        "USER"
    )
    // Shadows the parameter: the badge needs the caller's permission and a row that needs review
    // or was reviewed.
    val showManualBadge = showManualBadge && (row.needsManual || manualResolved)
    // An empty or missing row currency falls back to the default currency of the region in the
    // app's locale settings.
    val defaultCurrency =
        row.currency?.takeIf { it.isNotBlank() } ?: AppLocales.region(I18n.localeSettings().regionCode).defaultCurrency
    // The edit state is keyed per receipt, so when a card shows a different receipt it starts with
    // no dialog open.
    val editField = remember(receiptId) { mutableStateOf<String?>(null) }
    val editValue = remember(receiptId) { mutableStateOf("") }
    val media = row.media
    // Date precedence: a positive effective date, then the receipt date, then the file's source
    // creation time.
    val timeMs = row.effectiveDate.takeIf { it > 0L } ?: row.receiptDate ?: media.sourceCreatedAt
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { openPrimary() },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
        shape = RoundedCornerShape(18.dp)
    ) {
        ReceiptImportCardBody(
            contentAlpha = cardAlpha,
            showDuplicateActions = showDuplicateActions,
            duplicate = hasDuplicateState,
            displayNumber = displayNumber,
            openPrimary = openPrimary,
            row = row,
            hidden = duplicateHidden,
            receiptId = receiptId,
            onSelectAssociation = onSelectAssociation,
            onPreview = onPreview,
            isNew = isNew,
            manualVisible = showManualBadge,
            manualResolved = manualResolved,
            showDuplicateBadge = showDuplicateBadge,
            currentDate = timeMs,
            context = context,
            onUpdateReceiptCard = onUpdateReceiptCard,
            currencyCode = defaultCurrency,
            editField = editField,
            editValue = editValue,
            resolving = resolving,
            onResolveDuplicate = onResolveDuplicate,
            kept = duplicateKept
        )
    }

    // The edit dialog shows while a field is being edited. Save hands the current draft to
    // confirmReceiptEdit; Cancel just closes it.
    editField.value?.let { fieldKey ->
        AlertDialog(
            onDismissRequest = { editField.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        confirmReceiptEdit(timeMs, fieldKey, row, receiptId, editValue, onUpdateReceiptCard, editField)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = brown)
                ) {
                    Text(Strings.Action.SAVE)
                }
            },
            dismissButton = { TextButton(onClick = { editField.value = null }) { Text(Strings.Action.CANCEL) } },
            title = { Text("Edit") },
            text = {
                OutlinedTextField(
                    value = editValue.value,
                    onValueChange = { editValue.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        )
    }
}

// Opens the linked receipt when there is one, otherwise the imported material itself.
private fun openReceiptOrMaterial(
    receiptId: Long?,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    row: ImportItemRow
) {
    if (receiptId != null) onReceipt(receiptId)
    else onMaterial(row.media.id)
}

private fun editFieldOf(editField: MutableState<String?>): String? = editField.value

private fun setEditField(editField: MutableState<String?>, value: String?) {
    editField.value = value
}

private fun editValueOf(editValue: MutableState<String>): String = editValue.value

private fun setEditValue(editValue: MutableState<String>, value: String) {
    editValue.value = value
}

// Body of the receipt import card: number/label header, preview box, date and amount line,
// and the duplicate resolution buttons.
@Composable
private fun ColumnScope.ReceiptImportCardBody(
    contentAlpha: Float,
    showDuplicateActions: Boolean,
    duplicate: Boolean,
    displayNumber: Long,
    openPrimary: () -> Unit,
    row: ImportItemRow,
    hidden: Boolean,
    receiptId: Long?,
    onSelectAssociation: (Long) -> Unit,
    onPreview: (ImportMedia) -> Unit,
    isNew: Boolean,
    manualVisible: Boolean,
    manualResolved: Boolean,
    showDuplicateBadge: Boolean,
    currentDate: Long,
    context: Context,
    onUpdateReceiptCard: (Long, Long, Long) -> Unit,
    currencyCode: String,
    editField: MutableState<String?>,
    editValue: MutableState<String>,
    resolving: Boolean,
    onResolveDuplicate: (Long, Boolean) -> Unit,
    kept: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A display number of 0, which means no queue number, shows as an ellipsis instead of
            // a sequence.
            val sequenceText = if (displayNumber > 0L) FileNumbering.compactSequence(displayNumber) else "…"
            Text(
                text = sequenceText,
                modifier = Modifier.weight(.34f).clickable { openPrimary() },
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                color = darkBrown,
                maxLines = 1
            )
            Text(
                text = FileNumbering.typedLabel(MaterialType.RECEIPT, row.media.fileUid, row.media.id),
                modifier = Modifier.weight(.66f).clickable { openPrimary() },
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                color = darkBrown,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End
            )
        }
        // BoxWithConstraints gives the tiles the card's inner width, so they can size themselves
        // to half of it.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            ReceiptImportCardTiles(
                hidden = hidden,
                receiptId = receiptId,
                onSelectAssociation = onSelectAssociation,
                row = row,
                contentAlpha = contentAlpha,
                onPreview = onPreview,
                isNew = isNew,
                manualVisible = manualVisible,
                manualResolved = manualResolved,
                showDuplicateBadge = showDuplicateBadge,
                duplicate = duplicate
            )
        }
        // Dimmed together with the preview, so a hidden duplicate's date and amount fade too.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp).alpha(contentAlpha), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.clickable(enabled = receiptId != null) {
                    // Only a receipt can take a new date; without a receipt id the row is not
                    // clickable and pickReceiptDate would return anyway.
                    pickReceiptDate(receiptId, context, currentDate, onUpdateReceiptCard, row)
                },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = formatShortDate(currentDate), fontSize = 12.sp, color = Color.Gray)
                Icon(Icons.Default.DateRange, null, Modifier.size(13.dp), tint = Color.Gray)
            }
            // Opens the amount editor primed with the current amount. Like the date, it is
            // clickable only when a receipt exists.
            Text(text = formatMoney(row.amountMinor ?: 0L, currencyCode), modifier = Modifier.clickable(enabled = receiptId != null) { startAmountEdit(row, editField, editValue) }, fontSize = 14.sp, fontWeight = FontWeight.Black, color = darkBrown)
        }
        // Buttons appear only when the caller allows them and the row is a duplicate.
        if (showDuplicateActions && duplicate) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The keep button is enabled only while the row is hidden, and the button beside
                // it only while the row is kept. Each one moves the row to the other state, and
                // both lock while a call is in flight.
                TextButton(
                    onClick = { acceptDuplicate(row, onResolveDuplicate) },
                    modifier = Modifier.weight(1f),
                    enabled = hidden && !resolving,
                    colors = ButtonDefaults.textButtonColors(contentColor = brown, disabledContentColor = Color(0xFFCFC7BF))
                ) { Text("正常导入") }
                TextButton(
                    onClick = { rejectDuplicate(row, onResolveDuplicate) },
                    modifier = Modifier.weight(1f),
                    enabled = kept && !resolving,
                    colors = ButtonDefaults.textButtonColors(contentColor = brown, disabledContentColor = Color(0xFFCFC7BF))
                ) { Text("重复资料") }
            }
        }
    }
}

// The content of a receipt import card, laid out over a preview tile with its badges and the
// association panel.
@Composable
private fun BoxWithConstraintsScope.ReceiptImportCardTiles(
    hidden: Boolean,
    receiptId: Long?,
    onSelectAssociation: (Long) -> Unit,
    row: ImportItemRow,
    contentAlpha: Float,
    onPreview: (ImportMedia) -> Unit,
    isNew: Boolean,
    manualVisible: Boolean,
    manualResolved: Boolean,
    showDuplicateBadge: Boolean,
    duplicate: Boolean,
) {
    // Two square tiles share the width with an 8 dp gap, capped at 152 dp. For example, a 300 dp
    // wide box gives (300 - 8) / 2 = 146 dp tiles, and 400 dp gives 152 dp.
    val tileSize = minOf((maxWidth - 8.dp) / 2, 152.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Preview tile with a new badge at the top left and manual and duplicate badges stacked at
        // the top right.
        Box(modifier = Modifier.size(tileSize)) {
            PreviewTile(
                row.media.uri,
                row.media.displayName,
                row.media.kind,
                Modifier
                    .fillMaxSize()
                    .alpha(contentAlpha)
            ) {
                openPreview(row, onPreview)
            }
            if (isNew) {
                NewReceiptBadge(Modifier.align(Alignment.TopStart).padding(7.dp))
            }
            Column(
                modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.End
            ) {
                if (manualVisible) ManualStateBadge(manualResolved)
                if (showDuplicateBadge && duplicate) {
                    ReceiptStateBadge(
                        text = if (hidden) I18n.t("duplicate.hide") else I18n.t("duplicate.keep"),
                        color = brown
                    )
                }
            }
        }
        Spacer(Modifier.size(8.dp))
        // The association tile fades to 38% for hidden rows and opens the association picker only
        // for a visible row that has a receipt.
        Surface(
            modifier = Modifier
                .size(tileSize)
                .alpha(if (hidden) 0.38f else 1f)
                .clickable(enabled = !hidden && receiptId != null) {
                    receiptId?.let(onSelectAssociation)
                },
            shape = RoundedCornerShape(15.dp),
            color = cream,
            border = BorderStroke(1.dp, Color(0xFFD5AB81))
        ) {
            // With an association, the first one's thumbnail shows with a count badge. Without
            // one, an add icon and a hint invite a pick.
            if (!row.firstAssociationUri.isNullOrBlank()) {
                Box(Modifier.fillMaxSize()) {
                    FileThumbnail(
                        row.firstAssociationUri,
                        row.firstAssociationName.orEmpty(),
                        row.firstAssociationKind ?: MediaKind.IMAGE,
                        Modifier.fillMaxSize()
                    )
                    // The count badge takes a different colour when any association was made by
                    // AI.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(7.dp)
                            .size(ImportCornerBadgeSize),
                        shape = CircleShape,
                        color = if (row.aiAssociationCount > 0) Color(0xFFE34234) else brown
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                row.associationCount.toString(),
                                color = Color.White,
                                fontWeight = FontWeight.Black,
                                fontSize = importBadgeFontSize(row.associationCount.toString()),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.Add,
                        null,
                        modifier = Modifier.size(34.dp),
                        tint = brown
                    )
                    Text(
                        I18n.t("features.expense_association"),
                        color = darkBrown,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        I18n.t("association.select_object_material"),
                        color = Color.Gray,
                        fontSize = 8.sp
                    )
                }
            }
        }
    }
}

/**
 * Hands the row's media to the preview callback; cards use it for a click on the preview tile.
 */
private fun openPreview(
    row: ImportItemRow,
    onPreview: (ImportMedia) -> Unit,
) {
    onPreview(row.media)
}

/**
 * Opens a date picker starting at the card's current date. The picked day is saved with the time
 * set to 12:00:00.000 local time, and the amount sent is the row's existing amount. For example,
 * picking the 5th saves noon on the 5th. Nothing opens without a receipt id.
 */
private fun pickReceiptDate(
    receiptId: Long?,
    context: Context,
    date: Long,
    onUpdateReceiptCard: (Long, Long, Long) -> Unit,
    row: ImportItemRow,
) {
    if (receiptId == null) return
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = date
    // DatePickerDialog months are zero-based, like Calendar.MONTH, so the picked month is passed
    // through unchanged.
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            val next = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
                set(Calendar.HOUR_OF_DAY, 12)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Sends the unchanged amount, or 0 when the row has none, so only the date changes.
            onUpdateReceiptCard(receiptId, next, row.amountMinor ?: 0L)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
    ).show()
}

/**
 * Marks the amount field for editing and fills the draft with the current amount in input format,
 * or with the format of 0 when the row has no amount.
 */
private fun startAmountEdit(
    row: ImportItemRow,
    editField: MutableState<String?>,
    editValue: MutableState<String>,
) {
    editField.value = "AMOUNT"
    editValue.value = formatAmountInput(row.amountMinor ?: 0L)
}

/**
 * Reports a keep for the row's media.
 */
private fun acceptDuplicate(
    row: ImportItemRow,
    onResolveDuplicate: (Long, Boolean) -> Unit,
) {
    onResolveDuplicate(row.media.id, true)
}

/**
 * Reports a hide for the row's media.
 */
private fun rejectDuplicate(
    row: ImportItemRow,
    onResolveDuplicate: (Long, Boolean) -> Unit,
) {
    onResolveDuplicate(row.media.id, false)
}

// Saves the edited amount, falling back to the row's amount when the input does not parse.
private fun confirmReceiptEdit(
    currentDate: Long,
    field: String?,
    row: ImportItemRow,
    receiptId: Long?,
    editValue: MutableState<String>,
    onUpdateReceiptCard: (Long, Long, Long) -> Unit,
    editField: MutableState<String?>,
) {
    // Only the "AMOUNT" field changes the amount. For example, a draft that parses sends its
    // minor-unit value; an unparsable draft keeps the row's amount, or 0 when there is none. The
    // date is sent unchanged.
    val updatedAmount = if (field == "AMOUNT") {
        parseAmountInputMinor(editValue.value) ?: row.amountMinor ?: 0L
    } else {
        row.amountMinor ?: 0L
    }
    // Without a receipt nothing is saved, but the dialog still closes below.
    if (receiptId != null) {
        onUpdateReceiptCard(receiptId, currentDate, updatedAmount)
    }
    editField.value = null
}

/**
 * Smaller text for longer badge texts so they fit the round badge. For example, "3" gives 9 sp,
 * "12" gives 8 sp, "1234" gives 6 sp and "12345" gives 5 sp.
 */
internal fun importBadgeFontSize(text: String): TextUnit = when {
    text.length <= 1 -> 9.sp
    text.length <= 2 -> 8.sp
    text.length <= 4 -> 6.sp
    else -> 5.sp
}

@Composable
private fun ReceiptStateBadge(
    text: String,
    color: Color,
) {
    Surface(
        modifier = Modifier.size(ImportCornerBadgeSize),
        shape = CircleShape,
        color = color,
        shadowElevation = 2.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 2.dp),
                color = Color.White,
                fontSize = importBadgeFontSize(text),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun ManualStateBadge(
    resolved: Boolean,
    modifier: Modifier = Modifier,
) {
    val color = if (resolved) Color(0xFFB9D9BE) else Color(0xFFE34234)
    Surface(
        modifier = modifier.size(ImportCornerBadgeSize),
        shape = CircleShape,
        color = color,
        shadowElevation = 2.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            val text = I18n.t("import.manual_badge")
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 2.dp),
                color = if (resolved) darkBrown else Color.White,
                fontSize = importBadgeFontSize(text),
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
        }
    }
}

/**
 * PREFERRED and KEEP count as kept. Any state in neither pair, such as UNIQUE, is neither kept nor
 * hidden.
 */
private fun DuplicateState.isDuplicateKept(): Boolean =
    this == DuplicateState.PREFERRED || this == DuplicateState.KEEP

/**
 * PENDING_REVIEW and DISCARDED count as hidden; these rows are dimmed and offer the keep action.
 */
private fun DuplicateState.isDuplicateHidden(): Boolean =
    this == DuplicateState.PENDING_REVIEW || this == DuplicateState.DISCARDED

private val DuplicateStateBadgeSize = 42.dp

@Composable
private fun DuplicateStateBadge(kept: Boolean, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.size(DuplicateStateBadgeSize), shape = CircleShape, color = brown, shadowElevation = 2.dp) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                if (kept) I18n.t("duplicate.keep") else I18n.t("duplicate.hide"),
                color = Color.White,
                fontSize = importBadgeFontSize(if (kept) I18n.t("duplicate.keep") else I18n.t("duplicate.hide")),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                textAlign = TextAlign.Center,
                lineHeight = 7.sp,
                softWrap = false,
                modifier = Modifier.padding(horizontal = 3.dp)
            )
        }
    }
}

// Content of one duplicate receipt card: number and label, preview with badges,
// date and amount, and the two buttons that resolve the duplicate.
@Composable
private fun ColumnScope.DuplicateReceiptCard(
    row: ImportItemRow,
    displayNumber: Long,
    isNew: Boolean,
    currencyCode: String,
    resolving: Boolean,
    contentAlpha: Float,
    onReceipt: (Long) -> Unit,
    onResolveDuplicate: (ImportItemRow, Boolean) -> Unit,
) {
    val receiptId = row.receiptId ?: return
    // A state outside both pairs leaves both hidden and kept false, so both buttons below stay
    // disabled.
    val hidden = row.duplicateState.isDuplicateHidden()
    val kept = row.duplicateState.isDuplicateKept()
    Column(
        Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .alpha(contentAlpha),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = FileNumbering.compactSequence(displayNumber),
                color = darkBrown,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
            Text(
                text = FileNumbering.typedLabel(
                    MaterialType.RECEIPT,
                    row.media.fileUid,
                    row.media.id,
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp),
                color = darkBrown,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 4.dp)
                .clickable { onReceipt(receiptId) },
            contentAlignment = Alignment.TopStart,
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(contentAlpha),
                shape = RoundedCornerShape(11.dp),
                color = cream,
                border = BorderStroke(1.dp, Color(0xFFD5AB81)),
            ) {
                MediaPreview(
                    row.media.uri,
                    row.media.kind,
                    row.media.displayName,
                    Modifier.fillMaxSize(),
                )
            }
            if (isNew) {
                NewReceiptBadge(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp),
                )
            }
            // Always drawn. When the row is neither kept nor hidden, it shows the same not-kept
            // state as a hidden row.
            DuplicateStateBadge(
                kept = kept,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(top = 5.dp)
                .alpha(contentAlpha),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = formatShortDate(
                    row.effectiveDate.takeIf { value -> value > 0L }
                        ?: row.receiptDate
                        ?: row.media.sourceCreatedAt,
                ),
                color = Color.Gray,
                fontSize = 9.sp,
                maxLines = 1,
            )
            Text(
                text = formatMoney(row.amountMinor ?: 0L, currencyCode),
                color = darkBrown,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = { onResolveDuplicate(row, true) },
                modifier = Modifier
                    .weight(1f),
                enabled = hidden && !resolving,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = brown,
                    disabledContentColor = Color(0xFFCFC7BF),
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "留",
                    modifier = Modifier,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
            TextButton(
                onClick = { onResolveDuplicate(row, false) },
                modifier = Modifier
                    .weight(1f),
                enabled = kept && !resolving,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = brown,
                    disabledContentColor = Color(0xFFCFC7BF),
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "抹",
                    modifier = Modifier,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }
}

private val NewReceiptBadgeSize = 18.dp

@Composable
private fun NewReceiptBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(NewReceiptBadgeSize),
        shape = CircleShape,
        color = Color(0xFFE34234),
    ) {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.padding(2.dp),
            tint = Color.White,
        )
    }
}

@Composable
private fun PreviewTile(
    uri: String?,
    displayName: String,
    kind: MediaKind,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(15.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFD5AB81)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            FileThumbnail(uri, displayName, kind, Modifier.fillMaxSize())
        }
    }
}

/**
 * Media kinds that can be turned into receipts from the queue. Videos and other kinds can never be
 * selected.
 */
private fun importQueueReceiptCandidateKind(kind: MediaKind): Boolean =
    kind in setOf(MediaKind.RECEIPT, MediaKind.IMAGE, MediaKind.PDF, MediaKind.WORD, MediaKind.EXCEL)

@Composable
private fun ImportQueueItemCard(
    row: ImportItemRow,
    displayNumber: Long,
    selected: Boolean,
    selectable: Boolean,
    generatedReceipt: Boolean,
    onToggleSelected: (Long) -> Unit,
    onPreview: (MediaFileEntity) -> Unit,
    onOpenDetail: (Long) -> Unit,
) {
    val titleHeight = 27.dp
    val previewHeight = 92.dp
    val metadataHeight = 78.dp
    val cardHeight = titleHeight + previewHeight + metadataHeight
    val duplicateHidden = row.duplicateState.isDuplicateHidden()
    // Hidden duplicates are drawn faded
    val contentAlpha = if (duplicateHidden) 0.46f else 1f
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(
            1.dp,
            when {
                generatedReceipt -> Color(0xFFD3CBC3)
                selected -> brown
                else -> Color(0xFFE9DED3)
            },
        ),
    ) {
        // The content reports rows; the card hands on their media and ids.
        ImportQueueItemCardContent(
            titleHeight = titleHeight,
            selectable = selectable,
            onToggleSelected = { onToggleSelected(it.media.id) },
            row = row,
            previewHeight = previewHeight,
            onPreview = { onPreview(it.media) },
            metadataHeight = metadataHeight,
            contentAlpha = contentAlpha,
            onOpenDetail = { onOpenDetail(it.media.id) },
            displayNumber = displayNumber,
            generatedReceipt = generatedReceipt,
            selected = selected,
        )
    }
}

@Composable
private fun ColumnScope.ImportQueueItemCardContent(
    row: ImportItemRow,
    displayNumber: Long,
    selected: Boolean,
    generatedReceipt: Boolean,
    selectable: Boolean,
    titleHeight: Dp,
    previewHeight: Dp,
    metadataHeight: Dp,
    contentAlpha: Float,
    onToggleSelected: (ImportItemRow) -> Unit,
    onPreview: (ImportItemRow) -> Unit,
    onOpenDetail: (ImportItemRow) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(titleHeight)
                .clickable(
                    enabled = selectable,
                    onClick = { onToggleSelected(row) }
                )
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Non-positive numbers are shown as an ellipsis.
            Text(
                text = if (displayNumber > 0) FileNumbering.compactSequence(displayNumber) else "…",
                modifier = Modifier.weight(1f),
                color = darkBrown,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Surface(
                modifier = Modifier.size(22.dp),
                shape = RoundedCornerShape(3.dp),
                color = when {
                    generatedReceipt -> Color(0xFFE5E0DA)
                    selected -> brown
                    else -> Color.White
                },
                border = BorderStroke(
                    1.dp,
                    if (generatedReceipt) Color(0xFFBDB4AB) else if (selectable) brown else Color(0xFFCFC7BF)
                )
            ) {
                // The check shows whenever the row reads as selected, in a muted tint for
                // generated receipts.
                if (selected) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (generatedReceipt) Color(0xFF8F8378) else Color.White
                        )
                    }
                }
            }
        }
        // The preview fades for hidden duplicates, while the cream background behind it stays
        // fully opaque.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .background(cream)
                .clickable(onClick = { onPreview(row) }),
            contentAlignment = Alignment.Center
        ) {
            MediaPreview(
                uri = row.media.uri,
                kind = row.media.kind,
                displayName = row.media.displayName,
                modifier = Modifier.fillMaxSize().alpha(contentAlpha)
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(metadataHeight)
                .alpha(contentAlpha)
                .clickable(onClick = { onOpenDetail(row) })
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to the source creation time when the effective date is not positive.
                val visibleDate = row.effectiveDate.takeIf { it > 0L } ?: row.media.sourceCreatedAt
                Text(
                    text = formatShortDate(visibleDate),
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    fontSize = 7.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The file size is shown at the right of the date in the same small grey text.
                Text(
                    text = formatFileSize(row.media.sizeBytes),
                    color = Color.Gray,
                    fontSize = 7.sp,
                    maxLines = 1
                )
            }
            Text(
                row.media.displayName,
                modifier = Modifier.padding(top = 2.dp),
                color = darkBrown,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The spacer pushes the details hint to the bottom of the fixed-height metadata block.
            Spacer(Modifier.weight(1f))
            Text(
                text = I18n.t("import.card_details_hint"),
                color = brown,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 10.sp,
                maxLines = 1
            )
        }
    }
}

// Card body of one import item: number row, media preview with state badges,
// metadata block with the optional amount/seller quick editors, and the duplicate actions.
@Composable
internal fun ColumnScope.ImportItemCardContent(
    titleHeight: Dp,
    onOpenDetail: (ImportItemRow) -> Unit,
    row: ImportItemRow,
    compact: Boolean,
    previewHeight: Dp,
    onPreview: (ImportItemRow) -> Unit,
    metadataHeight: Dp,
    duplicateContentAlpha: Float,
    showActions: Boolean,
    actionHeight: Dp,
    displayNumber: Long,
    renderManualBadge: Boolean,
    renderDuplicateBadge: Boolean,
    manualResolved: Boolean,
    keptDuplicate: Boolean,
    billQuote: Boolean,
    amountEdit: MutableState<String>,
    amountEditor: MutableState<Boolean>,
    sellerEdit: MutableState<String>,
    sellerEditor: MutableState<Boolean>,
    hiddenDuplicate: Boolean,
    resolving: Boolean,
    onResolveDuplicate: (ImportItemRow, Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The compact flag picks the smaller padding and text used in four-column grids.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(titleHeight)
                .clickable { onOpenDetail(row) }
                .padding(horizontal = if (compact) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = FileNumbering.compactSequence(displayNumber),
                modifier = Modifier.weight(1f),
                color = DarkBrown,
                fontSize = if (compact) 10.sp else 15.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .background(Cream)
                .clickable { onPreview(row) },
            contentAlignment = Alignment.Center,
        ) {
            MediaPreview(
                row.media.uri,
                row.media.kind,
                row.media.displayName,
                Modifier
                    .fillMaxSize()
                    .alpha(duplicateContentAlpha),
            )
            // The badge column is drawn only when at least one badge applies, stacking the manual
            // badge above the duplicate badge.
            if (renderManualBadge || renderDuplicateBadge) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(if (compact) 4.dp else 6.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    if (renderManualBadge) {
                        ManualStateBadge(manualResolved)
                    }
                    if (renderDuplicateBadge) {
                        DuplicateStateBadge(keptDuplicate)
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(metadataHeight)
                .alpha(duplicateContentAlpha)
                .clickable { onOpenDetail(row) }
                .padding(
                    horizontal = if (compact) 6.dp else 10.dp,
                    vertical = if (compact) 4.dp else 6.dp,
                ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-positive effective date falls back to the media creation time.
                Text(
                    text = formatShortDate(row.effectiveDate.takeIf { it > 0L } ?: row.media.sourceCreatedAt),
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    fontSize = if (compact) 7.sp else 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = formatFileSize(row.media.sizeBytes),
                    color = Color.Gray,
                    fontSize = if (compact) 7.sp else 10.sp,
                    maxLines = 1,
                )
            }
            Text(
                text = row.media.displayName,
                modifier = Modifier.padding(top = if (compact) 2.dp else 4.dp),
                color = DarkBrown,
                fontSize = (if (compact) 8 else 11).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (if (compact) 9 else 13).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Bills, quotes and orders get amount and seller rows. Tapping one fills its draft
            // from the row and opens the matching editor in ImportItemCard.
            if (billQuote) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = I18n.t("material.amount") + "\uff1a",
                        color = Color.Gray,
                        fontSize = 7.sp,
                    )
                    TextButton(
                        onClick = {
                            amountEdit.value = formatAmountInput(row.amountMinor ?: 0L)
                            amountEditor.value = true
                        },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = formatMoney(row.amountMinor ?: 0L),
                            color = DarkBrown,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = I18n.t("material.seller") + "\uff1a",
                        color = Color.Gray,
                        fontSize = 7.sp,
                    )
                    TextButton(
                        onClick = {
                            sellerEdit.value = row.vendor ?: ""
                            sellerEditor.value = true
                        },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = row.vendor?.takeUnless { it.isBlank() } ?: I18n.t("common.not_selected"),
                            color = DarkBrown,
                            fontSize = 8.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The spacer pushes the details hint to the bottom of the metadata block.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 18.dp else 24.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = I18n.t("import.card_details_hint"),
                    color = Brown,
                    fontSize = (if (compact) 8 else 11).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = if (compact) 10.sp else 13.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // The action row takes actionHeight, which ImportItemCard sets to 0 when there are no
        // actions.
        if (showActions) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(actionHeight)
                    .padding(horizontal = if (compact) 5.dp else 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Enabled only while the row is hidden. The other button is enabled only while
                    // the row is kept, and both lock while a call is in flight.
                    TextButton(
                        onClick = { onResolveDuplicate(row, true) },
                        modifier = Modifier.weight(1f),
                        enabled = hiddenDuplicate && !resolving,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Brown,
                            disabledContentColor = Color(0xFFCFC7BF),
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                        )
                        CenteredControlText(
                            I18n.t("duplicate.keep"),
                            fontSize = (if (compact) 8 else 9).sp,
                            lineHeight = 7.sp,
                        )
                    }
                    TextButton(
                        onClick = { onResolveDuplicate(row, false) },
                        modifier = Modifier.weight(1f),
                        enabled = keptDuplicate && !resolving,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Brown,
                            disabledContentColor = Color(0xFFCFC7BF),
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        CenteredControlText(
                            I18n.t("duplicate.hide"),
                            fontSize = (if (compact) 8 else 9).sp,
                            lineHeight = 7.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ImportItemCard(
    row: ImportItemRow,
    displayNumber: Long,
    fourColumns: Boolean,
    materialType: MaterialType,
    merchantLabels: List<String>,
    isDuplicateMode: Boolean,
    duplicateEnabled: Boolean,
    showMaterialAction: Boolean,
    onPreview: (ImportMedia) -> Unit,
    onMaterial: (Long) -> Unit,
    onSave: (Long, Long?, String) -> Unit,
    isResolving: Boolean,
    onDuplicate: (Long, Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val amountEditor = remember { mutableStateOf(false) }
    var amountEditorOpen by amountEditor
    val amountEdit = remember { mutableStateOf("") }
    var amountDraft by amountEdit
    val sellerEditor = remember { mutableStateOf(false) }
    var sellerEditorOpen by sellerEditor
    val sellerEdit = remember { mutableStateOf("") }
    var sellerDraft by sellerEdit
    // The same duplicate test as the receipt card: a non-blank group key and one of the four
    // duplicate states.
    val isDuplicate = !row.duplicateGroupKey.isNullOrBlank() && row.duplicateState in setOf(
        DuplicateState.PENDING_REVIEW,
        DuplicateState.PREFERRED,
        DuplicateState.KEEP,
        DuplicateState.DISCARDED
    )
    val keptDuplicate = row.duplicateState.isDuplicateKept()
    val hiddenDuplicate = row.duplicateState.isDuplicateHidden()
    // Dimming needs both the duplicate check and the hidden state.
    val duplicateContentAlpha = if (isDuplicate && hiddenDuplicate) 0.46f else 1f
    // Resolved when the user corrected the row or its review was closed by "AI" or "USER".
    val manualResolved = row.userCorrected || row.manualReviewResolvedBy in setOf("AI", "USER")
    // The manual badge needs the caller's permission and a row that needs review or was reviewed.
    val shouldRenderManualBadge = showMaterialAction && (row.needsManual || manualResolved)
    // The duplicate badge and the duplicate buttons each need their own flag from the caller, as
    // well as a duplicate row.
    val shouldRenderDuplicateBadge = isDuplicateMode && isDuplicate
    val shouldRenderActions = duplicateEnabled && isDuplicate
    val titleHeight = 27.dp
    val previewHeight = 92.dp
    val metadataHeight = 78.dp
    val actionHeight = if (shouldRenderActions) 35.dp else 0.dp
    // Fixed card height so every card in the grid lines up
    val contentHeight = titleHeight + previewHeight + metadataHeight + actionHeight

    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(contentHeight),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        border = BorderStroke(1.dp, Color(0xFFE9DED3))
    ) {
        ImportItemCardContent(
            titleHeight = titleHeight,
            onOpenDetail = { onMaterial(it.media.id) },
            row = row,
            compact = fourColumns,
            previewHeight = previewHeight,
            onPreview = { openPreview(it, onPreview) },
            metadataHeight = metadataHeight,
            duplicateContentAlpha = duplicateContentAlpha,
            showActions = shouldRenderActions,
            actionHeight = actionHeight,
            displayNumber = displayNumber,
            renderManualBadge = shouldRenderManualBadge,
            renderDuplicateBadge = shouldRenderDuplicateBadge,
            manualResolved = manualResolved,
            keptDuplicate = keptDuplicate,
            billQuote = materialType in setOf(MaterialType.BILL, MaterialType.QUOTE, MaterialType.ORDER),
            amountEdit = amountEdit,
            amountEditor = amountEditor,
            sellerEdit = sellerEdit,
            sellerEditor = sellerEditor,
            hiddenDuplicate = hiddenDuplicate,
            resolving = isResolving,
            onResolveDuplicate = { item, keep -> onDuplicate(item.media.id, keep) },
        )
    }

    // Input keeps only digits and dots, for example "1,234.50" becomes "1234.50". A draft that
    // does not parse is saved as 0.
    if (amountEditorOpen) {
        AlertDialog(
            onDismissRequest = { amountEditorOpen = false },
            text = {
                OutlinedTextField(
                    value = amountDraft,
                    onValueChange = { amountDraft = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onSave(
                            row.media.id,
                            parseAmountInputMinor(amountDraft) ?: 0L,
                            row.vendor.orEmpty()
                        ) // amount in minor units
                        amountEditorOpen = false
                    }
                ) { Text(text = "确认", fontWeight = FontWeight.SemiBold) } // Done/Confirm
            },
            dismissButton = {
                TextButton(
                    onClick = { amountEditorOpen = false }
                ) { Text(text = "取消") } // Cancel
            }
        )
    }

    // The seller dialog sends the row's amount, and the amount dialog the row's seller, so each
    // confirm changes only the field it edits.
    if (sellerEditorOpen) {
        // Suggestions need a non-blank keyword and match any merchant containing it, ignoring
        // case. For example, "mart" matches both "Mart" and "SuperMart".
        val keyword = sellerDraft.trim()
        val filteredSellers =
            if (keyword.isEmpty()) emptyList()
            else merchantLabels.filter { it.contains(keyword, ignoreCase = true) }
        // Picking a suggestion only fills the draft. Confirm saves the trimmed draft with the
        // row's existing amount.
        AlertDialog(
            onDismissRequest = { sellerEditorOpen = false },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    OutlinedTextField(
                        value = sellerDraft,
                        onValueChange = { sellerDraft = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    filteredSellers.forEach { option ->
                        TextButton(
                            onClick = { sellerDraft = option },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = option,
                                modifier = Modifier.fillMaxWidth(),
                                color = darkBrown
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onSave(row.media.id, row.amountMinor, sellerDraft.trim())
                        sellerEditorOpen = false
                    }
                ) { Text(text = "确认", fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = sellerEditorDismissButton(sellerEditor)
        )
    }
}

// Button that closes the seller editor.
private fun sellerEditorDismissButton(sellerEditor: MutableState<Boolean>): @Composable () -> Unit = {
            TextButton(onClick = { sellerEditor.value = false }) { Text(I18n.t("action.cancel")) }
        }

@Composable
private fun MediaPreview(uri: String?, kind: MediaKind, displayName: String, modifier: Modifier) {
    FileThumbnail(uri, displayName, kind, modifier = modifier)
}
