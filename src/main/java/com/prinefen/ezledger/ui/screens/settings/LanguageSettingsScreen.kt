/*
 * Shows one language-and-region picker, reached either on first launch or from settings; both
 * public entry points hand off to the same private editor. Tapping a language or region card
 * applies that choice at once through I18n.use as a live preview, while the picked values stay in
 * local Compose state. Saving applies the final settings, waits for the supplied onSave, marks the
 * edit as committed and then calls the back callback if there is one. If the editor leaves
 * composition before a commit, the initial settings are applied again, so an abandoned preview
 * does not stay active.
 */
package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.setLocale
import com.prinefen.ezledger.ui.components.CenteredControlText
import com.prinefen.ezledger.ui.theme.DarkBrown
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

import kotlinx.coroutines.launch

/**
 * First-launch variant: it has no back button, and the caller's onSave alone decides how the
 * choice is stored and what is shown next.
 */
@Composable
fun FirstLaunchLanguageScreen(
    initial: AppLocaleSettings,
    onSave: suspend (AppLocaleSettings) -> Unit,
) {
    LanguageRegionEditor(initial = initial, firstLaunch = true, onBack = null, onSave = onSave)
}

/**
 * Settings variant: it saves through repository.setLocale with true as the second argument and
 * returns through onBack only after that save finishes.
 */
@Composable
fun LanguageSettingsScreen(
    repository: EzLedgerRepository,
    initial: AppLocaleSettings,
    onBack: () -> Unit,
) {
    LanguageRegionEditor(
        initial = initial,
        firstLaunch = false,
        onBack = onBack,
        onSave = { value -> repository.setLocale(value, true) },
    )
}

