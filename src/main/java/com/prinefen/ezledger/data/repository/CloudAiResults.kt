/*
 * Turns the cloud document AI's results for one media file into local database changes, and gives
 * the AI the user's locks and a receipt's fields in its own terms. applyCloudAiResult reads the
 * stored media, analysis and receipt once, merges the user's locks into the plan's locked
 * sections, then runs in order: the queue move, classification and manual-review flag, receipt
 * insert or field updates, link actions and the journal hint. Each step records what it applied
 * into the returned CloudApplyOutcome. applyJevWatermarkReview separately writes watermark
 * evidence from the decision layer's labels. Dates go both ways through appZone, so the AI's text
 * and the stored milliseconds share one zone.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.CloudApplyOutcome
import com.prinefen.ezledger.auth.CloudAssociationActionResult
import com.prinefen.ezledger.auth.CloudConfirmedAssociation
import com.prinefen.ezledger.auth.CloudDocumentAnalysis
import com.prinefen.ezledger.auth.CloudJevDecisionLayer
import com.prinefen.ezledger.auth.CloudReceiptFields
import com.prinefen.ezledger.auth.CloudUserLocks
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.DocumentContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.domain.association.AssociationLinkPreservationPolicy
import com.prinefen.ezledger.util.parseAmountInputMinor
import com.prinefen.ezledger.work.Classifier
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * ZoneId.of throws on an unknown or malformed zone id; runCatching turns that into the device's
 * default zone.
 */
private fun appZone(): ZoneId = runCatching { ZoneId.of(I18n.localeSettings().timeZoneId) }.getOrDefault(ZoneId.systemDefault())

/**
 * A receipt in either state counts as closed by the user, so cloudUserLocks locks its fields
 * against AI updates.
 */
private val USER_CLOSED_STATES = setOf(ReviewState.CONFIRMED, ReviewState.COMPLETED)
/**
 * Captures hour and minute after a T or a space, e.g. "2024-05-17 15:02" gives 15 and 02.
 */
private val CLOUD_TIME = Regex("[T ](\\d{1,2}):(\\d{2})")
/**
 * Minimum confidence a watermark label needs (compared with >=) before applyJevWatermarkReview
 * uses it.
 */
private const val JEV_MIN_CONFIDENCE = 70
// The journals a hint may name (JournalKind's values), and how a hint updates a context the user did not set.
private val JOURNAL_TYPES = setOf("FAMILY", "BUSINESS")
/**
 * NULLIF turns an empty hint event name into NULL, so COALESCE keeps the stored activityContent;
 * the WHERE clause leaves a row whose source is USER unchanged.
 */
private const val JOURNAL_HINT_UPDATE = "journalType = excluded.journalType, " +
    "activityContent = COALESCE(NULLIF(excluded.activityContent, ''), activityContent), updatedAt = excluded.updatedAt WHERE source != 'USER'"

/** The uid the document AI knows a media file by. */
internal fun MediaFileEntity.cloudUid(): String = fileUid.ifBlank { identityHash }

/**
 * What the user fixed by hand, which the cloud AI may read but not change: the type of a file the
 * user classified or corrected, the fields of a receipt the user confirmed or locked, a
 * classification the user made, and the links of a corrected record.
 */
internal fun cloudUserLocks(media: MediaFileEntity, analysis: DocumentAnalysisEntity?, receipt: ReceiptEntity?): CloudUserLocks {
    // A missing analysis counts as not corrected.
    val corrected = analysis?.userCorrected == true
    // Any set bit in the lock mask locks the type and the fields.
    val locked = (analysis?.userAiLockMask ?: 0L) != 0L
    // A correction by the user locks all four sections; links are locked only by a correction.
    return CloudUserLocks(
        type = corrected || locked || media.manualKindOverride,
        fields = corrected || locked || receipt?.reviewState in USER_CLOSED_STATES,
        classification = corrected || analysis?.classificationSource == ClassificationSource.USER,
        association = corrected,
    )
}

