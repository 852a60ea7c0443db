package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MaterialTaxonomy
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.ai.EzLedgerScreenshotText
import com.prinefen.ezledger.domain.ai.UiScreenshotText
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import java.security.MessageDigest
import java.util.Locale

/**
 * The local classification rules: what an imported file is, judged by its kind, mime type, name and
 * folder (ClassificationWorker). A parsed text is read by AccountingDocumentEvidenceAnalyzer; the
 * category codes come from MaterialTaxonomy.
 */
object Classifier {
    // Written to media_file.classifierVersion; rows below it are classified again by rule upgrades.
    const val VERSION = 1

    data class Verdict(
        val candidateState: CandidateState,
        val score: Float,
        val ocrState: OcrState,
        val imageCategory: ImageCategory?,
        val documentType: DocumentType,
        val contentType: DocumentContentType,
        val materialType: MaterialType,
        val categoryCode: String,
        val confidence: Int,
        val parseText: Boolean,
    )

    private val DOCUMENT_KINDS = setOf(
        MediaKind.PDF, MediaKind.WORD, MediaKind.EXCEL, MediaKind.POWERPOINT, MediaKind.DOCUMENT, MediaKind.EMAIL,
    )

    // Words of a file name or folder that tell the document type, strongest first.
    private val TYPE_WORDS: List<Pair<DocumentType, Regex>> = listOf(
        DocumentType.INVOICE to Regex("(?i)invoice|fapiao|发票"),
        DocumentType.RECEIPT to Regex("(?i)receipt|小票|收据|票据|收银"),
        DocumentType.CREDIT_CARD_STATEMENT to Regex("(?i)credit\\s*card\\s*statement|信用卡账单"),
        DocumentType.UTILITY_BILL to Regex("(?i)utility|electricity|water\\s*bill|水费|电费|燃气"),
        DocumentType.BILL to Regex("(?i)\\bbill\\b|statement|账单"),
        DocumentType.QUOTE to Regex("(?i)quot(e|ation)|estimate|报价"),
        DocumentType.CONTRACT to Regex("(?i)contract|agreement|合同|协议"),
        DocumentType.WARRANTY to Regex("(?i)warranty|manual|保修|说明书"),
    )

    // Category words of the taxonomy ("CONTRACT" stands for PDF_CONTRACT, WORD_CONTRACT, ...).
    private val CATEGORY_WORDS: List<Pair<String, Regex>> = listOf(
        "PROJECT_BUDGET" to Regex("(?i)budget|预算"),
        "REIMBURSEMENT" to Regex("(?i)reimburse|报销"),
        "TRANSACTION" to Regex("(?i)transaction|流水|明细"),
        "PURCHASE" to Regex("(?i)purchase|采购"),
        "EXPENSE" to Regex("(?i)expense|费用"),
        "REPORT" to Regex("(?i)report|报告"),
        "PROJECT" to Regex("(?i)project|项目"),
    )

    private val SCREENSHOT_PLACE = Regex("(?i)(^|/)(screenshots?|screen_?captures?|截屏|截图)(/|$)")
    private val SCREENSHOT_NAME = Regex("(?i)^(screenshot|screen_?shot|screen_?capture|截屏|截图|scrnshot)")
    private val NON_LEDGER_PLACE = Regex("(?i)sticker|emoji|avatar|thumbnail|\\.thumbnails|wallpaper|icon|表情")
    private val MONEY = Regex("(?<![\\d.])\\d{1,7}[.,]\\d{2}(?![\\d])")

    fun isScreenshot(relativePath: String, displayName: String): Boolean =
        SCREENSHOT_PLACE.containsMatchIn(relativePath) || SCREENSHOT_NAME.containsMatchIn(displayName)

    /** The document type a file name or folder names, or UNKNOWN. */
    fun documentTypeOf(text: String): DocumentType =
        TYPE_WORDS.firstOrNull { it.second.containsMatchIn(text) }?.first ?: DocumentType.UNKNOWN

