package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.DarkBrown

internal object `ComposableSingletons$LanguageSettingsScreenKt` {
    // Back navigation icon
    @Suppress("UNCHECKED_CAST")
    internal var `lambda$445245064`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        445245064,
        false,
        @Composable {
            // The description is looked up through I18n each time the icon composes, not fixed
            // when this singleton is created.
            Icon(Icons.Default.ArrowBack, I18n.t("common.back"), tint = DarkBrown)
        },
    ) as Function2<Composer, Int, Unit>
        private set
}
