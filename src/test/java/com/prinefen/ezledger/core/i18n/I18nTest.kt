/*
 * Checks the I18n lookup against the bundled translations under Robolectric. Each test first
 * installs I18n with the application context and then picks a locale with use. After that, s, t
 * and tf read keys and fill named placeholders from pairs or from a map.
 */
package com.prinefen.ezledger.core.i18n

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class I18nTest {
    @Before
    fun install() {
        // Runs before every test, so lookups in each test can reach the bundled translations
        // through the application context.
        I18n.install(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun namedPlaceholdersAreFilledFromTheBundledTranslation() {
        I18n.use(AppLocaleSettings(languageCode = "zh-CN", regionCode = "CN"))
        assertEquals("首页", I18n.s("nav.home"))
        // The filter argument is itself a translated string, so one t call is nested inside
        // another and both placeholders of history.filtered_count are filled.
        assertEquals("全部：7 张收据", I18n.t("history.filtered_count", "filter" to I18n.t("receipt.filter.all"), "count" to 7))
        assertEquals("2 个文件夹", I18n.tf("category.folder_count", mapOf("count" to 2)))
        // An argument the text does not name is ignored; a placeholder without an argument stays.
        assertEquals("全部", I18n.t("receipt.filter.all", "category" to "x"))
        assertEquals("分类：{category}", I18n.t("receipt.filter.category"))
    }

    @Test
    fun languagesWithoutTranslationsReadEnglishAndUnknownKeysReadAsThemselves() {
        I18n.use(AppLocaleSettings(languageCode = "ja", regionCode = "JP"))
        assertEquals("Page 3", I18n.t("pagination.page_number", "page" to 3))
        assertEquals("no.such.key", I18n.t("no.such.key"))
    }
}
