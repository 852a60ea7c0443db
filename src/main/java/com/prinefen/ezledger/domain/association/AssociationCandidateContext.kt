package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity

// A media file near a receipt, with the facts the association rules read about it.
data class AssociationCandidateContext(
    val media: MediaFileEntity,
    val analysis: DocumentAnalysisEntity?,
    val metadata: FileMetadataEntity?,
    val duplicateState: DuplicateState,
    val watermarkEvidence: WatermarkEvidenceEntity?,
    val imageCategory: ImageCategory,
    val timestampWatermarkLikely: Boolean,
    val duplicateGroupKey: String = "",
)
