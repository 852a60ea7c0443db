package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Amounts are kept in hundredths of the currency unit ("minor units"), whatever the currency.

private fun appTimeZone(): TimeZone = TimeZone.getTimeZone(I18n.localeSettings().timeZoneId)

private fun formatDate(pattern: String, millis: Long): String =
    SimpleDateFormat(pattern, I18n.localeSettings().locale).apply { timeZone = appTimeZone() }.format(Date(millis))

/**
 * The amount with the currency's symbol in the active locale. Without a currency argument the
 * region's default currency is used; a blank currency gives the plain number.
 */
fun formatMoney(
    amountMinor: Long,
    currency: String? = AppLocales.region(I18n.localeSettings().regionCode).defaultCurrency,
): String {
    val locale = I18n.localeSettings().locale
    val amount = BigDecimal.valueOf(amountMinor, 2)
    val code = currency?.trim().orEmpty().uppercase(Locale.ROOT)
    val knownCurrency = code.takeIf { it.isNotEmpty() }?.let { runCatching { Currency.getInstance(it) }.getOrNull() }
    val format = if (knownCurrency != null) {
        NumberFormat.getCurrencyInstance(locale).apply { this.currency = knownCurrency }
    } else {
        NumberFormat.getNumberInstance(locale)
    }
    format.minimumFractionDigits = 2
    format.maximumFractionDigits = 2
    val text = format.format(amount)
    return if (knownCurrency == null && code.isNotEmpty()) "$code $text" else text
}

/** "2026-01-05" in the app's time zone. */
fun formatShortDate(millis: Long): String = formatDate("yyyy-MM-dd", millis)

/** "980 B", "1.2 KB", "3.4 MB", "1.0 GB" (steps of 1024). */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    var value = bytes.toDouble()
    var unit = 0
    val units = listOf("B", "KB", "MB", "GB", "TB")
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/**
 * This time (or [fallback] when this one is unset): the clock time for today, month-day and time
 * for this year, the full date otherwise.
 */
fun Long.formatRecentDateTime(fallback: Long): String {
    val value = if (this > 0L) this else fallback
    val now = Calendar.getInstance(appTimeZone())
    val then = Calendar.getInstance(appTimeZone()).apply { timeInMillis = value }
    return when {
        now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> formatDate("yyyy-MM-dd", value)
        now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) -> formatDate("MM-dd HH:mm", value)
        else -> formatDate("HH:mm", value)
    }
}

/** Midnight at the start of today in the app's time zone. */
fun startOfToday(): Long =
    Calendar.getInstance(appTimeZone()).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/** "12.34" (spaces and thousands commas allowed) as 1234; null when the text is not a number. */
fun parseAmountInputMinor(text: String): Long? =
    text.replace(" ", "").replace(",", "").toBigDecimalOrNull()
        ?.movePointRight(2)
        ?.setScale(0, RoundingMode.HALF_UP)
        ?.toLong()

/** 1234 as "12.34", the form [parseAmountInputMinor] reads back. */
fun formatAmountInput(amountMinor: Long): String = BigDecimal.valueOf(amountMinor, 2).toPlainString()
