package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImageListMode
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream

@Composable
private fun ImageSmartImportSummary(dashboard: DashboardState, imported: Int, total: Int, selectedMode: ImageListMode, onMode: (ImageListMode) -> Unit) {
    val duplicateCount = dashboard.duplicatePending
    // Imported minus pending duplicates, clamped so a duplicate count above the imported count
    // shows 0 instead of a negative number (imported 3, duplicates 5 gives 0, not -2).
    val otherCount = (imported - duplicateCount).coerceAtLeast(0)
    // The order here must match the tiles below: index 0 is ALL, 1 is OTHER, 2 is DUPLICATE.
    val values = listOf(I18n.t("home.upload_progress", "imported" to imported, "total" to total), otherCount.toString(), duplicateCount.toString())
    // All three tiles share one value font size, fitted to the longest value.
    val sharedValueFont = adaptiveMetricFontSize(values.maxByOrNull { it.length }.orEmpty(), 13)
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), cream, border = BorderStroke(1.dp, Color(0xFFE4D1BE))) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each tile reports its mode through onMode; which tile is highlighted comes only from
            // selectedMode.
            ImageSummaryMetric(I18n.t("image.mode.all"), values[0], selectedMode == ImageListMode.ALL, { onMode(ImageListMode.ALL) }, sharedValueFont, Modifier.weight(1f))
            ImageSummaryMetric(I18n.t("image.mode.other"), values[1], selectedMode == ImageListMode.OTHER, { onMode(ImageListMode.OTHER) }, sharedValueFont, Modifier.weight(1f))
            ImageSummaryMetric(I18n.t("image.mode.duplicate"), values[2], selectedMode == ImageListMode.DUPLICATE, { onMode(ImageListMode.DUPLICATE) }, sharedValueFont, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ImageSummaryMetric(label: String, value: String, selected: Boolean, onClick: () -> Unit, valueFontSize: TextUnit, modifier: Modifier) {
    // The fixed 76dp height keeps all tiles the same height. The selected tile gets a tinted fill
    // and a brown border.
    Surface(modifier.height(76.dp).clickable(onClick = onClick), RoundedCornerShape(14.dp), if (selected) Color(0xFFFFF0E0) else Color.White, border = BorderStroke(1.dp, if (selected) brown else Color(0xFFEEDFD1))) {
        Column {
            Text(label)
            Text(value, fontSize = valueFontSize)
        }
    }
}
