/*
 * Shows one media file by combining four repository flows keyed on mediaId (the file, its
 * analysis, its watermark evidence and its linked receipts) with a material type that is resolved
 * again for each mediaId and version. The body renders once the file is loaded. Tapping the
 * thumbnail opens the preview dialog, and either the change button or the preview's modify action
 * sets selectedType, which opens the type dialog. Confirming runs changeMaterialType in the
 * composition's coroutine scope. On success it clears the selection and bumps typeVersion so the
 * type is resolved again; on failure it leaves the dialog open and shows a toast.
 */
package com.prinefen.ezledger.ui.screens.materials

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.changeMaterialType
import com.prinefen.ezledger.data.repository.linkedReceipts
import com.prinefen.ezledger.data.repository.observeAllWatermarkEvidence
import com.prinefen.ezledger.data.repository.observeDocumentAnalysis
import com.prinefen.ezledger.data.repository.observeMediaFile
import com.prinefen.ezledger.data.repository.resolveMaterialType
import com.prinefen.ezledger.ui.components.DetailCard
import com.prinefen.ezledger.ui.components.DetailLine
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.components.FullTextViewerButton
import com.prinefen.ezledger.ui.components.MaterialTypeChangeDialog
import com.prinefen.ezledger.ui.components.MediaPreviewDialog
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatFileSize
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * One file of the ledger: its preview, what the analysis and OCR read from it, its watermark, the
 * receipts it belongs to, and the change of its material type.
 */
@Composable
fun MaterialDetailScreen(repository: EzLedgerRepository, mediaId: Long, onBack: () -> Unit) {
    // Each flow is remembered per mediaId, so a new id starts new collections. The file stays null
    // until the first emission, and the body shows the not-found text meanwhile.
    val media by remember(mediaId) { repository.observeMediaFile(mediaId) }.collectAsState(initial = null)
    val analysis by remember(mediaId) { repository.observeDocumentAnalysis(mediaId) }.collectAsState(initial = null)
    val watermark by remember(mediaId) {
        // Collects every watermark evidence row and keeps the first one for this media, so this
        // value is recomputed whenever any evidence row changes.
        repository.observeAllWatermarkEvidence().map { all -> all.firstOrNull { it.mediaId == mediaId } }
    }.collectAsState(initial = null)
    val receipts by remember(mediaId) { repository.linkedReceipts(mediaId) }.collectAsState(initial = emptyList())
    // Bumped after a type change, so the type is resolved again.
    var typeVersion by remember { mutableIntStateOf(0) }
    // Runs again whenever mediaId or typeVersion changes. The value stays null until
    // resolveMaterialType returns, and that null keeps the change button disabled.
    val materialType by produceState<MaterialType?>(null, mediaId, typeVersion) { value = repository.resolveMaterialType(mediaId) }
    var previewOpen by remember { mutableStateOf(false) }
    // The type picked in the open type dialog; null while the dialog is closed.
    var selectedType by remember { mutableStateOf<MaterialType?>(null) }
    // True while a change is running; the flag is passed to the dialog and blocks dismissing it.
    var changingType by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = onBack) { Text("‹ ${I18n.t("common.back")}", color = brown) }
        val file = media
        if (file == null) {
            Text(I18n.t("material.not_found"), color = Color.Gray)
            // Returns from the Column lambda only, so the dialogs below are still evaluated; they
            // check the file for null themselves.
            return@Column
        }
        Text(file.displayName, color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text("${formatShortDate(file.sourceCreatedAt)} · ${formatFileSize(file.sizeBytes)}", color = Color.Gray, fontSize = 12.sp)
        // Tapping the 260 dp thumbnail opens the full preview dialog below.
        FileThumbnail(file.uri, file.displayName, file.kind, Modifier.fillMaxWidth().height(260.dp).clickable { previewOpen = true })
        DetailCard(I18n.t("material.type")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(materialType?.label ?: "—", modifier = Modifier.weight(1f), color = darkBrown)
                // Opens the type dialog with the current type preselected.
                TextButton(onClick = { selectedType = materialType }, enabled = materialType != null) {
                    Text(I18n.t("import.change_file_type"), color = brown)
                }
            }
        }
        DetailCard(I18n.t("material.analysis")) {
            val current = analysis
            DetailLine(I18n.t("preview.document_type"), current?.documentType?.name ?: "—")
            // Uses the business category first, then the user category, then a dash when both are
            // blank or there is no analysis.
            DetailLine(I18n.t("material.category"), current?.businessCategoryCode.orEmpty().ifBlank { current?.userCategoryCode.orEmpty() }.ifBlank { "—" })
            // The analysis text, else the OCR text of the receipt made from this file.
            val text = current?.extractedText.orEmpty().ifBlank { receipts.firstOrNull { it.sourceMediaId == mediaId }?.ocrText.orEmpty() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.t("material.ocr_text"), color = Color.Gray, fontSize = 12.sp)
                FullTextViewerButton(I18n.t("material.ocr_text"), text)
            }
            // The card shows at most six lines; the full text stays reachable through the viewer
            // button above.
            Text(text.ifBlank { "—" }, color = darkBrown, fontSize = 12.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        DetailCard(I18n.t("category.watermark_evidence")) {
            // Prefers the evidence's text, then its raw text, then a dash when there is no
            // evidence or both texts are blank.
            Text(watermark?.let { it.text.ifBlank { it.rawText } }.orEmpty().ifBlank { "—" }, color = darkBrown, fontSize = 13.sp)
        }
        DetailCard(I18n.t("material.linked_receipt")) {
            // With no receipts only the dash is shown, because the forEach below then adds
            // nothing.
            if (receipts.isEmpty()) Text("—", color = darkBrown)
            // Each line shows the vendor, or the unknown-vendor text when the vendor is blank. The
            // date is shown only when receiptDate is positive, so a receiptDate of 0 gives a dash
            // before the amount.
            receipts.forEach { receipt ->
                DetailLine(
                    receipt.vendor.ifBlank { I18n.t("home.unknown_vendor") },
                    "${if (receipt.receiptDate > 0) formatShortDate(receipt.receiptDate) else "—"} · ${formatMoney(receipt.amountMinor, receipt.currency)}",
                )
            }
        }
    }

    // Read again outside the Column, because the file value declared inside it is scoped to that
    // lambda.
    val file = media
    if (previewOpen && file != null) {
        // The modify action closes the preview and hands over to the type dialog by setting
        // selectedType to the resolved type.
        MediaPreviewDialog(
            file,
            onDismiss = { previewOpen = false },
            analysis = analysis,
            onModify = { previewOpen = false; selectedType = materialType },
        )
    }
    val current = materialType
    val selected = selectedType
    // The dialog needs a file to change, a resolved current type and a picked type; setting
    // selectedType back to null closes it.
    if (file != null && current != null && selected != null) {
        MaterialTypeChangeDialog(
            current,
            selected,
            changingType,
            { selectedType = it },
            onConfirm = {
                changingType = true
                scope.launch {
                    // runCatching turns any thrown exception into the failure branch, which keeps
                    // the dialog and its selection. On success the selection is cleared and
                    // typeVersion is bumped, which runs produceState again.
                    runCatching { repository.changeMaterialType(context, file, selected) }
                        .onSuccess { selectedType = null; typeVersion++ }
                        .onFailure { Toast.makeText(context, I18n.t("library.change_type_failed"), Toast.LENGTH_SHORT).show() }
                    // Reset after either outcome, so the dialog can be dismissed or confirmed
                    // again.
                    changingType = false
                }
            },
            onDismiss = { if (!changingType) selectedType = null },
        )
    }
}
