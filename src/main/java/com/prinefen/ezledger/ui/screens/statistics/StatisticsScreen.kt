package com.prinefen.ezledger.ui.screens.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ReceiptContextRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.categoryFiles
import com.prinefen.ezledger.data.repository.receiptsWithContext
import com.prinefen.ezledger.ui.components.DetailCard
import com.prinefen.ezledger.ui.components.DetailLine
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.warn
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

/**
 * The figures of the ledger: the recognized receipts per currency and per month, and the files and
 * their amounts per material type. Nothing is shown while business data is hidden.
 */
@Composable
fun StatisticsScreen(repository: EzLedgerRepository, businessDataVisible: Boolean) {
    val receipts by remember(repository) { repository.receiptsWithContext() }.collectAsState(initial = emptyList())
    val files by remember(repository) { repository.categoryFiles() }.collectAsState(initial = emptyList())
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text(I18n.t("home.statistics"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black) }
        if (!businessDataVisible) {
            item { Text(I18n.t("home.business_hidden"), color = warn, fontSize = 13.sp) }
            return@LazyColumn
        }
        item {
            DetailCard(I18n.t("statistics.by_currency")) {
                Text(I18n.t("history.total_count", "count" to receipts.size), color = Color.Gray, fontSize = 12.sp)
                currencyTotals(receipts).forEach { (currency, amount) -> DetailLine(currency.ifBlank { "—" }, formatMoney(amount, currency)) }
            }
        }
        item {
            DetailCard(I18n.t("statistics.by_month")) {
                // The receipts come newest first, so the months do too; undated receipts come last.
                receipts.groupBy { if (it.receipt.receiptDate > 0) formatShortDate(it.receipt.receiptDate).take(7) else "—" }
                    .forEach { (month, rows) -> DetailLine(month, "${rows.size} · ${LocalizedFormatters.moneyTotals(currencyTotals(rows))}") }
            }
        }
        item {
            DetailCard(I18n.t("statistics.by_type")) {
                // Discarded duplicates are counted nowhere, as in the categories.
                val byType = files.filter { it.duplicateState != DuplicateState.DISCARDED }.groupBy { it.materialType.uppercase() }
                MaterialType.entries.forEach { type ->
                    val rows = byType[type.name] ?: return@forEach
                    val totals = rows.filter { it.amountMinor != 0L }.groupBy { it.currency.orEmpty() }.mapValues { (_, typed) -> typed.sumOf { it.amountMinor } }
                    DetailLine(type.label, I18n.t("category.summary", "count" to rows.size, "amount" to LocalizedFormatters.moneyTotals(totals)))
                }
            }
        }
    }
}

// The sum of the receipts per currency code ("" = no currency).
private fun currencyTotals(receipts: List<ReceiptContextRow>): Map<String, Long> =
    receipts.groupBy { it.receipt.currency.trim().uppercase() }.mapValues { (_, rows) -> rows.sumOf { it.receipt.amountMinor } }.toSortedMap()
