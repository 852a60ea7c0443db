package com.prinefen.ezledger.work

import android.util.Log
import com.prinefen.ezledger.data.local.AppDatabase

/** Writes each association decision to the log, with the database it was taken on. */
object AssociationRunLogger {
    private const val TAG = "EzLedgerAssociation"

    fun record(db: AppDatabase, decision: AssociationArbiter.Decision) {
        Log.i(TAG, "db=${db.openHelper.databaseName} media=${decision.mediaId} kind=${decision.kind} reason=${decision.reason} at=${decision.decidedAt}")
    }
}
