package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatIndentIncrease
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.Strings
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ReceiptState
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.ink2
import com.prinefen.ezledger.ui.theme.moss
import com.prinefen.ezledger.ui.theme.warn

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
    val receiptId = row.receiptId
    val context = LocalContext.current
    // Remembered per receipt, callbacks and row, so the click lambda is rebuilt whenever any of
    // them changes. A receipt id wins over a material candidate. With neither, a click does
    // nothing.
    val openPrimary = remember(receiptId, onReceipt, onMaterial, row) {
        {
            when {
                receiptId != null -> onReceipt(receiptId)
                row.materialCandidateId != null -> onMaterial(row.materialCandidateId)
                else -> Unit
            }
        }
    }
    // A row counts as a duplicate only with a non-blank group key and one of these four states.
    // Any other state, or a blank key, leaves the controls disabled and the card undimmed.
    val hasDuplicateState = !row.duplicateGroupKey.isNullOrBlank() && row.duplicateState in setOf(
        DuplicateState.PENDING_REVIEW,
        DuplicateState.PREFERRED,
        DuplicateState.KEEP,
        DuplicateState.DISCARDED
    )
    val duplicateKept = row.duplicateState.isDuplicateKept()
    val duplicateHidden = row.duplicateState.isDuplicateHidden()
    // Hidden duplicates are dimmed to 42% opacity. The alpha goes on the inner Row, so the card's
    // white background and border stay fully opaque.
    val cardAlpha = if (hasDuplicateState && duplicateHidden) 0.42f else 1f
    // Resolution counts if the user corrected the row or the resolver is exactly "AI" or "USER".
    // Any other resolver value does not count.
    val manualResolved = row.userCorrected || row.manualReviewResolvedBy in setOf(
        "AI",
        "USER"
    )
    // Shadows the parameter. The caller's flag can only suppress the badge. Even when allowed, it
    // shows only for rows that need manual review or were resolved.
    val showManualBadge = showManualBadge && (row.needsManual || manualResolved)
    val defaultCurrency =
        row.currency?.takeIf { it.isNotBlank() } ?: AppLocales.region(I18n.localeSettings().regionCode).defaultCurrency
    // Keyed on receiptId so a half-finished edit is dropped when the card is reused for another
    // receipt. A null field means no dialog.
    val editField = remember(receiptId) { mutableStateOf<String?>(null) }
    val editValue = remember(receiptId) { mutableStateOf("") }
    val media = row.media
    // A non-positive effectiveDate is treated as unset. For example, effectiveDate 0 with
    // receiptDate null falls through to the file's sourceCreatedAt.
    val timeMs = row.effectiveDate?.takeIf { it > 0L } ?: row.receiptDate ?: media.sourceCreatedAt
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { openPrimary() },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
        shape = RoundedCornerShape(18.dp)
    ) {
        Row(
            modifier = Modifier
                .alpha(cardAlpha)
                .padding(11.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (showDuplicateActions && duplicateKept) {
                Icon(
                    Icons.Outlined.StarBorder,
                    contentDescription = null,
                    tint = brown,
                    modifier = Modifier
                        .padding(start = 8.dp, end = 8.dp, top = 4.dp)
                        .size(18.dp)
                )
            }
            Spacer(Modifier.width(2.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                PrinefenReceiptTitle(
                    receiptDate = timeMs,
                    sourceCreatedAt = media.sourceCreatedAt,
                    filename = media.filename,
                    receiptNumber = displayNumber
                )

                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // In the error state the transaction card sits in the narrow column above
                        // the warning, in place of the notes. Otherwise it is drawn full width
                        // below.
                        if (row.state == ReceiptState.ERROR) {
                            ReceiptTransactionCard(row = row)
                        } else {
                            row.notes?.takeIf { it.isNotBlank() }?.let {
                                ReceiptIconText(Icons.Outlined.FormatIndentIncrease, compactReceiptValueText(it), ink2, 2)
                            }
                        }
                        row.warning?.takeIf { it.isNotBlank() }?.let {
                            ReceiptIconText(Icons.Outlined.Warning, friendlyText(it), warn)
                        }
                    }
                }
                if (row.state != ReceiptState.ERROR) {
                    ReceiptTransactionCard(row = row)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showManualBadge) {
                        SmallPill(
                            if (manualResolved) Strings.Import.MANUAL_RESOLVED else Strings.Import.PENDING_MANUAL,
                            if (manualResolved) moss else warn,
                            filled = !manualResolved,
                            modifier = Modifier.padding(end = 7.dp)
                        )
                    }
                    // Resolving needs a receipt id. Rows backed only by a material candidate
                    // ignore the selection.
                    DuplicateReviewControls(
                        row = row,
                        visible = showDuplicateActions,
                        enabled = hasDuplicateState && row.duplicateGroupKey != null,
                        resolving = resolving,
                        onSelect = { keep ->
                            receiptId?.let { id -> onResolveDuplicate(id, keep) }
                        }
                    )
                }
            }
        }
    }

    // The dialog shows while editField holds a key. Save, cancel and dismiss all clear it.
    editField.value?.let { fieldKey ->
        AlertDialog(
            onDismissRequest = { editField.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        val fieldValue = editValue.value.trim()

                        if (fieldKey == "receiptCurrency") {

                            onUpdateReceiptCard(
                                timeMs,
                                0L,
                                0L
                            )

                        } else {

                            // If the text does not parse, no update is sent, but the dialog still
                            // closes below. A date edit replaces the time and an amount edit
                            // replaces the second value. Any other field keeps the current time
                            // and sends 0.
                            parseEditableAmount(fieldValue)?.let { value ->

                                onUpdateReceiptCard(
                                    if (fieldKey == "receiptDate") value else timeMs,
                                    if (fieldKey == "receiptAmount") value else 0L,
                                    0L
                                )

                            }

                        }

                        editField.value = null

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
