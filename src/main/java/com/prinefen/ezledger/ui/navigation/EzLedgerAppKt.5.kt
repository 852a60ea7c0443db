package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.account.ImportTypeSettingsScreen
import com.prinefen.ezledger.ui.screens.more.MoreScreen

// This file holds part of the navigation setup in EzLedgerApp: the route builders for
// statistics, more and import type settings. navigateTopLevel(scope, controller, route) is
// declared in another part of the file.
@Composable
private fun moreRoute(
    repository: EzLedgerRepository,
    navController: NavHostController,
    explicitImportAfterLogin: MutableState<Boolean>,
    onResumeImportAfterLogin: (Set<ImportFileKind>, Boolean) -> Unit,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val openImportTab = remember(navController) { { tab: ImportTab -> navigateTopLevel(journalLinkedImportScope, navController, "import/${tab.name}") } }
    val openOcrQueue = remember(navController) { { navigateTopLevel(journalLinkedImportScope, navController, "ocr-queue") } }
    val openReceipts = remember(navController) { { navigateTopLevel(journalLinkedImportScope, navController, "receipts") } }
    val openReceiptsWithFilter =
        remember(navController) {
            { initialFilter: String -> navigateTopLevel(journalLinkedImportScope, navController, "receipts/$initialFilter") }
        }
    val openStatistics =
        remember(navController) {
            { navigateTopLevel(journalLinkedImportScope, navController, "statistics") }
        }
    val openIntegrations =
        remember(navController) {
            { navigateTopLevel(journalLinkedImportScope, navController, "integrations") }
        }
    val openProfile =
        remember(animatedContentScope, navController) {
            {
                // Profile, settings and tutorial navigate directly instead of through
                // navigateTopLevel, so the journal-linked import scope is cleared here by hand
                // before leaving.
                journalLinkedImportScope.value = null
                // runCatching discards any navigation exception, so a tap never crashes the
                // screen. launchSingleTop keeps repeated taps from stacking a second "profile"
                // entry.
                runCatching { navController.navigate("profile") { launchSingleTop = true } }
                // Without this, the lambda would return the Result from runCatching instead of
                // Unit.
                Unit
            }
        }
    val openSettings =
        remember(animatedContentScope, navController) {
            {
                journalLinkedImportScope.value = null
                runCatching { navController.navigate("settings") { launchSingleTop = true } }
                Unit
            }
        }
    val openTutorial =
        remember(animatedContentScope, navController) {
            {
                journalLinkedImportScope.value = null
                runCatching { navController.navigate("tutorial") { launchSingleTop = true } }
                Unit
            }
        }
    MoreScreen(
        repository = repository,
        onOpenImportTab = openImportTab,
        onOpenOcrQueue = openOcrQueue,
        onOpenReceipts = openReceipts,
        onOpenReceiptsWithFilter = openReceiptsWithFilter,
        onOpenStatistics = openStatistics,
        onOpenIntegrations = openIntegrations,
        onOpenProfile = openProfile,
        onOpenSettings = openSettings,
        onOpenTutorial = openTutorial,
        explicitImportAfterLogin = explicitImportAfterLogin.value,
        onOpenHome = remember(explicitImportAfterLogin, navController) {
            {
                // Reset the explicit-import flag before going home so it does not carry over to
                // the next visit to More.
                explicitImportAfterLogin.value = false
                navigateTopLevel(journalLinkedImportScope, navController, "home")
            }
        },
        onResumeImportAfterLogin = remember(onResumeImportAfterLogin) { { kinds, explicitRequest -> onResumeImportAfterLogin(kinds, explicitRequest) } },
    )
}

@Composable
private fun importTypeSettingsRoute(
    repository: EzLedgerRepository,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    ImportTypeSettingsScreen(
        repository = repository,
        onBack = remember(navController) { { navController.popBackStack(); Unit } },
    )
}
