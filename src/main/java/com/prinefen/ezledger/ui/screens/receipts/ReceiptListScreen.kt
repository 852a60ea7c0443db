/*
 * Shows a paged, filterable list of receipts fed by a Paging flow. ReceiptListScreen keeps the
 * chip filter, search text, semantic-search flag and current page in saveable state, and these
 * decide which repository flow feeds collectAsLazyPagingItems. A semantic query is first turned
 * into criteria by produceState, and until that finishes the plain filtered search fills the list.
 * The loaded items are then cut into fixed pages of 20 inside one LazyColumn. Picking a chip or
 * typing turns semantic mode off and goes back to page 1, and ReceiptStatusPill colors each row's
 * review state.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.compose.collectAsLazyPagingItems
import com.prinefen.ezledger.auth.ReceiptSearchCriteria
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.interpretReceiptSearch
import com.prinefen.ezledger.data.repository.receiptSearchFiltered
import com.prinefen.ezledger.data.repository.receiptSemanticSearch
import com.prinefen.ezledger.ui.components.PaginationControls
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.Cream
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatRecentDateTime
import kotlinx.coroutines.flow.flowOf

// A chip of the list: its filter code, the I18n key of its label, and whether it opens the category
// screen instead of filtering.
private data class ReceiptFilter(val code: String, val labelKey: String, val opensCategory: Boolean = false)

/**
 * List order sets both the chip order and the index the chip row scrolls to. Codes double as
 * LazyRow item keys, so they must stay unique, since Compose rejects duplicate keys. Only CATEGORY
 * opens another screen.
 */
private val ReceiptFilters = listOf(
    ReceiptFilter("ALL", "receipt.filter.all"),
    ReceiptFilter("CATEGORY", "receipt.filter.category", true),
    ReceiptFilter("MANUAL", "receipt.filter.manual"),
    ReceiptFilter("ASSOCIATION_PENDING", "receipt.filter.association_pending"),
    ReceiptFilter("COMPLETED", "receipt.filter.completed"),
    ReceiptFilter("REIMBURSED", "receipt.filter.reimbursed"),
    ReceiptFilter("PETTY_CASH", "receipt.filter.petty_cash"),
    ReceiptFilter("PAYER", "receipt.filter.payer"),
    ReceiptFilter("PAYEE", "receipt.filter.payee"),
    ReceiptFilter("PROJECT", "receipt.filter.project"),
    ReceiptFilter("CUSTOMER", "receipt.filter.customer"),
    ReceiptFilter("THIS_MONTH", "receipt.filter.this_month"),
    ReceiptFilter("HISTORY", "receipt.filter.history"),
)

