/*
 * Lists, for every material type, its category folders as code-and-label pairs, and turns
 * free-form category text into one of those codes. ORDER and OTHER share one list. resolveCode
 * finds the type by name, normalises the text and picks a matching code or else the list's last
 * entry. receiptUiCode is resolveCode fixed to RECEIPT.
 */
package com.prinefen.ezledger.core.model

data class MaterialCategoryDefinition(val code: String, val label: String)

// The category folders of each material type. Each list ends with the type's catch-all folder.
object MaterialTaxonomy {
    /**
     * Returned by resolveCode only when the material type name is unknown; it is not among the
     * listed codes.
     */
    const val OTHER = "OTHER"

    /**
     * Keeps argument order, which matters because resolveCode treats the last definition of each
     * list as the fallback.
     */
    private fun defs(vararg pairs: Pair<String, String>) = pairs.map { MaterialCategoryDefinition(it.first, it.second) }

    /**
     * Used for both ORDER and OTHER. Its codes begin with OTHER_, so for ORDER only a full code
     * such as OTHER_PROJECT matches, and a bare suffix such as PROJECT falls back to OTHER_OTHER.
     */
    private val otherCategories = defs(
        "OTHER_PROJECT" to "项目资料", "OTHER_CUSTOMER" to "客户资料", "OTHER_FINANCIAL" to "财务资料",
        "OTHER_PERSONAL" to "个人资料", "OTHER_EVIDENCE" to "证据记录", "OTHER_OTHER" to "其他",
    )

    private val byType: Map<MaterialType, List<MaterialCategoryDefinition>> = mapOf(
        MaterialType.RECEIPT to defs("RECEIPT_OTHER" to "票据"),
        MaterialType.PHOTO to defs(
            "PHOTO_PURCHASED_ITEM" to "购买物品", "PHOTO_BUSINESS_PROJECT" to "业务项目", "PHOTO_TRAVEL_LOCATION" to "出行地点",
            "PHOTO_PROPERTY_ASSET" to "房产资产", "PHOTO_EVIDENCE_RECORD" to "证据记录", "PHOTO_HOME_LIFE" to "家庭生活",
            "PHOTO_OTHER" to "其他照片",
        ),
        MaterialType.SCREENSHOT to defs(
            "SCREENSHOT_RECEIPT" to "票据截图", "SCREENSHOT_BILL" to "账单截图", "SCREENSHOT_QUOTE" to "报价截图",
            "SCREENSHOT_CHAT" to "聊天截图", "SCREENSHOT_WEB" to "网页截图", "SCREENSHOT_TRANSACTION" to "交易截图",
            "SCREENSHOT_OTHER" to "其他截图",
        ),
        MaterialType.BILL to defs(
            "BILL_CREDIT_CARD" to "信用卡账单", "BILL_TELECOM" to "通信账单", "BILL_UTILITY" to "水电燃气",
            "BILL_LEASE" to "租赁账单", "BILL_SERVICE" to "服务账单", "BILL_PURCHASE" to "采购账单", "BILL_PENDING" to "待归类账单",
        ),
        MaterialType.QUOTE to defs(
            "QUOTE_ENGINEERING" to "工程报价", "QUOTE_INSURANCE" to "保险报价", "QUOTE_SERVICE" to "服务报价",
            "QUOTE_PURCHASE" to "采购报价", "QUOTE_OTHER" to "其他报价",
        ),
        MaterialType.ORDER to otherCategories,
        MaterialType.VIDEO to defs(
            "VIDEO_SERVICE" to "服务施工", "VIDEO_BUSINESS" to "业务项目", "VIDEO_TRAVEL_PROPERTY" to "出行地点",
            "VIDEO_ASSET" to "房产资产", "VIDEO_EVIDENCE" to "证据记录", "VIDEO_FAMILY" to "家庭生活", "VIDEO_OTHER" to "其他视频",
        ),
        MaterialType.PDF to defs(
            "PDF_RECEIPT_INVOICE" to "票据发票", "PDF_CONTRACT" to "合同", "PDF_WARRANTY_MANUAL" to "保修说明",
            "PDF_PROJECT" to "项目资料", "PDF_REPORT" to "报告", "PDF_OTHER" to "其他PDF",
        ),
        MaterialType.WORD to defs(
            "WORD_RECEIPT" to "票据发票", "WORD_CONTRACT" to "合同", "WORD_WARRANTY_MANUAL" to "保修说明",
            "WORD_PROJECT" to "项目资料", "WORD_REPORT" to "报告", "WORD_OTHER" to "其他文档",
        ),
        MaterialType.EXCEL to defs(
            "EXCEL_PROJECT_BUDGET" to "项目预算", "EXCEL_REIMBURSEMENT" to "报销", "EXCEL_TRANSACTION" to "交易明细",
            "EXCEL_PURCHASE" to "采购明细", "EXCEL_EXPENSE" to "费用清单", "EXCEL_OTHER" to "其他表格",
        ),
        MaterialType.OTHER to otherCategories,
    )

    /**
     * getValue throws NoSuchElementException for a type missing from byType; every current
     * MaterialType entry has a list.
     */
    fun categories(type: MaterialType): List<MaterialCategoryDefinition> = byType.getValue(type)

    fun displayName(definition: MaterialCategoryDefinition): String = definition.label

    // A stored category code for a material type: the taxonomy's spelling when it is listed (with
    // or without the type prefix), else the type's catch-all folder; OTHER for an unknown type.
    fun resolveCode(category: String?, materialType: String): String {
        // Matches the type name case-insensitively, so "pdf" finds PDF.
        val type = MaterialType.entries.firstOrNull { it.name.equals(materialType, ignoreCase = true) } ?: return OTHER
        val codes = categories(type).map { it.code }
        val raw = category.orEmpty().trim().uppercase()
        // Example: category " chat " with type "screenshot" becomes CHAT and matches
        // SCREENSHOT_CHAT, while "foo" or null matches nothing and yields SCREENSHOT_OTHER.
        return codes.firstOrNull { it == raw || it == "${type.name}_$raw" } ?: codes.last()
    }

    /**
     * The RECEIPT list holds only RECEIPT_OTHER, so this returns RECEIPT_OTHER for any input.
     */
    fun receiptUiCode(raw: String): String = resolveCode(raw, MaterialType.RECEIPT.name)
}
