/*
 * Links one receipt's source media to other media in two stages: nearby photos, screenshots and
 * documents, then accounting documents in a 31-day window. Both stages resolve a time anchor,
 * query and score candidates, and turn them into SUGGESTED rows. Both hand the rows to save, which
 * swaps out that stage's earlier local suggestions and then settles an owner for every persisted
 * media. runClaimedTasks drives a stage step over claimed tasks inside write fences and counts the
 * tasks that linked something.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.domain.association.AssociationAutoConfirmPolicy
import com.prinefen.ezledger.domain.association.AssociationCandidateContext
import com.prinefen.ezledger.domain.association.AssociationCandidateGate
import com.prinefen.ezledger.domain.association.AssociationLinkPreservationPolicy
import com.prinefen.ezledger.domain.association.AssociationOwnerCompetitionPolicy
import com.prinefen.ezledger.domain.association.AssociationSourceContext
import com.prinefen.ezledger.domain.association.AssociationTimeAnchorResolver
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * Links one receipt to the media around it. Every link it plans is a LOCAL_RULE suggestion whose
 * reason carries the evidence as key=value segments; a suggestion marked auto_eligible=1 becomes
 * CONFIRMED only when its receipt wins the owner competition for that media. Links the
 * preservation policy protects (made or confirmed by the user or AI) are never rewritten.
 */
