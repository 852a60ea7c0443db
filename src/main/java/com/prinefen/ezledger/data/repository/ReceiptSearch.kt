package com.prinefen.ezledger.data.repository

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import com.prinefen.ezledger.auth.ReceiptSearchCriteria
import com.prinefen.ezledger.auth.WpReceiptSearchAiApi
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.util.parseAmountInputMinor
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow

private fun appZone(): ZoneId = runCatching { ZoneId.of(I18n.localeSettings().timeZoneId) }.getOrDefault(ZoneId.systemDefault())

// The words of a search, single-spaced, as the list queries split them.
private fun searchWords(text: String): String = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

// The first moment of a yyyy-MM-dd day in the app's time zone, plus [days]; 0 (no bound) when blank or invalid.
private fun dayStart(date: String, days: Long): Long =
    runCatching { LocalDate.parse(date.trim()).plusDays(days).atStartOfDay(appZone()).toInstant().toEpochMilli() }.getOrDefault(0L)

private fun receiptPager(source: () -> PagingSource<Int, ReceiptListRow>): Flow<PagingData<ReceiptListRow>> =
    Pager(PagingConfig(pageSize = 20), pagingSourceFactory = source).flow

/**
 * The receipt list for the plain search box: receipts holding every word of [query] in their
 * text fields, narrowed by a filter code of the list screen. THIS_MONTH and HISTORY split at the
 * first moment of the current month in the app's time zone.
 */
fun EzLedgerRepository.receiptSearchFiltered(query: String, filter: String): Flow<PagingData<ReceiptListRow>> {
    val month = LocalDate.now(appZone()).withDayOfMonth(1)
    val monthStart = month.atStartOfDay(appZone()).toInstant().toEpochMilli()
    val nextMonthStart = month.plusMonths(1).atStartOfDay(appZone()).toInstant().toEpochMilli()
    val words = searchWords(query)
    return receiptPager { receiptDao.pagingFiltered(words, filter, monthStart, nextMonthStart) }
}

/** The receipt list for structured criteria: the date range takes whole days, amounts are major units. */
fun EzLedgerRepository.receiptSemanticSearch(criteria: ReceiptSearchCriteria): Flow<PagingData<ReceiptListRow>> {
    val words = searchWords(criteria.keywords)
    val vendor = criteria.vendor.trim()
    val from = dayStart(criteria.fromDate, 0)
    val to = dayStart(criteria.toDate, 1)
    val min = criteria.minAmount?.let { parseAmountInputMinor(it.toString()) }
    val max = criteria.maxAmount?.let { parseAmountInputMinor(it.toString()) }
    val payment = criteria.paymentMethod.trim()
    return receiptPager { receiptDao.pagingSemantic(words, vendor, from, to, min, max, payment) }
}

/**
 * Turns a free-form receipt search into criteria through the web API's parse, with the session's
 * token (a signed-out user is sent as a pre-login call). When the parse fails, the search falls
 * back to the query's own words ([ReceiptSearchCriteria.parser] "LOCAL").
 */
suspend fun EzLedgerRepository.interpretReceiptSearch(query: String): ReceiptSearchCriteria {
    val locale = I18n.localeSettings()
    return try {
        WpReceiptSearchAiApi.parse(
            query = query,
            localeTag = locale.locale.toLanguageTag(),
            timeZoneId = appZone().id,
            nowIso = ZonedDateTime.now(appZone()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            token = authSession.value.token,
            context = context,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ReceiptSearchCriteria(originalQuery = query, keywords = query, parser = "LOCAL")
    }
}
