package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity

// The receipt whose neighbours are being linked, with its source media and their facts.
data class AssociationSourceContext(
    val receipt: ReceiptEntity,
    val media: MediaFileEntity,
    val analysis: DocumentAnalysisEntity?,
    val metadata: FileMetadataEntity?,
    val fallbackWatermarkTime: Long?,
)
