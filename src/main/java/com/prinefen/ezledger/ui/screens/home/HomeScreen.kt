/*
 * Builds the start page from several repository streams, each collected as Compose state so the
 * page recomposes whenever the data behind it changes. The dashboard and the monetary summary feed
 * the overview tiles. A per-kind progress map and a separate receipt count feed the today tiles,
 * and the recent-receipts list feeds the bottom card. Tiles, links and the search field only hand
 * a tab, a filter string, a query or an id to the callbacks, so navigation is done by the caller.
 * The private HomeCard, SectionTitle, Metric and Entry composables give cards and tiles their
 * shared shape, colours and padding.
 */
package com.prinefen.ezledger.ui.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.dailyImportKindProgress
import com.prinefen.ezledger.data.repository.importedRecognizedReceiptCountBetween
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.warn
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate
import com.prinefen.ezledger.util.startOfToday

/** The import tabs offered on the home page with the I18n keys of their names. */
private val HomeImportTabs = listOf(
    ImportTab.RECEIPT to "category.tab_receipt",
    ImportTab.IMAGE to "category.tab_photo",
    ImportTab.VIDEO to "category.tab_video",
    ImportTab.PDF to "category.tab_pdf",
    ImportTab.WORD to "category.tab_word",
    ImportTab.EXCEL to "category.tab_excel",
)

/**
 * The start page: the ledger overview of what the repository holds, a receipt search, today's
 * imports per kind with the entries into each import tab, and the latest receipts. Amounts and
 * receipts show only while business data is visible; a signed-out user gets a sign-in prompt.
 */
