package com.prinefen.ezledger

import com.prinefen.ezledger.work.WorkScheduler

private suspend fun notifyDeferredStartup(activity: MainActivity) {
    WorkScheduler.enqueueDeferredStartup(activity)
}

/** Runs after startup, off the main thread: local-data recovery, then the deferred background work. */
internal suspend fun runBackgroundMaintenance(activity: MainActivity) {
    recoverLocalData((activity.application as EzLedgerApplication).container.repository)
    notifyDeferredStartup(activity)
}
