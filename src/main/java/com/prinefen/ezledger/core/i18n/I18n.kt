package com.prinefen.ezledger.core.i18n

import android.content.Context
import android.content.res.AssetManager
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's text lookup. Translations are bundled as assets, one flat JSON object per language
 * (`assets/i18n/<language code>.json`, key to text, named placeholders written `{name}`). A key
 * missing from the active language falls back to English, then to the key itself; a language
 * without a file reads English throughout.
 */
object I18n {
    private const val FALLBACK_LANGUAGE = "en"
    private val PLACEHOLDER = Regex("""\{(\w+)}""")

    private val tables = ConcurrentHashMap<String, Map<String, String>>()
    @Volatile private var assets: AssetManager? = null
    // Compose state, so every composable that looked a text up recomposes when the language changes.
    private var settings by mutableStateOf(AppLocaleSettings(), outsideWins())
    private var active by mutableStateOf<Map<String, String>>(emptyMap(), outsideWins())

    // The shell sets the stored language while it composes, and start-up or a saved choice sets it from outside
    // composition; where the two meet, the outside change stands (the shell composes again with the new value).
    private fun <T> outsideWins() = object : SnapshotMutationPolicy<T> {
        override fun equivalent(a: T, b: T) = a == b
        override fun merge(previous: T, current: T, applied: T) = current
    }

    fun install(context: Context) {
        assets = context.applicationContext.assets
        tables.clear()
        use(settings)
    }

    /** Switches the active language and region; cheap once a language's table has been read. */
    fun use(localeSettings: AppLocaleSettings) {
        settings = localeSettings
        active = table(languageOf(localeSettings))
    }

    fun localeSettings(): AppLocaleSettings = settings

    fun t(key: String, vararg args: Pair<String, Any?>): String = fill(lookup(key), args.toMap())

    fun tf(key: String, args: Map<String, Any?>): String = fill(lookup(key), args)

    fun s(key: String): String = lookup(key)

    private fun lookup(key: String): String = active[key] ?: table(FALLBACK_LANGUAGE)[key] ?: key

    // A placeholder without a matching argument stays as written.
    private fun fill(template: String, args: Map<String, Any?>): String =
        if (args.isEmpty()) template
        else PLACEHOLDER.replace(template) { match ->
            val name = match.groupValues[1]
            if (args.containsKey(name)) args[name]?.toString().orEmpty() else match.value
        }

    // A blank language follows the device: the offered language with the device's language (and
    // country, where the option names one), else English.
    private fun languageOf(localeSettings: AppLocaleSettings): String =
        localeSettings.languageCode.ifBlank {
            val device = Locale.getDefault()
            AppLocales.languages.firstOrNull { option ->
                val locale = Locale.forLanguageTag(option.code)
                locale.language == device.language && (locale.country.isEmpty() || locale.country == device.country)
            }?.code ?: FALLBACK_LANGUAGE
        }

    private fun table(language: String): Map<String, String> {
        tables[language]?.let { return it }
        val source = assets ?: return emptyMap()
        val loaded = runCatching {
            val json = JSONObject(source.open("i18n/$language.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
            json.keys().asSequence().associateWith { json.getString(it) }
        }.getOrDefault(emptyMap())
        tables[language] = loaded
        return loaded
    }
}
