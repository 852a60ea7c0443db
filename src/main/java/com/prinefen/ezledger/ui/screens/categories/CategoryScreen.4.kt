package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.offWhite

// A titled column containing a horizontal row of watermark items, keyed by media id.
@Composable
private fun WatermarkCategorySection(
    title: String,
    rows: List<CategoryFileRow>,
    onReceipt: (Long) -> Unit,
    onMaterial: (Long) -> Unit,
    onPreview: (Long) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)
    ) {
        Text(title, color = darkBrown, fontSize = 14.sp, fontWeight = FontWeight.Black)
        // Scroll position is remembered across recompositions of this section.
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
            state = rememberLazyListState(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each item is keyed by its media id so its state follows the item when rows change;
            // two rows with the same mediaId would make LazyRow throw.
            items(rows, key = { it.mediaId }) { row ->
                val mediaId = row.mediaId
                Box(
                    modifier = Modifier.size(230.dp, 300.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Box draws children in order, so the image must come first to stay underneath
                    // the buttons.
                    WatermarkImage(mediaId)
                    // Both usage buttons and the preview button pass this item's mediaId to their
                    // callbacks.
                    AddUsageButton("RECEIPT", "收款码", Alignment.TopStart) { onReceipt(mediaId) }
                    AddUsageButton("MATERIAL", "物料水印", Alignment.TopEnd) { onMaterial(mediaId) }
                    // Vertical content padding is zero so the label fits inside the fixed 34dp
                    // height.
                    Button(
                        modifier = Modifier.align(Alignment.BottomCenter).height(34.dp),
                        border = BorderStroke(1.dp, Color.White),
                        colors = ButtonDefaults.buttonColors(containerColor = offWhite),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                        onClick = { onPreview(mediaId) }
                    ) {
                        Text("预览", color = darkBrown, fontSize = 12.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}
