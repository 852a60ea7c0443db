package com.prinefen.ezledger.core.i18n

import java.util.Locale
import java.util.TimeZone

/**
 * The user's language, region and time zone. Blank language and region (the state before the
 * user picks them) follow the device.
 */
data class AppLocaleSettings(
    val languageCode: String = "",
    val regionCode: String = "",
    val timeZoneId: String = TimeZone.getDefault().id,
    val configured: Boolean = false,
    val hasCompletedFirstLaunchLanguagePrompt: Boolean = false,
) {
    /** Language from [languageCode], country from [regionCode]; used for number and date formats. */
    val locale: Locale
        get() {
            val language = if (languageCode.isBlank()) Locale.getDefault() else Locale.forLanguageTag(languageCode)
            return if (regionCode.isBlank()) language else Locale(language.language, regionCode.uppercase(Locale.ROOT))
        }
}

data class LanguageOption(val code: String, val defaultRegion: String)

data class RegionOption(val code: String, val defaultCurrency: String, val defaultTimeZone: String)

/** The languages and regions the language settings screens offer. */
object AppLocales {
    val languages = listOf(
        LanguageOption("en", "US"),
        LanguageOption("zh-CN", "CN"),
        LanguageOption("zh-TW", "TW"),
        LanguageOption("ja", "JP"),
        LanguageOption("ko", "KR"),
    )

    val regions = listOf(
        RegionOption("CN", "CNY", "Asia/Shanghai"),
        RegionOption("HK", "HKD", "Asia/Hong_Kong"),
        RegionOption("TW", "TWD", "Asia/Taipei"),
        RegionOption("SG", "SGD", "Asia/Singapore"),
        RegionOption("JP", "JPY", "Asia/Tokyo"),
        RegionOption("KR", "KRW", "Asia/Seoul"),
        RegionOption("US", "USD", "America/New_York"),
        RegionOption("CA", "CAD", "America/Toronto"),
        RegionOption("GB", "GBP", "Europe/London"),
        RegionOption("DE", "EUR", "Europe/Berlin"),
        RegionOption("AU", "AUD", "Australia/Sydney"),
    )

    /** The region with [code]; a blank or unknown code gives the device's region, else the US. */
    fun region(code: String): RegionOption =
        regions.firstOrNull { it.code.equals(code, ignoreCase = true) }
            ?: regions.firstOrNull { it.code == Locale.getDefault().country }
            ?: regions.first { it.code == "US" }
}
