/*
 * Checks four groups of rules against hand-built OCR results. The first group is where a photo's
 * watermark event comes from and when a text counts as a receipt candidate. The second is how a
 * time-only event is completed from a neighbouring watermark row and handed on. The third is how a
 * raw watermark text is split into date, time and place, and the fourth is which payment evidence
 * is read and then stored. The media under test is id 7 throughout, so its version keys and facts
 * line up.
 */
package com.prinefen.ezledger.work

import android.graphics.Rect
import com.prinefen.ezledger.core.model.EvidenceSource
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.dao.PaymentFactsDao
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.domain.ai.OcrLine
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs on the JVM through Robolectric with the plain Application class, so the app's own
 * Application start-up is not part of these checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatermarkEvidenceRulesTest {
    /**
     * Gives epoch millis for a wall time in the default time zone; month is 1-based and shifted
     * for Calendar, and clear() zeroes seconds and millis so equal times compare equal, e.g.
     * local(2024, 5, 17, 14, 32) is 14:32:00.000 on 17 May.
     */
    private fun local(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute) }.timeInMillis

    /** OCR of a 1000 px high image: each text at the given top, 40 px high. */
    private fun recognized(vararg lines: Pair<Int, String>) = ReceiptOcrEngine.Result(
        text = lines.joinToString("\n") { it.second }, engine = "test", engineTexts = emptyMap(), actualSteps = emptyList(),
        decisions = emptyList(), flags = emptyList(),
        lines = lines.map { (top, text) -> OcrLine(text, Rect(20, top, 600, top + 40), 90) }, width = 800, height = 1000
    )

    /**
     * Its sourceCreatedAt is a day after the dates in the texts below, so an expected 17 May shows
     * a time was read from the text, not taken from the file.
     */
    private val media = MediaFileEntity(id = 7, identityHash = "h", uri = "file:///x.png", displayName = "x.png", mimeType = "image/png",
        kind = MediaKind.IMAGE, sourceCreatedAt = local(2024, 5, 18, 9, 0))

    @Test
    fun overlayEventComesFromAnEdgeBandOnly() {
        // Tops 940 and 900 with 40 px boxes put both lines in the bottom 100 px of the 1000 px
        // image.
        val photo = recognized(940 to "2024-05-17 14:32 Friday", 900 to "Shanghai Xuhui")
        val event = WatermarkEvidenceRules.parse(photo, mediaId = 7, preparedAt = 1L).event!!
        // The full event's key ends in 8; compare the pending variant below, which ends in 7.
        assertEquals("7:WATERMARK_BASE:8", event.versionKey)
        assertEquals(local(2024, 5, 17, 14, 32), event.occurredAt)
        // The place comes from the line above the dated one, still inside the edge band.
        assertEquals("Shanghai Xuhui", event.locationText)
        // Without an amount line the watermarked photo is no receipt candidate.
        assertFalse(WatermarkEvidenceRules.hasReceiptCandidate(photo, event))
        // A receipt's dated line in the middle of the page is no overlay, and its total makes it a receipt candidate.
        val receipt = recognized(100 to "CORNER GROCERY", 450 to "Date: 2024-05-17 14:32", 550 to "Milk 3.25", 650 to "TOTAL 5.75")
        // The dated line sits at 450 px, mid-page, so no overlay event is expected.
        val none = WatermarkEvidenceRules.parse(receipt, mediaId = 7, preparedAt = 1L).event
        assertNull(none)
        // A null event is accepted, and the TOTAL line alone makes the candidate.
        assertTrue(WatermarkEvidenceRules.hasReceiptCandidate(receipt, none))
    }

    @Test
    fun confirmedEventIsCompletedFromNearbyWatermarksAndHandedOn() {
        // A top-edge line (20 px) with a time and weekday but no date still yields an event, with
        // occurredAt left at 0.
        val timeOnly = WatermarkEvidenceRules.parse(recognized(20 to "14:32 星期五"), mediaId = 7, preparedAt = 1L).event!!
        assertEquals(0L, timeOnly.occurredAt)
        // A row from another media (id 8) supplies the missing date and place.
        val nearby = WatermarkEvidenceEntity(mediaId = 8, source = "LOCAL_SPATIAL_OCR", dateText = "2024-05-17", locationText = "上海市徐汇区")
        val managed = WatermarkEvidenceRules.managedPrimaryEvent(timeOnly, listOf(nearby))!!
        // The neighbour's date joined with the event's own time gives 14:32 on 17 May.
        assertEquals(local(2024, 5, 17, 14, 32), managed.occurredAt)
        assertEquals("上海市徐汇区", managed.locationText)
        assertTrue("NEARBY_WATERMARK_COMPLETED" in managed.flags)
        // Neighbours alone never create a primary event.
        assertNull(WatermarkEvidenceRules.managedPrimaryEvent(null, listOf(nearby)))
        val pending = WatermarkEvidenceRules.basePendingVariant(managed)!!
        assertEquals("7:WATERMARK_BASE:7", pending.versionKey)
        // Facts built from the managed event's own time, place and version key.
        val facts = PipelineCoordinator.ReceiptFacts(7, managed.occurredAt, managed.locationText, managed.versionKey)
        assertTrue(WatermarkEvidenceRules.shouldResolveLocation(facts, managed))
        assertFalse(WatermarkEvidenceRules.shouldResolveLocation(null, managed))
        // False both without facts and for the uncompleted time-only event the facts were not
        // built from.
        assertFalse(WatermarkEvidenceRules.shouldResolveLocation(facts, timeOnly))
    }

    @Test
    fun evidenceRowSplitsDateTimeAndPlace() {
        // Expected: the weekday is dropped, date and time land in their own fields, and the
        // remaining lines, header included, are joined by a space into the place.
        val row = WatermarkEvidenceParser.parse(7, "今日水印\n2024.05.17 星期五\n14:32\n上海市徐汇区", "t", 90, 5L, EvidenceSource.LOCAL_SPATIAL_OCR)!!
        assertEquals("2024.05.17", row.dateText)
        assertEquals("14:32", row.timeText)
        assertEquals("今日水印 上海市徐汇区", row.locationText)
        assertEquals("LOCAL_SPATIAL_OCR", row.source)
        // Empty text and text with no date or time both give no row.
        assertNull(WatermarkEvidenceParser.parse(7, "", "t", 0, 5L, EvidenceSource.SYSTEM))
        assertNull(WatermarkEvidenceParser.parse(7, "CORNER GROCERY", "t", 0, 5L, EvidenceSource.SYSTEM))
    }

    @Test
    fun paymentEvidenceTakesTheTotalLineAndNeedsAnAmountToBeStored() {
        val receipt = recognized(
            100 to "CORNER GROCERY", 160 to "12 Main Street", 220 to "Date: 2024-05-17 14:32", 300 to "Milk 3.25",
            360 to "Subtotal 5.30", 420 to "Tax 0.45", 480 to "TOTAL $1,005.75", 540 to "Cash 1,010.00", 600 to "Change 4.25"
        )
        // Several amounts compete; the TOTAL line wins over Subtotal, Cash and Change, and its
        // thousands separator is read, 1,005.75 giving 1005.75.
        val evidence = PaymentEvidenceRules.parse(receipt, media)!!
        assertEquals(1005.75, evidence.amount, 0.001)
        // The dollar sign alone sets USD.
        assertEquals("USD", evidence.currency)
        // paidAt comes from the Date line, not the media's creation time.
        assertEquals(local(2024, 5, 17, 14, 32), evidence.paidAt)
        assertEquals("CORNER GROCERY", evidence.merchant)
        assertTrue(PaymentEvidenceRules.shouldContinueAutomatically(evidence))
        // Stored amounts are whole cents: 1005.75 becomes 100575.
        assertEquals(PaymentFactsDao.Observation(100575, "USD", evidence.paidAt, "CORNER GROCERY"), PaymentFactsDao.normalizeObservationForStorage(evidence))
        // A dated photo is no payment to store; a text with neither total nor time is no evidence at all.
        val photo = PaymentEvidenceRules.parse(recognized(940 to "2024-05-17 14:32"), media)!!
        assertFalse(PaymentEvidenceRules.shouldContinueAutomatically(photo))
        assertNull(PaymentFactsDao.normalizeObservationForStorage(photo))
        assertNull(PaymentEvidenceRules.parse(recognized(100 to "Hello world"), media))
        // The total keyword and yuan sign are read the same way: 88.00 gives 88.0.
        assertEquals(88.0, PaymentEvidenceRules.parse(recognized(100 to "合计 ￥88.00"), media)!!.amount, 0.001)
    }
}
