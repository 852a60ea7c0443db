package com.prinefen.ezledger.core.model

// kind is the media kind whose import progress the tab shows, or null for tabs that mix kinds.
enum class ImportTab(val label: String, val kind: MediaKind?) {
    IMPORT_QUEUE("导入队列", null),
    RECEIPT("票据", MediaKind.RECEIPT),
    ONE_RECEIPT_ONE_ITEM("一票一物", null),
    BILL("账单", null),
    QUOTE("报价单", null),
    ORDER("订单", null),
    IMAGE("照片", MediaKind.IMAGE),
    SCREENSHOT("截图", null),
    VIDEO("视频", MediaKind.VIDEO),
    PDF("PDF", MediaKind.PDF),
    WORD("Word", MediaKind.WORD),
    EXCEL("Excel", MediaKind.EXCEL),
    POWERPOINT("PPT", MediaKind.POWERPOINT),
    DOCUMENT("文档", MediaKind.DOCUMENT),
    EMAIL("邮件", MediaKind.EMAIL),
    ARCHIVE("压缩包", MediaKind.ARCHIVE),
    WATERMARK("水印", null),
    DUPLICATE("重复", null),
    OTHER("其他", MediaKind.OTHER),
    INTEGRATION("集成", null),
}
