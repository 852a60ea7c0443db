package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.ui.theme.Brown
import kotlinx.coroutines.launch

@Composable
private fun CategorySectionBox(
    materialType: MaterialType,
    listState: LazyListState,
    rows: List<CategoryFileRow>,
    onPreview: (CategoryFileRow) -> Unit,
    onReceipt: (CategoryFileRow) -> Unit,
    onMaterial: (MaterialType) -> Unit,
) {
    val scope = rememberCoroutineScope()
    BoxWithConstraints {
        // True for every material type except RECEIPT, which picks the four-across layout with
        // tighter gaps; RECEIPT gets fixed 168dp cards.
        val compactReceipt = materialType != MaterialType.RECEIPT
        val gap = if (compactReceipt) 6.dp else 9.dp
        // Fits four items and three gaps: at 360dp wide, (360 - 18) / 4 = 85.5dp. Below 306dp the
        // 72dp floor wins and the row scrolls.
        val itemWidth = if (compactReceipt) ((maxWidth - gap * 3) / 4f).coerceAtLeast(72.dp) else 168.dp
        // Number of items skipped per click on a scroll hint
        val scrollStep = if (compactReceipt) 4 else 2
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = if (compactReceipt) 1.dp else 2.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Keys must be unique per row, so a duplicate mediaId breaks the list. Keying by
            // mediaId keeps each thumb's state and scroll position when rows change.
            itemsIndexed(rows, key = { _, row -> row.mediaId }) { _, row ->
                CategoryFileThumb(
                    row = row,
                    width = itemWidth,
                    compact = compactReceipt,
                    onPreview = { onPreview(row) },
                    onOpen = {
                        if (materialType == MaterialType.RECEIPT) onReceipt(row)
                        else onMaterial(materialType)
                    },
                )
            }
        }
        // Drawn after the LazyRow so the hint overlays the thumbnails.
        if (listState.canScrollBackward) {
            CategoryScrollHint(
                text = "‹",
                modifier = Modifier.align(Alignment.CenterStart),
                onClick = {
                    scope.launch {
                        // Clamped so a jump near the start lands on item 0 instead of a negative
                        // index.
                        listState.animateScrollToItem((listState.firstVisibleItemIndex - scrollStep).coerceAtLeast(0))
                    }
                },
            )
        }
        if (listState.canScrollForward) {
            CategoryScrollHint(
                text = "›",
                modifier = Modifier.align(Alignment.CenterEnd),
                onClick = {
                    scope.launch {
                        listState.animateScrollToItem(
                            (listState.firstVisibleItemIndex + scrollStep).coerceAtMost(rows.lastIndex).coerceAtLeast(0)
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun CategoryScrollHint(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier
            .width(34.dp)
            .height(34.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.78f),
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, Brown.copy(alpha = 0.38f)),
    ) {
        CategoryScrollHintText(text)
    }
}
