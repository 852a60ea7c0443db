package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.account.AppProfileScreen
import com.prinefen.ezledger.ui.screens.account.AutoRotateSettingsScreen
import com.prinefen.ezledger.ui.screens.account.ImportTypeSettingsScreen
import com.prinefen.ezledger.ui.screens.account.PasswordChangeScreen
import com.prinefen.ezledger.ui.screens.account.SmartRecognitionSettingsScreen
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen

@Composable
private fun smartRecognitionSettingsDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Remembered per navController, so recomposition hands the screen the same lambda. The
    // trailing Unit drops the Boolean that popBackStack returns, making the lambda () -> Unit.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    SmartRecognitionSettingsScreen(repository, onBack)
}

@Composable
private fun autoRotateSettingsDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    AutoRotateSettingsScreen(repository, onBack)
}

@Composable
private fun appProfileDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onChangePassword =
        remember(navController) {
            {
                navController.navigate("profile/password") {
                    // A double tap does not stack a second password screen when it is already the
                    // top entry.
                    launchSingleTop = true
                }
                // The navigate call also yields Unit. This line keeps the lambda's type explicit,
                // matching onBack.
                Unit
            }
        }
    // Kept stable across recompositions for the same reason as onChangePassword.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    AppProfileScreen(repository, onChangePassword, onBack)
}

@Composable
private fun passwordChangeDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    PasswordChangeScreen(repository, onBack)
}

@Composable
private fun importTypeSettingsDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    ImportTypeSettingsScreen(repository, onBack)
}

@Composable
private fun smartRecognitionSettingsDestination2(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    SmartRecognitionSettingsScreen(repository, onBack)
}

@Composable
private fun autoRotateSettingsDestination2(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    AutoRotateSettingsScreen(repository, onBack)
}

@Composable
private fun materialDetailDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStack: NavBackStackEntry,
) {
    backStack.arguments?.let { arguments ->
        val mediaId = arguments.getLong("mediaId")
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        MaterialDetailScreen(repository, mediaId, onBack)
    }
}
