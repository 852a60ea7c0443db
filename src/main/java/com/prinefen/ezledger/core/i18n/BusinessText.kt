package com.prinefen.ezledger.core.i18n

import java.util.Locale

object BusinessText {
    /** A stored document type ("credit-card statement", "bill") as its enum name ("CREDIT_CARD_STATEMENT"). */
    fun normalizedDocumentTypeCode(stored: String): String =
        stored.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]+"), "_").trim('_')

    /** A receipt's subject as shown; a blank one reads "not set". */
    fun subject(subject: String?): String = subject?.trim().orEmpty().ifBlank { I18n.t("settings.notSet") }
}
