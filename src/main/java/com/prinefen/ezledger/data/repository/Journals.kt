package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.JournalDaySummary
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity
import com.prinefen.ezledger.data.local.journalDaySummaries
import com.prinefen.ezledger.work.JournalProjectionReconcileWorker
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * The days of one month of a journal (kind = JournalKind.dbValue) that have entries. The
 * projection is brought up to date first, so files imported since the last reconcile show too.
 */
fun EzLedgerRepository.journalMonth(monthStart: Long, kind: String): Flow<List<JournalDaySummary>> = flow {
    JournalProjectionReconcileWorker.reconcile(database)
    emitAll(database.journalDao().observeEntries(kind, monthStart, shifted(monthStart, Calendar.MONTH)))
}.map(::journalDaySummaries).flowOn(Dispatchers.Default)

/** The entries of one day (local midnight), receipts first. */
fun EzLedgerRepository.journalDay(day: Long, kind: String): Flow<List<JournalEntryEntity>> =
    database.journalDao().observeEntries(kind, day, shifted(day, Calendar.DAY_OF_MONTH))

private fun shifted(value: Long, field: Int): Long =
    Calendar.getInstance().apply { timeInMillis = value; add(field, 1) }.timeInMillis
