/*
 * Shows one day of a journal from the repository's journalDay flow, keyed on the day and the
 * journal type. The loaded entries are split into receipts, which are entries with a receiptId,
 * and other files. They are also grouped by the import tab each entry belongs to, and each group
 * becomes a button that passes the tab and the group's receipt ids and media ids back to the
 * caller. The heading and the currency totals come from the shared formatters and
 * journalDaySummaries, and the private helpers map entries and source types to tabs and I18n keys.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity
import com.prinefen.ezledger.data.local.journalDaySummaries
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.journalDay
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.ink2
import com.prinefen.ezledger.util.formatMoney

/**
 * One day of a journal: its receipts and files, each opening its own detail, and one "import for
 * this day" button per import tab the day's items belong to.
 */
@Composable
fun JournalDetailScreen(
    repository: EzLedgerRepository,
    day: Long,
    type: String,
    onBack: () -> Unit,
    onReceiptClick: (Long) -> Unit,
    onMediaClick: (Long) -> Unit,
    onImportLink: (ImportTab, Set<Long>, Set<Long>) -> Unit
) {
    // null until the first load, so the empty state never flashes before the entries.
    val entries by remember(day, type) { repository.journalDay(day, type) }.collectAsState(initial = null)
    // Until the first load nothing at all is drawn, not even the back button.
    val loaded = entries ?: return
    // partition keeps the original order in both lists, and an entry counts as a receipt exactly
    // when its receiptId is non-null.
    val (receipts, files) = loaded.partition { it.receiptId != null }
    // Keyed on the loaded list, so the grouping is redone only when a new list arrives. groupBy
    // keeps the tabs in the order their first entry appears.
    val links = remember(loaded) { loaded.groupBy(::importTabOf) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 28.dp)
    ) {
        item {
            TextButton(onClick = onBack, modifier = Modifier.padding(horizontal = 6.dp)) {
                Text("‹ " + I18n.t("common.back"), color = darkBrown)
            }
        }
        item { ModulePageTitle(LocalizedFormatters.dateWithWeekday(day)) }
        item {
            // Summarises the loaded entries and takes only the first summary's currency totals;
            // when there is no summary, moneyTotals gets an empty collection.
            val totals = journalDaySummaries(loaded).firstOrNull()?.currencyTotals.orEmpty()
            // Any type other than the business dbValue is labelled as the family journal.
            Text(
                text = I18n.t(if (type == JournalKind.BUSINESS.dbValue) "journal.business" else "journal.family") +
                    " · " + I18n.t("journal.total_expense") + " " + LocalizedFormatters.moneyTotals(totals),
                modifier = Modifier.padding(horizontal = 15.dp),
                fontSize = 11.sp,
                color = darkBrown
            )
        }
        // An empty day shows only the empty text and no import buttons. The receipt and file
        // sections below also skip themselves, because both of their lists are empty.
        if (loaded.isEmpty()) {
            item {
                Text(I18n.t("journal.day_empty"), modifier = Modifier.padding(15.dp), fontSize = 12.sp, color = ink2)
            }
        } else {
            item { SectionTitle(I18n.t("journal.import_for_day")) }
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 15.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // One button per tab group, labelled with the tab name and the group's entry
                    // count; for example, three PDF files give the PDF label followed by 3.
                    links.forEach { (tab, items) ->
                        OutlinedButton(
                            // The receipt tab filters on receipt ids, the others on media ids.
                            onClick = { onImportLink(tab, items.mapNotNull { it.receiptId }.toSet(), items.map { it.mediaId }.toSet()) },
                            shape = RoundedCornerShape(22.dp)
                        ) {
                            Text("${tabLabel(tab)} ${items.size}", fontSize = 10.sp, color = darkBrown)
                        }
                    }
                }
            }
        }
        if (receipts.isNotEmpty()) {
            item { SectionTitle(I18n.t("journal.receipts")) }
            // Receipts and files share one LazyColumn keyed by mediaId, so a mediaId may appear
            // only once across both lists, because Compose throws on duplicate keys. A receipt row
            // whose receiptId is null returns from its click lambda and opens nothing.
            items(receipts, key = { it.mediaId }) { entry ->
                EntryRow(entry.title, formatMoney(entry.amountMinor, entry.currency)) { onReceiptClick(entry.receiptId ?: return@EntryRow) }
            }
        }
        if (files.isNotEmpty()) {
            item { SectionTitle(I18n.t("journal.files")) }
            items(files, key = { it.mediaId }) { entry ->
                val detail = listOf(I18n.t(sourceTypeKey(entry.sourceType)), entry.place).filter { it.isNotBlank() }.joinToString(" · ")
                // File rows open the media detail by mediaId. Their detail line joins the
                // source-type label and the place with " · " and drops blank parts, so a file with
                // no place shows only the label.
                EntryRow(entry.title, detail) { onMediaClick(entry.mediaId) }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 15.dp, end = 15.dp, top = 6.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = darkBrown
    )
}

/**
 * A white bordered card row with a bold one-line title and a grey detail line, shown only when the
 * detail is not blank.
 */
@Composable
private fun EntryRow(title: String, detail: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .clickable(onClick = onClick),
        color = Color.White,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, Color(0xFFE4D8CD))
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)) {
            Text(title, fontSize = 12.sp, color = darkBrown, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail.isNotBlank()) Text(detail, fontSize = 10.sp, color = ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Receipts open the receipt tab; other files the tab of their media kind.
private fun importTabOf(entry: JournalEntryEntity): ImportTab =
    if (entry.receiptId != null) ImportTab.RECEIPT
    else ImportTab.entries.firstOrNull { it.kind == entry.kind } ?: ImportTab.OTHER

/**
 * Tabs with no I18n key listed here fall back to the tab's own label.
 */
private fun tabLabel(tab: ImportTab): String =
    when (tab) {
        ImportTab.RECEIPT -> I18n.t("journal.receipts")
        ImportTab.IMAGE -> I18n.t("media.image")
        ImportTab.VIDEO -> I18n.t("media.video")
        ImportTab.PDF -> I18n.t("media.pdf")
        ImportTab.WORD -> I18n.t("journal.word_tab")
        ImportTab.EXCEL -> I18n.t("media.excel")
        else -> tab.label
    }

/**
 * Maps the stored source type to an I18n key; any unlisted value becomes the other-files key.
 */
private fun sourceTypeKey(sourceType: String): String =
    when (sourceType) {
        "CAMERA_PHOTO" -> "journal.phone_photos"
        "SCREENSHOT" -> "journal.screenshots"
        "VIDEO" -> "journal.videos"
        else -> "journal.other_files"
    }