/** A receipt's fields as the document AI names them; the date in the app's zone, its time when it has one. */
internal fun cloudReceiptFields(receipt: ReceiptEntity): CloudReceiptFields {
    // A receiptDate of zero or less means the receipt has no date and is sent as an empty string.
    val date = if (receipt.receiptDate > 0L) {
        val local = Instant.ofEpochMilli(receipt.receiptDate).atZone(appZone()).toLocalDateTime()
        // A time of exactly midnight is sent as a date only: 2024-05-17 00:00 gives "2024-05-17",
        // 15:02 gives "2024-05-17 15:02".
        local.format(DateTimeFormatter.ofPattern(if (local.toLocalTime() == LocalTime.MIDNIGHT) "yyyy-MM-dd" else "yyyy-MM-dd HH:mm"))
    } else {
        ""
    }
    // Minor units become decimals, e.g. 1234 gives 12.34; a missing tax or subtotal is sent as
    // 0.0.
    return CloudReceiptFields(
        receiptDate = date,
        vendor = receipt.vendor,
        amount = receipt.amountMinor / 100.0,
        currency = receipt.currency,
        tax = (receipt.taxMinor ?: 0L) / 100.0,
        subtotal = (receipt.subtotalMinor ?: 0L) / 100.0,
        paymentMethod = receipt.paymentMethod.orEmpty(),
        cardLast4 = receipt.cardLast4.orEmpty(),
        invoiceNumber = receipt.invoiceNumber.orEmpty(),
        subject = receipt.subject,
    )
}

// "2024-05-17" or "2024-05-17 15:02" (also with a T) in the app's zone; 0 when it is no date.
private fun cloudDateMillis(text: String): Long = runCatching {
    // Trimming first keeps the date in the first ten characters.
    val value = text.trim()
    // Searching from index 10 skips the date part; no time gives midnight, and an out-of-range
    // hour makes LocalTime.of throw, which yields 0.
    val time = CLOUD_TIME.find(value, 10)?.let { LocalTime.of(it.groupValues[1].toInt(), it.groupValues[2].toInt()) } ?: LocalTime.MIDNIGHT
    // "2024-05-17T15:02" parses as 17 May 2024 at 15:02 in the app's zone; any parse failure ends
    // in getOrDefault(0L).
    LocalDate.parse(value.take(10)).atTime(time).atZone(appZone()).toInstant().toEpochMilli()
}.getOrDefault(0L)

/**
 * A null here makes withCloudField return null, which applyCloudAiResult records as
 * field_not_applied.
 */
private fun minor(value: String): Long? = parseAmountInputMinor(value)

// The receipt_fields a receipt row holds (it keeps no merchant address).
private val RECEIPT_COLUMNS = setOf(
    "receipt_date", "vendor", "amount", "currency", "tax", "subtotal", "payment_method", "card_last4", "invoice_number", "subject",
)

/** The receipt with one of RECEIPT_COLUMNS set from the AI's text; null for a value it cannot read. */
private fun ReceiptEntity.withCloudField(field: String, value: String): ReceiptEntity? = when (field) {
    "receipt_date" -> cloudDateMillis(value).takeIf { it > 0L }?.let { copy(receiptDate = it) }
    "vendor" -> copy(vendor = value)
    "amount" -> minor(value)?.let { copy(amountMinor = it) }
    "currency" -> copy(currency = value.uppercase())
    "tax" -> minor(value)?.let { copy(taxMinor = it) }
    "subtotal" -> minor(value)?.let { copy(subtotalMinor = it) }
    "payment_method" -> copy(paymentMethod = value)
    "card_last4" -> copy(cardLast4 = value)
    "invoice_number" -> copy(invoiceNumber = value)
    "subject" -> copy(subject = value)
    else -> null
}

