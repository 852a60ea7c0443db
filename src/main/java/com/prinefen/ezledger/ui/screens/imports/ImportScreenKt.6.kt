package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
private fun GenericSummary(label: String, imported: Int, total: Int) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = cream, border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE4D1BE))) {
        Column(Modifier.padding(16.dp)) {
            Text(label, color = Color.Gray, fontSize = adaptiveMetricFontSize(label, 13), maxLines = 1)
            // Formatted before sizing, because the font size below is computed from the final
            // localized string rather than from the key.
            val progress = I18n.t("home.upload_progress", "imported" to imported, "total" to total)
            // Kept to one unwrapped line, so any room for a long translation has to come from the
            // derived font size.
            Text(progress, color = darkBrown, fontSize = adaptiveMetricFontSize(progress, 17), fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
        }
    }
}

@Composable
private fun SpecialSummary(title: String, description: String) {
    // Same shape, fill and border as GenericSummary, so both summary variants look alike.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = cream, border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE4D1BE))) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = darkBrown, fontSize = 17.sp, fontWeight = FontWeight.Black)
            Text(description, color = Color.Gray, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}

@Composable
private fun SpecialContent(tab: ImportTab) {
    Card(shape = RoundedCornerShape(18.dp), colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color.White), border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE9DED3))) {
        // this is the Card's ColumnScope receiver, passed on so specialContentCard lays out its
        // children as a column inside the card.
        specialContentCard(tab, this)
    }
}
