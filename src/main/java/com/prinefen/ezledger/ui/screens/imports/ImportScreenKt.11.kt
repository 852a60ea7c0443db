package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

@Composable
private fun MonetaryQueueItemCard(
    row: ImportItemRow,
    displayNumber: Long,
    showDuplicateActions: Boolean,
    showDuplicateBadge: Boolean,
    showManualBadge: Boolean,
    onPreview: (MediaFileEntity) -> Unit,
    onOpenDetail: (Long) -> Unit,
    resolving: Boolean,
    onResolveDuplicate: (Long, Boolean) -> Unit
) {
    // A row counts as a duplicate only with a non-blank group key and one of these four states. A
    // key with any other state, or one of these states with no key, gets no badge, no dimming and
    // no action buttons.
    val isDuplicate = !row.duplicateGroupKey.isNullOrBlank() && row.duplicateState in setOf(
        DuplicateState.PENDING_REVIEW,
        DuplicateState.PREFERRED,
        DuplicateState.KEEP,
        DuplicateState.DISCARDED
    )
    val keptDuplicate = row.duplicateState.isDuplicateKept()
    val hiddenDuplicate = row.duplicateState.isDuplicateHidden()
    // Dimming needs both the duplicate check and the hidden state. The 0.46 alpha goes on the
    // preview, the metadata and the actions, but not the title row, so the number, badges and view
    // button stay fully opaque.
    val duplicateContentAlpha = if (isDuplicate && hiddenDuplicate) 0.46f else 1f
    // The match on the resolver is exact and case-sensitive. Only "AI" or "USER" count, besides
    // userCorrected.
    val manualResolved = row.userCorrected || row.manualReviewResolvedBy in setOf("AI", "USER")
    // A row needing manual entry and an already resolved one show the same badge, so the badge
    // alone does not tell them apart.
    val shouldRenderManualBadge = showManualBadge && (row.needsManual || manualResolved)
    val shouldRenderDuplicateBadge = showDuplicateBadge && isDuplicate
    val shouldRenderActions = showDuplicateActions && isDuplicate
    val titleHeight = 27.dp
    val previewHeight = 92.dp
    val metadataHeight = 78.dp
    // With actions the card is 27 + 92 + 78 + 35 = 232.dp; without them it is 197.dp.
    val actionHeight = if (shouldRenderActions) 35.dp else 0.dp
    // Fixed card height so every card in the grid lines up
    val contentHeight = titleHeight + previewHeight + metadataHeight + actionHeight

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(contentHeight),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        border = BorderStroke(1.dp, Color(0xFFE9DED3))
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Only the title row opens the detail screen. The preview area opens the media
            // instead.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(titleHeight)
                    .clickable { onOpenDetail(row.media.id) }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The minimum width keeps the badges from shifting for short numbers. Long numbers
                // clip rather than wrap or ellipsize.
                Text(
                    text = "#$displayNumber",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = Color(0xFF1D4ED8),
                    modifier = Modifier.widthIn(min = 24.dp),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip
                )
                ImportStateChip(showState = false, row = row)
                if (shouldRenderManualBadge) {
                    Text(
                        text = "需补录",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF9A3412),
                        modifier = Modifier
                            .background(Color(0xFFFFEDD5), RoundedCornerShape(999.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                if (shouldRenderDuplicateBadge) {
                    Text(
                        text = when {
                            // The first match wins. PREFERRED and KEEP share one label, and every
                            // other duplicate state falls to the last one.
                            row.duplicateState in setOf(DuplicateState.PREFERRED, DuplicateState.KEEP) -> "推荐保留"
                            row.duplicateState == DuplicateState.DISCARDED -> "已隐藏"
                            else -> "待核对重复"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF92400E),
                        modifier = Modifier
                            .background(Color(0xFFFEF3C7), RoundedCornerShape(999.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                // The weighted spacer pushes the amount and the view button to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                // String.format uses the default locale, so the decimal separator can change with
                // the device locale.
                row.transaction?.let { transaction ->
                    Text(
                        text = "¥%.2f".format(transaction.amount),
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = Color.Black
                    )
                }
                TextButton(
                    onClick = { onPreview(row.media) },
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    modifier = Modifier.height(24.dp)
                ) {
                    Text("查看")
                }
            }

            // The 92.dp height includes the 6.dp bottom padding, so the visible preview is
            // shorter.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(previewHeight)
                    .padding(start = 8.dp, end = 8.dp, bottom = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8FAFC))
                    .alpha(duplicateContentAlpha)
                    .clickable { onPreview(row.media) },
                contentAlignment = Alignment.Center
            ) {
                InlineMediaPreview(
                    mediaFile = row.media,
                    onClick = { onPreview(row.media) },
                    modifier = Modifier.fillMaxSize()
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metadataHeight)
                    .padding(horizontal = 8.dp)
                    .alpha(duplicateContentAlpha),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A missing transaction and a blank merchant get different placeholders.
                    Text(
                        text = row.transaction?.merchant?.ifBlank { "未命名对象" } ?: "待补录",
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = Color.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The category is capped at 94.dp so the merchant keeps the rest of the row.
                    Text(
                        text = row.meaningfulCategoryName(),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 94.dp)
                    )
                }
                Text(
                    text = row.meaningfulTitle(),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.Black.copy(alpha = 0.62f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The first non-null source wins: transaction time, then order time text, then
                // shot time, then updatedAt, which always gives a value.
                Text(
                    text = row.transaction?.occurredAt?.toDateTimeText()
                        ?: row.orderTimeText?.toSourceDateTimeText()
                        ?: row.media.shotAtMillis?.toDateTimeText()
                        ?: row.media.updatedAt.toDateTimeText(),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.Black.copy(alpha = 0.62f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            if (shouldRenderActions) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(actionHeight)
                        .padding(start = 8.dp, end = 8.dp, bottom = 6.dp)
                        .alpha(duplicateContentAlpha),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The flag is true exactly when the row is currently PREFERRED or KEEP.
                    OutlinedButton(
                        onClick = { onResolveDuplicate(row.media.id, row.duplicateState in setOf(DuplicateState.PREFERRED, DuplicateState.KEEP)) },
                        enabled = !resolving,
                        modifier = Modifier.weight(1f),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = if (keptDuplicate) "恢复重复候选" else "设为推荐保留",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // The flag is true exactly when the row is currently DISCARDED. Both buttons
                    // stay disabled while resolving is true.
                    Button(
                        onClick = { onResolveDuplicate(row.media.id, row.duplicateState == DuplicateState.DISCARDED) },
                        enabled = !resolving,
                        modifier = Modifier.weight(1f),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = if (row.duplicateState == DuplicateState.DISCARDED) "恢复显示" else "隐藏",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
