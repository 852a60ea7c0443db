package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.journals.JournalDetailScreen

@Composable
private fun AnimatedContentScope.journalDetailContent(
    repository: EzLedgerRepository,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    backStack: NavBackStackEntry
): Unit {
    // Without arguments this destination renders nothing at all.
    val arguments = backStack.arguments ?: return
    val onBack: () -> Unit = {
        navController.popBackStack()
    }
    val onReceiptClick: (Long) -> Unit = { receiptId ->
        runCatching {
            navController.navigate("receipt/$receiptId") {
                // Repeated taps do not stack a second copy of a destination that is already on
                // top.
                launchSingleTop = true
            }
        }
    }
    val onMediaClick: (Long) -> Unit = { mediaId ->
        runCatching {
            navController.navigate("material/$mediaId") {
                launchSingleTop = true
            }
        }
    }
    // The scope is written before navigating so that it is already in place when the import
    // destination reads it.
    JournalDetailScreen(
        repository = repository,
        day = arguments.getLong("day"),
        type = backStack.arguments?.getString("type").orEmpty().ifBlank { "FAMILY" },
        onBack = onBack,
        onReceiptClick = onReceiptClick,
        onMediaClick = onMediaClick,
        onImportLink = { tab, receiptIds, mediaIds ->
            writeJournalLinkedImportScope(
                journalLinkedImportScope = journalLinkedImportScope,
                scope = JournalLinkedImportScope(
                    tab = tab,
                    receiptIds = receiptIds,
                    mediaIds = mediaIds
                )
            )
            navigateTopLevel(
                journalLinkedImportScope = journalLinkedImportScope,
                navController = navController,
                targetRoute = "import/${tab.name}",
                preserveJournalLinkedScope = true
            )
        }
    )
}