@Composable
fun HomeScreen(
    repository: EzLedgerRepository,
    onOpenImport: (ImportTab) -> Unit,
    onOpenReceipts: () -> Unit,
    onOpenItems: () -> Unit,
    onOpenStatistics: () -> Unit,
    onOpenReceipt: (Long) -> Unit,
    onOpenImportFull: (String) -> Unit,
    onOpenImportTabFull: (ImportTab, String) -> Unit,
    onOpenCategoryItems: () -> Unit,
    onOpenReceiptSearch: (String) -> Unit,
    isLoggedIn: Boolean,
    businessDataVisible: Boolean,
    onLogin: () -> Unit,
) {
    // Collected without an initial value, which Compose allows only for a StateFlow; every other
    // flow here is given an explicit starting value.
    val dashboard by repository.dashboard.collectAsState()
    // Starts from a default MonetaryQueueSummary, so the counts and the total show that object's
    // defaults until the first emission.
    val summary by repository.monetaryQueueSummary.collectAsState(MonetaryQueueSummary())
    // Remembered without keys, so "today" stays the day the page was first composed.
    val todayProgressFlow = remember { repository.dailyImportKindProgress(System.currentTimeMillis()) }
    // Stays an empty map until the flow emits, so every non-receipt tile reads zero imported of
    // zero total at first.
    val todayProgress by todayProgressFlow.collectAsState(emptyMap())
    // A receipt keeps the kind of its file, so the receipts tile counts the receipts recognised among today's
    // imports, as the import screen does.
    val todayReceipts by remember {
        // The window runs from startOfToday() for 86,400,000 ms, which is 24 hours. It is
        // remembered without keys like the progress flow, so the window stays fixed for as long as
        // the page lives.
        startOfToday().let { start -> repository.importedRecognizedReceiptCountBetween(start, start + 86_400_000L) }
    }.collectAsState(0)
    // Stays an empty list until the flow emits; the card below shows that as the no-receipts text,
    // but only while business data is visible.
    val recentReceipts by repository.recentReceipts.collectAsState(emptyList())
    // rememberSaveable keeps the typed query across configuration changes and saved-state
    // restores, unlike the plain remember calls above.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query does nothing; otherwise the query is trimmed before it goes out, so "  milk "
    // searches for "milk". Both the keyboard's search action and the trailing icon call this same
    // lambda.
    val search = { if (query.isNotBlank()) onOpenReceiptSearch(query.trim()) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(I18n.t("home.title"), fontSize = 22.sp, fontWeight = FontWeight.Black, color = darkBrown)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(I18n.t("home.search_hint")) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            trailingIcon = { IconButton(onClick = search) { Icon(Icons.Filled.Search, I18n.t("home.search")) } },
        )
        // The sign-in card is added only when signed out; the overview, import and receipt cards
        // below render in both states.
        if (!isLoggedIn) {
            HomeCard {
                Text(I18n.t("home.login_prompt"), fontSize = 13.sp, color = darkBrown)
                Button(
                    onClick = onLogin,
                    colors = ButtonDefaults.buttonColors(containerColor = brown),
                    shape = RoundedCornerShape(14.dp),
                ) { Text(I18n.t("home.login")) }
            }
        }
        HomeCard {
            SectionTitle(I18n.t("home.overview"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The recognised-receipt count stays visible even when business data is hidden;
                // only the ledger total below is masked.
                Metric(I18n.t("home.recognized_receipts"), dashboard.recognizedReceipts.toString(), Modifier.weight(1f), onOpenReceipts)
                // Shows a dash instead of the formatted amount while businessDataVisible is false;
                // the tile still opens statistics when tapped.
                Metric(
                    I18n.t("home.ledger_total"),
                    if (businessDataVisible) formatMoney(summary.amountMinor) else "—",
                    Modifier.weight(1f),
                    onOpenStatistics,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The review and waiting tiles pass their filter to the full import view as a
                // plain string, with no tab.
                Metric(I18n.t("home.needs_review"), summary.reviewCount.toString(), Modifier.weight(1f)) { onOpenImportFull("REVIEW") }
                Metric(I18n.t("home.waiting_association"), summary.waitingAssociationCount.toString(), Modifier.weight(1f)) {
                    onOpenImportFull("WAITING_ASSOCIATION")
                }
                // Unlike the two tiles before it, this one also fixes the receipt tab along with
                // its "DUPLICATE" filter.
                Metric(I18n.t("home.duplicates"), dashboard.duplicatePending.toString(), Modifier.weight(1f)) {
                    onOpenImportTabFull(ImportTab.RECEIPT, "DUPLICATE")
                }
            }
        }
        HomeCard {
            SectionTitle(I18n.t("home.today_imports"))
            // The six tabs chunked by three give two rows of three equal-weight tiles. A row with
            // fewer tabs would let each tile take a larger share of the width.
            HomeImportTabs.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (tab, labelKey) ->
                        val progress = tab.kind?.let { todayProgress[it] }
                        // The receipt tab uses todayReceipts for both numbers, so four recognised
                        // receipts pass imported = 4 and total = 4. Other tabs pass their kind's
                        // imported and total counts, or 0 when the kind is missing from the map.
                        val (imported, total) = if (tab == ImportTab.RECEIPT) todayReceipts to todayReceipts
                        else (progress?.importedCount ?: 0) to (progress?.totalCount ?: 0)
                        Metric(
                            I18n.t(labelKey),
                            I18n.t("home.upload_progress", "imported" to imported, "total" to total),
                            Modifier.weight(1f),
                        ) { onOpenImport(tab) }
                    }
                }
            }
            // A third row of plain entries leads to items, statistics and the watermark items
            // page; these entries carry no counts.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Entry(I18n.t("home.items"), Modifier.weight(1f), onOpenItems)
                Entry(I18n.t("home.statistics"), Modifier.weight(1f), onOpenStatistics)
                Entry(I18n.t("home.watermark_items"), Modifier.weight(1f), onOpenCategoryItems)
            }
        }
        HomeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width, which pushes the all-receipts link to the
                // right edge of the row.
                SectionTitle(I18n.t("home.recent_receipts"), Modifier.weight(1f))
                Text(
                    I18n.t("home.all_receipts"),
                    color = brown,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = onOpenReceipts).padding(4.dp),
                )
            }
            when {
                // Checked first, so hidden business data wins over both an empty and a filled
                // list, and no receipt row is shown.
                !businessDataVisible -> Text(I18n.t("home.business_hidden"), fontSize = 13.sp, color = warn)
                recentReceipts.isEmpty() -> Text(I18n.t("home.no_receipts"), fontSize = 13.sp, color = Color.Gray)
                else -> recentReceipts.forEach { receipt ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenReceipt(receipt.id) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                receipt.vendor.ifBlank { I18n.t("home.unknown_vendor") },
                                color = darkBrown,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(formatShortDate(receipt.receiptDate), fontSize = 12.sp, color = Color.Gray)
                        }
                        // Each receipt's amount is formatted with its own currency, while the
                        // ledger total above is formatted without one.
                        Text(formatMoney(receipt.amountMinor, receipt.currency), color = darkBrown, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * A full-width cream card with a thin border. Its content is stacked in a Column with 8 dp gaps,
 * so callers pass children without wrapping them in their own Column.
 */
@Composable
private fun HomeCard(content: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE4D1BE)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, fontSize = 15.sp, fontWeight = FontWeight.Black, color = darkBrown)
}

/**
 * A clickable white tile with a one-line label above a bold one-line value. A long label ends in
 * an ellipsis, while a long value is clipped at one line.
 */
@Composable
private fun Metric(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = Color.White) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(label, fontSize = 12.sp, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(value, fontSize = 17.sp, fontWeight = FontWeight.Black, color = darkBrown, maxLines = 1)
        }
    }
}

/**
 * A brown clickable tile with one white bold label, which ends in an ellipsis when it is longer
 * than its share of the row.
 */
@Composable
private fun Entry(label: String, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = brown) {
        Text(
            label,
            Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
