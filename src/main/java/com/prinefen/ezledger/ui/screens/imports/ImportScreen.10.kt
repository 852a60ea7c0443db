package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

@Composable
private fun ColumnScope.OneReceiptOneItemQueueCard(
    row: ImportItemRow,
    onSelectAssociation: (Long) -> Unit,
    receiptId: Long,
    onReceipt: (Long) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(7.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${I18n.t("business.media.receipt")} ${FileNumbering.compactSequence(row.media.id)}",
                modifier = Modifier.weight(1f),
                color = darkBrown,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
            Text(
                FileNumbering.canonical(row.media.fileUid, row.media.id),
                color = brown,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f)) {
                Text(I18n.t("queue.receipt_source"), color = darkBrown, fontSize = 7.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(92.dp)
                        .padding(top = 3.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = cream,
                    border = BorderStroke(1.dp, Color(0xFFD5AB81))
                ) {
                    PreviewTile(
                        uri = row.media.uri,
                        displayName = row.media.displayName,
                        kind = row.media.kind,
                        modifier = Modifier.fillMaxSize(),
                        onClick = { onReceipt(receiptId) }
                    )
                }
                Text(row.media.displayName, modifier = Modifier.padding(top = 3.dp), color = darkBrown, fontSize = 7.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The whole right column is the tap target, so the filled tile and the empty
            // placeholder both route to onSelectAssociation.
            Column(Modifier.weight(1f).clickable { onSelectAssociation(receiptId) }) {
                Text(I18n.t("queue.association_content"), color = darkBrown, fontSize = 7.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(92.dp)
                        .padding(top = 3.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = cream,
                    border = BorderStroke(1.dp, Color(0xFFD5AB81))
                ) {
                    val uri = row.firstAssociationUri
                    // A null or blank URI counts as no association and shows the add placeholder
                    // instead of a thumbnail.
                    if (!uri.isNullOrBlank()) {
                        Box(Modifier.fillMaxSize()) {
                            FileThumbnail(
                                uri = uri,
                                displayName = row.firstAssociationName.orEmpty(),
                                mediaKind = row.firstAssociationKind ?: MediaKind.IMAGE,
                                modifier = Modifier.fillMaxSize()
                            )
                            // The badge counts only associations beyond the one shown. For
                            // example, associationCount 3 shows "+2", and a count of 1 shows no
                            // badge.
                            if (row.associationCount > 1) {
                                Surface(
                                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                                    shape = CircleShape,
                                    color = brown
                                ) {
                                    Text(
                                        "+${row.associationCount - 1}",
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                                        color = Color.White,
                                        fontSize = 7.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            Surface(
                                modifier = Modifier.align(Alignment.BottomCenter).padding(3.dp),
                                shape = RoundedCornerShape(10.dp),
                                color = Color.White.copy(alpha = 0.9f)
                            ) {
                                Text(
                                    I18n.t("queue.change_association"),
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                    color = brown,
                                    fontSize = 6.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    } else {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(22.dp), tint = brown)
                            Text(I18n.t("queue.association_content"), color = darkBrown, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                            Text(I18n.t("queue.no_association"), color = Color.Gray, fontSize = 6.sp)
                        }
                    }
                }
                // A null or blank name shows the no-association text. This happens even when a
                // thumbnail is present, so the caption can disagree with the tile.
                Text(
                    row.firstAssociationName?.takeIf { it.isNotBlank() } ?: I18n.t("queue.no_association"),
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color.Gray,
                    fontSize = 7.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The weighted spacer pushes the date and amount row to the bottom of the card.
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                formatShortDate(row.effectiveDate.takeIf { it > 0L } ?: row.media.sourceCreatedAt),
                color = Color.Gray,
                fontSize = 7.sp
            )
            Text(
                formatMoney(row.amountMinor ?: 0L, row.currency?.takeIf { it.isNotBlank() } ?: AppLocales.region(I18n.localeSettings().regionCode).defaultCurrency),
                color = darkBrown,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
