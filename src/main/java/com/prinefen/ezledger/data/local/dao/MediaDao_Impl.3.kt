package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.OcrState
import javax.`annotation`.processing.Generated

// Each write below runs the default implementation from MediaDao inside a database transaction.
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  private val __db: RoomDatabase

  public override suspend fun markImported(
    id: Long,
    now: Long,
    sessionId: Long,
  ): Int = performInTransactionSuspending(__db) {
    super@MediaDao_Impl.markImported(id, now, sessionId)
  }

  public override suspend fun updateClassification(
    id: Long,
    state: CandidateState,
    score: Float,
    classifierVersion: Int,
    ocrState: OcrState,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.updateClassification(id, state, score, classifierVersion, ocrState)
    }
  }

  public override suspend fun updateOcrState(id: Long, state: OcrState): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.updateOcrState(id, state)
    }
  }

  public override suspend fun updateOcrOutcome(
    id: Long,
    state: OcrState,
    accuracy: Int,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.updateOcrOutcome(id, state, accuracy)
    }
  }

  public override suspend fun markNotReceipt(id: Long, accuracy: Int): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markNotReceipt(id, accuracy)
    }
  }

  public override suspend fun markCloudReceipt(
    id: Long,
    score: Float,
    accuracy: Int,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markCloudReceipt(id, score, accuracy)
    }
  }

  public override suspend fun markCloudNonReceipt(
    id: Long,
    score: Float,
    accuracy: Int,
  ): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.markCloudNonReceipt(id, score, accuracy)
    }
  }

  public override suspend fun forceReceipt(id: Long): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.forceReceipt(id)
    }
  }

  public override suspend fun forceReceiptManual(id: Long): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.forceReceiptManual(id)
    }
  }

  public override suspend fun convertReceiptToImage(id: Long): Unit {
    performInTransactionSuspending(__db) {
      super@MediaDao_Impl.convertReceiptToImage(id)
    }
  }
}