    /** The largest money amount in a text, in minor units, or 0. */
    fun largestAmountMinor(text: String): Long = MONEY.findAll(text)
        .mapNotNull { it.value.replace(',', '.').toBigDecimalOrNull() }
        .maxOrNull()
        ?.movePointRight(2)?.toLong() ?: 0L

    /**
     * The material types of money items: a file typed one of them (a receipt or invoice) enters the monetary queue.
     * A bill, statement or quote enters it only once a receipt is booked from it: until then it is an accounting
     * document that association mapping can link to a receipt, and the queue's files are left out of that.
     */
    val MONEY_TYPES = setOf(MaterialType.RECEIPT)

    fun materialTypeOf(kind: MediaKind, documentType: DocumentType, screenshot: Boolean): MaterialType = when {
        documentType in setOf(DocumentType.BILL, DocumentType.UTILITY_BILL, DocumentType.CREDIT_CARD_STATEMENT) -> MaterialType.BILL
        documentType == DocumentType.QUOTE -> MaterialType.QUOTE
        documentType in setOf(DocumentType.RECEIPT, DocumentType.INVOICE) -> MaterialType.RECEIPT
        kind == MediaKind.IMAGE && screenshot -> MaterialType.SCREENSHOT
        kind == MediaKind.IMAGE || kind == MediaKind.RECEIPT -> MaterialType.PHOTO
        kind == MediaKind.VIDEO -> MaterialType.VIDEO
        kind == MediaKind.PDF -> MaterialType.PDF
        kind == MediaKind.WORD -> MaterialType.WORD
        kind == MediaKind.EXCEL -> MaterialType.EXCEL
        else -> MaterialType.OTHER
    }

    /** The taxonomy folder of a file: the first category its words name, else the type's catch-all. */
    fun categoryCode(type: MaterialType, documentType: DocumentType, words: String): String {
        val catchAll = MaterialTaxonomy.categories(type).last().code
        val hints = buildList {
            when (documentType) {
                DocumentType.RECEIPT, DocumentType.INVOICE -> addAll(listOf("RECEIPT_INVOICE", "RECEIPT"))
                DocumentType.BILL, DocumentType.UTILITY_BILL -> addAll(listOf("UTILITY", "BILL"))
                DocumentType.CREDIT_CARD_STATEMENT -> add("CREDIT_CARD")
                DocumentType.CONTRACT -> add("CONTRACT")
                DocumentType.WARRANTY -> add("WARRANTY_MANUAL")
                else -> Unit
            }
            CATEGORY_WORDS.filter { it.second.containsMatchIn(words) }.forEach { add(it.first) }
        }
        return hints.map { MaterialTaxonomy.resolveCode(it, type.name) }.firstOrNull { it != catchAll } ?: catchAll
    }

    /** The first-pass classification of an imported file from its metadata alone. */
    fun classify(media: MediaFileEntity): Verdict {
        val words = "${media.relativePath} ${media.displayName}"
        val named = documentTypeOf(words)
        return when (media.kind) {
            MediaKind.IMAGE, MediaKind.RECEIPT -> classifyImage(media, words, named)
            MediaKind.VIDEO -> Verdict(
                CandidateState.LIKELY_NON_RECEIPT, 1f, OcrState.NOT_REQUIRED, null, DocumentType.UNKNOWN,
                DocumentContentType.UNKNOWN, MaterialType.VIDEO, categoryCode(MaterialType.VIDEO, named, words), 90, false,
            )
            in DOCUMENT_KINDS -> {
                val type = materialTypeOf(media.kind, named, false)
                val (state, score) = when (named) {
                    DocumentType.RECEIPT, DocumentType.INVOICE -> CandidateState.LIKELY_RECEIPT to 0.7f
                    DocumentType.CONTRACT, DocumentType.WARRANTY -> CandidateState.LIKELY_NON_RECEIPT to 0.8f
                    else -> CandidateState.UNCERTAIN to 0.3f
                }
                Verdict(
                    state, score, OcrState.NOT_REQUIRED, null, named,
                    if (state == CandidateState.LIKELY_RECEIPT) DocumentContentType.RECEIPT else DocumentContentType.UNKNOWN,
                    type, categoryCode(type, named, words), if (named == DocumentType.UNKNOWN) 30 else 60, true,
                )
            }
            else -> Verdict(
                CandidateState.LIKELY_NON_RECEIPT, 1f, OcrState.NOT_REQUIRED, null, DocumentType.UNKNOWN,
                DocumentContentType.UNKNOWN, MaterialType.OTHER, categoryCode(MaterialType.OTHER, named, words), 90, false,
            )
        }
    }

