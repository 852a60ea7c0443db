package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream

private val ImportCornerBadgeSize = 18.dp

@Composable
private fun NewReceiptBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(ImportCornerBadgeSize),
        shape = CircleShape,
        color = Color(0xFFE34234),
    ) {
        // With 2.dp padding inside the 18.dp circle, the plus glyph is drawn at 14.dp. It has no
        // content description, so screen readers skip it.
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.padding(2.dp),
            tint = Color.White,
        )
    }
}

@Composable
private fun PreviewTile(
    uri: String?,
    displayName: String,
    kind: MediaKind,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The whole rounded tile is the click target, not just the thumbnail.
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(15.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFD5AB81)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            FileThumbnail(uri, displayName, kind, Modifier.fillMaxSize())
        }
    }
}

/**
 * Only these five kinds count as receipt candidates. Any other kind returns false.
 */
private fun importQueueReceiptCandidateKind(kind: MediaKind): Boolean =
    kind in setOf(MediaKind.RECEIPT, MediaKind.IMAGE, MediaKind.PDF, MediaKind.WORD, MediaKind.EXCEL)

@Composable
private fun ImportQueueItemCard(
    row: ImportItemRow,
    displayNumber: Long,
    selected: Boolean,
    selectable: Boolean,
    generatedReceipt: Boolean,
    onToggleSelected: (Long) -> Unit,
    onPreview: (MediaFileEntity) -> Unit,
    onOpenDetail: (Long) -> Unit,
) {
    val titleHeight = 27.dp
    val previewHeight = 92.dp
    val metadataHeight = 78.dp
    // The card height is fixed at 27 + 92 + 78 = 197.dp, so every card in the queue is the same
    // height whatever its content.
    val cardHeight = titleHeight + previewHeight + metadataHeight
    val duplicateHidden = isDuplicateHidden(row.duplicateState)
    // Hidden duplicates are drawn faded
    val contentAlpha = if (duplicateHidden) 0.46f else 1f
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(
            1.dp,
            when {
                // A generated receipt keeps its muted border even when selected, because this
                // branch is checked before selection.
                generatedReceipt -> Color(0xFFD3CBC3)
                selected -> brown
                else -> Color(0xFFE9DED3)
            },
        ),
    ) {
        // Arguments are passed by position, so their order must match ImportQueueItemCardContent's
        // parameters exactly. The three heights are all Dp, so swapping them still compiles.
        ImportQueueItemCardContent(
            titleHeight,
            selectable,
            onToggleSelected,
            row,
            previewHeight,
            onPreview,
            metadataHeight,
            contentAlpha,
            onOpenDetail,
            displayNumber,
            generatedReceipt,
            selected,
        )
    }
}
