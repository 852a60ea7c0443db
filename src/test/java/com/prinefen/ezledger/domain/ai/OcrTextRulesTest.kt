/*
 * Plain JVM tests of the text rules that turn OCR output into values: payment times from receipt
 * text, watermark times from parsed evidence, the overlay-anchor check, placeholder cleaning and
 * field counting for receipts, and screenshot detection. The local helper builds expected epoch
 * millis from a Calendar in a chosen zone, so the expected values follow the same zone rules as
 * the code under test. Zero is the no-result value throughout.
 */
package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.util.WatermarkEvidenceParser
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OcrTextRulesTest {
    /**
     * clear zeroes every field, seconds and milliseconds included; the month here is 1-based and
     * is shifted to Calendar's 0-based month.
     */
    private fun local(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, zone: TimeZone = TimeZone.getDefault()) =
        Calendar.getInstance(zone).apply { clear(); set(year, month - 1, day, hour, minute) }.timeInMillis

    @Test
    fun paymentDateTimePrefersLabelledTimedPlausibleDates() {
        val capture = local(2024, 6, 5, 18, 0)
        // An EXIF time of 0 leaves the capture preference as the only time hint.
        fun parse(text: String, at: Long = capture) = OcrParser.paymentDateTime(text, exifTakenAt = 0L, capturePreferenceAt = at)
        // The labelled line with a time wins over an earlier unlabelled date.
        assertEquals(local(2024, 5, 17, 14, 32), parse("Printed 2024-05-20\n交易时间 2024-05-17 14:32\nTOTAL 5.75"))
        // A date and a time on separate lines are joined into one timestamp.
        assertEquals(local(2024, 5, 17, 14, 32), parse("Date: 2024/05/17\n14:32"))
        // A 12-hour time with PM: 2:32 becomes 14:32.
        assertEquals(local(2024, 5, 17, 14, 32), parse("05/17/2024 2:32 PM"))
        // The marker before 9:05 turns it into 21:05.
        assertEquals(local(2024, 5, 17, 21, 5), parse("2024年5月17日 下午9:05"))
        // Month/day against day.month: the reading nearer the capture time.
        assertEquals(local(2024, 6, 5, 10, 15), parse("05/06/2024 10:15"))
        // Moving the capture preference next to the other reading flips the choice, so an
        // ambiguous order is settled only by distance to that time.
        assertEquals(local(2024, 5, 6, 10, 15), parse("05/06/2024 10:15", at = local(2024, 5, 6, 12, 0)))
        // A date with no time yields local midnight.
        assertEquals(local(2024, 5, 17), parse("Sale 2024-05-17"))
        // A validity date is not taken as a payment time.
        assertEquals(0L, parse("Valid until 2024-12-31"))
        // An impossible day gives 0 rather than rolling over into the next month.
        assertEquals(0L, parse("2024-02-30 10:00"))
        assertEquals(0L, parse("TOTAL 5.75"))
    }

    @Test
    fun watermarkTimestampReadsPartsOrRawTextInTheGivenZone() {
        val shanghai = TimeZone.getTimeZone("Asia/Shanghai")
        val parts = WatermarkEvidenceParser.Evidence("2024.05.17", "14:32", "", "")
        // Parts are read in the named zone, fixed at UTC+8 with no daylight saving.
        assertEquals(local(2024, 5, 17, 14, 32, shanghai), WatermarkEvidenceParser.timestampMillis(parts, "Asia/Shanghai"))
        val raw = WatermarkEvidenceParser.Evidence("", "", "", "今日水印\n2024年05月17日 星期五\n下午 2:32\n上海市徐汇区")
        // With empty parts the time comes from the raw text, where the marker before 2:32 gives
        // 14:32.
        assertEquals(local(2024, 5, 17, 14, 32, shanghai), WatermarkEvidenceParser.timestampMillis(raw, "Asia/Shanghai"))
        // An empty zone id falls back to the default zone, and a missing time gives midnight.
        assertEquals(local(2024, 5, 17), WatermarkEvidenceParser.timestampMillis(parts.copy(timeText = ""), ""))
        assertEquals(0L, WatermarkEvidenceParser.timestampMillis(parts.copy(dateText = "", rawText = "14:32"), ""))
        assertEquals(0L, WatermarkEvidenceParser.timestampMillis(parts.copy(dateText = "2024-13-01"), ""))
    }

    @Test
    fun overlayAnchorNeedsATimeWithADateOrWeekday() {
        assertTrue(WatermarkEvidenceParser.hasOverlayAnchorCandidate("2024-05-17 14:32"))
        assertTrue(WatermarkEvidenceParser.hasOverlayAnchorCandidate("14:32\n星期五 上海"))
        assertTrue(WatermarkEvidenceParser.hasOverlayAnchorCandidate("Friday 9:05"))
        // A bare time is no anchor, and neither is a date with no time.
        assertFalse(WatermarkEvidenceParser.hasOverlayAnchorCandidate("14:32"))
        assertFalse(WatermarkEvidenceParser.hasOverlayAnchorCandidate("2024-05-17 TOTAL 5.75"))
    }

    @Test
    fun receiptFieldQualityDropsPlaceholdersAndCountsCriticalFields() {
        // Placeholders are trimmed and then cleaned to empty.
        assertEquals("", ReceiptFieldQuality.clean(" N/A "))
        assertEquals("", ReceiptFieldQuality.clean("未知"))
        assertEquals("Corner Grocery", ReceiptFieldQuality.clean(" Corner Grocery "))
        // Counts the four critical fields that survive cleaning; a placeholder date, an empty or
        // dash address and a 0.0 amount each count as missing, so the cases give 4, 2 and 0.
        assertEquals(4, ReceiptFieldQuality.criticalCompleteness("Corner Grocery", "2024-05-17", 5.75, "1 Main St"))
        assertEquals(2, ReceiptFieldQuality.criticalCompleteness("Corner Grocery", "unknown", 5.75, ""))
        assertEquals(0, ReceiptFieldQuality.criticalCompleteness("", "null", 0.0, "-"))
    }

    @Test
    fun screenshotTextRecognisesInterfacesAndTheAppItself() {
        // A clock, a network type and a battery level together read as a phone interface.
        assertTrue(UiScreenshotText.matches("9:41 5G 87%\nOrder details"))
        assertTrue(UiScreenshotText.matches("首页\n消息\n我的\n设置\nsome feed"))
        // Receipt text is not taken for a screenshot, even though it contains a time.
        assertFalse(UiScreenshotText.matches("CORNER GROCERY\nDate: 2024-05-17 14:32\nTOTAL 5.75"))
        assertTrue(EzLedgerScreenshotText.matches("Ez Ledger\nReceipts"))
        assertTrue(EzLedgerScreenshotText.matches("待补录 3\n重复资料 1"))
        // A single in-app label alone is not enough to match.
        assertFalse(EzLedgerScreenshotText.matches("待补录"))
    }
}