    // Images: junk (stickers, icons, animations, tiny files) is closed at once; everything else waits
    // for OCR, a named receipt as a likely receipt, a screenshot or photo as uncertain.
    private fun classifyImage(media: MediaFileEntity, words: String, named: DocumentType): Verdict {
        val screenshot = isScreenshot(media.relativePath, media.displayName)
        val junk = media.mimeType.lowercase() in setOf("image/gif", "image/svg+xml") ||
            (media.sizeBytes in 1 until 4_096) || NON_LEDGER_PLACE.containsMatchIn(words)
        val receiptNamed = named == DocumentType.RECEIPT || named == DocumentType.INVOICE
        val type = when {
            screenshot -> MaterialType.SCREENSHOT
            receiptNamed -> MaterialType.RECEIPT
            else -> MaterialType.PHOTO
        }
        val category = when {
            screenshot && receiptNamed -> MaterialTaxonomy.resolveCode("RECEIPT", type.name)
            else -> categoryCode(type, named, words)
        }
        return when {
            junk -> Verdict(
                CandidateState.LIKELY_NON_RECEIPT, 0.9f, OcrState.NOT_REQUIRED, ImageCategory.OTHER, DocumentType.UNKNOWN,
                DocumentContentType.UNKNOWN, MaterialType.PHOTO, categoryCode(MaterialType.PHOTO, named, words), 80, false,
            )
            receiptNamed -> Verdict(
                CandidateState.LIKELY_RECEIPT, 0.8f, OcrState.PENDING,
                if (screenshot) ImageCategory.SCREENSHOT else ImageCategory.RECEIPT, DocumentType.UNKNOWN,
                DocumentContentType.RECEIPT, type, category, 60, false,
            )
            screenshot -> Verdict(
                CandidateState.UNCERTAIN, 0.4f, OcrState.PENDING, ImageCategory.SCREENSHOT, DocumentType.UNKNOWN,
                DocumentContentType.UNKNOWN, type, category, 70, false,
            )
            else -> Verdict(
                CandidateState.UNCERTAIN, 0.5f, OcrState.PENDING, ImageCategory.PHOTO, DocumentType.UNKNOWN,
                DocumentContentType.PHOTO, type, category, 50, false,
            )
        }
    }

    // OCR's verdicts (OcrWorker).

    /** A photo of a screen: the text reads as an app's interface, but the file is no screenshot. */
    fun hasPhysicalDisplayAnchor(media: MediaFileEntity, text: String): Boolean =
        !isScreenshot(media.relativePath, media.displayName) && (UiScreenshotText.matches(text) || EzLedgerScreenshotText.matches(text))

    /** The text's letters and digits only, lower case: the same print read twice gives the same form. */
    fun compactOcrFingerprintText(text: String): String =
        text.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** SHA-256 of the text as hex; "" for an empty text. */
    fun textFingerprint(text: String): String =
        if (text.isEmpty()) "" else MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Text with no money amount that reads as no accounting document (the receipt audit's own test), on a file the
     * user did not type and whose watermark is not verified.
     */
    fun seemsNonFinancialDocument(text: String, media: MediaFileEntity, verifiedWatermark: Boolean): Boolean =
        !verifiedWatermark && !media.manualKindOverride && largestAmountMinor(text) == 0L &&
            !AccountingDocumentEvidenceAnalyzer.analyze(text).isAccountingDocument

    /** The review reason stored when a file is closed as no ledger item. */
    fun nonLedgerReviewReason(code: String): String = "NON_LEDGER:$code"

    /** The reason stored when a file's attribution is reset for review. */
    fun reviewAttributionReason(code: String): String = "REVIEW_ATTRIBUTION:$code"
}
