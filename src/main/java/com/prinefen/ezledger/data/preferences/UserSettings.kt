package com.prinefen.ezledger.data.preferences

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.model.MediaKind

/** The user's settings as stored by [AppPreferences]; the no-argument value holds the defaults. */
data class UserSettings(
    val localeSettings: AppLocaleSettings = AppLocaleSettings(),
    val aiSmartRecognitionEnabled: Boolean = true,
    val appAutoRotateEnabled: Boolean = false,
    val autoRotateImages: Boolean = true,
    val showSmartRecognizeUnclassifiedImports: Boolean = false,
    /** The file kinds the user chose to import (settings → import types); all kinds by default. */
    val importKinds: Set<MediaKind> = MediaKind.entries.toSet(),
) {
    /** True once the first-launch language prompt has been completed. */
    val languageSelected: Boolean get() = localeSettings.hasCompletedFirstLaunchLanguagePrompt
}
