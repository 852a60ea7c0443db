package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.theme.brown

private val ImportCornerBadgeSize = 42.dp

@Composable
private fun DuplicateStateBadge(kept: Boolean, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.size(ImportCornerBadgeSize), shape = CircleShape, color = brown, shadowElevation = 2.dp) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The font size is derived from the label itself, so a longer translation can still
            // fit on one unwrapped line inside the 42dp circle.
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

@Composable
private fun DuplicateReceiptCard(
    row: ImportItemRow,
    receiptId: Long,
    displayNumber: Long,
    isNew: Boolean,
    resolving: Boolean,
    onReceipt: (Long) -> Unit,
    onResolveDuplicate: (Long, Boolean?) -> Unit
) {
    val kept = isDuplicateKept(row.duplicateState)
    val hidden = isDuplicateHidden(row.duplicateState)
    // Hidden duplicates fade to 46% opacity. The corner badge sits outside this faded column, so
    // it stays at full opacity.
    val contentAlpha = if (hidden) 0.46f else 1f
    // A null or blank currency falls back to the default currency of the region in the current
    // locale settings.
    val currencyCode = row.currency?.takeIf { it.isNotBlank() } ?: AppLocales.region(I18n.localeSettings().regionCode).defaultCurrency

    // The card has a fixed height, and SpaceBetween pins the footer grid to the bottom whatever
    // the text lengths are.
    Card(
        modifier = Modifier.fillMaxWidth().height(252.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE9DED3))
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().padding(12.dp).alpha(contentAlpha),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ReceiptLine(
                        receiptId,
                        displayNumber,
                        row.seller,
                        row.purchaseTime,
                        if (isNew) 4 else 2,
                        isNew = isNew
                    ) { onReceipt(receiptId) }
                    Text(row.buyer ?: I18n.t("receiptList.genericBuyer"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(row.tin ?: I18n.t("settings.notSet"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                ReceiptFooterReceiptGrid(
                    row.invoiceNumber ?: I18n.t("settings.notSet"),
                    row.purchaseTime,
                    row.category ?: I18n.t("settings.notSet"),
                    MoneyFormatter.displayMainUnits(row.totalAmountCents, currencyCode)
                )
            }
            // Unresolved duplicates offer keep/hide controls; resolved ones show their state badge
            if (!kept && !hidden) {
                // The spinner uses the same size as the badge, so the corner does not shift while
                // a resolution is in flight.
                if (resolving) LoadingSpinner(ImportCornerBadgeSize, Modifier.align(Alignment.TopEnd))
                else DuplicateResolutionLogo(onResolveDuplicate, Modifier.align(Alignment.TopEnd))
            } else {
                // A hidden duplicate whose origin receipt's import window is no longer visible
                // counts as committed. Its badge then ignores taps, so the hide choice can no
                // longer be reverted from here.
                val committed = hidden && !isImportWindowVisible(row.originReceiptId)
                DuplicateStateBadge(
                    kept,
                    Modifier.align(Alignment.TopEnd)
                        .clickable(enabled = !committed) { onResolveDuplicate(receiptId, null) }
                )
            }
        }
    }
}