@Composable
private fun LanguageRegionEditor(
    initial: AppLocaleSettings,
    firstLaunch: Boolean,
    onBack: (() -> Unit)?,
    onSave: suspend (AppLocaleSettings) -> Unit,
) {
    // Each selection is keyed on its own field of initial, so a new initial value resets that
    // field's selection, while saving and committed keep their values across such changes.
    var language by remember(initial.languageCode) { mutableStateOf(initial.languageCode) }
    var region by remember(initial.regionCode) { mutableStateOf(initial.regionCode) }
    var timezone by remember(initial.timeZoneId) { mutableStateOf(initial.timeZoneId) }
    var saving by remember { mutableStateOf(false) }
    var committed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this effect is set up once; on disposal it applies initial again unless a
    // save has set committed, which undoes any previewed choice.
    DisposableEffect(Unit) {
        onDispose {
            if (!committed) I18n.use(initial)
        }
    }
    Surface(Modifier.fillMaxSize(), color = cream) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reverts the preview before navigating, so backing out never keeps an unsaved
                // language.
                // The back icon's description is looked up through I18n each time the icon composes.
                onBack?.let { IconButton(onClick = { I18n.use(initial); it() }) { Icon(Icons.Default.ArrowBack, I18n.t("common.back"), tint = DarkBrown) } }
                Icon(Icons.Default.Language, null, tint = brown)
                Text(
                    if (firstLaunch) I18n.t("language.first_launch_title") else I18n.t("language.settings_title"),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Black,
                    color = darkBrown,
                    modifier = Modifier.padding(start = 10.dp),
                )
            }
            // The subtitle appears only on first launch and is forced onto one line; the settings
            // variant shows its own subtitle inside the scroll area instead.
            if (firstLaunch) AdaptiveSingleLineHint(I18n.t("language.first_launch_subtitle"))
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (!firstLaunch) {
                    Text(I18n.t("language.settings_subtitle"), fontSize = 13.sp, color = Color.Gray)
                }
                SectionTitle(I18n.t("language.language_label"))
                // Each title key comes from the option code, lowercased with hyphens turned into
                // underscores, so a code "ab-CD" looks up "language.option.ab_cd". Picking a
                // language fills in the option's default region only when no region is chosen yet;
                // an existing region choice is kept.
                AppLocales.languages.forEach { option ->
                    SelectionCard(
                        selected = language == option.code,
                        title = I18n.t("language.option.${option.code.lowercase().replace("-", "_")}"),
                        subtitle = option.code,
                        onClick = {
                            language = option.code
                            if (region.isBlank()) region = option.defaultRegion
                            I18n.use(
                                initial.copy(
                                    languageCode = language,
                                    regionCode = region.ifBlank { option.defaultRegion },
                                    timeZoneId = timezone,
                                    configured = true,
                                ),
                            )
                        },
                    )
                }
                SectionTitle(I18n.t("language.region_label"))
                // Picking a region also replaces the timezone with that region's default,
                // overwriting any earlier value. The subtitle fills the region_format template
                // with the option's default currency and timezone.
                AppLocales.regions.forEach { option ->
                    SelectionCard(
                        selected = region == option.code,
                        title = I18n.t("region.${option.code.lowercase()}"),
                        subtitle = I18n.t(
                            "language.region_format",
                            "currency" to option.defaultCurrency,
                            "timezone" to option.defaultTimeZone,
                        ),
                        onClick = {
                            region = option.code
                            timezone = option.defaultTimeZone
                            I18n.use(initial.copy(languageCode = language, regionCode = region, timeZoneId = timezone, configured = true))
                        },
                    )
                }
                Text(I18n.t("language.format_note"), fontSize = 12.sp, color = Color.Gray, lineHeight = 18.sp)
            }
            // The saving flag makes repeated taps during a save do nothing, so only one save
            // coroutine runs at a time.
            Button(
                onClick = {
                    if (!saving) {
                        saving = true
                        scope.launch {
                            // Built from initial.copy, so any AppLocaleSettings fields other than
                            // these four keep their initial values; configured is always set to
                            // true here.
                            val next = initial.copy(
                                languageCode = language,
                                regionCode = region,
                                timeZoneId = timezone,
                                configured = true,
                            )
                            // The new locale is applied before onSave is awaited, and committed is
                            // set only after onSave returns, so the dispose effect does not revert
                            // a save that has finished.
                            I18n.use(next)
                            onSave(next)
                            committed = true
                            onBack?.invoke()
                            saving = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brown),
            ) {
                // While a save runs, the label changes to the saving text; otherwise first launch
                // shows the continue label and settings shows the save label, sized between 15 sp
                // and 11 sp.
                CenteredControlText(
                    if (saving) I18n.t("common.saving") else I18n.t(if (firstLaunch) "language.continue" else "common.save"),
                    maxFontSize = 15.sp,
                    minFontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * Chooses a font size from the available width so the hint fits on one line: a width of 350 dp
 * fails the 300 and 330 checks and passes the 370 check, giving 9 sp. Any text that still does not
 * fit is clipped at the edge rather than wrapped.
 */
@Composable
private fun AdaptiveSingleLineHint(text: String) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val fitFontSize = when {
            maxWidth < 300.dp -> 7.sp
            maxWidth < 330.dp -> 8.sp
            maxWidth < 370.dp -> 9.sp
            maxWidth < 410.dp -> 10.sp
            else -> 11.sp
        }
        Text(
            text = text,
            fontSize = fitFontSize,
            color = Color.Gray,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.Black, color = darkBrown)
}

/**
 * The card and its radio button call the same onClick, so tapping either one selects the option. A
 * selected card gets a 2 dp brown border and a check icon, an unselected one a 1 dp light border,
 * and a blank subtitle is left out.
 */
@Composable
private fun SelectionCard(
    selected: Boolean,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) brown else Color(0xFFE1D9D1)),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onClick)
            Column(Modifier.weight(1f).padding(start = 6.dp)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = darkBrown)
                if (subtitle.isNotBlank()) Text(subtitle, fontSize = 11.sp, color = Color.Gray)
            }
            if (selected) Icon(Icons.Default.CheckCircle, null, tint = brown)
        }
    }
}
