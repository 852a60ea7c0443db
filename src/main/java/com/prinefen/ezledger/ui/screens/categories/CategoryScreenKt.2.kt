package com.prinefen.ezledger.ui.screens.categories

import com.prinefen.ezledger.core.model.MaterialTaxonomy
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.CategoryFileRow

// Resolves a row's category code for the given material type: an exact taxonomy match wins,
// otherwise the code is guessed from keywords in the business code, document type and visual labels.
private fun categoryCodeFor(row: CategoryFileRow, materialType: MaterialType): String {
    // Only the first code is kept when several are joined with '、'; without that separator the
    // whole string is used. Uppercasing lets the keyword checks below work regardless of case.
    val raw = row.businessCategoryCode.substringBefore('、').trim().uppercase()
    // The match ignores case but returns the taxonomy's spelling of the code.
    val exact = MaterialTaxonomy.categories(materialType).firstOrNull { it.code.equals(raw, ignoreCase = true) }
    if (exact != null) return exact.code
    // Receipts skip the keyword rules and go straight to the taxonomy's own mapping.
    if (materialType == MaterialType.RECEIPT) return MaterialTaxonomy.receiptUiCode(raw)
    // Matched by enum constant name, so renaming a constant silently stops these string
    // comparisons from matching.
    val docType = row.documentType.name.uppercase()
    // All labels are searched as one string, so a label only needs to contain the keyword.
    val labels = row.localVisualLabels.uppercase()
    // Each branch returns the first match, so order decides conflicts. Keywords are substring
    // tests, so a rule also hits longer codes containing it. Types not listed fall back to the
    // last taxonomy category, and last() throws if that list is empty.
    return when (materialType) {
        MaterialType.PHOTO -> when {
            // Product and barcode labels are checked before the home-life rule, so a photo
            // labelled both PRODUCT and PERSON becomes PHOTO_PURCHASED_ITEM.
            listOf("PURCHASED", "PURCHASE", "ITEM", "PRODUCT", "PACKAGE", "SERIAL", "MODEL_LABEL", "WARRANTY", "INSTALLATION", "DELIVERY", "INVENTORY", "RETURN", "DAMAGED").any(raw::contains) || labels.contains("PRODUCT") || labels.contains("BARCODE") -> "PHOTO_PURCHASED_ITEM"
            listOf("BUSINESS", "PROJECT", "MEETING", "EVENT", "TEAM", "CLIENT", "MARKETING", "OFFICE", "WORKSITE", "SERVICE", "REPAIR", "INSPECTION").any(raw::contains) -> "PHOTO_BUSINESS_PROJECT"
            listOf("TRAVEL", "LOCATION", "HOTEL", "RESTAURANT", "TRANSPORT", "PARKING", "OUTDOOR", "ROUTE").any(raw::contains) || labels.contains("LANDMARK") || labels.contains("NATURE") || labels.contains("ROAD") -> "PHOTO_TRAVEL_LOCATION"
            listOf("PROPERTY", "ASSET", "ROOM", "RENOVATION", "FURNITURE", "VEHICLE", "EQUIPMENT", "METER").any(raw::contains) || labels.contains("HOUSE") || labels.contains("FURNITURE") -> "PHOTO_PROPERTY_ASSET"
            listOf("EVIDENCE", "PROOF", "CONDITION", "LEGAL", "ID_RECORD").any(raw::contains) || raw.contains("DOCUMENT_EVIDENCE") -> "PHOTO_EVIDENCE_RECORD"
            listOf("HOME", "FAMILY", "LIFE", "CHILD", "PET", "PORTRAIT", "FRIEND", "COOKING", "DAILY").any(raw::contains) || labels.contains("PERSON") || labels.contains("FAMILY") || labels.contains("FOOD") -> "PHOTO_HOME_LIFE"
            else -> "PHOTO_OTHER"
        }
        MaterialType.SCREENSHOT -> when {
            // Receipt is checked before bill, so a code containing both words lands in
            // SCREENSHOT_RECEIPT.
            docType == "RECEIPT" || raw.contains("RECEIPT") -> "SCREENSHOT_RECEIPT"
            docType == "BILL" || docType == "UTILITY_BILL" || docType == "CREDIT_CARD_STATEMENT" || raw.contains("BILL") || raw.contains("INVOICE") -> "SCREENSHOT_BILL"
            docType == "QUOTE" || raw.contains("QUOTE") || raw.contains("ESTIMATE") -> "SCREENSHOT_QUOTE"
            raw.contains("CHAT") || raw.contains("MESSAGE") || raw.contains("CONVERSATION") -> "SCREENSHOT_CHAT"
            raw.contains("WEB") || raw.contains("BROWSER") -> "SCREENSHOT_WEB"
            raw.contains("TRANSACTION") || raw.contains("PAYMENT") || raw.contains("PROOF_PAYMENT") || raw.contains("CONFIRMATION") -> "SCREENSHOT_TRANSACTION"
            else -> "SCREENSHOT_OTHER"
        }
        MaterialType.BILL -> when {
            docType == "CREDIT_CARD_STATEMENT" || raw.contains("CREDIT_CARD") -> "BILL_CREDIT_CARD"
            // The telecom split only happens inside this branch. "TELECOM_MOBILE" gives
            // BILL_TELECOM and "WATER" gives BILL_UTILITY. "PHONE" alone matches nothing here
            // unless the document type is UTILITY_BILL.
            docType == "UTILITY_BILL" || raw.contains("UTILIT") || raw.contains("ELECTRIC") || raw.contains("WATER") || raw.contains("TELECOM") ->
                if (raw.contains("TELECOM") || raw.contains("PHONE") || raw.contains("INTERNET")) "BILL_TELECOM" else "BILL_UTILITY"
            raw.contains("LEASE") || raw.contains("RENT") -> "BILL_LEASE"
            raw.contains("SERVICE") || raw.contains("PROFESSIONAL") -> "BILL_SERVICE"
            raw.contains("PURCHASE") || raw.contains("OFFICE") -> "BILL_PURCHASE"
            else -> "BILL_PENDING"
        }
        MaterialType.QUOTE -> when {
            raw.contains("ENGINEER") || raw.contains("CONSTRUCTION") -> "QUOTE_ENGINEERING"
            raw.contains("INSURANCE") -> "QUOTE_INSURANCE"
            raw.contains("SERVICE") || raw.contains("PROFESSIONAL") -> "QUOTE_SERVICE"
            raw.contains("PURCHASE") || raw.contains("OFFICE") || raw.contains("SUPPL") -> "QUOTE_PURCHASE"
            else -> "QUOTE_OTHER"
        }
        // Unless the taxonomy matches exactly, an order always maps to OTHER_OTHER.
        MaterialType.ORDER -> "OTHER_OTHER"
        MaterialType.VIDEO -> when {
            raw.contains("SERVICE") || raw.contains("CONSTRUCTION") -> "VIDEO_SERVICE"
            raw.contains("BUSINESS") || raw.contains("PROJECT") -> "VIDEO_BUSINESS"
            raw.contains("TRAVEL") || raw.contains("LOCATION") -> "VIDEO_TRAVEL_PROPERTY"
            raw.contains("PROPERTY") || raw.contains("ASSET") || raw.contains("HOUSE") -> "VIDEO_ASSET"
            raw.contains("EVIDENCE") || raw.contains("RECORD") -> "VIDEO_EVIDENCE"
            raw.contains("HOME") || raw.contains("FAMILY") || raw.contains("LIFE") -> "VIDEO_FAMILY"
            else -> "VIDEO_OTHER"
        }
        MaterialType.PDF -> when {
            // Document type is tested ahead of the code's keywords for the first three PDF
            // branches. WORD uses the same order.
            docType in setOf("RECEIPT", "BILL", "INVOICE", "UTILITY_BILL", "CREDIT_CARD_STATEMENT") || raw.contains("RECEIPT") || raw.contains("INVOICE") -> "PDF_RECEIPT_INVOICE"
            docType in setOf("CONTRACT", "LEASE", "LEGAL_DOCUMENT") -> "PDF_CONTRACT"
            docType == "WARRANTY" -> "PDF_WARRANTY_MANUAL"
            raw.contains("PROJECT") -> "PDF_PROJECT"
            raw.contains("REPORT") || docType in setOf("BANK_STATEMENT", "PAYROLL", "TAX", "MEDICAL", "INSURANCE") -> "PDF_REPORT"
            else -> "PDF_OTHER"
        }
        MaterialType.WORD -> when {
            docType in setOf("RECEIPT", "BILL", "INVOICE", "UTILITY_BILL", "CREDIT_CARD_STATEMENT") || raw.contains("RECEIPT") || raw.contains("INVOICE") -> "WORD_RECEIPT"
            docType in setOf("CONTRACT", "LEASE", "LEGAL_DOCUMENT") -> "WORD_CONTRACT"
            docType == "WARRANTY" -> "WORD_WARRANTY_MANUAL"
            raw.contains("PROJECT") -> "WORD_PROJECT"
            raw.contains("REPORT") || docType in setOf("BANK_STATEMENT", "PAYROLL", "TAX", "MEDICAL", "INSURANCE") -> "WORD_REPORT"
            else -> "WORD_OTHER"
        }
        MaterialType.EXCEL -> when {
            // A code containing "PROJECT" or "BUDGET" wins over every later Excel rule.
            raw.contains("BUDGET") || raw.contains("PROJECT") -> "EXCEL_PROJECT_BUDGET"
            raw.contains("REIMBUR") -> "EXCEL_REIMBURSEMENT"
            raw.contains("TRANSACTION") || docType == "BANK_STATEMENT" -> "EXCEL_TRANSACTION"
            raw.contains("PURCHASE") || raw.contains("INVENTORY") || raw.contains("PURCHASE_DETAIL") -> "EXCEL_PURCHASE"
            raw.contains("EXPENSE") || raw.contains("EXPENSE_LIST") || docType in setOf("RECEIPT", "BILL") -> "EXCEL_EXPENSE"
            else -> "EXCEL_OTHER"
        }
        MaterialType.OTHER -> when {
            raw.contains("PROJECT") -> "OTHER_PROJECT"
            raw.contains("CUSTOMER") || raw.contains("CLIENT") -> "OTHER_CUSTOMER"
            raw.contains("FINANC") || raw.contains("BANK") || raw.contains("ACCOUNT") -> "OTHER_FINANCIAL"
            raw.contains("PERSONAL") -> "OTHER_PERSONAL"
            raw.contains("EVIDENCE") || raw.contains("RECORD") -> "OTHER_EVIDENCE"
            else -> "OTHER_OTHER"
        }
        else -> MaterialTaxonomy.categories(materialType).last().code
    }
}
