/*
 * Renders one media tile for choosing associations: a full-size preview with a checkbox in the
 * top-end corner and a score strip along the bottom. The caller owns the set of selected media
 * ids, and the checkbox only swaps that set for a new one.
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
import com.prinefen.ezledger.ui.theme.brown

// Card content: media preview with a selection checkbox and the association score label.
@Composable
private fun ColumnScope.AssociationMediaCard(
    media: MediaFileEntity,
    checked: Boolean,
    selected: MutableState<Set<Long>>,
    row: AssociationMediaRow,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Box stacks children in call order, so the preview goes first and sits under the checkbox
        // and label.
        AssociationPreview(media, modifier = Modifier.fillMaxSize())
        // Keyed on checked so the lambda never acts on a stale flag; with checked false, id 7 and
        // selection {3}, a tap yields {3, 7}.
        val onToggle = remember(selected, checked, media) {
            {
                // A new set is assigned rather than mutated, so Compose sees the state write and
                // recomposes.
                selected.value = if (checked) {
                    selected.value - media.id
                } else {
                    selected.value + media.id
                }
            }
        }
        AssociationCheckBox(
            checked = checked,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(1.dp),
            onToggle = onToggle,
        )
        // The translucent white background keeps the brown text readable over any preview image.
        Text(
            text = I18n.t("association.score_value", "score" to row.associationScore),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.88f))
                .padding(3.dp),
            color = brown,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
