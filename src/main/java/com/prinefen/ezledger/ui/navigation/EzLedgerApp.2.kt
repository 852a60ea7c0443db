package com.prinefen.ezledger.ui.navigation

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.home.HomeScreen
import com.prinefen.ezledger.ui.screens.journals.JournalScreen

// This file holds one part of the navigation setup for the app. It builds the
// home and journal destinations, wiring their screens to navigation actions.
private fun NavGraphBuilder.homeEntry(
    route: String,
    repository: EzLedgerRepository,
    navController: NavHostController,
    explicitImportAfterLogin: MutableState<Boolean>,
    journalLinkedImportScope: MutableState<Boolean>,
    authSession: State<AppAuthSession>,
    businessDataVisible: State<Boolean>,
) {
    composable(route) {
        // Traced under "HOME" each time this destination's content runs.
        RuntimePageFirstFrameTrace("HOME")
        val loggedIn = authSessionOf(authSession).isLoggedIn
        val openBusiness = businessDataVisibleOf(businessDataVisible)
        // onLogin sets the explicit-import flag before navigating to "more", so the flag is
        // already true when that destination first reads it.
        HomeScreen(
            repository = repository,
            onOpenImport = { tab ->
                navigateTopLevel(journalLinkedImportScope, navController, "import/${tab.name}")
            },
            onOpenReceipts = { navigateTopLevel(journalLinkedImportScope, navController, "receipts") },
            onOpenItems = { navigateTopLevel(journalLinkedImportScope, navController, "import/ONE_RECEIPT_ONE_ITEM") },
            onOpenStatistics = { navigateTopLevel(journalLinkedImportScope, navController, "statistics") },
            onOpenReceipt = { receiptId ->
                // Navigation failures are swallowed.
                runCatching {
                    // Calls navigate directly rather than through navigateTopLevel, so
                    // journalLinkedImportScope is left as is and the receipt is pushed above home.
                    // launchSingleTop stops repeated taps from stacking copies.
                    navController.navigate("receipt/$receiptId") { launchSingleTop = true }
                }
            },
            onOpenImportFull = { filter ->
                navigateTopLevel(journalLinkedImportScope, navController, "import/RECEIPT?filter=$filter")
            },
            onOpenImportTabFull = { tab, filter ->
                navigateTopLevel(journalLinkedImportScope, navController, "import/${tab.name}?filter=$filter")
            },
            onOpenCategoryItems = { navigateTopLevel(journalLinkedImportScope, navController, "categories-watermark") },
            onOpenReceiptSearch = { query ->
                navigateTopLevel(journalLinkedImportScope, navController, "receipts-search?q=${Uri.encode(query)}")
            },
            isLoggedIn = loggedIn,
            canOpenBusinessEvents = openBusiness,
            onLogin = {
                setExplicitImportAfterLogin(explicitImportAfterLogin, true)
                navigateTopLevel(journalLinkedImportScope, navController, "more")
            },
        )
    }
}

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
