package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.components.PaginationControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ReceiptRowItem(
    pageStart: Int,
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    onReceipt: (BillingImportRequest) -> Unit,
    onMaterial: (Long) -> Unit,
    pickerReceiptId: MutableState<Long?>,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    importQueueNumbers: State<Map<Long, Long>>,
    previewMedia: MutableState<MediaFileEntity?>,
    localIndex: Int
) {
    // Reads the absolute item index, e.g. page start 20 and local index 3 read item 23. If rowAt
    // returns null, this slot draws nothing.
    rowAt(pagingItems, stablePageRows, pageStart + localIndex)?.let { row ->
        val queueNumber = importQueueMap(importQueueNumbers)[row.media.id] ?: 0L
        // The badge stays new until a clear time is recorded.
        val isNew = row.newBadgeClearedAt == null
        // The plain list hides every duplicate and manual control, and duplicate selection changes
        // are ignored.
        ReceiptImportCard(
            row = row,
            queueNumber = queueNumber,
            isNew = isNew,
            isDuplicateMode = false,
            showDuplicateControls = false,
            showManualRecordButton = false,
            duplicateResolved = false,
            onReceipt = onReceipt,
            onMaterial = onMaterial,
            onPreview = { entity -> setPreviewMedia(previewMedia, entity) },
            onChooseDate = { receiptId ->
                setPickerReceiptId(pickerReceiptId, receiptId)
            },
            onQuickBookExisting = { receiptId, createdAt, amount ->
                launchReceiptImport(scope, repository, receiptId, createdAt, amount)
            },
            onDuplicateSelectionChange = { _, _ -> }
        )
    }
}

/**
 * The suspend import runs in the caller's scope, so it stops if that scope is cancelled.
 */
private fun launchReceiptImport(scope: CoroutineScope, repository: EzLedgerRepository, receiptId: Long, createdAt: Long, amount: Long) {
    scope.launch {
        receiptImportAction(repository, receiptId, createdAt, amount)
    }
}

@Composable
private fun PaginationRowItem(safePage: Int, totalPages: Int, receiptPage: MutableState<Int>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        PaginationControls(safePage, totalPages) { page -> setReceiptPage(receiptPage, page) }
    }
}

@Composable
private fun DuplicateReceiptRowItem(
    pageStart: Int,
    pagingItems: LazyPagingItems<ImportItemRow>,
    stablePageRows: SnapshotStateMap<Int, ImportItemRow>,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    receiptMode: FileListMode,
    onReceipt: (BillingImportRequest) -> Unit,
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    onMaterial: (Long) -> Unit,
    pickerReceiptId: MutableState<Long?>,
    resolvingDuplicateIds: MutableState<Set<Long>>,
    importQueueNumbers: State<Map<Long, Long>>,
    previewMedia: MutableState<MediaFileEntity?>,
    localIndex: Int
) {
    // Reads the absolute item index, e.g. page start 20 and local index 3 read item 23. If rowAt
    // returns null, this slot draws nothing.
    rowAt(pagingItems, stablePageRows, pageStart + localIndex)?.let { row ->
        val duplicateOverride = duplicateStateOverrides[row.media.id]
        // Re-runs whenever the row's id, its paged duplicate state, its local override or the
        // resolving set changes, so resolveDuplicateState sees each new combination and an
        // unchanged one does not run again.
        LaunchedEffect(row.media.id, row.duplicateState, duplicateOverride, resolvingIdSet(resolvingDuplicateIds)) {
            resolveDuplicateState(duplicateOverride, row, duplicateStateOverrides, resolvingDuplicateIds)
        }
        // A locally overridden duplicate state takes precedence over the paged row's state.
        val rowWithDuplicateState = duplicateOverride?.let { row.copy(duplicateState = it) } ?: row
        val queueNumber = importQueueMap(importQueueNumbers)[row.media.id] ?: 0L
        val isNew = row.newBadgeClearedAt == null
        // The card shows the overridden row, but handleDuplicateSelection below gets the original
        // paged row. DUPLICATE turns on duplicate mode, ALL or DUPLICATE shows duplicate controls,
        // ALL or MANUAL shows the manual button. A row counts as resolved while its id is in the
        // resolving set.
        ReceiptImportCard(
            row = rowWithDuplicateState,
            queueNumber = queueNumber,
            isNew = isNew,
            isDuplicateMode = receiptMode == FileListMode.DUPLICATE,
            showDuplicateControls = receiptMode in setOf(FileListMode.ALL, FileListMode.DUPLICATE),
            showManualRecordButton = receiptMode in setOf(FileListMode.ALL, FileListMode.MANUAL),
            duplicateResolved = resolvingIdSet(resolvingDuplicateIds).contains(row.media.id),
            onReceipt = onReceipt,
            onMaterial = { launchMediaImport(scope, onReceipt, onMaterial, repository, it) },
            onPreview = { entity -> setPreviewMedia(previewMedia, entity) },
            onChooseDate = { receiptId ->
                setPickerReceiptId(pickerReceiptId, receiptId)
            },
            onQuickBookExisting = { receiptId, createdAt, amount ->
                launchReceiptDuplicateImport(scope, repository, receiptId, createdAt, amount)
            },
            onDuplicateSelectionChange = { receiptId, checked ->
                handleDuplicateSelection(
                    duplicateStateOverrides = duplicateStateOverrides,
                    scope = scope,
                    resolvingDuplicateIds = resolvingDuplicateIds,
                    pagingItems = pagingItems,
                    row = row,
                    repository = repository,
                    receiptId = receiptId,
                    checked = checked
                )
            }
        )
    }
}

/**
 * mediaImportAction gets both callbacks, so it can forward the media as a billing request or as
 * material.
 */
private fun launchMediaImport(scope: CoroutineScope, onReceipt: (BillingImportRequest) -> Unit, onMaterial: (Long) -> Unit, repository: EzLedgerRepository, mediaId: Long) {
    scope.launch {
        mediaImportAction(onReceipt, onMaterial, mediaId, repository)
    }
}

private fun launchReceiptDuplicateImport(scope: CoroutineScope, repository: EzLedgerRepository, receiptId: Long, createdAt: Long, amount: Long) {
    scope.launch {
        receiptDuplicateImportAction(repository, receiptId, createdAt, amount)
    }
}
