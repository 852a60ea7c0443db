package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.MonetaryQueueMode
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
private fun MonetaryQueueSummaryCard(
    summary: MonetaryQueueSummary
) {
    // Only four of the summary counts appear here. The waiting-association, linked and duplicate
    // counts are reached only through the filter labels.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each metric has weight 1f, so the four share the row width equally.
        SummaryTopMetric(I18n.t("queue.total"), summary.totalCount.toString(), Modifier.weight(1f))
        SummaryTopMetric(I18n.t("queue.processing"), summary.processingCount.toString(), Modifier.weight(1f))
        SummaryTopMetric(I18n.t("queue.review"), summary.reviewCount.toString(), Modifier.weight(1f))
        SummaryTopMetric(I18n.t("queue.receipt"), summary.receiptCount.toString(), Modifier.weight(1f))
    }
}

private fun monetaryQueueFilterLabel(mode: MonetaryQueueMode, summary: MonetaryQueueSummary): String {
    // This when has no else branch, so adding a MonetaryQueueMode value will not compile until it
    // gets a label and a count here.
    val (label, count) = when (mode) {
        MonetaryQueueMode.ALL -> I18n.t("queue.all") to summary.totalCount
        MonetaryQueueMode.PROCESSING -> I18n.t("queue.processing") to summary.processingCount
        MonetaryQueueMode.REVIEW -> I18n.t("queue.review") to summary.reviewCount
        MonetaryQueueMode.RECEIPT -> I18n.t("queue.receipt") to summary.receiptCount
        MonetaryQueueMode.WAITING_ASSOCIATION -> I18n.t("queue.waiting_association") to summary.waitingAssociationCount
        MonetaryQueueMode.LINKED -> I18n.t("queue.linked") to summary.linkedCount
        MonetaryQueueMode.DUPLICATE -> I18n.t("import.base_duplicate") to summary.duplicateCount
    }
    // For example, REVIEW with reviewCount 3 gives the review label followed by " · 3".
    return "$label · $count"
}

/**
 * Branch order decides the result. A row with a receiptId is a RECEIPT whatever its document type.
 * A known document type wins over the media kind. The SCREENSHOT check must stay above the general
 * IMAGE branch, or screenshots would become PHOTO.
 */
private fun monetaryQueueMaterialType(row: ImportItemRow): MaterialType {
    return when {
        row.receiptId != null -> MaterialType.RECEIPT
        // All four of these document types map to the same BILL material.
        row.documentType in setOf(DocumentType.BILL, DocumentType.UTILITY_BILL, DocumentType.CREDIT_CARD_STATEMENT, DocumentType.INVOICE) -> MaterialType.BILL
        row.documentType == DocumentType.PURCHASE_ORDER -> MaterialType.ORDER
        row.documentType == DocumentType.QUOTE -> MaterialType.QUOTE
        row.media.kind == MediaKind.IMAGE && row.imageCategory == ImageCategory.SCREENSHOT -> MaterialType.SCREENSHOT
        row.media.kind == MediaKind.IMAGE -> MaterialType.PHOTO
        row.media.kind == MediaKind.VIDEO -> MaterialType.VIDEO
        row.media.kind == MediaKind.PDF -> MaterialType.PDF
        row.media.kind == MediaKind.WORD -> MaterialType.WORD
        row.media.kind == MediaKind.EXCEL -> MaterialType.EXCEL
        else -> MaterialType.OTHER
    }
}

@Composable
private fun SummaryTopMetric(label: String, value: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFEEDFD1))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(label, color = Color.Gray, fontSize = 9.sp, maxLines = 1)
            // With softWrap off and maxLines 1, a long count stays on one line and never wraps.
            Text(
                value,
                modifier = Modifier.padding(top = 4.dp),
                color = darkBrown,
                fontSize = adaptiveMetricFontSize(value, 13),
                fontWeight = FontWeight.Black,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
