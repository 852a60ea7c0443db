package com.prinefen.ezledger

import com.prinefen.ezledger.work.WorkScheduler

private suspend fun notifyDeferredStartup(activity: MainActivity) {
    WorkScheduler.enqueueDeferredStartup(activity)
}
