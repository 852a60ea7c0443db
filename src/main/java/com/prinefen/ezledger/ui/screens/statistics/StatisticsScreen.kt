/*
 * Builds the statistics page from two repository flows, receipts with context and category files.
 * statisticsCards turns them into three titled cards of label/value lines. The same card data
 * feeds EmailReport, which writes it to a PDF in the cache directory and uploads it with the
 * current auth session to a typed address, then shows the outcome. currencyTotals sums minor
 * amounts per normalized currency code for both the currency card and each month line.
 */
package com.prinefen.ezledger.ui.screens.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.ReceiptContextRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.categoryFiles
import com.prinefen.ezledger.data.repository.receiptsWithContext
import com.prinefen.ezledger.export.uploadEmailPdf
import com.prinefen.ezledger.export.writeReportPdf
import com.prinefen.ezledger.ui.components.DetailCard
import com.prinefen.ezledger.ui.components.DetailLine
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.warn
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The figures of the ledger: the recognized receipts per currency and per month, and the files and
 * their amounts per material type, which the e-mail report sends as a PDF. Nothing is shown while
 * business data is hidden.
 */
@Composable
fun StatisticsScreen(repository: EzLedgerRepository, businessDataVisible: Boolean) {
    // Both flows are remembered per repository, so recomposition does not resubscribe. Each starts
    // empty until its first emission, which briefly shows zero counts.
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
        // Recomputed on each recomposition of the list content from the latest receipts and files.
        val cards = statisticsCards(receipts, files)
        // The report sits above the cards and receives the same list, so the PDF holds exactly the
        // figures shown.
        item { EmailReport(repository, cards) }
        cards.forEach { (title, lines) ->
            item { DetailCard(title) { lines.forEach { (label, value) -> DetailLine(label, value) } } }
        }
    }
}

// The screen's cards, each a title with its label/value lines.
private fun statisticsCards(receipts: List<ReceiptContextRow>, files: List<CategoryFileRow>): List<Pair<String, List<Pair<String, String>>>> {
    // The card opens with a count line whose value is empty, followed by one line per currency in
    // the sorted key order. A blank code is labelled with a dash. For USD 1000, USD 500 and EUR
    // 200, this gives EUR 200, then USD 1500.
    val byCurrency = listOf(I18n.t("history.total_count", "count" to receipts.size) to "") +
        currencyTotals(receipts).map { (currency, amount) -> currency.ifBlank { "—" } to formatMoney(amount, currency) }
    // The receipts come newest first, so the months do too; undated receipts come last.
    val byMonth = receipts.groupBy { if (it.receipt.receiptDate > 0) formatShortDate(it.receipt.receiptDate).take(7) else "—" }
        .map { (month, rows) -> month to "${rows.size} · ${LocalizedFormatters.moneyTotals(currencyTotals(rows))}" }
    // Discarded duplicates are counted nowhere, as in the categories.
    val byType = files.filter { it.duplicateState != DuplicateState.DISCARDED }.groupBy { it.materialType.uppercase() }
    // Walking MaterialType.entries puts the lines in enum order and skips types that have no
    // remaining files.
    val typeLines = MaterialType.entries.mapNotNull { type ->
        val rows = byType[type.name] ?: return@mapNotNull null
        // Files with a zero amount are left out of the totals but still counted in rows.size. A
        // null currency is grouped under "".
        val totals = rows.filter { it.amountMinor != 0L }.groupBy { it.currency.orEmpty() }.mapValues { (_, typed) -> typed.sumOf { it.amountMinor } }
        type.label to I18n.t("category.summary", "count" to rows.size, "amount" to LocalizedFormatters.moneyTotals(totals))
    }
    return listOf(
        I18n.t("statistics.by_currency") to byCurrency,
        I18n.t("statistics.by_month") to byMonth,
        I18n.t("statistics.by_type") to typeLines,
    )
}

/**
 * The e-mail report: the button asks for the address, and Send mails a PDF of the cards to it; the
 * server's answer, or the error, shows below.
 */
@Composable
private fun EmailReport(repository: EzLedgerRepository, cards: List<Pair<String, List<Pair<String, String>>>>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var asking by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null until the first send. It then holds the server's text or the failure, and each send
    // replaces it.
    var outcome by remember { mutableStateOf<Result<String>?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // This button only reveals the address field and Send. It never sends anything.
        OutlinedButton(onClick = { asking = true }, modifier = Modifier.fillMaxWidth()) { Text(I18n.t("statistics.email_report")) }
        if (asking) {
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(I18n.t("statistics.email_address")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Writing the PDF and uploading it both run on the IO dispatcher. Only the
                        // resulting value comes back to the main scope.
                        outcome = withContext(Dispatchers.IO) {
                            // The file name includes today's date, so reports sent on the same day
                            // use the same path in the cache directory.
                            runCatching { writeReportPdf(File(context.cacheDir, "statistics-${LocalDate.now()}.pdf"), I18n.t("home.statistics"), cards) }
                                .mapCatching { pdf -> uploadEmailPdf(repository.authSession.value, pdf, address.trim()).getOrThrow() }
                        }
                        // Reset after either outcome, so Send can be pressed again.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = brown),
            ) { Text(I18n.t("statistics.email_send")) }
        }
        // A blank server answer shows the default "sent" label. A failure shows its message, or
        // the exception's class name when it has none, in the warning colour.
        outcome?.let { sent ->
            Text(
                sent.fold({ it.ifBlank { I18n.t("statistics.email_sent") } }, { it.message ?: it.javaClass.simpleName }),
                color = if (sent.isSuccess) darkBrown else warn,
                fontSize = 13.sp,
            )
        }
    }
}

// The sum of the receipts per currency code ("" = no currency).
private fun currencyTotals(receipts: List<ReceiptContextRow>): Map<String, Long> =
    receipts.groupBy { it.receipt.currency.trim().uppercase() }.mapValues { (_, rows) -> rows.sumOf { it.receipt.amountMinor } }.toSortedMap()