@Composable
fun ReceiptListScreen(
    repository: EzLedgerRepository,
    initialFilter: String = "ALL",
    semanticQuery: String = "",
    dataVisible: Boolean = true,
    onReceipt: (Long) -> Unit,
    onCategory: () -> Unit = {},
) {
    // An unknown code, or "CATEGORY" (which opens a screen rather than filtering), falls back to
    // "ALL". So the list never starts on a chip that cannot filter.
    val initialCode = initialFilter.takeIf { code ->
        ReceiptFilters.any { it.code == code && !it.opensCategory }
    } ?: "ALL"
    // Keyed on initialCode, so a different filter passed by the caller replaces the saved choice.
    // Otherwise the user's choice survives recomposition and configuration changes.
    var selectedFilter by rememberSaveable(initialCode) { mutableStateOf(initialCode) }
    // Keyed on semanticQuery, so a new semantic query from the caller replaces whatever was typed.
    var query by rememberSaveable(semanticQuery) { mutableStateOf(semanticQuery) }
    // Semantic mode starts on only for a non-blank query. Any local edit or chip tap turns it off
    // until the caller passes a different query.
    var semanticSearchActive by rememberSaveable(semanticQuery) { mutableStateOf(semanticQuery.isNotBlank()) }
    // Pages are 1-based. This value is not reset when the result count changes; it is clamped into
    // safePage below instead.
    var currentPage by rememberSaveable { mutableStateOf(1) }
    val filterListState = rememberLazyListState()

    // Runs on first composition and on every filter change, scrolling the chip row to the chosen
    // chip. A code not found gives index -1, which is coerced to 0, and any failure of the scroll
    // is ignored.
    LaunchedEffect(selectedFilter) {
        val selectedIndex = ReceiptFilters.indexOfFirst { it.code == selectedFilter }
        runCatching { filterListState.animateScrollToItem(selectedIndex.coerceAtLeast(0)) }
    }

    // The producer restarts whenever semanticQuery or semanticSearchActive changes.
    val semanticCriteria by produceState<ReceiptSearchCriteria?>(
        initialValue = null,
        semanticQuery,
        semanticSearchActive,
    ) {
        // Clearing first means that while interpretation runs, stale criteria from an earlier
        // query are never used. During that time the header shows the parsing text and the list
        // uses the filtered search.
        value = null
        value = if (semanticSearchActive && semanticQuery.isNotBlank()) {
            repository.interpretReceiptSearch(semanticQuery)
        } else {
            null
        }
    }
    // The flow is remembered so recomposition reuses the same instance. A new flow, and so a fresh
    // paging load, is made only when one of these keys changes.
    val receiptFlow = remember(query, selectedFilter, dataVisible, semanticSearchActive, semanticCriteria) {
        // Hidden data yields empty PagingData, so the count is 0 and the empty card appears.
        if (!dataVisible) {
            flowOf(PagingData.empty<ReceiptListRow>())
        } else if (semanticSearchActive && semanticCriteria != null) {
            // The double-bang is needed because a delegated property cannot be smart-cast after
            // the null check.
            repository.receiptSemanticSearch(semanticCriteria!!)
        } else {
            // Also used in semantic mode while criteria are still null, searching the raw query
            // text with the selected filter.
            repository.receiptSearchFiltered(query, selectedFilter)
        }
    }
    val receipts = receiptFlow.collectAsLazyPagingItems()
    val pageSize = 20
    // Ceiling division: 45 items give (45 + 19) / 20 = 3 pages. Zero items give 0, coerced to 1,
    // so there is always one page.
    val pageCount = ((receipts.itemCount + pageSize - 1) / pageSize).coerceAtLeast(1)
    // Guards against a stale page: on page 3 when the results drop to 25, pageCount is 2 and page
    // 2 is shown, though currentPage still holds 3.
    val safePage = currentPage.coerceIn(1, pageCount)
    val pageStart = (safePage - 1) * pageSize
    // For page 3 of 45 items, start is 40 and end is min(60, 45) = 45, so five rows show.
    val pageEnd = minOf(pageStart + pageSize, receipts.itemCount)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
        // safeDrawingPadding keeps the header clear of system bars and cutouts.
        Spacer(Modifier.safeDrawingPadding().height(6.dp))
        }
        item {
        Column(modifier = Modifier.padding(horizontal = 15.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = I18n.t("history.title"),
                        color = DarkBrown,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // If no chip matches, the label below falls back to the "all" label key.
                    val activeFilter = ReceiptFilters.firstOrNull { it.code == selectedFilter }
                    // With data hidden the count reads 0 whatever the paging items hold.
                    val itemCount = if (dataVisible) receipts.itemCount else 0
                    Text(
                        text = if (selectedFilter == "ALL") {
                            I18n.t("history.total_count", "count" to itemCount)
                        } else {
                            I18n.t(
                                "history.filtered_count",
                                "filter" to I18n.t(activeFilter?.labelKey ?: "receipt.filter.all"),
                                "count" to itemCount,
                            )
                        },
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                    // The parsing text shows while criteria are null; the active text shows once
                    // they arrive.
                    if (semanticSearchActive && semanticQuery.isNotBlank()) {
                        Text(
                            text = if (semanticCriteria == null) {
                                I18n.t("receipt.semantic_search_parsing")
                            } else {
                                I18n.t("receipt.semantic_search_active")
                            },
                            color = Brown,
                            fontSize = 10.sp,
                        )
                    }
                }
                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = Cream,
                ) {
                }
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                state = filterListState,
                contentPadding = PaddingValues(end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys by code so each chip keeps its identity across recompositions.
                items(ReceiptFilters, key = { it.code }) { filter ->
                    val selected = filter.code == selectedFilter
                    Surface(
                        onClick = {
                            if (filter.opensCategory) {
                                onCategory()
                            } else {
                                // Changing filter drops semantic mode, so receiptFlow switches to
                                // the filtered search and the list restarts at page 1.
                                selectedFilter = filter.code
                                semanticSearchActive = false
                                currentPage = 1
                            }
                        },
                        shape = RoundedCornerShape(14.dp),
                        color = if (selected) Brown else Color.White,
                        border = if (selected) null else BorderStroke(1.dp, Color(0xFFDDD6CB)),
                    ) {
                        Text(
                            text = if (filter.opensCategory) {
                                // This label key takes a "category" argument, filled with the
                                // uncategorized label.
                                I18n.t(filter.labelKey, "category" to I18n.t("receipt.filter.uncategorized"))
                            } else {
                                I18n.t(filter.labelKey)
                            },
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (selected) Color.White else Brown,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { updatedQuery ->
                    if (updatedQuery != query) {
                        query = updatedQuery
                        semanticSearchActive = false
                        currentPage = 1
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 58.dp),
                label = { Text(I18n.t("receipt.search")) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
        }
        }
        // A count of 0 covers hidden data, an empty result and a load that has not yet delivered
        // items.
        if (receipts.itemCount == 0) {
            item {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color(0xFFE9DED3)),
            ) {
                Text(
                    text = I18n.t(if (semanticSearchActive && semanticQuery.isNotBlank() && (semanticCriteria == null || receipts.loadState.refresh is LoadState.Loading)) "receipt.semantic_search_loading" else "receipt.empty"),
                    modifier = Modifier.padding(24.dp),
                    color = Color.Gray,
                )
            }
            }
        } else {
            // Only the current page's slice is composed. Reading receipts by index also tells the
            // paging items which positions are being accessed, which drives further loading.
            items((pageEnd - pageStart).coerceAtLeast(0)) { pageIndex ->
                val record = receipts[pageStart + pageIndex]
                // Items not yet loaded come back as null placeholders and render nothing.
                if (record != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).clickable { onReceipt(record.receipt.id) },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = BorderStroke(1.dp, Color(0xFFE9DED3)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            modifier = Modifier.size(36.dp),
                            shape = CircleShape,
                            color = Cream,
                        ) {
                        }
                        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(record.receipt.vendor, color = DarkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(
                                text = record.receipt.receiptDate.formatRecentDateTime(record.receipt.updatedAt) + " · " +
                                    BusinessText.subject(record.receipt.subject),
                                color = Color.Gray,
                                fontSize = 10.sp,
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(
                                text = formatMoney(record.receipt.amountMinor, record.receipt.currency),
                                color = DarkBrown,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black,
                            )
                            // A pending receipt that already has associations is shown as completed.
                            ReceiptStatusPill(
                                if (record.associationCount > 0 && record.receipt.reviewState == ReviewState.ASSOCIATION_PENDING) {
                                    ReviewState.COMPLETED
                                } else {
                                    record.receipt.reviewState
                                },
                            )
                        }
                    }
                }
                }
            }
            // Pagination is only added when there are items. It receives the clamped page, and its
            // callback stores the chosen page in currentPage.
            item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                PaginationControls(
                    safePage,
                    pageCount,
                    { currentPage = it },
                )
            }
            }
        }
    }
}

@Composable
internal fun ReceiptStatusPill(state: ReviewState) {
    // The when has no else branch, so it compiles only while these five cases cover every
    // ReviewState. A new state needs its colors added here.
    val (background, color) = when (state) {
        ReviewState.COMPLETED, ReviewState.CONFIRMED -> Color(0xFFE9F4E9) to Color(0xFF3F6B3F)
        ReviewState.ASSOCIATION_PENDING, ReviewState.NEEDS_CONFIRMATION -> Color(0xFFFFF0D9) to Color(0xFF9B6500)
        ReviewState.NOT_RECEIPT -> Color(0xFFF0ECE8) to Color(0xFF6F665F)
    }
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = background,
    ) {
        Text(
            text = state.displayName,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
