package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
 * Card for one import queue row, with a fixed-height title strip, media preview, metadata block
 * and, for duplicate rows only, an action strip. The title and metadata open the detail view, and
 * the preview opens the media preview.
 */
@Composable
private fun MonetaryQueueItemCard(
    row: ImportItemRow,
    displayNumber: Long,
    columns: Int,
    onOpenDetail: (ImportItemRow) -> Unit,
    onPreview: (ImportItemRow) -> Unit,
    onResolveDuplicate: (ImportItemRow, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    isUnitFeatureVisible: Boolean = false,
    resolvingDuplicateId: String? = null,
) {
    val layoutSpec = monetaryQueueCardLayoutSpec(columns)
    val resolutionState = monetaryResolutionStateOf(row, isUnitFeatureVisible)
    // The duplicate badge and actions need isUnitFeatureVisible to be false, while the manual
    // badge needs it to be true. So at most one badge kind is rendered.
    val renderDuplicateBadge = !isUnitFeatureVisible && resolutionState.showDuplicateBadge
    val renderManualBadge = isUnitFeatureVisible && resolutionState.showManualBadge
    val showActions = !isUnitFeatureVisible && resolutionState.showActions
    // While this row's id equals resolvingDuplicateId, both action buttons are disabled so the row
    // cannot send another resolve. A null id matches no row.
    val resolving = resolvingDuplicateId == row.row.id
    // This alpha dims only the preview and metadata. The title, badges and action buttons stay
    // fully opaque, so the duplicate state and its controls remain readable.
    val duplicateContentAlpha = monetaryDuplicateContentAlphaForRendering(
        showDuplicateBadge = renderDuplicateBadge,
        showDuplicateDarkening = resolutionState.showDuplicateDarkening,
    )

    // The card height comes from layoutSpec for the column count, so each section below takes its
    // own fixed height from the same spec.
    Card(
        modifier = modifier.height(layoutSpec.height),
        border = BorderStroke(1.dp, darkBrown),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layoutSpec.titleHeight)
                    .clickable { onOpenDetail(row) }
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = FileNumbering.compactSequence(displayNumber),
                    modifier = Modifier.weight(1f),
                    color = darkBrown,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layoutSpec.previewHeight)
                    .background(cream)
                    .clickable { onPreview(row) },
                contentAlignment = Alignment.Center,
            ) {
                MediaPreview(
                    uri = row.media.uri,
                    kind = row.media.kind,
                    displayName = row.media.displayName,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(duplicateContentAlpha),
                )
                // This outer check avoids adding an empty badge column when neither badge is
                // shown.
                if (renderManualBadge || renderDuplicateBadge) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        if (renderManualBadge) {
                            ManualStateBadge(resolved = resolutionState.manualResolved)
                        }
                        if (renderDuplicateBadge) {
                            DuplicateStateBadge(kept = resolutionState.keptDuplicate)
                        }
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layoutSpec.metadataHeight)
                    .alpha(duplicateContentAlpha)
                    .clickable { onOpenDetail(row) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Falls back to the media's creation time when no effective date is set.
                    val effectiveDate = row.effectiveDate.takeIf { it > 0L }
                    // A zero or negative effectiveDate counts as unset, so formatShortDate gets
                    // sourceCreatedAt instead.
                    Text(
                        text = formatShortDate(effectiveDate ?: row.media.sourceCreatedAt),
                        modifier = Modifier.weight(1f),
                        color = Color.Gray,
                        fontSize = 7.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // This text has no weight, so it keeps its full width and the date beside it
                    // is ellipsized first.
                    Text(
                        text = formatFileSize(row.media.sizeBytes),
                        color = Color.Gray,
                        fontSize = 7.sp,
                        maxLines = 1,
                    )
                }
                Text(
                    text = row.media.displayName,
                    modifier = Modifier.padding(top = 2.dp),
                    color = darkBrown,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 9.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The spacer fills the rest of the fixed metadata height, which pins the hint row
                // to the bottom of the card body.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(18.dp),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // softWrap is false and overflow is Clip, so a long translation is cut off on
                    // one line instead of growing the 18 dp row.
                    Text(
                        text = I18n.t("import.card_details_hint"),
                        color = brown,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 10.sp,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // When showActions is false, the action strip is left out entirely rather than kept as
            // a blank area.
            if (showActions) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(layoutSpec.actionHeight)
                        .padding(horizontal = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The Boolean passed to onResolveDuplicate is false for hide and true for
                        // keep. Each button's enabled state follows its own resolutionState flag.
                        TextButton(
                            onClick = { onResolveDuplicate(row, false) },
                            modifier = Modifier.weight(1f),
                            enabled = resolutionState.hiddenDuplicate && !resolving,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = brown,
                                disabledContentColor = Color(0xFFCFC7BF),
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) { Text(I18n.t("import.hide_duplicate"), fontSize = 7.sp, lineHeight = 8.sp) }
                        TextButton(
                            onClick = { onResolveDuplicate(row, true) },
                            modifier = Modifier.weight(1f),
                            enabled = resolutionState.keptDuplicate && !resolving,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = brown,
                                disabledContentColor = Color(0xFFCFC7BF),
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) { Text(I18n.t("import.keep_duplicate"), fontSize = 7.sp, lineHeight = 8.sp) }
                    }
                }
            }
        }
    }
}
