/*
 * Gives a live map, by media kind, of what was found and imported on the calendar day containing
 * now, with that day's bounds taken in the app's configured time zone.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.MediaKindProgress
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Per kind, the media found and imported on the day of [now] in the app's time zone. */
fun EzLedgerRepository.dailyImportKindProgress(now: Long): Flow<Map<MediaKind, MediaKindProgress>> {
    // Truncates now to midnight in the app's zone.
    val start = Calendar.getInstance(TimeZone.getTimeZone(I18n.localeSettings().timeZoneId)).apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // Adding a calendar day rather than a fixed count of milliseconds makes the day 23 or 25 hours
    // long across a daylight-saving change.
    val end = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
    // If a kind appeared in two rows, associateBy would keep the last.
    return mediaDao.observeKindProgressBetween(start.timeInMillis, end.timeInMillis)
        .map { rows -> rows.associateBy { it.kind } }
}
