/*
 * Draws one selectable media card as three stacked layers: a preview filling the card, a checkbox
 * in the top-end corner, and a score caption along the bottom. Tapping the checkbox adds or
 * removes the media id in the caller's shared selection set, which the caller owns and uses to
 * work out `checked`.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * `checked` comes in separately from `selected`, so the caller must keep the two consistent, or a
 * tap would flip the id the wrong way.
 */
@Composable
fun ColumnScope.SelectObjectCardContent(
    media: MediaFileEntity,
    checked: Boolean,
    selected: MutableState<Set<Long>>,
    row: AssociationMediaRow,
) {
    // Box draws its children in the order given, so the checkbox and caption sit above the
    // preview.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AssociationPreview(media = media, modifier = Modifier.fillMaxSize())
        AssociationCheckBox(
            checked = checked,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(1.dp),
            onToggle = remember(selected, checked, media) {
                {
                    // Toggle this media's id in the selection
                    selected.value = if (checked) selected.value - media.id else selected.value + media.id
                }
            },
        )
        // The nearly opaque white band keeps the small gray score readable over any preview image.
        Text(
            text = I18n.t("association.score_value", "score" to row.associationScore),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.88f))
                .padding(3.dp),
            color = Color.Gray,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