/**
 * Carries out the server's action plan for one analysed media under the caller's task fence:
 * moves the file to the receipt queue, sets its classification and manual review, creates its
 * receipt or writes the field updates marked to apply, attaches or detaches the links the plan
 * names, and places the file in the journal its hint names. Nothing is applied below the plan's
 * minimum confidences, nothing in a locked section (the plan's or the user's own locks), and no
 * link or journal place the user made or confirmed is touched. Returns what was applied, for the
 * acknowledgement; the task itself is left to the caller.
 */
suspend fun EzLedgerRepository.applyCloudAiResult(mediaId: Long, analysis: CloudDocumentAnalysis): CloudApplyOutcome {
    val plan = analysis.appActionPlan
    // A missing media row throws IllegalStateException, before anything is written.
    val media = checkNotNull(mediaDao.getById(mediaId)) { "media $mediaId missing" }
    // Without a stored analysis a fresh entity is used, so the upsert below creates the row.
    val stored = documentAnalysisDao.get(mediaId) ?: DocumentAnalysisEntity(mediaId = mediaId)
    // Read before any change; it decides the locks and whether the receipt step inserts or
    // updates.
    val receipt = receiptDao.getBySourceMediaId(mediaId)
    val locks = cloudUserLocks(media, stored, receipt)
    // The merged list is both checked by every step and reported back in the outcome.
    val lockedSections = (plan.lockedSections + listOfNotNull(
        "type".takeIf { locks.type },
        "fields".takeIf { locks.fields },
        "classification".takeIf { locks.classification },
        "association".takeIf { locks.association },
    )).distinct()
    // One gate for the queue move, classification, manual clear, receipt step and journal hint;
    // links use the plan's association threshold instead.
    val confident = analysis.confidence >= plan.minimumApplyConfidence
    // One timestamp for every write of this result.
    val now = System.currentTimeMillis()
    // Only failed field updates add errors, and any error turns the status to PARTIAL.
    val errors = mutableListOf<String>()

    val moved = confident && "type" !in lockedSections && plan.queueAction == "MOVE_TO_RECEIPT"
    // The confidence is passed both scaled and raw, e.g. 85 gives 0.85f and 85.
    if (moved) mediaDao.markCloudReceipt(mediaId, analysis.confidence / 100f, analysis.confidence)

    val classification = plan.classificationPlan
    val classify = confident && "classification" !in lockedSections
    // Matched case-insensitively by upper-casing the AI's name; an unknown name gives null and
    // keeps the stored type.
    val documentType = DocumentType.entries.firstOrNull { it.name == classification.documentType.uppercase() }
    // KEEP does not need confidence but is refused once the user corrected or someone resolved the
    // review; CLEAR needs confidence, a pending flag and no user correction. With NONE,
    // needsManual stays as stored.
    val manualAction = when {
        plan.manualAction == "KEEP" && !stored.userCorrected && stored.manualReviewResolvedBy.isEmpty() -> "KEEP"
        plan.manualAction == "CLEAR" && confident && stored.needsManual && !stored.userCorrected -> "CLEAR"
        else -> "NONE"
    }
    // The upsert runs on every call, so the cloud confidence and updatedAt are recorded even below
    // the threshold.
    documentAnalysisDao.upsert(
        stored.copy(
            documentType = documentType?.takeIf { classify } ?: stored.documentType,
            contentType = if (classify && analysis.isReceipt) DocumentContentType.RECEIPT else stored.contentType,
            classificationSource = if (classify) ClassificationSource.CLOUD_AI else stored.classificationSource,
            userCategoryCode = if (classify) classification.userCategory else stored.userCategoryCode,
            businessCategoryCode = if (classify) classification.businessCategoryCode else stored.businessCategoryCode,
            primaryAccountingCategory = if (classify) classification.canonicalAccount else stored.primaryAccountingCategory,
            cloudConfidence = analysis.confidence,
            needsManual = when (manualAction) { "KEEP" -> true; "CLEAR" -> false; else -> stored.needsManual },
            manualReviewResolvedBy = if (manualAction == "CLEAR") "AI" else stored.manualReviewResolvedBy,
            updatedAt = now,
        )
    )
    // A money type needs an applied classification with a known document type that Classifier
    // maps, with the media kind, to one of MONEY_TYPES.
    val moneyType = classify && documentType != null && Classifier.materialTypeOf(media.kind, documentType, false) in Classifier.MONEY_TYPES
    if (moved || moneyType) mediaDao.enterMonetaryQueue(mediaId, now)
    // Reported with the AI's raw strings; quickbooks_account is reported but is not among the
    // fields stored above.
    val classificationApplied: Map<String, Any?> = if (!classify) emptyMap() else mapOf(
        "document_type" to classification.documentType,
        "user_category" to classification.userCategory,
        "business_category_code" to classification.businessCategoryCode,
        "canonical_account" to classification.canonicalAccount,
        "quickbooks_account" to classification.quickBooksAccount,
    )

    // A linked map keeps the order fields were applied, which becomes fieldChangesApplied.
    val fieldValues = linkedMapOf<String, Any?>()
    if (confident && plan.receiptAction == "UPSERT") {
        // A new receipt is built from the AI's full receipt fields, not from the plan's field
        // updates.
        if (receipt == null) {
            val fields = analysis.receiptFields
            // An unreadable date falls back to the media's sourceCreatedAt; amounts round to minor
            // units (12.345 gives 1235); zero tax or subtotal and empty strings are stored as
            // null.
            receiptDao.insert(
                ReceiptEntity(
                    sourceMediaId = mediaId,
                    receiptDate = cloudDateMillis(fields.receiptDate).takeIf { it > 0L } ?: media.sourceCreatedAt,
                    vendor = fields.vendor,
                    amountMinor = Math.round(fields.amount * 100),
                    currency = fields.currency.uppercase(),
                    subject = fields.subject,
                    ocrText = stored.extractedText,
                    taxMinor = Math.round(fields.tax * 100).takeIf { it > 0L },
                    subtotalMinor = Math.round(fields.subtotal * 100).takeIf { it > 0L },
                    paymentMethod = fields.paymentMethod.ifEmpty { null },
                    cardLast4 = fields.cardLast4.ifEmpty { null },
                    invoiceNumber = fields.invoiceNumber.ifEmpty { null },
                    createdAt = now,
                    updatedAt = now,
                )
            )
            // The new receipt puts the file into the monetary queue.
            mediaDao.enterMonetaryQueue(mediaId, now)
            // Only non-empty and non-zero values are reported, so a zero tax is left out.
            mapOf(
                "receipt_date" to fields.receiptDate, "vendor" to fields.vendor, "amount" to fields.amount, "currency" to fields.currency,
                "tax" to fields.tax, "subtotal" to fields.subtotal, "payment_method" to fields.paymentMethod, "card_last4" to fields.cardLast4,
                "invoice_number" to fields.invoiceNumber, "subject" to fields.subject,
            ).filterValues { it != "" && it != 0.0 }.let(fieldValues::putAll)
        } else if ("fields" !in lockedSections && receipt.reviewState != ReviewState.NOT_RECEIPT) {
            // Updates apply in plan order onto the running copy, so a later update of the same
            // field overrides an earlier one.
            var updated: ReceiptEntity = receipt
            plan.fieldUpdates.filter { it.apply && it.field in RECEIPT_COLUMNS }.forEach { update ->
                val next = updated.withCloudField(update.field, update.after)
                // An unreadable value is skipped and recorded; the remaining updates still apply.
                if (next == null) {
                    errors += "field_not_applied:${update.field}"
                } else {
                    updated = next
                    fieldValues[update.field] = update.after
                }
            }
            // The row is written only when at least one field changed.
            if (fieldValues.isNotEmpty()) receiptDao.update(updated.copy(updatedAt = now))
        }
    }

    // Read again because the receipt may have just been inserted; a receipt marked NOT_RECEIPT
    // still gives its id here.
    val receiptId = receiptDao.getBySourceMediaId(mediaId)?.id
    val attached = mutableListOf<Long>()
    val detached = mutableListOf<Long>()
    // Statuses are checked in order: no receipt, locked, unknown or self media, below confidence.
    // Only ATTACH and DETACH write anything, and neither depends on the overall confidence.
    val results = plan.associationActions.map { action ->
        val status = when {
            receiptId == null -> "NO_RECEIPT"
            "association" in lockedSections -> "LOCKED"
            // A link from the media to itself, or to a media row that does not exist, is rejected.
            action.mediaId == mediaId || mediaDao.getById(action.mediaId) == null -> "UNKNOWN_MEDIA"
            action.confidence < plan.minimumAssociationConfidence -> "BELOW_CONFIDENCE"
            else -> {
                val existing = associationDao.getOne(receiptId, action.mediaId)
                // A link the policy protects is neither replaced nor deleted.
                val protected = AssociationLinkPreservationPolicy.protected(existing)
                when (action.action) {
                    "ATTACH" -> if (protected) "PROTECTED" else {
                        // Reusing the existing id and createdAt updates the link in place; a
                        // non-empty createdBy is kept, and confirmedBy becomes AI.
                        associationDao.upsertAll(listOf(FileAssociationEntity(
                            id = existing?.id ?: 0L, receiptId = receiptId, mediaId = action.mediaId, status = AssociationStatus.CONFIRMED,
                            score = action.confidence, reason = action.reason, createdAt = existing?.createdAt ?: now, updatedAt = now,
                            relationType = action.relationType, confirmedBy = "AI", createdBy = existing?.createdBy?.ifEmpty { null } ?: "AI",
                            aiReviewStatus = "ATTACHED",
                        )))
                        attached += action.mediaId
                        "ATTACHED"
                    }
                    "DETACH" -> when {
                        protected -> "PROTECTED"
                        // No link to detach: reported without a write.
                        existing == null -> "ABSENT"
                        else -> {
                            associationDao.deleteOneMachineOwned(receiptId, action.mediaId)
                            detached += action.mediaId
                            "DETACHED"
                        }
                    }
                    "KEEP" -> if (existing == null) "ABSENT" else "KEPT"
                    else -> "SKIPPED"
                }
            }
        }
        // Each result echoes the action's media id and action with the status chosen above.
        CloudAssociationActionResult(action.mediaId, action.action, status, action.reason)
    }
    // Taken after the actions: every confirmed link of the receipt with its target's uid and kind,
    // dropping links whose media row is gone; empty without a receipt.
    val confirmed = receiptId?.let { id ->
        associationDao.getForReceipt(id).filter { it.status == AssociationStatus.CONFIRMED }.mapNotNull { link ->
            mediaDao.getById(link.mediaId)?.let { CloudConfirmedAssociation(it.id, it.cloudUid(), it.kind.name) }
        }
    }.orEmpty()

    // The journal hint places the file, through its receipt where it has one, in the journal it
    // names; a place the user chose stays.
    val hint = analysis.journalHint
    // The hint's own confidence must also reach the apply threshold, and its journal must be one
    // of JOURNAL_TYPES.
    if (confident && hint.journalType in JOURNAL_TYPES && hint.confidence >= plan.minimumApplyConfidence) {
        // The context is kept on the receipt when there is one, otherwise on the media; the four
        // bind values fill the four placeholders in order.
        database.openHelper.writableDatabase.execSQL(
            if (receiptId != null) {
                "INSERT INTO receipt_link_context (receiptId, activityContent, journalType, confirmedDate, source, updatedAt) VALUES (?, ?, ?, 0, 'AI', ?) " +
                    "ON CONFLICT(receiptId) DO UPDATE SET $JOURNAL_HINT_UPDATE"
            } else {
                "INSERT INTO media_link_context (mediaId, activityContent, journalType, confirmedDate, relationType, source, updatedAt) VALUES (?, ?, ?, 0, '', 'AI', ?) " +
                    "ON CONFLICT(mediaId) DO UPDATE SET $JOURNAL_HINT_UPDATE"
            },
            arrayOf<Any>(receiptId ?: mediaId, hint.eventName, hint.journalType, now),
        )
    }

    // receiptAction reports UPSERT only when some field value was written or inserted, whatever
    // the plan asked.
    return CloudApplyOutcome(
        schemaVersion = plan.schemaVersion,
        requestUid = analysis.requestUid,
        mediaUid = media.cloudUid(),
        relationNumber = plan.relationNumber.ifEmpty { analysis.relationNumber },
        status = when {
            // Even below confidence, a manual KEEP and link actions may already have been applied.
            !confident -> "BELOW_CONFIDENCE"
            // Only field-update failures produce PARTIAL.
            errors.isNotEmpty() -> "PARTIAL"
            else -> "APPLIED"
        },
        queueAction = if (moved) plan.queueAction else "KEEP_CURRENT",
        receiptAction = if (fieldValues.isNotEmpty()) "UPSERT" else "NONE",
        manualAction = manualAction,
        fieldChangesApplied = fieldValues.keys.toList(),
        fieldValuesApplied = fieldValues,
        associationIdsAttached = attached,
        associationIdsDetached = detached,
        classificationApplied = classificationApplied,
        lockedSections = lockedSections,
        receiptMediaUid = if (receiptId != null) media.cloudUid() else "",
        confirmedAssociations = confirmed,
        associationActionResults = results,
        errors = errors,
    )
}

