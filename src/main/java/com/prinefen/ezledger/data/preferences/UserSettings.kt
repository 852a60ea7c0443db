package com.prinefen.ezledger.data.preferences

import com.prinefen.ezledger.core.i18n.AppLocaleSettings

/** The user's settings as stored by [AppPreferences]; the no-argument value holds the defaults. */
data class UserSettings(
    val localeSettings: AppLocaleSettings = AppLocaleSettings(),
    val aiSmartRecognitionEnabled: Boolean = true,
    val appAutoRotateEnabled: Boolean = false,
    val autoRotateImages: Boolean = true,
    val showSmartRecognizeUnclassifiedImports: Boolean = false,
) {
    /** True once the first-launch language prompt has been completed. */
    val languageSelected: Boolean get() = localeSettings.hasCompletedFirstLaunchLanguagePrompt
}
