package com.prinefen.ezledger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The same colours under the capitalised names some screens use (in their own file: the JVM
// getters of brown and Brown would clash in one).
val Brown = brown
val DarkBrown = darkBrown
val Cream = cream

private val LightColors = lightColorScheme(
    primary = brown,
    onPrimary = Color.White,
    primaryContainer = cream,
    onPrimaryContainer = darkBrown,
    secondary = moss,
    onSecondary = Color.White,
    background = offWhite,
    onBackground = darkBrown,
    surface = offWhite,
    onSurface = darkBrown,
    surfaceVariant = cream,
    onSurfaceVariant = ink2,
    error = warn,
    onError = Color.White,
)

@Composable
fun EzLedgerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
