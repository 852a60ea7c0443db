package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen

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
