/*
 * Decides whether a media file may be offered as an association candidate, returning an allowed
 * flag with a reason code. decide runs a fixed chain of refusals: unavailable source, unresolved
 * or discarded duplicate, and watermark evidence. It then takes one of two lanes. Screenshots are
 * admitted only as payment, order or trip evidence. Other files are refused if they look like
 * standalone receipts, statements, UI captures or legal text. receiptOnlyDecision serves both
 * lanes, and decideForReceipt wraps decide and may overturn only a POSSIBLE_TRANSACTION_DOCUMENT
 * refusal, using EXIF time, device and folder matched against a receipt. The object holds no
 * mutable state; its label and term tables are fixed.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.ai.EzLedgerScreenshotText
import com.prinefen.ezledger.domain.ai.UiScreenshotText
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import java.util.Locale

object AssociationCandidateGate {
    /**
     * Result of every gate check; reason is a constant code, and decideForReceipt branches on the
     * exact string POSSIBLE_TRANSACTION_DOCUMENT, so renaming codes changes behaviour.
     */
    data class Decision(
        val allowed: Boolean,
        val reason: String,
    )

    /**
     * Checks run in order and the first refusal wins, so a deleted file reports SOURCE_UNAVAILABLE
     * even when it is also a duplicate. A null analysis is tolerated: type checks do not match,
     * labels are empty and the text is blank.
     */
    fun decide(candidate: AssociationCandidateContext): Decision {
        val media = candidate.media
        val analysis = candidate.analysis
        if (
            media.isDeleted ||
            !media.isImported
        ) {
            return Decision(false, "SOURCE_UNAVAILABLE")
        }
        if (candidate.duplicateState in setOf(DuplicateState.PENDING_REVIEW, DuplicateState.DISCARDED)) {
            return Decision(false, "DUPLICATE_HIDDEN_OR_UNRESOLVED")
        }
        if (candidate.watermarkEvidence != null) {
            return Decision(false, "WATERMARK_PRIMARY_CLASSIFICATION")
        }
        /**
         * A file counts as a screenshot either by its category or by path and name heuristics, and
         * the screenshot lane never reaches the label, UI text or legal checks below.
         */
        val screenshotSource =
            candidate.imageCategory == ImageCategory.SCREENSHOT ||
                looksLikeScreenshotSource(media)
        if (screenshotSource) {
            val receiptOnly = receiptOnlyDecision(candidate)
            // Standalone receipts are refused even as screenshots; a passing screenshot must also
            // match a relation, and its reason is that relation plus _SCREENSHOT, for example
            // PAYMENT_EVIDENCE_SCREENSHOT.
            if (!receiptOnly.allowed) return Decision(false, receiptOnly.reason)
            val relation = screenshotEvidenceRelation(analysis)
                ?: return Decision(false, "SCREENSHOT_SOURCE")
            return Decision(true, "${relation}_SCREENSHOT")
        }
        val receiptOnly = receiptOnlyDecision(candidate)
        if (!receiptOnly.allowed) return receiptOnly
        /**
         * Statements and utility bills are not among the types receiptOnlyDecision refuses, so
         * they are refused separately here.
         */
        if (analysis?.documentType in standalonePaperSourceTypes) {
            return Decision(false, "STANDALONE_TRANSACTION_DOCUMENT")
        }
        /**
         * Labels are split on pipes, commas and semicolons and compared as whole tokens, so
         * "app-ui" matches but "app-ui-dark" does not.
         */
        val labels = (analysis?.localVisualLabels ?: "")
            .split('|', ',', ';')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()
        if (labels.any { it in uiShellVisualLabels }) {
            return Decision(false, "UI_SHELL_LABEL")
        }
        val sourceText = analysis?.extractedText.orEmpty()
        if (UiScreenshotText.matches(sourceText) || EzLedgerScreenshotText.matches(sourceText)) {
            return Decision(false, "UI_SCREENSHOT_TEXT")
        }
        val sourceTextLower = sourceText.lowercase(Locale.ROOT)
        /**
         * Each phrase counts once however often it appears and two distinct phrases are needed, so
         * "mutual confidentiality agreement" alone scores two and is refused, while a lone
         * "signature" scores one and is not.
         */
        val legalMarkers = setOf(
            "confidentiality agreement",
            "mutual confidentiality",
            "whereas",
            "terms and conditions",
            "non-disclosure",
            "nondisclosure",
            "agreement between",
            "signature",
            "disclosing party",
        ).count { sourceTextLower.contains(it) }
        if (legalMarkers >= 2) {
            return Decision(false, "LEGAL_DOCUMENT")
        }
        return Decision(true, "ELIGIBLE")
    }

    /**
     * Extends [decide] for pairing with a receipt: a camera photo held back only as a
     * possible transaction document is admitted for review when it was taken by the
     * same device within an hour of [centerTime] and is stored in the same folder.
     */
    fun decideForReceipt(
        candidate: AssociationCandidateContext,
        source: AssociationSourceContext,
        centerTime: Long,
    ): Decision {
        // Any allowed result, and any refusal other than POSSIBLE_TRANSACTION_DOCUMENT, is
        // returned unchanged; every later failed check also falls back to this same primary
        // refusal instead of a new reason.
        val primary = decide(candidate)
        if (primary.allowed) return primary
        if (primary.reason != "POSSIBLE_TRANSACTION_DOCUMENT") return primary
        val media = candidate.media
        val analysis = candidate.analysis ?: return primary
        val metadata = candidate.metadata ?: return primary
        val sourceMetadata = source.metadata ?: return primary
        // The photo must be a plain camera image of type OTHER, marked likely non-receipt, with no
        // timestamp or other watermark sign; the duplicate check repeats the one decide already
        // made.
        if (media.kind != MediaKind.IMAGE) return primary
        if (media.candidateState != CandidateState.LIKELY_NON_RECEIPT) return primary
        if (candidate.imageCategory != ImageCategory.PHOTO) return primary
        if (analysis.documentType != DocumentType.OTHER) return primary
        if (candidate.timestampWatermarkLikely) return primary
        if (candidate.watermarkEvidence != null) return primary
        if (candidate.duplicateState in setOf(DuplicateState.PENDING_REVIEW, DuplicateState.DISCARDED)) return primary
        // Unlike decide, labels here are matched as substrings of the whole lowercased string, so
        // a label such as "billing" also counts as "bill"; any receipt, document or screenshot
        // hint keeps the refusal, and so does a blank label string.
        val visualLabels = analysis.localVisualLabels.lowercase(Locale.ROOT)
        if (visualLabels.isBlank()) return primary
        val ambiguousVisualEvidence = listOf(
            "receipt-layout",
            "paper-receipt",
            "cash-register-receipt",
            "payment-receipt",
            "pos-receipt",
            "invoice",
            "bill",
            "form",
            "document",
        ).any(visualLabels::contains)
        val unsupportedVisualIdentity = listOf(
            "paper-receipt",
            "ui-shell",
            "screenshot",
        ).any(visualLabels::contains)
        if (ambiguousVisualEvidence || unsupportedVisualIdentity) return primary
        // Capture time must come from EXIF original date and lie within 3,600,000 ms of centerTime
        // either way: a gap of 2,700,000 ms passes, 3,600,001 ms fails. Make and model must be
        // non-blank and equal the receipt's, ignoring case.
        if (
            metadata.exifTakenAt <= 0L ||
            !metadata.captureTimeSource.equals("EXIF_DATETIME_ORIGINAL", ignoreCase = true) ||
            centerTime <= 0L ||
            kotlin.math.abs(metadata.exifTakenAt - centerTime) > 60L * 60L * 1000L ||
            metadata.exifMake.isBlank() ||
            metadata.exifModel.isBlank() ||
            !metadata.exifMake.equals(sourceMetadata.exifMake, ignoreCase = true) ||
            !metadata.exifModel.equals(sourceMetadata.exifModel, ignoreCase = true)
        ) {
            return primary
        }
        /*
         * Without a non-blank relative path shared with the receipt, the photo
         * cannot enter the review-only camera lane.
         */
        fun sourceDirectory(value: String): String? {
            return value
                .replace('\\', '/')
                .trim(*charArrayOf())
                .lowercase(Locale.ROOT)
                .takeIf { it.isNotBlank() }
        }
        // Paths are compared after turning backslashes into slashes and lowercasing, so
        // "DCIM\Camera" and "dcim/camera" count as the same folder.
        val receiptDirectory = sourceDirectory(source.media.relativePath) ?: return primary
        val photoDirectory = sourceDirectory(media.relativePath) ?: return primary
        if (receiptDirectory != photoDirectory) return primary
        // Reaching here overturns the refusal with a reason that marks the pairing as review-only.
        return Decision(true, "PHOTO_AMBIGUOUS_TRANSACTION_REVIEW_ONLY")
    }

    /**
     * Allows only sources that do not look like standalone receipts or
     * transaction documents.
     */
    fun receiptOnlyDecision(candidate: AssociationCandidateContext): Decision {
        return receiptOnlyDecision(candidate.media, candidate.analysis)
    }

    /**
     * Refusals run from plainest to broadest: media kind, stored candidate state, analysed
     * document type, then text and labels.
     */
    fun receiptOnlyDecision(
        media: MediaFileEntity,
        analysis: DocumentAnalysisEntity?,
    ): Decision {
        if (media.kind == MediaKind.RECEIPT) {
            return Decision(false, "RECEIPT_KIND")
        }
        if (media.candidateState == CandidateState.LIKELY_RECEIPT) {
            return Decision(false, "LIKELY_STANDALONE_RECEIPT")
        }
        if (analysis?.documentType in receiptLikeDocumentTypes) {
            return Decision(false, "STANDALONE_TRANSACTION_DOCUMENT")
        }
        // Labels are exact tokens as in decide; the receipt and document label sets share receipt,
        // receipt-layout and invoice, so those labels set both flags.
        val labels = (analysis?.localVisualLabels ?: "")
            .split('|', ',', ';')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()
        val ambiguousReceiptVisual = labels.any { it in receiptVisualLabels }
        val documentVisual = labels.any { it in documentLikeVisualLabels }
        val text = analysis?.extractedText.orEmpty()
        val accountingDocument = AccountingDocumentEvidenceAnalyzer.analyze(text)
        val transactionMarkers = transactionTerms.count { text.lowercase(Locale.ROOT).contains(it) }
        val hasStrongReceiptText = strongReceiptTerms.any { text.lowercase(Locale.ROOT).contains(it) }
        val money = Regex("").containsMatchIn(text)
        // A standalone transaction needs money together with at least two transaction terms,
        // strong receipt text, or a document-like label plus one term.
        val standaloneTransaction =
            (money && (
                transactionMarkers >= 2 ||
                    hasStrongReceiptText ||
                    (documentVisual && transactionMarkers >= 1)
            ))
        // Without receipt-shaped accounting evidence, money alongside transaction
        // markers, or receipt visuals, the source is treated as a non-receipt.
        val protectedAsNonReceipt =
            accountingDocument.semanticType != DocumentType.RECEIPT &&
                (!money || !accountingDocument.isAccountingDocument || transactionMarkers < 1) &&
                (!ambiguousReceiptVisual || !money || transactionMarkers < 1) &&
                !standaloneTransaction
        if (protectedAsNonReceipt) {
            return Decision(true, "NON_RECEIPT")
        }
        // A refusal reports RECEIPT_SHAPED_EVIDENCE when the analyzer typed the text as a receipt,
        // else POSSIBLE_TRANSACTION_DOCUMENT, the only refusal decideForReceipt may relax.
        return Decision(
            false,
            if (accountingDocument.semanticType == DocumentType.RECEIPT) {
                "RECEIPT_SHAPED_EVIDENCE"
            } else {
                "POSSIBLE_TRANSACTION_DOCUMENT"
            },
        )
    }

    /**
     * Classifies a screenshot as payment, order or trip evidence, or returns
     * null when it is none of them.
     */
    fun screenshotEvidenceRelation(analysis: DocumentAnalysisEntity?): String? {
        // Order matters: a screenshot that qualifies as both payment and order evidence is
        // reported as PAYMENT_EVIDENCE.
        return when {
            isPaymentEvidenceScreenshot(analysis) -> "PAYMENT_EVIDENCE"
            isOrderEvidenceScreenshot(analysis) -> "ORDER_EVIDENCE"
            isTripEvidenceScreenshot(analysis) -> "TRIP_EVIDENCE"
            else -> null
        }
    }

    fun isOrderEvidenceScreenshot(analysis: DocumentAnalysisEntity?): Boolean {
        if (analysis == null) return false
        val labels = analysis.localVisualLabels.lowercase(Locale.ROOT)
        // Semantic or vision labels decide first, so a labelled screenshot is accepted even when
        // its text matches EzLedgerScreenshotText, which vetoes only the text path.
        if (
            labels.contains("semantic:order_evidence") ||
            labels.contains("vision:order confirmation") ||
            labels.contains("vision:tracking label") ||
            labels.contains("vision:shipping confirmation")
        ) return true
        val text = analysis.extractedText.lowercase(Locale.ROOT)
        if (EzLedgerScreenshotText.matches(analysis.extractedText)) return false
        val markers = listOf(
            "order number", "order #", "order confirmation", "order confirmed",
            "your order", "tracking number", "track package", "shipment",
            "shipped", "delivery status", "", "",
            "", "", "", "",
        ).count(text::contains)
        // The ID pattern wants order, tracking or shipment, an optional no., number, # or id and
        // separator, then a token of at least six letters, digits or hyphens; "order #a12345"
        // matches, "order #a1234" does not.
        val hasUniqueExternalId = Regex(
            """(?i)\b(?:order|tracking|shipment)\s*(?:no\.?|number|#|id)?\s*[:#-]?\s*[a-z0-9][a-z0-9-]{5,}\b""",
        ).containsMatchIn(text)
        // Two markers suffice alone; a single marker needs the ID pattern as well.
        return markers >= 2 || (markers >= 1 && hasUniqueExternalId)
    }

    fun isTripEvidenceScreenshot(analysis: DocumentAnalysisEntity?): Boolean {
        if (analysis == null) return false
        val labels = analysis.localVisualLabels.lowercase(Locale.ROOT)
        if (
            labels.contains("semantic:trip_evidence") ||
            labels.contains("vision:trip evidence") ||
            labels.contains("vision:boarding pass") ||
            labels.contains("vision:rideshare trip")
        ) return true
        val text = analysis.extractedText.lowercase(Locale.ROOT)
        if (EzLedgerScreenshotText.matches(analysis.extractedText)) return false
        // "flight" is both a provider word and a trip marker, so text mentioning a flight meets
        // the provider rule by itself.
        val provider = listOf("uber", "lyft", "taxi", "rideshare", "airline", "flight", "boarding pass", "metra", "amtrak").any(text::contains)
        val tripMarkers = listOf(
            "trip", "ride", "pickup", "dropoff", "drop-off", "fare", "route",
            "boarding", "departure", "arrival", "flight", "",
            "", "", "", "", "", "",
        ).count(text::contains)
        return (provider && tripMarkers >= 1) || tripMarkers >= 3
    }

    fun isPaymentEvidenceScreenshot(analysis: DocumentAnalysisEntity?): Boolean {
        if (analysis == null) return false
        val labels = analysis.localVisualLabels.lowercase(Locale.ROOT)
        // Labels again short-circuit; on the text path "card ending in" also contains "card
        // ending" and so counts as two markers.
        if (
            labels.contains("semantic:payment_evidence") ||
            labels.contains("semantic:payment evidence") ||
            labels.contains("vision:bank notification") ||
            labels.contains("vision:payment confirmation")
        ) return true
        val text = analysis.extractedText.lowercase(Locale.ROOT)
        val money = Regex("").containsMatchIn(text)
        val paymentMarkers = listOf(
            "payment successful", "payment complete", "payment confirmation",
            "transaction approved", "card ending", "card ending in",
            "was charged", "you paid", "amount paid", "posted", "bank alert",
            "debit alert", "credit card alert", "", "", "", "",
        ).count(text::contains)
        // Here the EzLedgerScreenshotText veto is checked last, after money and markers, but it
        // still applies only to the text path.
        return money &&
            paymentMarkers >= 1 &&
            !EzLedgerScreenshotText.matches(analysis.extractedText)
    }

    /**
     * Only IMAGE media can qualify; the lowercased path must hold a screenshots or screenshot
     * folder segment, or the lowercased name must start with one of three screenshot spellings.
     */
    private fun looksLikeScreenshotSource(media: MediaFileEntity): Boolean {
        if (media.kind != MediaKind.IMAGE) return false
        val normalizedPath = media.relativePath.replace('\\', '/').lowercase(Locale.ROOT)
        val name = media.displayName.lowercase(Locale.ROOT)
        return normalizedPath.contains("/screenshots/") ||
            normalizedPath.startsWith("screenshots/") ||
            normalizedPath.contains("/screenshot/") ||
            name.startsWith("screenshot") ||
            name.startsWith("screen_shot") ||
            name.startsWith("screen-shot")
    }

    /**
     * Matched as whole tokens in decide to refuse interface captures of apps, chats, browsers or
     * the system.
     */
    private val uiShellVisualLabels = setOf(
        "ui-shell",
        "screen-capture",
        "app-ui",
        "chat-ui",
        "browser-ui",
        "system-ui",
    )

    private val receiptVisualLabels = setOf(
        "receipt",
        "receipt-layout",
        "paper-receipt",
        "cash-register-receipt",
        "payment-receipt",
        "pos-receipt",
        "invoice",
    )

    private val documentLikeVisualLabels = setOf(
        "document",
        "paper",
        "form",
        "barcode",
        "receipt-layout",
        "receipt",
        "invoice",
        "bill",
    )

    /**
     * Refused only in the non-screenshot lane of decide, after receiptOnlyDecision has passed.
     */
    private val standalonePaperSourceTypes = setOf(
        DocumentType.BANK_STATEMENT,
        DocumentType.CREDIT_CARD_STATEMENT,
        DocumentType.UTILITY_BILL,
    )

    private val receiptLikeDocumentTypes = setOf(
        DocumentType.RECEIPT,
        DocumentType.INVOICE,
    )

    /**
     * Each term is found by substring and counted at most once, so the text "credit card" alone
     * counts two terms, credit and card.
     */
    private val transactionTerms = listOf(
        "subtotal", "sub total", "sales tax", "grand total", "total sale", "sale total", "sales total", "order total",
        "total due", "amount due", "balance due", "charged", "payment",
        "debit", "credit", "visa", "mastercard", "cash", "card",
        "approved", "contactless", "tender", "change due",
        "transaction", "tranid", "",
        "", "", "", "", "", "",
        "", "",
    )

    private val strongReceiptTerms = listOf(
        "", "", "", "",
        "", "",
    )
}
