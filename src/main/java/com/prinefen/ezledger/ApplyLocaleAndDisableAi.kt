package com.prinefen.ezledger

import com.prinefen.ezledger.core.i18n.AppLocaleSettings

private suspend fun applyLocaleAndDisableAi(
    app: EzLedgerApplication,
    localeSettings: AppLocaleSettings,
) {
    // Saves the locale with the first-launch language prompt marked completed.
    app.container.preferences.setLocaleSettings(localeSettings.copy(hasCompletedFirstLaunchLanguagePrompt = true))
    app.container.preferences.setAiSmartRecognitionEnabled(false)
}
