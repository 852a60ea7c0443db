package com.prinefen.ezledger.ui.screens.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.pendingImportKinds
import com.prinefen.ezledger.data.repository.setAiSmartRecognitionEnabled
import com.prinefen.ezledger.data.repository.setAppAutoRotateEnabled
import com.prinefen.ezledger.data.repository.setAutoRotateImages
import com.prinefen.ezledger.data.repository.setShowSmartRecognizeUnclassifiedImports
import com.prinefen.ezledger.data.repository.updatePendingImportKinds
import kotlinx.coroutines.launch

// The settings pages of the account: each switch saves at once.

/** The file kinds to import: the kinds an import of pending files takes. At least one stays chosen. */
@Composable
fun ImportTypeSettingsScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    var kinds by remember { mutableStateOf(repository.pendingImportKinds()) }
    AccountPage(I18n.t("import_types.title"), onBack) {
        SectionLabel(I18n.t("import_types.subtitle"))
        MediaKind.entries.forEach { kind ->
            SwitchRow(I18n.t("media_kind.${kind.name}"), "", kind in kinds) { on ->
                val chosen = if (on) kinds + kind else kinds - kind
                if (chosen.isNotEmpty()) {
                    repository.updatePendingImportKinds(chosen)
                    kinds = chosen
                }
            }
        }
    }
}

@Composable
fun SmartRecognitionSettingsScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    val settings by repository.settings.collectAsState(UserSettings())
    val scope = rememberCoroutineScope()
    AccountPage(I18n.t("smart_recognition.title"), onBack) {
        SwitchRow(I18n.t("smart_recognition.ai"), I18n.t("smart_recognition.ai_description"), settings.aiSmartRecognitionEnabled) {
            scope.launch { repository.setAiSmartRecognitionEnabled(it) }
        }
        SwitchRow(
            I18n.t("smart_recognition.unclassified"),
            I18n.t("smart_recognition.unclassified_description"),
            settings.showSmartRecognizeUnclassifiedImports,
        ) { scope.launch { repository.setShowSmartRecognizeUnclassifiedImports(it) } }
    }
}

@Composable
fun AutoRotateSettingsScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    val settings by repository.settings.collectAsState(UserSettings())
    val scope = rememberCoroutineScope()
    AccountPage(I18n.t("auto_rotate.title"), onBack) {
        SwitchRow(I18n.t("auto_rotate.images"), I18n.t("auto_rotate.images_description"), settings.autoRotateImages) {
            scope.launch { repository.setAutoRotateImages(it) }
        }
        SwitchRow(I18n.t("auto_rotate.app"), I18n.t("auto_rotate.app_description"), settings.appAutoRotateEnabled) {
            scope.launch { repository.setAppAutoRotateEnabled(it) }
        }
    }
}
