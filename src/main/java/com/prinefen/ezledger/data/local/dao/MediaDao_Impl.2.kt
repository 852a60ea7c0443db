package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import com.prinefen.ezledger.core.model.MediaKind

// Transactional overrides: each one runs the interface's default implementation
// inside a suspending database transaction.
public class MediaDao_Impl(
  private val __db: RoomDatabase,
) : MediaDao {
  /**
   * Any override added here needs the same wrapping, or a failure midway would leave its earlier
   * writes in place.
   */
  override suspend fun refreshScannedSource(
    id: Long,
    sourceStableId: String,
    sourceUri: String,
    displayName: String,
    mimeType: String,
    kind: MediaKind,
    sizeBytes: Long,
    sourceCreatedAt: Long,
    relativePath: String,
    seenAt: Long,
    scanId: Long,
    trackedByScan: Boolean,
  ) {
    // If the default body throws, every write it made is rolled back together and the exception
    // reaches the caller.
    return performInTransactionSuspending(__db) {
      // The qualified super call reaches the interface default; a plain call would re-enter this
      // override and recurse without end.
      super@MediaDao_Impl.refreshScannedSource(id,
          sourceStableId, sourceUri, displayName, mimeType, kind, sizeBytes, sourceCreatedAt,
          relativePath, seenAt, scanId, trackedByScan)
    }
  }

  override suspend fun activateChangedSource(
    id: Long,
    sourceUri: String,
    sizeBytes: Long,
    now: Long,
  ) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.activateChangedSource(id,
          sourceUri, sizeBytes, now)
    }
  }

  override suspend fun markSnapshotOnly(id: Long, now: Long) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markSnapshotOnly(id, now)
    }
  }

  override suspend fun markSourceMissingById(id: Long, now: Long): Int {
    // The count from the default body is returned unchanged once the transaction commits.
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markSourceMissingById(id, now)
    }
  }

  override suspend fun markUnseenMediaStoreSourcesMissing(
    scanId: Long,
    now: Long,
    generationStartedAt: Long,
  ): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markUnseenMediaStoreSourcesMissing(
          scanId, now, generationStartedAt)
    }
  }

  override suspend fun deleteByIds(ids: List<Long>) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.deleteByIds(ids)
    }
  }

  override suspend fun markImportedByIds(
    ids: List<Long>,
    now: Long,
    sessionId: Long,
  ): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markImportedByIds(ids, now, sessionId)
    }
  }

  override suspend fun assignPendingImagesToImportSession(sessionId: Long): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.assignPendingImagesToImportSession(sessionId)
    }
  }

  override suspend fun markDeletedByIds(ids: List<Long>): Int {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markDeletedByIds(ids)
    }
  }

  override suspend fun markClassificationFailed(id: Long) {
    return performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markClassificationFailed(id)
    }
  }

}
