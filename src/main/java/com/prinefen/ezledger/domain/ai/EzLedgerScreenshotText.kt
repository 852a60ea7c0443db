package com.prinefen.ezledger.domain.ai

/** Recognises the OCR text of a screenshot of EzLedger itself, so the app never files its own screens as evidence. */
object EzLedgerScreenshotText {
    private val brand = Regex("(?i)\\bez\\s*ledger\\b")
    private val ownLabels = listOf("待补录", "需补录", "重复资料", "待核对重复", "推荐保留", "物料水印", "正常导入", "恢复重复候选")

    /** The app's name, or two of its own screen labels. */
    fun matches(text: String): Boolean =
        brand.containsMatchIn(text) || ownLabels.count { it in text } >= 2
}
