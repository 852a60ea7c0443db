package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.AppDatabase

/** The machine-made association links of media. */
object AssociationIndexer {
    /** Drops the links that rules or AI made for the media; links the user made stay. */
    suspend fun remove(db: AppDatabase, mediaId: Long) {
        db.associationDao().deleteMachineLinksByMediaId(mediaId)
    }
}
