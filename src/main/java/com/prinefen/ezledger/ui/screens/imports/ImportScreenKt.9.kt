package com.prinefen.ezledger.ui.screens.imports

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatAmountInput
import com.prinefen.ezledger.util.parseAmountInputMinor
import java.util.Calendar

private fun openPreview(
    row: ImportItemRow,
    onPreview: (ImportMedia) -> Unit,
) {
    onPreview(row.media)
}

private fun pickReceiptDate(
    receiptId: Long?,
    context: Context,
    date: Long,
    onUpdateReceiptCard: (Long, Long, Long) -> Unit,
    row: ImportItemRow,
) {
    // Without a receipt id there is nothing to update, so no dialog opens.
    if (receiptId == null) return
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = date
    // The picked day is stored at local noon rather than midnight, so a small time-zone or
    // daylight-saving shift does not move it to the neighbouring day. Calendar and
    // DatePickerDialog both count months from zero, so the month passes straight through.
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
            // Only the date changes here. The row's current amount is resent, and a missing amount
            // is sent as 0.
            onUpdateReceiptCard(receiptId, next, row.amountMinor ?: 0L)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
    ).show()
}

private fun startAmountEdit(
    row: ImportItemRow,
    editField: MutableState<String?>,
    editValue: MutableState<String>,
) {
    // This key must match the "AMOUNT" check in confirmReceiptEdit, or the typed amount is
    // ignored.
    editField.value = "AMOUNT"
    editValue.value = formatAmountInput(row.amountMinor ?: 0L)
}

private fun acceptDuplicate(
    row: ImportItemRow,
    onResolveDuplicate: (Long, Boolean) -> Unit,
) {
    // The decision is keyed by media id; true keeps this duplicate and false rejects it.
    onResolveDuplicate(row.media.id, true)
}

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
    val updatedAmount = if (field == "AMOUNT") {
        parseAmountInputMinor(editValue.value) ?: row.amountMinor ?: 0L
    } else {
        row.amountMinor ?: 0L
    }
    // Edit mode closes even when there is no receipt id; the typed value is then dropped.
    if (receiptId != null) {
        onUpdateReceiptCard(receiptId, currentDate, updatedAmount)
    }
    editField.value = null
}

/**
 * Longer labels shrink to fit the fixed circular badge. For example, a 1-character label gets
 * 9.sp, 3 or 4 characters get 6.sp, and anything longer is clipped at 5.sp.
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
 * A state outside both pairs counts as neither kept nor hidden.
 */
private fun DuplicateState.isDuplicateKept(): Boolean =
    this == DuplicateState.PREFERRED || this == DuplicateState.KEEP

private fun DuplicateState.isDuplicateHidden(): Boolean =
    this == DuplicateState.PENDING_REVIEW || this == DuplicateState.DISCARDED