internal class ReceiptAssociationLinker(
    private val db: AppDatabase,
    private val rules: EzLedgerRuleConfig.Association = EzLedgerRuleConfig.current().association,
) {
    /**
     * LINKED means at least one planned row was persisted. NOTHING covers a missing source and an
     * empty result. Only linkNearbyMedia returns WAIT, and runClaimedTasks then leaves the task
     * unfinished.
     */
    enum class Outcome { LINKED, NOTHING, WAIT }

    private val scoring = rules.scoring
    private val mediaDao = db.mediaDao()
    private val associationDao = db.associationDao()

    /** The association stage: photos, screenshots and documents taken around the receipt's time. */
    suspend fun linkNearbyMedia(sourceMediaId: Long): Outcome {
        // Null when the receipt is missing or marked NOT_RECEIPT, or when the source media is
        // missing or deleted.
        val source = source(sourceMediaId) ?: return Outcome.NOTHING
        // The window queries and every distance and day check below measure from this anchor.
        val center = AssociationTimeAnchorResolver.resolve(source)
        val window = rules.photoTimeWindowMs
        // Neighbours still waiting for foreground classification or OCR may yet turn out to be
        // receipts, so the receipt waits for them.
        if (AssociationTimeAnchorResolver.countDependencies(mediaDao, center, window, sourceMediaId, PRIORITY_FLOOR, CANDIDATE_LIMIT) > 0) {
            return Outcome.WAIT
        }
        // A blank group key falls back to a key for that one media, so ungrouped files never
        // collapse into each other. The final sort by distance from the anchor sets the order that
        // becomes the neighbour rank.
        val allowed = AssociationTimeAnchorResolver
            .findCandidates(mediaDao, center, window, sourceMediaId, source.receipt.id, CANDIDATE_LIMIT)
            .map { candidate(it) }
            .mapNotNull { candidate ->
                AssociationCandidateGate.decideForReceipt(candidate, source, center)
                    .takeIf { it.allowed }
                    ?.let { candidate to it.reason }
            }
            // One file of a duplicate group is linked: the last in this order, so a preferred copy
            // wins over a kept one.
            .sortedWith(compareBy(ThenByMediaId(ThenByDuplicateState(WatermarkLikelyDescending()))) { it.first })
            .associateBy { (candidate, _) -> candidate.duplicateGroupKey.ifBlank { "media:${candidate.media.id}" } }
            .values
            .sortedBy { (candidate, _) -> abs(capturedAt(candidate) - center) }
        // The rank counts every allowed candidate, including ones plan drops, so a dropped file
        // still holds its position and later files are not moved up.
        val planned = allowed.mapIndexedNotNull { index, (candidate, gateReason) ->
            plan(source, center, candidate, gateReason, neighborRank = index + 1)
        }
        return save(source.receipt.id, planned, relationScope = { it != ACCOUNTING_RELATION })
    }

    /**
     * The accounting-mapping stage: documents in a wider window that are accounting documents
     * and carry the receipt's own number, or its vendor and amount.
     */
    suspend fun linkAccountingDocuments(sourceMediaId: Long): Outcome {
        val source = source(sourceMediaId) ?: return Outcome.NOTHING
        val receipt = source.receipt
        val center = AssociationTimeAnchorResolver.resolve(source)
        // Images and videos are dropped, so only other media kinds in the 31-day window are read
        // as documents.
        val planned = AssociationTimeAnchorResolver
            .findCandidates(mediaDao, center, ACCOUNTING_WINDOW_MS, sourceMediaId, receipt.id, CANDIDATE_LIMIT)
            .filter { it.kind != MediaKind.IMAGE && it.kind != MediaKind.VIDEO }
            .mapNotNull { media ->
                val text = db.documentAnalysisDao().get(media.id)?.extractedText.orEmpty()
                val document = AccountingDocumentEvidenceAnalyzer.analyze(text)
                val fields = TransactionFields.match(receipt, text)
                // A vendor alone or an amount alone is not enough; the file needs an exact number,
                // or vendor and amount together.
                if (!document.isAccountingDocument || !(fields.uniqueId || fields.amountMerchant)) return@mapNotNull null
                // amountMerchant implies brand, so a vendor-and-amount match always earns both of
                // those scores. Adding a matched number earns all three, capped at 100.
                val score = (
                    (if (fields.uniqueId) scoring.uniqueIdentifierExactScore else 0) +
                        (if (fields.amountMerchant) scoring.amountMerchantScore else 0) +
                        (if (fields.brand) scoring.brandScore else 0)
                    ).coerceAtMost(100)
                val decision = AssociationAutoConfirmPolicy.decide(
                    AssociationAutoConfirmPolicy.Evidence(
                        score = score,
                        suggestedMinScore = scoring.suggestedMinScore,
                        requiredStrongLanes = scoring.autoConfirmMinIndependentStrongLanes,
                        gpsConflict = false,
                        unresolvedWatermarkRisk = false,
                        uniqueIdentifierExact = fields.uniqueId,
                        sameCaptureDay = false,
                        merchantLocationRequired = false,
                        merchantDistanceKnown = false,
                        nativeNoGpsPhysicalEvent = false,
                        verifiedPhysicalEvent = false,
                        visualContent = false,
                        transactionBridge = fields.brand || fields.amount,
                        exactTransactionField = true,
                    ),
                )
                // The trailing auto_eligible flag is the only part of the reason that settleOwner
                // reads when it decides to confirm.
                link(
                    receiptId = receipt.id,
                    mediaId = media.id,
                    score = score,
                    reason = "ACCOUNTING_${document.semanticType.name};unique_id=${fields.uniqueId.flag()};" +
                        "amount_merchant=${fields.amountMerchant.flag()};auto_eligible=${decision.autoConfirm.flag()}",
                    relationType = ACCOUNTING_RELATION,
                )
            }
        return save(receipt.id, planned, relationScope = { it == ACCOUNTING_RELATION })
    }

    /**
     * Returns null when the combined score is under the weak suggestion minimum, so no row is
     * planned.
     */
    private fun plan(
        source: AssociationSourceContext,
        center: Long,
        candidate: AssociationCandidateContext,
        gateReason: String,
        neighborRank: Int,
    ): FileAssociationEntity? {
        val capturedAt = capturedAt(candidate)
        // Integer division truncates, so a gap of 90 seconds counts as 1 minute.
        val deltaMinutes = abs(capturedAt - center) / 60_000L
        // Tiers are tried from tightest to widest and the first match wins; a gap beyond the
        // conditional tier adds nothing.
        val timeScore = when {
            deltaMinutes <= scoring.timeVeryStrongMinutes -> scoring.timeVeryStrongScore
            deltaMinutes <= scoring.timeStrongMinutes -> scoring.timeStrongScore
            deltaMinutes <= scoring.timeConditionalMinutes -> scoring.timeConditionalScore
            else -> 0
        }
        // Rank 4 and every later rank share one score.
        val rankScore = when (neighborRank) {
            1 -> scoring.neighborRank1Score
            2 -> scoring.neighborRank2Score
            3 -> scoring.neighborRank3Score
            else -> scoring.neighborRankLaterScore
        }
        val sourceMetadata = source.metadata
        val metadata = candidate.metadata
        // Both metadata rows must exist and the candidate's make and model must be non-blank, so
        // two files that both lack EXIF never count as the same device.
        val sameDevice = sourceMetadata != null && metadata != null &&
            metadata.exifMake.isNotBlank() && metadata.exifModel.isNotBlank() &&
            metadata.exifMake.equals(sourceMetadata.exifMake, ignoreCase = true) &&
            metadata.exifModel.equals(sourceMetadata.exifModel, ignoreCase = true)
        val sequence = fileSequenceNear(source.media.displayName, candidate.media.displayName)
        // Same device and file sequence are weak lanes, and together they add no more than the
        // lane cap.
        val weakContext = ((if (sameDevice) scoring.sameDeviceScore else 0) + (if (sequence) scoring.fileSequenceScore else 0))
            .coerceAtMost(scoring.weakContextLaneCap)
        // The candidate's text comes from its document analysis; with none, no transaction field
        // matches.
        val fields = TransactionFields.match(source.receipt, candidate.analysis?.extractedText.orEmpty())
        // A gate reason ending in _SCREENSHOT adds the visual score and, without that suffix,
        // becomes the relation type. Any other reason gives the type OTHER.
        val screenshotEvidence = gateReason.endsWith("_SCREENSHOT")
        // Clamped to 0..100 so the configured scores can never leave that range.
        val score = (
            timeScore + rankScore + weakContext +
                (if (screenshotEvidence) scoring.visualSemanticScore else 0) +
                (if (fields.uniqueId) scoring.uniqueIdentifierExactScore else 0) +
                (if (fields.brand) scoring.brandScore else 0) +
                (if (fields.amountMerchant) scoring.amountMerchantScore else 0)
            ).coerceIn(0, 100)
        if (score < scoring.weakSuggestedMinScore) return null
        // False when metadata is missing or the capture time came from any other source.
        val exifCaptured = metadata?.captureTimeSource.equals("EXIF_DATETIME_ORIGINAL", ignoreCase = true)
        // A verified physical event needs the same device, an EXIF capture time and the
        // very-strong time tier together. A file flagged as likely watermarked that has no
        // watermark evidence row counts as an unresolved risk.
        val decision = AssociationAutoConfirmPolicy.decide(
            AssociationAutoConfirmPolicy.Evidence(
                score = score,
                suggestedMinScore = scoring.suggestedMinScore,
                requiredStrongLanes = scoring.autoConfirmMinIndependentStrongLanes,
                gpsConflict = false,
                unresolvedWatermarkRisk = candidate.timestampWatermarkLikely && candidate.watermarkEvidence == null,
                uniqueIdentifierExact = fields.uniqueId,
                sameCaptureDay = sameLocalDay(capturedAt, center),
                merchantLocationRequired = false,
                merchantDistanceKnown = false,
                nativeNoGpsPhysicalEvent = false,
                verifiedPhysicalEvent = sameDevice && exifCaptured && timeScore == scoring.timeVeryStrongScore,
                visualContent = screenshotEvidence,
                transactionBridge = fields.brand || fields.amount,
                exactTransactionField = fields.uniqueId || fields.amountMerchant,
            ),
        )
        // The gate admits some files for review only; those are never confirmed automatically.
        val autoEligible = decision.autoConfirm && !gateReason.endsWith("REVIEW_ONLY")
        return link(
            receiptId = source.receipt.id,
            mediaId = candidate.media.id,
            score = score,
            reason = "$gateReason;delta_min=$deltaMinutes;neighbor_rank=$neighborRank;same_device=${sameDevice.flag()};" +
                "file_sequence=${sequence.flag()};unique_id=${fields.uniqueId.flag()};auto_eligible=${autoEligible.flag()}",
            relationType = if (screenshotEvidence) gateReason.removeSuffix("_SCREENSHOT") else "OTHER",
        )
    }

    /**
     * Every row starts as a LOCAL_RULE suggestion with both timestamps set to now; save may later
     * put back a stored id and creation time.
     */
    private fun link(receiptId: Long, mediaId: Long, score: Int, reason: String, relationType: String): FileAssociationEntity {
        val now = System.currentTimeMillis()
        return FileAssociationEntity(
            receiptId = receiptId,
            mediaId = mediaId,
            status = AssociationStatus.SUGGESTED,
            score = score,
            reason = reason,
            createdAt = now,
            updatedAt = now,
            relationType = relationType,
            createdBy = LOCAL_RULE,
        )
    }

    /**
     * Replaces this stage's own suggestions of the receipt with the planned ones (stored rows keep
     * their id and creation time), then settles the owner of each planned media.
     */
    private suspend fun save(
        receiptId: Long,
        planned: List<FileAssociationEntity>,
        relationScope: (String) -> Boolean,
    ): Outcome {
        val stored = associationDao.getForReceipt(receiptId).associateBy { it.mediaId }
        // Only local suggestions inside this stage's scope that were not planned again are
        // deleted. Confirmed rows, user rows and the other stage's rows stay.
        stored.values
            .filter { it.createdBy == LOCAL_RULE && it.status == AssociationStatus.SUGGESTED && relationScope(it.relationType) }
            .filter { link -> planned.none { it.mediaId == link.mediaId } }
            .forEach { associationDao.deleteOne(receiptId, it.mediaId) }
        // Reusing the stored id and createdAt makes a planned row update its existing row instead
        // of adding a second one for the same media.
        val rows = planned.map { link ->
            stored[link.mediaId]?.let { link.copy(id = it.id, createdAt = it.createdAt) } ?: link
        }
        // Owners are settled only for the pairs persistedPairs reports, and those pairs alone
        // decide LINKED or NOTHING.
        val persisted = persistedPairs(rows, db)
        persisted.forEach { (link, _) -> settleOwner(link.mediaId) }
        return if (persisted.isEmpty()) Outcome.NOTHING else Outcome.LINKED
    }

    /**
     * A protected confirmed link owns its media outright; otherwise the competition policy picks
     * the owner among the receipts that claim the media. The owner's auto-eligible suggestion is
     * confirmed, other machine confirmations are demoted, and weaker local suggestions dropped.
     */
    private suspend fun settleOwner(mediaId: Long) {
        val now = System.currentTimeMillis()
        // A user's removal (their own suggestion row) is no claim on the media.
        val claims = associationDao.ownershipLinksForMedia(mediaId)
            .filterNot { it.createdBy.equals(USER, ignoreCase = true) && it.status == AssociationStatus.SUGGESTED }
        // Search order: the first protected confirmed claim; otherwise the competition winner,
        // mapped back to the first claim of that receipt. When the policy picks no one, nothing is
        // changed.
        val owner = claims.firstOrNull { it.status == AssociationStatus.CONFIRMED && AssociationLinkPreservationPolicy.protected(it) }
            ?: AssociationOwnerCompetitionPolicy
                .choose(claims.map { AssociationOwnerCompetitionPolicy.Contender(it.receiptId, it.score, it.reason) })
                ?.let { winner -> claims.first { it.receiptId == winner.receiptId } }
            ?: return
        // Non-owner confirmations that the preservation policy does not protect are demoted to
        // suggestions.
        claims
            .filter { it.receiptId != owner.receiptId && it.status == AssociationStatus.CONFIRMED && !AssociationLinkPreservationPolicy.protected(it) }
            .forEach { associationDao.demoteMachineConfirmedToSuggested(it.id, now) }
        // The leading semicolon matches the flag as a whole segment. Both reason formats start
        // with another segment, so the flag is never first.
        if (owner.status == AssociationStatus.SUGGESTED && owner.createdBy == LOCAL_RULE && owner.reason.contains(";auto_eligible=1")) {
            associationDao.confirmSuggestedLocalOwner(owner.id, now)
        }
        // Runs last, after any demotion and confirmation, with the owner's receipt and score as
        // the bar.
        associationDao.deleteWeakerLocalSuggestionsForMedia(mediaId, owner.receiptId, owner.score)
    }

    private suspend fun source(sourceMediaId: Long): AssociationSourceContext? {
        val receipt = db.receiptDao().getBySourceMediaId(sourceMediaId)
            ?.takeIf { it.reviewState != ReviewState.NOT_RECEIPT } ?: return null
        val media = mediaDao.getById(sourceMediaId)?.takeIf { !it.isDeleted } ?: return null
        val watermark = db.watermarkEvidenceDao().get(sourceMediaId)
        return AssociationSourceContext(
            receipt = receipt,
            media = media,
            analysis = db.documentAnalysisDao().get(sourceMediaId),
            metadata = db.fileMetadataDao().get(sourceMediaId),
            fallbackWatermarkTime = watermark?.let {
                // The watermark's date and time are read in the app's configured time zone; a
                // result of zero or less becomes null.
                WatermarkEvidenceParser.timestampMillis(
                    WatermarkEvidenceParser.Evidence(
                        dateText = it.dateText,
                        timeText = it.timeText,
                        locationText = it.locationText,
                        rawText = it.rawText,
                    ),
                    I18n.localeSettings().timeZoneId,
                ).takeIf { time -> time > 0L }
            },
        )
    }

    /**
     * Without an image analysis row the candidate is unchecked for duplicates, unclassified, not
     * watermark-flagged and in no duplicate group.
     */
    private suspend fun candidate(media: MediaFileEntity): AssociationCandidateContext {
        val image = db.imageAnalysisDao().get(media.id)
        return AssociationCandidateContext(
            media = media,
            analysis = db.documentAnalysisDao().get(media.id),
            metadata = db.fileMetadataDao().get(media.id),
            duplicateState = image?.duplicateState ?: DuplicateState.NOT_CHECKED,
            watermarkEvidence = db.watermarkEvidenceDao().get(media.id),
            imageCategory = image?.imageCategory ?: ImageCategory.UNCLASSIFIED,
            timestampWatermarkLikely = image?.timestampWatermarkLikely ?: false,
            duplicateGroupKey = image?.duplicateGroupKey.orEmpty(),
        )
    }

    /** The receipt's number, vendor and amount as they may appear in another file's text. */
    private data class TransactionFields(val uniqueId: Boolean, val brand: Boolean, val amount: Boolean) {
        val amountMerchant get() = brand && amount

        companion object {
            fun match(receipt: ReceiptEntity, text: String): TransactionFields {
                // Lowercasing with the ROOT locale keeps matching the same whatever the device
                // locale is.
                val lower = text.lowercase(Locale.ROOT)
                if (lower.isBlank()) return TransactionFields(uniqueId = false, brand = false, amount = false)
                // Numbers shorter than 6 characters are ignored, so a short number cannot match by
                // chance; a missing invoice number trims to empty and fails that length check too.
                val uniqueId = listOf(receipt.receiptNumber, receipt.invoiceNumber.orEmpty())
                    .map { it.trim().lowercase(Locale.ROOT) }
                    .any { it.length >= 6 && lower.contains(it) }
                val vendor = receipt.vendor.trim().lowercase(Locale.ROOT)
                // The amount must appear as plain digits with a dot, for example 12345 minor units
                // as "123.45". Locale.US fixes the dot, and amounts of zero or less never match.
                val amount = receipt.amountMinor > 0 &&
                    lower.contains(String.format(Locale.US, "%d.%02d", receipt.amountMinor / 100, receipt.amountMinor % 100))
                // A vendor shorter than 3 characters never counts as a match.
                return TransactionFields(uniqueId, vendor.length >= 3 && lower.contains(vendor), amount)
            }
        }
    }

    companion object {
        const val LOCAL_RULE = "LOCAL_RULE"
        const val USER = "USER"
        const val ACCOUNTING_RELATION = "ACCOUNTING_DOCUMENT"
        private const val PRIORITY_FLOOR = 50
        /**
         * Each candidate or dependency query is bounded to at most 24 media.
         */
        private const val CANDIDATE_LIMIT = 24
        /**
         * 31 days in milliseconds, 2,678,400,000.
         */
        private const val ACCOUNTING_WINDOW_MS = 31L * 24 * 60 * 60 * 1000

        // The time the candidate queries order by: the first positive of EXIF, file and scan times.
        fun capturedAt(candidate: AssociationCandidateContext): Long =
            listOf(
                candidate.metadata?.exifTakenAt,
                candidate.metadata?.createdAt,
                candidate.metadata?.modifiedAt,
                candidate.media.sourceCreatedAt,
            ).firstOrNull { it != null && it > 0L } ?: candidate.media.discoveredAt

        // Camera and screenshot names end in a counter; files a few shots apart are a sequence.
        private fun fileSequenceNear(first: String, second: String): Boolean {
            // Lazy prefix, then the last run of digits, then an optional extension. "IMG_0012.jpg"
            // splits into "IMG_" and "0012".
            val pattern = Regex("""^(.*?)(\d+)(?:\.\w+)?$""")
            val a = pattern.find(first.trim()) ?: return false
            val b = pattern.find(second.trim()) ?: return false
            if (!a.groupValues[1].equals(b.groupValues[1], ignoreCase = true)) return false
            // A digit run too long for a Long makes the pair no sequence.
            val distance = (a.groupValues[2].toLongOrNull() ?: return false) - (b.groupValues[2].toLongOrNull() ?: return false)
            // The same counter gives 0 and is excluded; "IMG_0012" and "img_0030" are 18 apart, so
            // they match.
            return abs(distance) in 1..20
        }

        /**
         * Calendar.getInstance uses the JVM default time zone, not the configured zone used for
         * watermark times.
         */
        private fun sameLocalDay(first: Long, second: Long): Boolean {
            val a = Calendar.getInstance().apply { timeInMillis = first }
            val b = Calendar.getInstance().apply { timeInMillis = second }
            return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        }

        private fun Boolean.flag() = if (this) "1" else "0"
    }
}

