package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n

/**
 * Saves the language and region and applies them at once; saving marks the first-launch prompt
 * done. [fromSettings] is true when the settings screen saves and false on the first-launch path.
 */
suspend fun EzLedgerRepository.setLocale(value: AppLocaleSettings, fromSettings: Boolean) {
    I18n.use(value)
    preferences.setLocaleSettings(value.copy(hasCompletedFirstLaunchLanguagePrompt = true))
}
