package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.components.CenteredControlText
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.Cream
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatAmountInput
import com.prinefen.ezledger.util.formatFileSize
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

// Card body of one import item: number row, media preview with state badges,
// metadata block with the optional amount/seller quick editors, and the duplicate actions.
@Composable
internal fun ColumnScope.ImportItemCardContent(
    titleHeight: Dp,
    onOpenDetail: (ImportItemRow) -> Unit,
    row: ImportItemRow,
    compact: Boolean,
    previewHeight: Dp,
    onPreview: (ImportItemRow) -> Unit,
    metadataHeight: Dp,
    duplicateContentAlpha: Float,
    showActions: Boolean,
    actionHeight: Dp,
    displayNumber: Long,
    renderManualBadge: Boolean,
    renderDuplicateBadge: Boolean,
    manualResolved: Boolean,
    keptDuplicate: Boolean,
    billQuote: Boolean,
    amountEdit: MutableState<String>,
    amountEditor: MutableState<Boolean>,
    sellerEdit: MutableState<String>,
    sellerEditor: MutableState<Boolean>,
    hiddenDuplicate: Boolean,
    resolving: Boolean,
    onResolveDuplicate: (ImportItemRow, Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // As with the metadata block, the whole fixed-height strip, padding included, is the tap
        // target for the detail view.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(titleHeight)
                .clickable { onOpenDetail(row) }
                .padding(horizontal = if (compact) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the number take the row's free width, and a long sequence is cut
            // with an ellipsis on one line instead of growing the fixed title height.
            Text(
                text = FileNumbering.compactSequence(displayNumber),
                modifier = Modifier.weight(1f),
                color = DarkBrown,
                fontSize = if (compact) 10.sp else 15.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .background(Cream)
                .clickable { onPreview(row) },
            contentAlignment = Alignment.Center,
        ) {
            MediaPreview(
                row.media.uri,
                row.media.kind,
                row.media.displayName,
                Modifier
                    .fillMaxSize()
                    .alpha(duplicateContentAlpha),
            )
            // The badge column is composed only when at least one badge is needed. The two badges
            // stack right-aligned in the preview's top-end corner, manual state first.
            if (renderManualBadge || renderDuplicateBadge) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(if (compact) 4.dp else 6.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    if (renderManualBadge) {
                        ManualStateBadge(manualResolved)
                    }
                    if (renderDuplicateBadge) {
                        DuplicateStateBadge(keptDuplicate)
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(metadataHeight)
                .alpha(duplicateContentAlpha)
                .clickable { onOpenDetail(row) }
                .padding(
                    horizontal = if (compact) 6.dp else 10.dp,
                    vertical = if (compact) 4.dp else 6.dp,
                ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-positive effective date falls back to the media creation time.
                Text(
                    text = formatShortDate(row.effectiveDate.takeIf { it > 0L } ?: row.media.sourceCreatedAt),
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    fontSize = if (compact) 7.sp else 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = formatFileSize(row.media.sizeBytes),
                    color = Color.Gray,
                    fontSize = if (compact) 7.sp else 10.sp,
                    maxLines = 1,
                )
            }
            Text(
                text = row.media.displayName,
                modifier = Modifier.padding(top = if (compact) 2.dp else 4.dp),
                color = DarkBrown,
                fontSize = (if (compact) 8 else 11).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (if (compact) 9 else 13).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (billQuote) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = I18n.t("material.amount") + "\uff1a",
                        color = Color.Gray,
                        fontSize = 7.sp,
                    )
                    // The draft text is filled before the editor flag is raised, so the editor
                    // opens showing the current amount. A null amount seeds the draft as zero,
                    // matching the zero shown on the button.
                    TextButton(
                        onClick = {
                            amountEdit.value = formatAmountInput(row.amountMinor ?: 0L)
                            amountEditor.value = true
                        },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = formatMoney(row.amountMinor ?: 0L),
                            color = DarkBrown,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = I18n.t("material.seller") + "\uff1a",
                        color = Color.Gray,
                        fontSize = 7.sp,
                    )
                    // A null vendor seeds an empty draft. A blank vendor is shown as not selected
                    // but is passed to the editor unchanged.
                    TextButton(
                        onClick = {
                            sellerEdit.value = row.vendor ?: ""
                            sellerEditor.value = true
                        },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = row.vendor?.takeUnless { it.isBlank() } ?: I18n.t("common.not_selected"),
                            color = DarkBrown,
                            fontSize = 8.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The metadata column has a fixed height, so this spacer takes the leftover space and
            // pins the hint row to the bottom. The amount and seller rows appear only for bill
            // quotes, so the gap shrinks when they are shown.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 18.dp else 24.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Clipped without an ellipsis and without wrapping, so the hint never grows past
                // the 18 or 24 dp row.
                Text(
                    text = I18n.t("import.card_details_hint"),
                    color = Brown,
                    fontSize = (if (compact) 8 else 11).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = if (compact) 10.sp else 13.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // The action strip is composed only when showActions is set, so the card uses actionHeight
        // only in that case.
        if (showActions) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(actionHeight)
                    .padding(horizontal = if (compact) 5.dp else 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keep is enabled only while the item is a hidden duplicate, and Hide only
                    // while it is a kept one, so each state offers just the action that changes
                    // it. Both are disabled while resolving, so a second call cannot start before
                    // the first finishes. Keep passes true and Hide passes false.
                    TextButton(
                        onClick = { onResolveDuplicate(row, true) },
                        modifier = Modifier.weight(1f),
                        enabled = hiddenDuplicate && !resolving,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Brown,
                            disabledContentColor = Color(0xFFCFC7BF),
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The icon is decorative because the label follows, so it has no content
                        // description.
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                        )
                        CenteredControlText(
                            I18n.t("duplicate.keep"),
                            fontSize = (if (compact) 8 else 9).sp,
                            lineHeight = 7.sp,
                        )
                    }
                    TextButton(
                        onClick = { onResolveDuplicate(row, false) },
                        modifier = Modifier.weight(1f),
                        enabled = keptDuplicate && !resolving,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Brown,
                            disabledContentColor = Color(0xFFCFC7BF),
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        CenteredControlText(
                            I18n.t("duplicate.hide"),
                            fontSize = (if (compact) 8 else 9).sp,
                            lineHeight = 7.sp,
                        )
                    }
                }
            }
        }
    }
}
