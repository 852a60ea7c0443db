package com.prinefen.ezledger.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MonetaryQueueMode
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.imports.ImportScreen

@Composable
private fun AnimatedContentScope.importContent(
    repository: EzLedgerRepository,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    businessDataVisibleState: State<Boolean>,
    backStack: NavBackStackEntry
): Unit {
    // valueOf is case-sensitive, so a missing or unknown tab name falls back to RECEIPT.
    val initialTab = backStack.arguments
        ?.getString("tab")
        .orEmpty()
        .runCatching { ImportTab.valueOf(this) }
        .getOrDefault(ImportTab.RECEIPT)
    // "RECEIPT" and "REVIEW" are aliases for AVAILABLE and MANUAL. Other values must be exact
    // FileListMode names, and a blank or unknown value means no initial filter.
    val initialFilter = backStack.arguments
        ?.getString("filter")
        ?.takeIf(String::isNotBlank)
        ?.let { filter ->
            when (filter) {
                "RECEIPT" -> FileListMode.AVAILABLE
                "REVIEW" -> FileListMode.MANUAL
                else -> runCatching { FileListMode.valueOf(filter) }.getOrNull()
            }
        }
    // This route never presets a queue mode.
    val initialQueueMode: MonetaryQueueMode? = null
    // A journal-linked scope only applies to the tab it was opened for.
    val journalLinkedScope = readJournalLinkedImportScope(journalLinkedImportScope)
        ?.takeIf { scope -> scope.tab == initialTab }
    // Back here only clears the journal-linked scope. This lambda never pops the back stack.
    ImportScreen(
        repository = repository,
        tab = initialTab,
        initialFilter = initialFilter,
        initialQueueMode = initialQueueMode,
        businessDataVisible = businessDataVisibleState.value,
        linkedJournalScopeActive = journalLinkedScope != null,
        linkedReceiptIds = journalLinkedScope?.receiptIds ?: emptySet(),
        linkedMediaIds = journalLinkedScope?.mediaIds ?: emptySet(),
        onBack = {
            writeJournalLinkedImportScope(
                journalLinkedImportScope = journalLinkedImportScope,
                scope = null
            )
        },
        onReceiptClick = { receiptId ->
            runCatching {
                navController.navigate("receipt/$receiptId") {
                    launchSingleTop = true
                }
            }
        },
        onMediaClick = { mediaId ->
            runCatching {
                navController.navigate("material/$mediaId") {
                    launchSingleTop = true
                }
            }
        },
        onCategoryClick = { categoryTab ->
            navigateTopLevel(
                journalLinkedImportScope = journalLinkedImportScope,
                navController = navController,
                targetRoute = "categories/${categoryTab.name}"
            )
        }
    )
}

@Composable
private fun AnimatedContentScope.importQueueContent(
    repository: EzLedgerRepository,
    navController: NavHostController,
    businessDataVisibleState: State<Boolean>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    backStack: NavBackStackEntry
): Unit {
    // The queue screen ignores the back stack arguments and gets no linked scope or initial
    // filter.
    ImportScreen(
        repository = repository,
        tab = ImportTab.IMPORT_QUEUE,
        businessDataVisible = businessDataVisibleState.value,
        isTopLevel = true,
        onReceiptClick = { receiptId ->
            runCatching {
                navController.navigate("receipt/$receiptId") {
                    launchSingleTop = true
                }
            }
        },
        onMediaClick = { mediaId ->
            runCatching {
                navController.navigate("material/$mediaId") {
                    launchSingleTop = true
                }
            }
        },
        onCategoryClick = { categoryTab ->
            navigateFromQueueToCategory(
                journalLinkedImportScope = journalLinkedImportScope,
                navController = navController,
                categoryTab = categoryTab
            )
        }
    )
}
