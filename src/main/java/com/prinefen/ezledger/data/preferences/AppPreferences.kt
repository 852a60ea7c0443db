/*
 * Keeps app settings, the signed-in session and the business data owner in one SharedPreferences
 * file and mirrors them in three state flows. Each suspend setter hands its changes to edit, which
 * commits them on the IO dispatcher and then rebuilds all three flow values from the file, so a
 * setter need not know which flow it affects. The session is stored as a token plus a JSON object
 * for the user. Reading falls back to the signed-out session when either is missing or the JSON
 * does not parse. pendingImportKinds is read and written directly on the file and belongs to no
 * flow.
 */
package com.prinefen.ezledger.data.preferences

import android.content.Context
import android.content.SharedPreferences
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.AppUser
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.model.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The user's settings in the app's SharedPreferences. Every write goes through this object, which
 * re-reads the stored values afterwards, so [settings], [authSession] and [businessDataOwnerId]
 * always show what is stored.
 */
class AppPreferences(context: Context) {
    /**
     * Using applicationContext means holding this object does not hold on to the caller's Context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ezledger_settings", Context.MODE_PRIVATE)
    /**
     * Seeded from disk at construction, so the first collector sees stored values rather than
     * defaults; prefs is declared first so it is ready here.
     */
    private val state = MutableStateFlow(read())
    private val session = MutableStateFlow(readSession())
    /**
     * 0 means no owner yet, and setAuthSession treats any value at or below 0 as unset.
     */
    private val owner = MutableStateFlow(prefs.getLong(KEY_BUSINESS_DATA_OWNER, 0L))

    val settings: StateFlow<UserSettings> = state.asStateFlow()

    /** The sign-in session kept across restarts; the signed-out value when nobody is signed in. */
    val authSession: StateFlow<AppAuthSession> = session.asStateFlow()

    /** The user id of the account that owns this device's business data; 0 until one signs in. */
    val businessDataOwnerId: StateFlow<Long> = owner.asStateFlow()

    /**
     * All five locale fields go into one commit, so the flow never shows a mix of old and new
     * locale values.
     */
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

    suspend fun setAppAutoRotateEnabled(enabled: Boolean) = edit { putBoolean(KEY_APP_AUTO_ROTATE, enabled) }

    suspend fun setAutoRotateImages(enabled: Boolean) = edit { putBoolean(KEY_AUTO_ROTATE_IMAGES, enabled) }

    suspend fun setShowSmartRecognizeUnclassifiedImports(enabled: Boolean) = edit {
        putBoolean(KEY_SHOW_SMART_RECOGNIZE_UNCLASSIFIED, enabled)
    }

    /**
     * Keeps [value] as the session (the signed-out value clears it). The first account that signs
     * in on this device becomes the owner of its business data.
     */
    suspend fun setAuthSession(value: AppAuthSession) = edit {
        // Signing out leaves the business data owner key in place, so a later sign-in by another
        // account does not take over ownership.
        if (!value.isLoggedIn) {
            remove(KEY_SESSION_TOKEN)
            remove(KEY_SESSION_USER)
            return@edit
        }
        val user = value.user
        putString(KEY_SESSION_TOKEN, value.token)
        // readSession reads back exactly these JSON keys, so renaming a key here means renaming it
        // there too.
        putString(
            KEY_SESSION_USER,
            JSONObject().put("id", user.id).put("username", user.username).put("display_name", user.displayName)
                .put("first_name", user.firstName).put("last_name", user.lastName).put("phone", user.phone)
                .put("role", user.role).put("active_role", value.activeRole).put("is_owner", value.isOwner).toString(),
        )
        // This reads the committed file, not the editor. Example: with no owner stored (0), user
        // 42 signs in and becomes owner; when user 57 signs in later, 42 stays.
        if (prefs.getLong(KEY_BUSINESS_DATA_OWNER, 0L) <= 0L) putLong(KEY_BUSINESS_DATA_OWNER, user.id)
    }

    /** The media kinds an import of pending files takes; stored at once, so an import started next sees them. */
    var pendingImportKinds: Set<MediaKind>
        get() = prefs.getStringSet(KEY_PENDING_IMPORT_KINDS, null).orEmpty()
            .mapNotNullTo(LinkedHashSet()) { name -> MediaKind.entries.firstOrNull { it.name == name } }
        set(value) {
            // apply writes to disk in the background and refreshes no flow, but the in-memory
            // prefs holds the new set at once for the getter. The getter drops names matching no
            // MediaKind and gives an empty set when the key is missing.
            prefs.edit().putStringSet(KEY_PENDING_IMPORT_KINDS, value.mapTo(HashSet()) { it.name }).apply()
        }

    suspend fun markAllFilesAccessPrompted() = edit {
        putBoolean(KEY_ALL_FILES_ACCESS_PROMPTED, true)
    }

    /**
     * commit blocks until the write is stored, so it runs on Dispatchers.IO, and the flows are
     * refreshed only afterwards, from what was committed.
     */
    private suspend fun edit(block: SharedPreferences.Editor.() -> Unit) {
        withContext(Dispatchers.IO) {
            prefs.edit().apply(block).commit()
            state.value = read()
            session.value = readSession()
            owner.value = prefs.getLong(KEY_BUSINESS_DATA_OWNER, 0L)
        }
    }

    /**
     * Each key missing from the file falls back to the matching field of a default UserSettings.
     */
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

    private fun readSession(): AppAuthSession {
        // No token means signed out, whatever the user key holds.
        val token = prefs.getString(KEY_SESSION_TOKEN, null) ?: return AppAuthSession()
        // A missing user key becomes an empty string, which JSONObject rejects, so a missing user
        // and a corrupt one both give the signed-out session.
        val user = runCatching { JSONObject(prefs.getString(KEY_SESSION_USER, null).orEmpty()) }.getOrNull()
            ?: return AppAuthSession()
        // The opt reads return 0, an empty string or false for absent keys, so a stored user
        // without some key still loads with that field empty.
        return AppAuthSession(
            token = token,
            user = AppUser(
                id = user.optLong("id"),
                username = user.optString("username"),
                displayName = user.optString("display_name"),
                firstName = user.optString("first_name"),
                lastName = user.optString("last_name"),
                phone = user.optString("phone"),
                role = user.optString("role"),
            ),
            activeRole = user.optString("active_role"),
            isOwner = user.optBoolean("is_owner"),
        )
    }

    /**
     * These strings are the names in the stored file; changing one loses the value kept under the
     * old name.
     */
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
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_SESSION_USER = "session_user"
        const val KEY_BUSINESS_DATA_OWNER = "business_data_owner_id"
        const val KEY_PENDING_IMPORT_KINDS = "pending_import_kinds"
        const val KEY_ALL_FILES_ACCESS_PROMPTED = "all_files_access_prompted"
    }
}
