package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

// This file holds one part of the import screen: the content of a receipt import card,
// laid out over a preview tile with its badges and the association panel.
// Members used here, declared in other parts of the file:
//   val ImportCornerBadgeSize: Dp
//   fun importBadgeFontSize(text: String): TextUnit
//   fun ReceiptStateBadge(text: String, color: Color)
//   fun ManualStateBadge(resolved: Boolean, modifier: Modifier = Modifier)
//   fun NewReceiptBadge(modifier: Modifier = Modifier)
//   fun PreviewTile(uri: String, displayName: String, kind: MediaKind, modifier: Modifier, onClick: () -> Unit)

@Composable
private fun BoxWithConstraintsScope.ReceiptImportCardContent(
    hidden: Boolean,
    receiptId: Long?,
    onSelectAssociation: (Long) -> Unit,
    row: ImportItemRow,
    contentAlpha: Float,
    onPreview: (ImportItemRow) -> Unit,
    isNew: Boolean,
    manualVisible: Boolean,
    manualResolved: Boolean,
    showDuplicateBadge: Boolean,
    duplicate: Boolean,
) {
    // Two tiles plus the 8.dp spacer fill the width, and each tile is capped at 152.dp. For
    // example, a maxWidth of 300.dp gives (300 - 8) / 2 = 146.dp, while 400.dp would give 196.dp
    // and is capped to 152.dp.
    val tileSize = minOf((maxWidth - 8.dp) / 2, 152.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Box(modifier = Modifier.size(tileSize)) {
            // contentAlpha goes only on the preview's modifier, so the badges drawn over it in
            // this Box stay fully opaque.
            PreviewTile(
                row.media.uri,
                row.media.displayName,
                row.media.kind,
                Modifier
                    .fillMaxSize()
                    .alpha(contentAlpha)
            ) {
                onPreview(row)
            }
            if (isNew) {
                NewReceiptBadge(Modifier.align(Alignment.TopStart).padding(7.dp))
            }
            // Badges stack top-end, with the manual badge above the duplicate badge, so they don't
            // collide with the new badge at top-start.
            Column(
                modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.End
            ) {
                if (manualVisible) ManualStateBadge(manualResolved)
                // Both flags must be set. The label follows whether the row is hidden.
                if (showDuplicateBadge && duplicate) {
                    ReceiptStateBadge(
                        text = if (hidden) I18n.t("duplicate.hide") else I18n.t("duplicate.keep"),
                        color = brown
                    )
                }
            }
        }
        // This width must stay equal to the 8.dp subtracted when computing tileSize.
        Spacer(Modifier.size(8.dp))
        // A hidden row dims the association panel to 0.38 alpha and disables clicks. Clicks also
        // stay off while receiptId is null.
        Surface(
            modifier = Modifier
                .size(tileSize)
                .alpha(if (hidden) 0.38f else 1f)
                .clickable(enabled = !hidden && receiptId != null) {
                    // The callback only ever receives a non-null id. A null receiptId does
                    // nothing.
                    receiptId?.let(onSelectAssociation)
                },
            shape = RoundedCornerShape(15.dp),
            color = cream,
            border = BorderStroke(1.dp, Color(0xFFD5AB81))
        ) {
            // A null or blank URI counts as having no association and shows the add placeholder
            // instead.
            if (!row.firstAssociationUri.isNullOrBlank()) {
                Box(Modifier.fillMaxSize()) {
                    // A missing kind falls back to IMAGE and a missing name to an empty string.
                    FileThumbnail(
                        row.firstAssociationUri,
                        row.firstAssociationName.orEmpty(),
                        row.firstAssociationKind ?: MediaKind.IMAGE,
                        Modifier.fillMaxSize()
                    )
                    // The corner dot turns red when any association came from AI and is brown
                    // otherwise. Its number is the total associationCount, not the AI count.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(7.dp)
                            .size(ImportCornerBadgeSize),
                        shape = CircleShape,
                        color = if (row.aiAssociationCount > 0) Color(0xFFE34234) else brown
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                row.associationCount.toString(),
                                color = Color.White,
                                fontWeight = FontWeight.Black,
                                fontSize = importBadgeFontSize(row.associationCount.toString()),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.Add,
                        null,
                        modifier = Modifier.size(34.dp),
                        tint = brown
                    )
                    Text(
                        I18n.t("features.expense_association"),
                        color = darkBrown,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        I18n.t("association.select_object_material"),
                        color = Color.Gray,
                        fontSize = 8.sp
                    )
                }
            }
        }
    }
}
