package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.util.formatMoney

@Composable
private fun ReceiptSummary(imported: Int, total: Int, todayExpense: Long, totalExpense: Long) {
    // Same cream frame and border as the other two summary cards, so they look alike.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        // Each metric has weight 1f, so the three columns share the width equally after the 8.dp
        // gaps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Progress text reuses the home screen's upload progress key, filled through the named
            // arguments "imported" and "total".
            SummaryTopMetric(I18n.t("import.receipt_images"), I18n.t("home.upload_progress", "imported" to imported, "total" to total), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("import.today_expense"), formatMoney(todayExpense), Modifier.weight(1f))
            SummaryTopMetric(I18n.t("import.total_expense"), formatMoney(totalExpense), Modifier.weight(1f))
        }
    }
}

@Composable
private fun ImportQueueSummaryCard(total: Int, selected: Int, ocrQueue: Boolean = false) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        // Both metrics have weight 1f, so each takes half the width after the 8.dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With ocrQueue true, both labels come from the ocr_queue keys; the default false
            // keeps the import queue wording.
            SummaryTopMetric(I18n.t(if (ocrQueue) "ocr_queue.total" else "import.queue_total"), total.toString(), Modifier.weight(1f))
            SummaryTopMetric(I18n.t(if (ocrQueue) "ocr_queue.selected" else "import.queue_selected"), selected.toString(), Modifier.weight(1f))
        }
    }
}

@Composable
private fun MonetaryQueueSummaryCard(summary: MonetaryQueueSummary) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        // Only the frame is built here; monetaryQueueSummaryCardBody supplies the contents.
        monetaryQueueSummaryCardBody(summary)
    }
}
