package com.prinefen.ezledger.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.journals.JournalScreen

// This file holds one part of the navigation setup for the app. It builds the
// journal destination, wiring its screen to navigation actions.
private fun NavGraphBuilder.journalEntry(
    route: String,
    repository: EzLedgerRepository,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<Boolean>,
) {
    composable(route) {
        // Traced under "JOURNAL", mirroring the home entry.
        RuntimePageFirstFrameTrace("JOURNAL")
        JournalScreen(
            repository = repository,
            onOpenImport = { tab ->
                navigateTopLevel(journalLinkedImportScope, navController, "import/${tab.name}")
            },
            onOpenReceiptGroup = { day, type ->
                runCatching { navController.navigate("journal/$day/$type") { launchSingleTop = true } }
            },
        )
    }
}
