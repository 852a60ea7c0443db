package com.prinefen.ezledger.core.i18n

/** Texts named by role rather than by key. */
object Strings {
    object Import {
        val MANUAL_RESOLVED: String get() = I18n.t("import.manual_resolved")
        val PENDING_MANUAL: String get() = I18n.t("import.pending_manual")
    }

    object Action {
        val SAVE: String get() = I18n.t("common.save")
        val CANCEL: String get() = I18n.t("common.cancel")
    }
}
