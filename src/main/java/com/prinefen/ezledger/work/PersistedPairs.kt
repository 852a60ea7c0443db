package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.domain.association.AssociationLinkPreservationPolicy

// Pairs each planned row with its stored counterpart, skips links the policy protects,
// and upserts the remaining planned rows.
internal suspend fun persistedPairs(
    rows: List<FileAssociationEntity>,
    db: AppDatabase
): List<Pair<FileAssociationEntity, FileAssociationEntity?>> {
    // Each row is looked up before any write, so rows sharing a key all see the same stored state.
    val pairs = rows.mapNotNull { planned ->
        val existing = db.associationDao().getOne(planned.receiptId, planned.mediaId)
        // A protected stored link is left untouched: its planned row is neither upserted nor
        // returned.
        if (AssociationLinkPreservationPolicy.protected(existing)) {
            null
        } else {
            planned to existing
        }
    }
    db.associationDao().upsertAll(pairs.map { it.first })
    return pairs
}