/**
 * The decision layer's watermark labels (DATE, TIME, LOCATION, each at JEV_MIN_CONFIDENCE or
 * more) become the media's watermark evidence, source CLOUD_AI, unless the user's or the
 * on-device spatial reading stands; a dated one marks the image as carrying a timestamp watermark.
 */
suspend fun EzLedgerRepository.applyJevWatermarkReview(mediaId: Long, decision: CloudJevDecisionLayer) {
    // Blank values and labels below the threshold are dropped before any kind is chosen.
    val labels = decision.watermarkLabels.filter { it.confidence >= JEV_MIN_CONFIDENCE && it.value.isNotBlank() }
    // The first remaining label of each kind wins.
    fun value(kind: String) = labels.firstOrNull { it.classification == kind }?.value?.trim().orEmpty()
    val date = value("DATE")
    val time = value("TIME")
    val location = value("LOCATION")
    // With no usable label nothing is written.
    if (date.isEmpty() && time.isEmpty() && location.isEmpty()) return
    val stored = watermarkEvidenceDao.get(mediaId)
    // Evidence from the user or the on-device spatial reading stays; any other stored evidence is
    // replaced.
    if (stored != null && stored.source in setOf(EvidenceSource.USER.name, EvidenceSource.LOCAL_SPATIAL_OCR.name)) return
    val now = System.currentTimeMillis()
    // At least one label remains here, so maxOf cannot fail; the text joins the present parts with
    // spaces, and the stored rawText is carried over.
    watermarkEvidenceDao.upsert(
        WatermarkEvidenceEntity(
            mediaId = mediaId,
            source = EvidenceSource.CLOUD_AI.name,
            engine = decision.model,
            confidence = labels.maxOf { it.confidence },
            text = listOf(date, time, location).filter { it.isNotEmpty() }.joinToString(" "),
            dateText = date,
            timeText = time,
            locationText = location,
            rawText = stored?.rawText.orEmpty(),
            updatedAt = now,
        )
    )
    // A location alone does not mark a timestamp watermark.
    if (date.isNotEmpty() || time.isNotEmpty()) {
        // Creates the image analysis row when none exists yet.
        imageAnalysisDao.upsert((imageAnalysisDao.get(mediaId) ?: ImageAnalysisEntity(mediaId = mediaId)).copy(timestampWatermarkLikely = true, updatedAt = now))
    }
}
