package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.statistics.StatisticsScreen

// This file holds part of the navigation setup in EzLedgerApp: the route builder for
// statistics (those of more and import type settings now stand in EzLedgerApp.kt).
@Composable
private fun statisticsRoute(
    repository: EzLedgerRepository,
    businessDataVisible: State<Boolean>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Reading the value here makes this route recompose whenever the visibility state changes.
    StatisticsScreen(
        repository = repository,
        businessDataVisible = businessDataVisible.value,
    )
}
