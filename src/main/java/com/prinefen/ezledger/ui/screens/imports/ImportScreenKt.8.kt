package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

// Opens the linked receipt when there is one, otherwise the imported material itself.
private fun openReceiptOrMaterial(
    receiptId: Long?,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    row: ImportItemRow
) {
    // Without a linked receipt, the row's own media id is opened instead.
    if (receiptId != null) onReceipt(receiptId)
    else onMaterial(row.media.id)
}

private fun editFieldOf(editField: MutableState<String>): String = editField.value

private fun setEditField(editField: MutableState<String>, value: String) {
    editField.value = value
}

private fun editValueOf(editValue: MutableState<String>): String = editValue.value

private fun setEditValue(editValue: MutableState<String>, value: String) {
    editValue.value = value
}

// Body of the receipt import card: number/label header, preview box, date and amount line,
// and the duplicate resolution buttons.
@Composable
private fun ColumnScope.receiptImportCardContent(
    contentAlpha: Float,
    showDuplicateActions: Boolean,
    duplicate: Boolean,
    displayNumber: Long,
    openPrimary: () -> Unit,
    row: ImportItemRow,
    hidden: Boolean,
    receiptId: Long?,
    onSelectAssociation: (Long) -> Unit,
    onPreview: (Long) -> Unit,
    isNew: Boolean,
    manualVisible: Boolean,
    manualResolved: Boolean,
    showDuplicateBadge: Boolean,
    currentDate: Long,
    context: Context,
    onUpdateReceiptCard: (Long?, Long, Long?) -> Unit,
    currencyCode: String,
    editField: MutableState<String>,
    editValue: MutableState<String>,
    resolving: Boolean,
    onResolveDuplicate: (ImportItemRow, Int) -> Unit,
    kept: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A non-positive number is never passed to `compactSequence`. An ellipsis placeholder
            // shows instead until a real sequence exists.
            val sequenceText = if (displayNumber > 0L) FileNumbering.compactSequence(displayNumber) else "…"
            // The weights .34 and .66 split the header width about one third to two thirds. Both
            // texts open the same primary target.
            Text(
                text = sequenceText,
                modifier = Modifier.weight(.34f).clickable { openPrimary() },
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                color = darkBrown,
                maxLines = 1
            )
            // Only the label ellipsizes. The sequence text is clipped to one line instead.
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
        // The box scope is passed on so the preview content can size itself from the measured
        // constraints.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            receiptImportCardBoxContent(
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
                duplicate = duplicate,
                scope = this
            )
        }
        // The alpha dims only the date and amount line. The duplicate buttons below are not faded,
        // so their enabled and disabled colours stay readable.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp).alpha(contentAlpha), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Editing the date is enabled only for a linked receipt. Without `receiptId` the date
            // row is display-only.
            Row(
                modifier = Modifier.clickable(enabled = receiptId != null) {
                    receiptCardUpdateClick(receiptId, context, currentDate, onUpdateReceiptCard, row)
                },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = formatShortDate(currentDate), fontSize = 12.sp, color = Color.Gray)
                Icon(Icons.Default.DateRange, null, Modifier.size(13.dp), tint = Color.Gray)
            }
            // A null amount is shown as zero, but it still stays null in the row. The amount is
            // editable only when `receiptId` is non-null, the same rule as the date row.
            Text(text = formatMoney(row.amountMinor ?: 0L, currencyCode), modifier = Modifier.clickable(enabled = receiptId != null) { receiptCardEditAmount(row, editField, editValue) }, fontSize = 14.sp, fontWeight = FontWeight.Black, color = darkBrown)
        }
        // The resolution row appears only when actions are allowed and the row is a duplicate.
        // Each button is enabled only in the matching state: the first while the item is hidden,
        // the second while it is kept. Both are disabled while `resolving` is true, so a second
        // tap cannot resubmit before the current resolution finishes.
        if (showDuplicateActions && duplicate) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = { receiptDuplicateAction0(onResolveDuplicate, row) },
                    modifier = Modifier.weight(1f),
                    enabled = hidden && !resolving,
                    colors = ButtonDefaults.textButtonColors(contentColor = brown, disabledContentColor = Color(0xFFCFC7BF))
                ) { Text("正常导入") }
                TextButton(
                    onClick = { receiptDuplicateAction1(onResolveDuplicate, row) },
                    modifier = Modifier.weight(1f),
                    enabled = kept && !resolving,
                    colors = ButtonDefaults.textButtonColors(contentColor = brown, disabledContentColor = Color(0xFFCFC7BF))
                ) { Text("重复资料") }
            }
        }
    }
}
