/*
 * Holds one row per discovered media file: its identity, location and type, scan and OCR state,
 * import and deletion flags, and counters for tracking it at its source. identityHash has a unique
 * index, so two rows can never share a hash, while uri and sourceStableId are indexed for lookups.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState

// The generated readers call this constructor positionally with all 29 columns, in this order.
@Entity(
    tableName = "media_file",
    indices = [Index(value = ["identityHash"], unique = true), Index("uri"), Index("sourceStableId")],
)
/**
 * An id of 0 lets Room assign the key on insert. The receipt list shows only receipts whose source
 * row has isImported true and isDeleted false, and it counts only confirmed links to such rows.
 */
data class MediaFileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val identityHash: String,
    val fileUid: String = "",
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val kind: MediaKind,
    val sizeBytes: Long = 0,
    val sourceCreatedAt: Long = 0,
    val discoveredAt: Long = 0,
    val importedAt: Long = 0,
    val relativePath: String = "",
    val importSessionId: Long? = null,
    val candidateState: CandidateState = CandidateState.UNSCANNED,
    val candidateScore: Float = 0f,
    val classifierVersion: Int = 0,
    val ocrState: OcrState = OcrState.NOT_REQUIRED,
    val ocrAccuracy: Int = 0,
    val manualKindOverride: Boolean = false,
    val isImported: Boolean = false,
    val isDeleted: Boolean = false,
    val sourceStableId: String = "",
    val sourceUri: String = "",
    val lastSeenAt: Long = 0,
    val lastSeenScanId: Long = 0,
    val missingSince: Long = 0,
    val missingScanCount: Int = 0,
    val sourceState: String = "ACTIVE",
    val trackedByScan: Boolean = false,
)
