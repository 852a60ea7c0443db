package com.prinefen.ezledger

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.data.preferences.UserSettings

private suspend fun applyLocaleAndDisableAi(
    app: EzLedgerApplication,
    localeSettings: AppLocaleSettings,
) {
    // AI goes off first: saving the locale with the first-launch language prompt marked completed ends
    // the placeholder that runs this, and with it this coroutine.
    app.container.preferences.setAiSmartRecognitionEnabled(false)
    app.container.preferences.setLocaleSettings(localeSettings.copy(hasCompletedFirstLaunchLanguagePrompt = true))
}

/**
 * This field-test build completes the first-launch language prompt with the loaded locale and turns
 * AI smart recognition off, in place of asking the user.
 */
internal suspend fun prepareLocalTestEnvironment(app: EzLedgerApplication, settings: UserSettings) {
    applyLocaleAndDisableAi(app, settings.localeSettings)
}
