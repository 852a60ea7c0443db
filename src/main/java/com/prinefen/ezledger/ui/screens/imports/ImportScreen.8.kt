package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.MaterialTypeSummary
import com.prinefen.ezledger.data.local.ReceiptQueueSummary
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatMoney

@Composable
private fun ImageSummaryMetric(
    label: String,
    value: String,
    valueFontSize: TextUnit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.height(58.dp),
        shape = RoundedCornerShape(12.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        // The fixed 58dp height with SpaceBetween pins the label to the top and the value to the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 7.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = Color.Gray,
                fontSize = 9.sp,
                softWrap = false,
                maxLines = 1,
            )
            // Kept to one unwrapped line and clipped, not ellipsized, so long values rely on the
            // passed-in font size to stay readable.
            Text(
                text = value,
                color = darkBrown,
                fontSize = valueFontSize,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

// Shrinks the font for longer values, never going below 7sp.
private fun adaptiveMetricFontSize(value: String, baseSp: Int): TextUnit {
    // Checks run longest first, because with the shortest test first a 20-character value would
    // shrink by only 2sp. With baseSp 12, a 14-character value gives 9sp. With baseSp 10, a
    // 20-character value gives 6, which is raised to 7sp.
    return when {
        value.length >= 18 -> (baseSp - 4).coerceAtLeast(7).sp
        value.length >= 13 -> (baseSp - 3).coerceAtLeast(7).sp
        value.length >= 9 -> (baseSp - 2).coerceAtLeast(7).sp
        else -> baseSp.sp
    }
}

@Composable
private fun BillQuoteSummary(
    label: String,
    uploaded: Int,
    amountMinor: Long,
    sellerCount: Int,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        // The three equal weights split the width evenly after the two 8dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SummaryTopMetric(label, uploaded.toString(), modifier = Modifier.weight(1f))
            SummaryTopMetric(I18n.t("material.amount"), formatMoney(amountMinor), modifier = Modifier.weight(1f))
            SummaryTopMetric(I18n.t("material.seller"), sellerCount.toString(), modifier = Modifier.weight(1f))
        }
    }
}

private fun receiptFilterLabel(mode: FileListMode, summary: ReceiptQueueSummary): String {
    val (label, count) = when (mode) {
        // ALL and NORMAL share one label and the full count. The result reads as the label, a
        // middle dot, then the count.
        FileListMode.ALL, FileListMode.NORMAL -> I18n.t("import.base_all") to summary.allCount
        FileListMode.AVAILABLE -> I18n.t("import.available") to summary.availableCount
        // For receipts this mode always shows a count of 0.
        FileListMode.DUPLICATE -> I18n.t("import.base_duplicate") to 0
        FileListMode.MANUAL -> I18n.t("business.review.needs_confirmation") to summary.manualCount
        FileListMode.WAITING_ASSOCIATION -> I18n.t("import.waiting_link") to summary.waitingAssociationCount
        FileListMode.LINKED -> I18n.t("import.linked") to summary.linkedCount
    }
    return "$label · $count"
}

private fun materialFilterLabel(mode: FileListMode, summary: MaterialTypeSummary): String {
    val (label, count) = when (mode) {
        // Same mapping as the receipt label, except that DUPLICATE takes a real count from the
        // material summary and MANUAL uses a different text key.
        FileListMode.ALL, FileListMode.NORMAL -> I18n.t("import.base_all") to summary.itemCount
        FileListMode.AVAILABLE -> I18n.t("import.available") to summary.availableCount
        FileListMode.DUPLICATE -> I18n.t("import.base_duplicate") to summary.duplicateCount
        FileListMode.MANUAL -> I18n.t("import.base_manual") to summary.manualCount
        FileListMode.WAITING_ASSOCIATION -> I18n.t("import.waiting_link") to summary.waitingAssociationCount
        FileListMode.LINKED -> I18n.t("import.linked") to summary.linkedCount
    }
    return "$label · $count"
}

/**
 * Tabs not listed fall through to the generic category text, so a new ImportTab shows that text
 * until it gets its own key.
 */
private fun categoryFilterLabel(tab: ImportTab): String = when (tab) {
    ImportTab.IMAGE -> I18n.t("category.tab_photo")
    ImportTab.VIDEO -> I18n.t("category.tab_video")
    ImportTab.BILL -> I18n.t("category.tab_bill")
    ImportTab.ORDER -> I18n.t("business.media.order")
    ImportTab.QUOTE -> I18n.t("category.tab_quote")
    ImportTab.RECEIPT -> I18n.t("category.tab_receipt")
    ImportTab.PDF -> I18n.t("category.tab_pdf")
    ImportTab.WORD -> I18n.t("category.tab_word")
    ImportTab.EXCEL -> I18n.t("category.tab_excel")
    ImportTab.SCREENSHOT -> I18n.t("category.tab_screenshot")
    ImportTab.OTHER -> I18n.t("category.tab_other")
    else -> I18n.t("import.category")
}
