package com.prinefen.ezledger.auth

import com.prinefen.ezledger.domain.ai.CloudVisionImagePayload

/**
 * What the app sends the document AI about one media file: its local OCR text and fields, the
 * local classification, the user's locks, the ranked association candidates and, on the vision
 * stage only, the image. WpDocumentAiApi.analyze caps the sizes.
 */
data class CloudDocumentRequest(
    val aiStage: String,
    val parentRequestUid: String,
    val requestUid: String,
    val mediaUid: String,
    val relationNumber: String,
    val recordClass: String,
    val mediaKind: String,
    val mimeType: String,
    val localText: String,
    val localDocumentType: String,
    val localConfidence: Int,
    val localUserCategory: String,
    val localBusinessCategory: String,
    val localContentType: String,
    val localVisualLabels: String,
    val localJournalType: String,
    val localWatermarkText: String,
    val localWatermarkTokens: List<String>,
    val localCanonicalAccount: String,
    val localQuickBooksAccount: String,
    val userLocks: CloudUserLocks,
    val localReceiptFields: CloudReceiptFields,
    val missingCriticalFields: List<String>,
    val requestedTasks: List<String>,
    val visionImage: CloudVisionImagePayload? = null,
    val associations: List<CloudAssociationInput> = emptyList(),
)

/** The parts of a record the user fixed by hand, which the AI may read but not change. */
data class CloudUserLocks(
    val type: Boolean = false,
    val fields: Boolean = false,
    val classification: Boolean = false,
    val association: Boolean = false,
)

/** A receipt's fields as the app or the AI reads them; blank text and 0.0 mean "not known". */
data class CloudReceiptFields(
    val receiptDate: String = "",
    val vendor: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    val tax: Double = 0.0,
    val subtotal: Double = 0.0,
    val paymentMethod: String = "",
    val cardLast4: String = "",
    val invoiceNumber: String = "",
    val merchantAddress: String = "",
    val subject: String = "",
)
