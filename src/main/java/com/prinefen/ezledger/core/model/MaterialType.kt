/*
 * Names the material types with their display labels. fromTab folds import tabs into them: RECEIPT
 * and ONE_RECEIPT_ONE_ITEM become RECEIPT, and IMAGE and WATERMARK become PHOTO. Eight tabs map
 * one to one, and any other tab becomes OTHER.
 */
package com.prinefen.ezledger.core.model

enum class MaterialType(val label: String) {
    RECEIPT("票据"),
    BILL("账单"),
    QUOTE("报价单"),
    ORDER("订单"),
    PHOTO("照片"),
    SCREENSHOT("截图"),
    VIDEO("视频"),
    PDF("PDF"),
    WORD("Word"),
    EXCEL("Excel"),
    OTHER("其他");

    companion object {
        fun fromTab(tab: ImportTab): MaterialType = when (tab) {
            ImportTab.RECEIPT, ImportTab.ONE_RECEIPT_ONE_ITEM -> RECEIPT
            ImportTab.BILL -> BILL
            ImportTab.QUOTE -> QUOTE
            ImportTab.ORDER -> ORDER
            ImportTab.IMAGE, ImportTab.WATERMARK -> PHOTO
            ImportTab.SCREENSHOT -> SCREENSHOT
            ImportTab.VIDEO -> VIDEO
            ImportTab.PDF -> PDF
            ImportTab.WORD -> WORD
            ImportTab.EXCEL -> EXCEL
            else -> OTHER
        }
    }
}
