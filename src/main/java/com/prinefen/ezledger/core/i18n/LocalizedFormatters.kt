package com.prinefen.ezledger.core.i18n

import com.prinefen.ezledger.util.formatMoney
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object LocalizedFormatters {
    /**
     * One amount per currency ("" = no currency), sorted by currency, separated by " / "; no
     * amount at all shows zero in the region's currency.
     */
    fun moneyTotals(totals: Map<String, Long>): String =
        if (totals.isEmpty()) formatMoney(0L)
        else totals.toSortedMap().entries.joinToString(" / ") { (currency, amount) -> formatMoney(amount, currency) }

    /** "2026-01-05 Mon" in the active language and time zone. */
    fun dateWithWeekday(millis: Long): String {
        val settings = I18n.localeSettings()
        return SimpleDateFormat("yyyy-MM-dd EEE", settings.locale)
            .apply { timeZone = TimeZone.getTimeZone(settings.timeZoneId) }
            .format(Date(millis))
    }
}
