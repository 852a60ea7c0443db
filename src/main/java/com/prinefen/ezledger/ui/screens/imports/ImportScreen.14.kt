package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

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
    // Without a receipt id the card draws nothing, because the preview tap needs an id to pass to
    // onReceipt.
    val receiptId = row.receiptId ?: return
    // Only HIDE and ALLOW count. Any other pendingAction, including null, leaves both hidden and
    // kept false, so both buttons below stay disabled.
    val hidden = row.pendingAction == PendingReviewAction.HIDE
    val kept = row.pendingAction == PendingReviewAction.ALLOW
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
            // The weighted label is measured after the unweighted number, so a long label is
            // ellipsized and never squeezes the number.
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
        // The whole box is the tap target, badges included.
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
            // The badges are drawn after the Surface so they sit on top of the preview, and they
            // skip contentAlpha so they stay fully opaque.
            if (isNew) {
                NewReceiptBadge(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp),
                )
            }
            // Always drawn. When pendingAction is neither ALLOW nor HIDE, it shows the same
            // not-kept state as a hidden row.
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
            // effectiveDate is used only when positive. A value of 0 falls through to receiptDate,
            // and if that is null, to media.sourceCreatedAt.
            Text(
                text = formatShortDate(
                    row.effectiveDate?.takeIf { value -> value > 0L }
                        ?: row.receiptDate
                        ?: row.media.sourceCreatedAt,
                ),
                color = Color.Gray,
                fontSize = 9.sp,
                maxLines = 1,
            )
            // A missing amount is shown as zero in currencyCode rather than left blank.
            Text(
                text = formatMoney(row.amountMinor ?: 0L, currencyCode),
                color = darkBrown,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
        // This row gets no contentAlpha; the buttons are dimmed only by their own disabled colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keep passes true and is enabled only while the row is hidden. Both buttons are
            // disabled whenever resolving is true, so a second tap cannot send another resolve.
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
            // Hide passes false and is enabled only while the row is kept, so each row offers just
            // the opposite of its current state.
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
