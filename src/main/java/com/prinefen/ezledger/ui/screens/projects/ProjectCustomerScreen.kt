/*
 * Lists the recognized receipts twice, once grouped by project and once by customer, with each
 * group shown as a card holding its count, its per-currency totals and one line per receipt.
 * projectOf and customerOf give a receipt its group name, falling back from typed or linked values
 * to a taxonomy folder label through otherFolderLabel. A receipt for which no name is found is
 * left out of that section. When the repository's business-data flag is off, the list shows only
 * its title and a notice.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.prinefen.ezledger.core.model.MaterialTaxonomy
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ReceiptContextRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.receiptsWithContext
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.warn
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatShortDate

/** The recognized receipts grouped by their project and by their customer; hidden with the business data. */
@Composable
fun ProjectCustomerScreen(repository: EzLedgerRepository) {
    // Both flows are collected as state, so the list rebuilds when the visibility flag or the
    // receipts change. The receipts start as an empty list until the first emission.
    val businessDataVisible by repository.businessDataVisible.collectAsState()
    // remember(repository) keeps one flow instance across recompositions, so collectAsState does
    // not resubscribe on every pass.
    val receipts by remember(repository) { repository.receiptsWithContext() }.collectAsState(initial = emptyList())
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text(I18n.t("nav.projects"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black) }
        if (!businessDataVisible) {
            item { Text(I18n.t("home.business_hidden"), color = warn, fontSize = 13.sp) }
            // Stops adding items, so no receipt data is listed while the business data is hidden.
            return@LazyColumn
        }
        // One loop builds both sections. Each pair holds a section's title key and the function
        // that names a receipt's group in that section.
        listOf("receipt.filter.project" to ::projectOf, "receipt.filter.customer" to ::customerOf).forEach { (titleKey, groupOf) ->
            item { Text(I18n.t(titleKey), color = darkBrown, fontSize = 15.sp, fontWeight = FontWeight.Black) }
            // Receipts whose group function returns null are dropped, and groupBy keeps names and
            // rows in first-seen order. For rows A (project "X"), B (none) and C (project "X"),
            // the result is {"X": [A, C]}.
            val groups = receipts.mapNotNull { row -> groupOf(row)?.let { it to row } }.groupBy({ it.first }, { it.second })
            // The empty note is shown per section, so one section can be empty while the other has
            // groups.
            if (groups.isEmpty()) item { Text(I18n.t("projects.empty"), color = Color.Gray, fontSize = 12.sp) }
            // Each group becomes one list item, in the order the names first appeared in the
            // receipts.
            groups.forEach { (name, rows) -> item { ReceiptGroupCard(name, rows) } }
        }
    }
}

// A receipt's project: the project name typed on its file, else the project it is linked to, else
// the taxonomy's project folder when its category code names a project.
private fun projectOf(row: ReceiptContextRow): String? =
    row.project.trim().ifBlank { null }
        ?: row.projectId?.let { I18n.t("projects.project_number", "id" to it) }
        ?: otherFolderLabel(row.categoryCode, "OTHER_PROJECT")

// A receipt's customer: the customer it is linked to, else the taxonomy's customer folder when its
// category code names a customer.
private fun customerOf(row: ReceiptContextRow): String? =
    row.customerId?.let { I18n.t("projects.customer_number", "id" to it) }
        ?: otherFolderLabel(row.categoryCode, "OTHER_CUSTOMER")

// The label of the folder [code] when the category code falls in it by the categories' rule for
// other files: PROJECT first, then CUSTOMER or CLIENT.
private fun otherFolderLabel(categoryCode: String, code: String): String? {
    // Only the text before the first '、' counts, trimmed and uppercased. "client fees、misc"
    // becomes "CLIENT FEES", and a code without '、' is used whole.
    val raw = categoryCode.substringBefore('、').trim().uppercase()
    // PROJECT is tested first, so a code containing both words, such as "PROJECT_CUSTOMER", goes
    // to the project folder and not the customer one.
    val folder = when {
        raw.contains("PROJECT") -> "OTHER_PROJECT"
        raw.contains("CUSTOMER") || raw.contains("CLIENT") -> "OTHER_CUSTOMER"
        else -> return null
    }
    // The folder must equal the requested code, so customerOf gets null for a project-like code,
    // and projectOf gets null for a customer-like one. A null also results when the OTHER taxonomy
    // has no such category.
    return MaterialTaxonomy.categories(MaterialType.OTHER).firstOrNull { it.code == folder && it.code == code }?.let(MaterialTaxonomy::displayName)
}

@Composable
private fun ReceiptGroupCard(name: String, rows: List<ReceiptContextRow>) {
    // Totals are keyed by the trimmed, uppercased currency, so " usd" and "USD" add together.
    // Separate currencies are never summed into one figure.
    val totals = rows.groupBy { it.receipt.currency.trim().uppercase() }.mapValues { (_, group) -> group.sumOf { it.receipt.amountMinor } }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cream,
        border = BorderStroke(1.dp, Color(0xFFE9DED3)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(name, modifier = Modifier.weight(1f), color = darkBrown, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(I18n.t("history.total_count", "count" to rows.size), color = Color.Gray, fontSize = 11.sp)
            }
            Text(LocalizedFormatters.moneyTotals(totals), color = darkBrown, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            rows.forEach { row ->
                val receipt = row.receipt
                Row {
                    Text(
                        "${if (receipt.receiptDate > 0) formatShortDate(receipt.receiptDate) else "—"}  ${receipt.vendor.ifBlank { I18n.t("home.unknown_vendor") }}",
                        modifier = Modifier.weight(1f),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Each line formats with the receipt's own currency text as stored, while the
                    // card's totals use the normalized key.
                    Text(formatMoney(receipt.amountMinor, receipt.currency), color = darkBrown, fontSize = 12.sp)
                }
            }
        }
    }
}
