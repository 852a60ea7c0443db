/*
 * Renders a monthly journal table with one row per day of the chosen month, filled with counts and
 * money totals from the repository, plus a tab strip that switches between family and business
 * journals or opens import screens. JournalScreen holds the saved kind and month start. The arrow
 * buttons or MonthSelector change the month, and MonthSelector opens MonthPickerDialog. Each
 * change re-keys the repository flow, and the summaries are indexed by start of day so the rows
 * built from monthDays can look them up. The Calendar helpers at the bottom snap times to local
 * month and day boundaries in the default time zone. Header and row cells take their widths from
 * the same JournalColumn list, so the columns line up inside one horizontal scroll.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.JournalDaySummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.journalMonth
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onOpenDetail receives the clicked day's local-midnight timestamp from monthDays, together with
 * the current kind's dbValue; onOpenImport receives the ImportTab of the tapped import tab.
 */
@Composable
fun JournalScreen(
    repository: EzLedgerRepository,
    onOpenImport: (ImportTab) -> Unit,
    onOpenDetail: (Long, String) -> Unit
) {
    // The kind is stored as its enum name so rememberSaveable can keep it across recreation, and
    // the next line turns it back into the enum. A stored name that matches no constant falls back
    // to FAMILY instead of throwing.
    var kindName by rememberSaveable { mutableStateOf(JournalKind.FAMILY.name) }
    val kind = runCatching { JournalKind.valueOf(kindName) }.getOrDefault(JournalKind.FAMILY)
    // Starts at local midnight on the first day of the current month and survives recreation.
    // Every later value also passes through firstDayOfMonth or monthStart, so it stays on a month
    // boundary.
    var monthStart by rememberSaveable { mutableStateOf(firstDayOfMonth(System.currentTimeMillis())) }
    // Keyed on both monthStart and kind.dbValue, so a new flow is requested only when one of them
    // changes. Until the flow emits, the list is empty and every row shows zeros.
    val summaries by remember(monthStart, kind.dbValue) { repository.journalMonth(monthStart, kind.dbValue) }.collectAsState(initial = emptyList())
    // Dates are snapped to midnight so that a summary whose date carries a time of day still
    // matches the midnight timestamps from monthDays. If two summaries fall on the same day,
    // associateBy keeps the last one.
    val summaryByDate = remember(summaries) { summaries.associateBy { it.date.startOfDay() } }
    // The order here must match the order of values in JournalDateRow, which looks up widths by
    // position. The widths add up to 560dp, which is why the table scrolls sideways. Only the
    // first header key depends on kind, which is why the list is keyed on it.
    val columns = remember(kind) {
        listOf(
            JournalColumn(if (kind == JournalKind.FAMILY) "journal.family_date" else "journal.business_date", 128.dp),
            JournalColumn("journal.activity_content", 62.dp),
            JournalColumn("journal.total_expense", 76.dp),
            JournalColumn("journal.places", 58.dp),
            JournalColumn("journal.phone_photos", 60.dp),
            JournalColumn("journal.screenshots", 60.dp),
            JournalColumn("journal.other_files", 66.dp),
            JournalColumn("journal.videos", 50.dp)
        )
    }
    // This one scroll state is shared by the header and all rows, because they sit in a single
    // Column, so they scroll sideways together.
    val horizontal = rememberScrollState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 28.dp)
    ) {
        item { ModulePageTitle(I18n.t("journal.title")) }
        item {
            Text(
                text = I18n.t("journal.subtitle"),
                modifier = Modifier.padding(horizontal = 15.dp),
                fontSize = 10.sp,
                color = darkBrown
            )
        }
        // The strip has its own scroll state. Only the first two tabs change local state; the
        // others hand an ImportTab to onOpenImport and are never drawn as selected.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                JournalTab(I18n.t("journal.family"), kind == JournalKind.FAMILY) { kindName = JournalKind.FAMILY.name }
                JournalTab(I18n.t("journal.business"), kind == JournalKind.BUSINESS) { kindName = JournalKind.BUSINESS.name }
                JournalTab(I18n.t("journal.receipts"), false) { onOpenImport(ImportTab.RECEIPT) }
                JournalTab(I18n.t("media.image"), false) { onOpenImport(ImportTab.IMAGE) }
                JournalTab(I18n.t("media.video"), false) { onOpenImport(ImportTab.VIDEO) }
                JournalTab(I18n.t("media.pdf"), false) { onOpenImport(ImportTab.PDF) }
                JournalTab(I18n.t("journal.word_tab"), false) { onOpenImport(ImportTab.WORD) }
                JournalTab(I18n.t("media.excel"), false) { onOpenImport(ImportTab.EXCEL) }
            }
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // previousMonth and nextMonth normalize to the first of the month first, so each
                // tap moves exactly one calendar month.
                OutlinedButton(onClick = { monthStart = previousMonth(monthStart) }, shape = RoundedCornerShape(22.dp)) { Text("<") }
                // The picker reports a value built by monthStart, which is already midnight on day
                // 1, so it can be stored directly.
                MonthSelector(
                    monthStart = monthStart,
                    onMonthSelected = { monthStart = it }
                )
                OutlinedButton(onClick = { monthStart = nextMonth(monthStart) }, shape = RoundedCornerShape(22.dp)) { Text(">") }
            }
        }
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = cream),
                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
            ) {
                Text(
                    text = I18n.t(if (kind == JournalKind.FAMILY) "journal.family_intro" else "journal.business_intro"),
                    modifier = Modifier.padding(14.dp),
                    fontSize = 10.sp,
                    lineHeight = 15.sp,
                    color = darkBrown
                )
            }
        }
        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                color = Color.White,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
            ) {
                // Every day row is composed inside this single lazy item rather than as separate
                // lazy items, so all 28 to 31 rows are built whenever this item is shown.
                Column(modifier = Modifier.horizontalScroll(horizontal)) {
                    JournalHeader(columns)
                    // A day with no summary gets null here, and JournalDateRow then renders it as
                    // zeros and an empty total.
                    monthDays(monthStart).forEach { day ->
                        val summary = summaryByDate[day.startOfDay()]
                        JournalDateRow(
                            day = day,
                            summary = summary,
                            columns = columns,
                            onClick = { onOpenDetail(day, kind.dbValue) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the formatted month on a button and opens the picker dialog. The open flag uses plain
 * remember, so the dialog does not reopen after the screen is recreated.
 */
@Composable
private fun MonthSelector(
    monthStart: Long,
    onMonthSelected: (Long) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedButton(
            onClick = { expanded = true },
            shape = RoundedCornerShape(22.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 7.dp)
        ) {
            Text("${formatMonth(monthStart)}  ▾", fontSize = 12.sp, color = darkBrown, fontWeight = FontWeight.Black)
        }
    }
    if (expanded) {
        // After a selection, the value is passed up first and then the dialog is closed, so the
        // parent's new month and the dialog's removal happen in the same state update.
        MonthPickerDialog(
            selectedMonth = monthStart,
            onDismiss = { expanded = false },
            onMonthSelected = {
                onMonthSelected(it)
                expanded = false
            }
        )
    }
}

@Composable
private fun MonthPickerDialog(
    selectedMonth: Long,
    onDismiss: () -> Unit,
    onMonthSelected: (Long) -> Unit
) {
    // The year comes from the device clock, not from selectedMonth, so the list opens at the
    // current year whichever month is selected.
    val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val minYear = 1900
    val maxYear = 2200
    // The range is inclusive, so there are 301 years, and a year's index in the list is year minus
    // minYear.
    val years = remember { (minYear..maxYear).toList() }
    // Opens with the current year at the top. For example, minYear + 50 maps to index 50. coerceIn
    // keeps the index within 0..300 even if the device year lies outside the range.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentYear - minYear).coerceIn(0, years.lastIndex))
    val scope = rememberCoroutineScope()
    val yearInput = remember { mutableStateOf(currentYear.toString()) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true
        )
    ) {
        // BoxWithConstraints supplies the height left after the 24dp vertical padding. The dialog
        // takes that height minus 12dp, capped at 560dp: 500dp available gives 488dp, and 700dp
        // gives 560dp.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            val dialogHeight = minOf(maxHeight - 12.dp, 560.dp)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 350.dp)
                    .height(dialogHeight),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 12.dp,
                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
            ) {
                Column(
                    modifier = Modifier.padding(13.dp)
                ) {
                    Text(
                        text = "选择月份",
                        color = darkBrown,
                        fontWeight = FontWeight.Black,
                        fontSize = 15.sp
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = yearInput.value,
                            onValueChange = { yearInput.value = it.filter(Char::isDigit).take(4) },
                            modifier = Modifier.weight(1f),
                            label = { Text("输入年份", fontSize = 10.sp) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    jumpToYear(minYear, maxYear, scope, yearInput, listState)
                                }
                            ),
                            singleLine = true
                        )
                        Button(
                            onClick = {
                                jumpToYear(minYear, maxYear, scope, yearInput, listState)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = brown),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp)
                        ) {
                            Text("跳转", fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    Text(
                        text = "上下滑动调整年份，点击月份完成选择",
                        modifier = Modifier.padding(top = 5.dp, bottom = 5.dp),
                        fontSize = 9.sp,
                        color = Color.Gray
                    )
                    // weight(1f) makes the year list fill whatever height remains in the
                    // fixed-height Surface between the input row and the close button.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        contentPadding = PaddingValues(bottom = 6.dp)
                    ) {
                        // Keying items by the year keeps each card's identity, and the scroll
                        // position of its month row, stable while the list scrolls.
                        items(
                            years,
                            key = { it }
                        ) { year ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = cream
                                ),
                                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
                            ) {
                                Column(
                                    modifier = Modifier.padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Text(
                                        text = year.toString(),
                                        color = darkBrown,
                                        fontWeight = FontWeight.Black,
                                        fontSize = 11.sp
                                    )
                                    // Each year card has its own horizontal scroll state for its
                                    // twelve month buttons.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .horizontalScroll(rememberScrollState()),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        repeat(12) { monthIndex ->
                                            val month = monthIndex + 1
                                            // monthIndex runs 0..11 and is shifted to a 1-based
                                            // month, because monthStart expects 1..12.
                                            val monthValue = monthStart(year, month)
                                            // Only year and month are compared, so a selectedMonth
                                            // with any day or time still highlights the right
                                            // button.
                                            val selected = sameMonth(monthValue, selectedMonth)
                                            Button(
                                                onClick = { onMonthSelected(monthValue) },
                                                shape = RoundedCornerShape(10.dp),
                                                colors = ButtonDefaults.buttonColors(
                                                    containerColor = if (selected) brown else Color.White
                                                ),
                                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                                            ) {
                                                Text(
                                                    text = "${month}月",
                                                    fontSize = 9.sp,
                                                    color = if (selected) Color.White else darkBrown,
                                                    fontWeight = FontWeight.Black,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text("关闭", fontSize = 10.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}

// Clamps the typed year to the allowed range and scrolls the year list to it.
private fun jumpToYear(
    minYear: Int,
    maxYear: Int,
    scope: CoroutineScope,
    yearInput: MutableState<String>,
    listState: LazyListState
) {
    // Empty input or input that is not a number leaves the field and the list unchanged.
    val requested = yearInput.value.toIntOrNull() ?: return
    val targetYear = requested.coerceIn(minYear, maxYear)
    // The clamped year is written back so the field shows the year actually scrolled to. For
    // example, "3000" becomes "2200" and the list scrolls to index 300.
    yearInput.value = targetYear.toString()
    // animateScrollToItem suspends, so it runs in the composition's coroutine scope, which is
    // cancelled when the dialog leaves composition.
    scope.launch {
        listState.animateScrollToItem(targetYear - minYear)
    }
}

/**
 * Takes a 1-based month and converts it to Calendar's 0-based month, so month 1 becomes Calendar
 * month 0.
 */
private fun monthStart(year: Int, month: Int): Long {
    return Calendar.getInstance().apply {
        // clear() resets every field, including milliseconds, before the date is set, so the
        // result is exactly local midnight on day 1 of that month.
        clear()
        set(year, month - 1, 1, 0, 0, 0)
    }.timeInMillis
}

/**
 * Compares the year and month of two instants in the default time zone, ignoring day and time of
 * day.
 */
private fun sameMonth(first: Long, second: Long): Boolean {
    val firstCalendar = Calendar.getInstance().apply { timeInMillis = first }
    val secondCalendar = Calendar.getInstance().apply { timeInMillis = second }
    return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) &&
        firstCalendar.get(Calendar.MONTH) == secondCalendar.get(Calendar.MONTH)
}

/**
 * A selected tab is drawn as a filled button, and an unselected one as an outlined button with the
 * same shape and padding.
 */
@Composable
private fun JournalTab(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) {
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brown),
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
        ) {
            Text(label, fontSize = 10.sp, maxLines = 1)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(22.dp),
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
        ) {
            Text(label, fontSize = 10.sp, color = darkBrown, maxLines = 1)
        }
    }
}

@Composable
private fun JournalHeader(columns: List<JournalColumn>) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Header cells use the same widths as the data cells, so the columns line up as the table
        // scrolls.
        columns.forEach { column -> JournalCell(I18n.t(column.key), column.width, header = true) }
    }
}

@Composable
private fun JournalDateRow(
    day: Long,
    summary: JournalDaySummary?,
    columns: List<JournalColumn>,
    onClick: () -> Unit
) {
    // The eight values follow the column order. A null summary gives "0" for each count and an
    // empty map for the money totals. Index 0 is the date.
    val values = listOf(
        formatDateWeek(day),
        (summary?.activityCount ?: 0).toString(),
        formatCurrencyTotals(summary?.currencyTotals.orEmpty()),
        (summary?.placeCount ?: 0).toString(),
        (summary?.phonePhotoCount ?: 0).toString(),
        (summary?.screenshotCount ?: 0).toString(),
        (summary?.otherFileCount ?: 0).toString(),
        (summary?.videoCount ?: 0).toString()
    )
    Row(modifier = Modifier.clickable(onClick = onClick)) {
        // columns[index] assumes columns has at least as many entries as values, so the two lists
        // have to change together.
        values.forEachIndexed { index, value ->
            JournalCell(value, columns[index].width, header = false, link = index == 0)
        }
    }
}

@Composable
private fun JournalCell(value: String, width: Dp, header: Boolean, link: Boolean = false) {
    Surface(
        modifier = Modifier.width(width),
        color = if (header) cream else Color.White,
        border = BorderStroke(0.5.dp, Color(0xFFE9E0D8))
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // With wrapContentWidth, the underline spans only the text, not the whole cell. The
            // line is drawn one pixel above the bottom edge in dashes of 5px on and 4px off.
            val linkModifier = if (link) {
                Modifier
                    .wrapContentWidth()
                    .drawBehind {
                        drawLine(
                            color = darkBrown,
                            start = Offset(0f, size.height - 1f),
                            end = Offset(size.width, size.height - 1f),
                            strokeWidth = 1f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f), 0f)
                        )
                    }
            } else {
                Modifier.wrapContentWidth()
            }
            Box(modifier = linkModifier) {
                Text(
                    text = value,
                    fontSize = 8.5.sp,
                    color = darkBrown,
                    fontWeight = if (header || link) FontWeight.Bold else FontWeight.Normal,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Keeps the year and month of the given instant in the default time zone and sets the day to 1 at
 * local midnight.
 */
private fun firstDayOfMonth(value: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = value
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * Calendar.add carries into the year, so December steps to January of the next year.
 */
private fun nextMonth(value: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = firstDayOfMonth(value)
        add(Calendar.MONTH, 1)
    }.timeInMillis

/**
 * Stepping back from January gives December of the previous year.
 */
private fun previousMonth(value: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = firstDayOfMonth(value)
        add(Calendar.MONTH, -1)
    }.timeInMillis

/**
 * One Calendar is reused for every day. Because it starts at midnight on day 1, each timestamp it
 * yields is local midnight of that day.
 */
private fun monthDays(monthStart: Long): List<Long> {
    val calendar = Calendar.getInstance().apply { timeInMillis = firstDayOfMonth(monthStart) }
    // The actual month length is used, so a leap-year February gives 29 entries and April gives
    // 30.
    val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    return (1..maxDay).map { day ->
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.timeInMillis
    }
}

/**
 * Moves an instant to local midnight of the same day. The map keys and the lookups in
 * JournalScreen both go through this, so they compare equal.
 */
private fun Long.startOfDay(): Long =
    Calendar.getInstance().apply {
        timeInMillis = this@startOfDay
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * The date pattern comes from a translation key and the locale from I18n settings. A new
 * SimpleDateFormat is created on each call.
 */
private fun formatMonth(value: Long): String =
    SimpleDateFormat(I18n.t("journal.month_format"), I18n.localeSettings().locale).format(Date(value))

/**
 * Formatting of the date cell is left to LocalizedFormatters.dateWithWeekday.
 */
private fun formatDateWeek(value: Long): String {
    return LocalizedFormatters.dateWithWeekday(value)
}

/**
 * Takes a map from currency to total, which is empty for days with no summary, and formats it
 * through LocalizedFormatters.moneyTotals.
 */
private fun formatCurrencyTotals(totals: Map<String, Long>): String {
    return LocalizedFormatters.moneyTotals(totals)
}
