package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatFileSize
import com.prinefen.ezledger.util.formatShortDate

/**
 * The card is three stacked bands of fixed height: title, preview and metadata. Any height beyond
 * their sum stays empty at the bottom, because the column is top-arranged.
 */
@Composable
private fun ColumnScope.ImportQueueItemCardContent(
    row: ImportItemRow,
    displayNumber: Long,
    selected: Boolean,
    generatedReceipt: Boolean,
    selectable: Boolean,
    titleHeight: androidx.compose.ui.unit.Dp,
    previewHeight: androidx.compose.ui.unit.Dp,
    metadataHeight: androidx.compose.ui.unit.Dp,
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
        // Only this title row toggles selection, and only when selectable is true. The padding
        // comes after clickable, so the touch area spans the full row width.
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
                    // The generated-receipt fill wins over the selected fill, so a selected
                    // generated receipt keeps its muted colour and gets a darker check tint
                    // instead of a white one.
                    generatedReceipt -> Color(0xFFE5E0DA)
                    selected -> brown
                    else -> Color.White
                },
                border = BorderStroke(
                    1.dp,
                    if (generatedReceipt) Color(0xFFBDB4AB) else if (selectable) brown else Color(0xFFCFC7BF)
                )
            ) {
                // The check mark is drawn only when selected. An unselected box shows just its
                // fill and border.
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
        // The preview stays clickable even when the card is not selectable. The cream background
        // keeps full opacity because contentAlpha is applied only to the preview itself.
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
        // Alpha is applied before clickable, so a faded card still opens its detail on a tap
        // anywhere in this band.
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
                // The weight lets the date truncate first, so the file size on the right always
                // keeps its full width.
                Text(
                    text = formatShortDate(visibleDate),
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    fontSize = 7.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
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
            // This spacer takes the leftover part of the fixed metadataHeight, which pins the hint
            // to the bottom of the band.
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
