package com.prinefen.ezledger.data.preferences

import android.content.Context
import android.content.SharedPreferences
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The user's settings in the app's SharedPreferences. Every write goes through this object, which
 * re-reads the stored values afterwards, so [settings] always shows what is stored.
 */
class AppPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ezledger_settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(read())

    val settings: StateFlow<UserSettings> = state.asStateFlow()

    suspend fun setLocaleSettings(settings: AppLocaleSettings) = edit {
        putString(KEY_LANGUAGE, settings.languageCode)
        putString(KEY_REGION, settings.regionCode)
        putString(KEY_TIME_ZONE, settings.timeZoneId)
        putBoolean(KEY_LOCALE_CONFIGURED, settings.configured)
        putBoolean(KEY_LANGUAGE_PROMPT_DONE, settings.hasCompletedFirstLaunchLanguagePrompt)
    }

    suspend fun setAiSmartRecognitionEnabled(enabled: Boolean) = edit {
        putBoolean(KEY_AI_SMART_RECOGNITION, enabled)
    }

    private suspend fun edit(block: SharedPreferences.Editor.() -> Unit) {
        withContext(Dispatchers.IO) {
            prefs.edit().apply(block).commit()
            state.value = read()
        }
    }

    private fun read(): UserSettings {
        val defaults = UserSettings()
        val locale = defaults.localeSettings
        return UserSettings(
            localeSettings = locale.copy(
                languageCode = prefs.getString(KEY_LANGUAGE, null) ?: locale.languageCode,
                regionCode = prefs.getString(KEY_REGION, null) ?: locale.regionCode,
                timeZoneId = prefs.getString(KEY_TIME_ZONE, null) ?: locale.timeZoneId,
                configured = prefs.getBoolean(KEY_LOCALE_CONFIGURED, locale.configured),
                hasCompletedFirstLaunchLanguagePrompt =
                    prefs.getBoolean(KEY_LANGUAGE_PROMPT_DONE, locale.hasCompletedFirstLaunchLanguagePrompt),
            ),
            aiSmartRecognitionEnabled = prefs.getBoolean(KEY_AI_SMART_RECOGNITION, defaults.aiSmartRecognitionEnabled),
            appAutoRotateEnabled = prefs.getBoolean(KEY_APP_AUTO_ROTATE, defaults.appAutoRotateEnabled),
            autoRotateImages = prefs.getBoolean(KEY_AUTO_ROTATE_IMAGES, defaults.autoRotateImages),
            showSmartRecognizeUnclassifiedImports =
                prefs.getBoolean(KEY_SHOW_SMART_RECOGNIZE_UNCLASSIFIED, defaults.showSmartRecognizeUnclassifiedImports),
        )
    }

    private companion object {
        const val KEY_LANGUAGE = "locale_language"
        const val KEY_REGION = "locale_region"
        const val KEY_TIME_ZONE = "locale_time_zone"
        const val KEY_LOCALE_CONFIGURED = "locale_configured"
        const val KEY_LANGUAGE_PROMPT_DONE = "first_launch_language_prompt_done"
        const val KEY_AI_SMART_RECOGNITION = "ai_smart_recognition_enabled"
        const val KEY_APP_AUTO_ROTATE = "app_auto_rotate_enabled"
        const val KEY_AUTO_ROTATE_IMAGES = "auto_rotate_images"
        const val KEY_SHOW_SMART_RECOGNIZE_UNCLASSIFIED = "show_smart_recognize_unclassified_imports"
    }
}
