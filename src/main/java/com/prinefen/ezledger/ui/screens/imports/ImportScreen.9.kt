package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
private fun SpecialContent(tab: ImportTab) {
    Card {
        Column(
            modifier = Modifier.fillMaxWidth().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Every tab other than INTEGRATION falls through to the association texts, in both
            // this title and the subtitle below.
            Text(
                if (tab == ImportTab.INTEGRATION) I18n.t("features.integrations") else I18n.t("import.one_item_expense_association"),
                color = darkBrown,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (tab == ImportTab.INTEGRATION) I18n.t("import.integration_products") else I18n.t("import.association_flow"),
                modifier = Modifier.padding(top = 10.dp),
                color = brown,
                fontSize = 12.sp
            )
            // This note is the same for both tabs.
            Text(I18n.t("import.future_services_note"), modifier = Modifier.padding(top = 12.dp), color = Color.Gray, fontSize = 11.sp)
        }
    }
}

@Composable
private fun SmallMetric(label: String, value: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(value, color = darkBrown, fontWeight = FontWeight.Black)
            Text(label, color = Color.Gray, fontSize = 9.sp)
        }
    }
}

@Composable
private fun ImportFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The click handler is on the Surface itself, so the whole chip, padding included, is the tap
    // target.
    val modifier = Modifier.clickable(onClick = onClick)
    val shape = RoundedCornerShape(18.dp)
    val background = if (selected) brown else Color.White
    // When selected, the border matches the fill, so the chip reads as one solid shape. Unselected
    // chips get a light outline so they stand out from a white background.
    val border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE4DED8))
    val contentColor = if (selected) Color.White else darkBrown
    Surface(
        modifier = modifier,
        shape = shape,
        color = background,
        border = border
    ) {
        // Kept to one line so every chip in a row stays the same height.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = contentColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            textAlign = TextAlign.Center
        )
    }
}