/**
 * Claims tasks of the type batch after batch and runs each in its own write fence. A task is done
 * unless the step asks it to wait; a waiting task goes back to pending and is not taken again in
 * this run. Returns how many tasks linked something.
 */
internal suspend fun runClaimedTasks(
    db: AppDatabase,
    type: TaskType,
    step: suspend (ProcessingTaskEntity) -> ReceiptAssociationLinker.Outcome,
): Int {
    val taskDao = db.processingTaskDao()
    // Holds every task id handled in this run, so a task claimed a second time, such as one left
    // waiting, is released and not stepped again.
    val seen = HashSet<Long>()
    var linked = 0
    while (true) {
        // Batches of up to 8 tasks, each leased for two minutes.
        val tasks = taskDao.claim(type = type, limit = 8, leaseDurationMs = 120_000L)
        val fresh = tasks.filter { seen.add(it.id) }
        tasks.filterNot { it in fresh }.forEach { taskDao.releaseLease(it.id, it.leaseToken, System.currentTimeMillis()) }
        // The loop ends once a claim returns no task that is new to this run.
        if (fresh.isEmpty()) return linked
        fresh.forEach { task ->
            TaskWriteFence.run(database = db, task = task) {
                val outcome = step(task)
                // Leaving the fence block here skips markDone, and a waiting task does not raise
                // the linked count.
                if (outcome == ReceiptAssociationLinker.Outcome.WAIT) return@run
                // Only LINKED counts; NOTHING still marks the task done.
                if (outcome == ReceiptAssociationLinker.Outcome.LINKED) linked += 1
                taskDao.markDone(task.id)
            }
        }
    }
}
