package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.util.WatermarkEvidenceParser

/**
 * The watermark stage's text rules: the time and place that a photo's overlay states (its "event"), read from the
 * page OCR before the spatial check confirms it, and how a confirmed event is completed and handed on.
 */
object WatermarkEvidenceRules {
    /** Confirmed watermarks of media captured this close to a photo may complete its event. */
    const val NEARBY_MATCH_WINDOW_MS = 30 * 60_000L

    /** Overlay text is looked for in this fraction of the image at its top and at its bottom. */
    private const val EDGE_BAND = 0.25

    /**
     * What one media's overlay states. [versionKey] is "<mediaId>:WATERMARK_BASE:<version>" (8 as read from the
     * text, 9 once spatially confirmed, 7 while pending association); [occurredAt] is 0 without a date.
     */
    data class Event(
        val mediaId: Long,
        val versionKey: String,
        val occurredAt: Long,
        val dateText: String,
        val timeText: String,
        val locationText: String,
        val rawText: String,
        val flags: List<String>
    )

    data class Parsed(val event: Event?)

    /**
     * The event of the first edge band (top, then bottom) whose lines hold a clock time with a date or weekday;
     * no event when neither band does.
     */
    fun parse(prepared: ReceiptOcrEngine.Result, mediaId: Long, preparedAt: Long): Parsed {
        val height = prepared.height.takeIf { it > 0 } ?: return Parsed(null)
        val bands = listOf(
            prepared.lines.filter { it.box.top <= height * EDGE_BAND },
            prepared.lines.filter { it.box.bottom >= height * (1 - EDGE_BAND) }
        )
        val band = bands.firstOrNull { lines ->
            WatermarkEvidenceParser.hasOverlayAnchorCandidate(lines.joinToString("\n") { it.text })
        } ?: return Parsed(null)
        val rawText = band.joinToString("\n") { it.text }
        val evidence = WatermarkEvidenceParser.parse(mediaId, rawText, prepared.engine, 0, preparedAt, EvidenceSource.SYSTEM)
            ?: return Parsed(null)
        return Parsed(
            Event(
                mediaId = mediaId,
                versionKey = "$mediaId:WATERMARK_BASE:8",
                occurredAt = WatermarkEvidenceParser.timestampMillis(
                    WatermarkEvidenceParser.Evidence(evidence.dateText, evidence.timeText, evidence.locationText, rawText),
                    ""
                ),
                dateText = evidence.dateText,
                timeText = evidence.timeText,
                locationText = evidence.locationText,
                rawText = rawText,
                flags = listOf("TEXT_OVERLAY_CANDIDATE")
            )
        )
    }

    /** Besides its overlay, the text holds a receipt's total: a receipt photographed with a watermark camera. */
    fun hasReceiptCandidate(recognized: ReceiptOcrEngine.Result, event: Event?): Boolean {
        val overlayLines = event?.rawText?.lines()?.toSet().orEmpty()
        return PaymentEvidenceRules.totalAmount(recognized.text.lines().filter { it !in overlayLines }) != null
    }

    /**
     * The confirmed base event, its missing date or place taken from the nearest confirmed watermark nearby
     * (flagged NEARBY_WATERMARK_COMPLETED); null without a base.
     */
    fun managedPrimaryEvent(base: Event?, nearbyWatermarks: List<WatermarkEvidenceEntity>): Event? {
        base ?: return null
        val nearest = nearbyWatermarks.firstOrNull() ?: return base
        if (base.dateText.isNotEmpty() && base.locationText.isNotEmpty()) return base
        val completed = WatermarkEvidenceParser.Evidence(
            dateText = base.dateText.ifEmpty { nearest.dateText },
            timeText = base.timeText,
            locationText = base.locationText.ifEmpty { nearest.locationText },
            rawText = base.rawText
        )
        return base.copy(
            occurredAt = WatermarkEvidenceParser.timestampMillis(completed, ""),
            dateText = completed.dateText,
            locationText = completed.locationText,
            flags = (base.flags + "NEARBY_WATERMARK_COMPLETED").distinct()
        )
    }

    /** The event as it waits for association with the receipts around its time: version 7, flagged PENDING_ASSOCIATION. */
    fun basePendingVariant(event: Event?): Event? = event?.copy(
        versionKey = "${event.mediaId}:WATERMARK_BASE:7",
        flags = (event.flags + "PENDING_ASSOCIATION").distinct()
    )

    /** A place is resolved when the media holds dated facts and its overlay names one. */
    fun shouldResolveLocation(facts: PipelineCoordinator.ReceiptFacts?, event: Event?): Boolean =
        facts != null && event != null && event.occurredAt > 0L && event.locationText.isNotBlank()
}
