package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.components.PaginationControls
import com.prinefen.ezledger.ui.theme.brown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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

private fun openUploadPicker(
    scope: CoroutineScope,
    context: Context,
    selectedTab: ImportTab,
    showUploadPickerState: MutableState<Boolean>,
) {
    // Preparation runs on the IO dispatcher without being awaited. The picker flag below is set at
    // once, so the picker can appear before preparation finishes.
    scope.launch(Dispatchers.IO) {
        prepareUploadPicker(context, selectedTab)
    }
    setShowUploadPicker(showUploadPickerState, true)
}

@Composable
private fun GenerateReceiptMessage(selectedCount: Int) {
    Text(
        I18n.t("import.generate_receipt_confirm_message", "count" to selectedCount),
        color = Color.Gray,
        fontSize = 12.sp
    )
}

@Composable
private fun GenerateReceiptButton(
    scope: CoroutineScope,
    repository: EzLedgerRepository,
    context: Context,
    pagingItems: LazyPagingItems<*>,
    selectedImportQueueIdsState: MutableState<Set<Long>>,
    showGenerateReceiptConfirmState: MutableState<Boolean>,
) {
    // The handler is rebuilt only when scope, repository, context or pagingItems change. The two
    // state holders are captured from the composition that built it.
    val onClick = remember(scope, repository, context, pagingItems) {
        {
            // The selection is read once, at click time, so the launched work uses that snapshot
            // even if the selection changes while receipts are generated.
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
            // Without this, the lambda would return the Job from launch and not match Button's ()
            // -> Unit onClick.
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
    // There are no keys, so the handler keeps the state holder from the first composition.
    val onClick = remember {
        { setShowGenerateReceiptConfirm(showGenerateReceiptConfirmState, false) }
    }
    TextButton(onClick = onClick) {
        Text(I18n.t("common.cancel"))
    }
}

private fun launchFilePicker(
    externalFilePicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    selectedTab: ImportTab,
    showUploadPickerState: MutableState<Boolean>,
) {
    // The upload picker is hidden before the system file picker opens.
    setShowUploadPicker(showUploadPickerState, false)
    externalFilePicker.launch(
        when (selectedTab) {
            ImportTab.IMPORT_QUEUE -> arrayOf("*/*")
            ImportTab.IMAGE, ImportTab.SCREENSHOT -> arrayOf(
                "image/*"
            )

            ImportTab.VIDEO -> arrayOf("video/*")
            // BILL, ORDER and QUOTE use separate copies of the same four types, so changing one
            // list leaves the others as they are.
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

            // CSV is accepted here as well as the Excel formats.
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

private fun onUrisPicked(
    scope: CoroutineScope,
    showUploadPickerState: MutableState<Boolean>,
    selectedTab: ImportTab,
    repository: EzLedgerRepository,
    context: Context,
    pagingItems: LazyPagingItems<*>,
    uris: List<Uri>,
) {
    // The picker is hidden first, and the import then runs in its own coroutine.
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
 * The picker receipt id is cleared before the refresh, so the reloaded pages no longer carry it.
 */
private fun onPickerReset(pagingItems: LazyPagingItems<*>, pickerReceiptIdState: MutableState<Long?>) {
    setPickerReceiptId(pickerReceiptIdState, null)
    pagingItems.refresh()
}

private fun previewAnalysis(previewAnalysisState: State<DocumentAnalysisEntity?>): DocumentAnalysisEntity? =
    previewAnalysisState.value

private fun resolvedType(resolvedTypeState: State<MaterialType>): MaterialType =
    resolvedTypeState.value

private fun applyResolvedType(
    media: MediaFileEntity,
    resolvedTypeState: State<MaterialType>,
    currentFileTypeState: MutableState<MaterialType>,
    selectedFileTypeState: MutableState<MaterialType>,
    pendingFileTypeMediaState: MutableState<MediaFileEntity?>,
) {
    // Both the current and the selected type start from the same resolved value.
    setCurrentFileType(currentFileTypeState, resolvedType(resolvedTypeState))
    setSelectedFileType(selectedFileTypeState, resolvedType(resolvedTypeState))
    setPendingFileTypeMedia(pendingFileTypeMediaState, media)
}

private fun applyLinkedFilter(
    scope: kotlinx.coroutines.CoroutineScope,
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
    // The target is read before the pending media is cleared and before the coroutine starts, so
    // the coroutine uses the type chosen at call time.
    val target = selectedFileType(selectedFileTypeState)
    setPendingFileTypeMedia(pendingFileTypeMediaState, null)
    // The changing flag is set before the launch and its state is passed to resolveLinkedFile
    // along with the media and target.
    setChangingFileType(changingFileTypeState, true)
    scope.launch {
        resolveLinkedFile(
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

/**
 * The when has no else branch, so adding a MediaKind will not compile until it is mapped here.
 */
private fun importTabForPhysicalKind(kind: MediaKind): ImportTab =
    when (kind) {
        // A receipt has no tab of its own and is shown under IMAGE.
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
