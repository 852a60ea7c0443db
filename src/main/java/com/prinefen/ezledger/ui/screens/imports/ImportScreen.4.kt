package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.components.PaginationControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // A tap is ignored while this id is still in flight, so repeated taps cannot launch a second
    // repository call for the same media.
    if (!resolvingDuplicateIds.value.contains(mediaId)) {
        // The override is set first so the card shows the chosen state at once, before the
        // repository change reaches the paged rows.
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
        }
    }
}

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
        // On failure the id leaves the in-flight set so the user can choose again. On success it
        // stays there until the paged row reports the new state.
        resolvingDuplicateIds.value = resolvingDuplicateIds.value - mediaId
    }
}

@Composable
private fun LazyGridItemScope.pageFooter(
    safePage: Int,
    totalPages: Int,
    receiptPage: MutableState<Int>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        PaginationControls(
            currentPage = safePage,
            totalPages = totalPages,
            onPageSelected = { receiptPage.value = it },
        )
    }
}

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
    // The index is absolute: pageStart plus the position within the page. If no row is available
    // there, the cell renders nothing.
    val row = rowAt(pagingItems, stablePageRows, pageStart + localIndex) ?: return
    val mediaId = row.media.id
    val overrideDuplicateState = duplicateStateOverrides[mediaId]

    // Keyed on the stored state, the override and the in-flight set, so the check runs again
    // whenever any of them changes.
    LaunchedEffect(row.media.id, row.duplicateState, overrideDuplicateState, resolvingDuplicateIds.value) {
        syncDuplicateState(
            mediaId = row.media.id,
            repositoryDuplicateState = row.duplicateState,
            overrideDuplicateState = overrideDuplicateState,
            duplicateStateOverrides = duplicateStateOverrides,
            resolvingDuplicateIds = resolvingDuplicateIds,
        )
    }

    // While an override exists, the card shows it instead of the stored duplicate state.
    val displayRow = overrideDuplicateState?.let { row.copy(duplicateState = it) } ?: row
    val fourColumns = gridColumnCount == 4
    // Only the watermark and duplicate tabs work out a type per row. Other tabs take the type from
    // the tab itself.
    val materialType = when (selectedTab) {
        ImportTab.WATERMARK,
        ImportTab.DUPLICATE,
        -> when {
            // The order of checks matters. A row with a receiptId and documentType BILL is a
            // RECEIPT, and a BILL image that is also a screenshot is a BILL.
            row.receiptId != null -> MaterialType.RECEIPT
            row.documentType in setOf(DocumentType.BILL, DocumentType.UTILITY_BILL, DocumentType.CREDIT_CARD_STATEMENT) -> MaterialType.BILL
            row.documentType == DocumentType.QUOTE -> MaterialType.QUOTE
            row.media.kind == MediaKind.IMAGE && row.imageCategory == ImageCategory.SCREENSHOT -> MaterialType.SCREENSHOT
            // IMAGE rows that are not screenshots, and RECEIPT rows, fall through to PHOTO.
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
    val merchantLabels = merchantOptions.value.map { it.value }
    // Duplicate mode is reached through the duplicate tab or the duplicate file mode. Duplicate
    // actions are also enabled in the available and all modes.
    val isDuplicateMode = selectedTab == ImportTab.DUPLICATE || fileMode == FileListMode.DUPLICATE
    val duplicateEnabled = selectedTab == ImportTab.DUPLICATE ||
        fileMode in setOf(FileListMode.AVAILABLE, FileListMode.DUPLICATE, FileListMode.ALL)
    val showMaterialAction = fileMode in setOf(FileListMode.MANUAL, FileListMode.AVAILABLE)

    ImportItemCard(
        row = displayRow,
        dayOfMonth = mediaId.coerceAtLeast(1L),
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
    // A KEEP choice counts as applied once the stored state is UNIQUE or KEEP. A discard counts as
    // applied only once it is DISCARDED.
    val stateCaughtUp = if (overrideDuplicateState == DuplicateState.KEEP) {
        repositoryDuplicateState in setOf(DuplicateState.UNIQUE, DuplicateState.KEEP)
    } else {
        repositoryDuplicateState == DuplicateState.DISCARDED
    }
    if (stateCaughtUp) {
        // Both the override and the in-flight mark are cleared together, which re-enables the
        // card's duplicate actions.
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
    runCatching {
        if (keep) {
            repository.keepDuplicate(mediaId)
        } else {
            repository.discardCandidate(mediaId)
        }
    }.onFailure {
        // On failure the override is dropped, so the card goes back to the stored state, and the
        // id becomes selectable again.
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
    repository.saveMediaDetails(mediaId, amountMinor, seller)
    // The paged list is refreshed so the saved amount and seller appear in the loaded rows.
    pagingItems.refresh()
}
