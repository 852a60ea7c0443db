/*
 * Lists the four settings entries, each handing navigation to its own callback. The page is given
 * no back action of its own.
 */
package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.runtime.Composable
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.screens.account.AccountPage
import com.prinefen.ezledger.ui.screens.account.EntryRow

/** The four settings pages; the app's bars are hidden here, so the system back leaves it. */
@Composable
fun SettingsHubScreen(
    onLanguageRegion: () -> Unit,
    onImportTypes: () -> Unit,
    onSmartRecognition: () -> Unit,
    onAutoRotate: () -> Unit,
) {
    AccountPage(I18n.t("settings.title"), onBack = null) {
        // Each row shows a title key and a subtitle key. Their order here is their order on
        // screen.
        EntryRow(I18n.t("language.settings_title"), I18n.t("language.settings_subtitle"), onLanguageRegion)
        EntryRow(I18n.t("import_types.title"), I18n.t("import_types.subtitle"), onImportTypes)
        EntryRow(I18n.t("smart_recognition.title"), I18n.t("smart_recognition.ai_description"), onSmartRecognition)
        EntryRow(I18n.t("auto_rotate.title"), I18n.t("auto_rotate.images_description"), onAutoRotate)
    }
}
