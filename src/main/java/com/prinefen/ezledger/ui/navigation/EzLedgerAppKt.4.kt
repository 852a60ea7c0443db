/*
 * Builds the app's navigation shell: a Scaffold with a bottom bar, and a NavHost of string routes
 * that starts at "overview" and fills the content area. Screens receive callbacks that build route
 * strings and either call navController.navigate or pass the route to navigateTopLevel together
 * with the remembered journalLinkedImportScope holder. Business-data visibility is read through
 * isBusinessDataVisible. On every screen here that can toggle it, a request to show pushes
 * verifyBusinessData with a return route, and a request to hide pushes hideBusinessData, which
 * sends the user back to overview.
 */
package com.prinefen.ezledger.ui.navigation

import android.net.Uri
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.categories.CategoryScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptListScreen

/**
 * Composes the bottom bar and the whole route graph around one NavHostController, so every
 * callback below pushes or pops entries on the same back stack the bottom bar drives.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalSharedTransitionApi::class)
@Composable
fun EzLedgerApp(repository: EzLedgerRepository, innerPadding: PaddingValues, navController: NavHostController, businessDataVisible: State<Boolean>, onNodeConversionReady: () -> Unit) {
    // Computed once per recomposition of this function and used by the bottom bar, overview,
    // settings and storage; most other destinations call isBusinessDataVisible again inside their
    // own lambdas.
    val isLocked = isBusinessDataVisible(businessDataVisible)
    // Plain remember keeps the flag across recompositions but not across configuration changes.
    // The overview timeline click sets it to true, and every navigateTopLevel call receives the
    // holder itself rather than its current value.
    val journalLinkedImportScope = remember { mutableStateOf(false) }
    // The bottom bar gets the visibility value and reports a tapped route, which goes through
    // navigateTopLevel with the same scope holder and visibility value.
    Scaffold(modifier = Modifier
        .fillMaxSize(), bottomBar = { EzBottomBar(isLocked) { route -> navigateTopLevel(journalLinkedImportScope, navController, route, isLocked) } }, content = { paddingButton ->
        NavHost(navController = navController, startDestination = "overview", modifier = Modifier
            .padding(top = 0.dp, bottom = 0.dp), enterTransition = { fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 16 } }, exitTransition = { fadeOut(tween(160)) + slideOutHorizontally(tween(160)) { -it / 24 } }, popEnterTransition = { fadeIn(tween(220)) + slideInHorizontally(tween(220)) { -it / 16 } }, popExitTransition = { fadeOut(tween(160)) + slideOutHorizontally(tween(160)) { it / 24 } }) {
            composable(route = "overview") {
                // Category tabs are passed by enum name, so categories/${tab.name} yields a route
                // such as categories/RECEIPT, which the categories destination turns back into the
                // enum with valueOf. Detail and analytics routes are pushed with launchSingleTop,
                // so a repeated request for the destination already on top does not add a second
                // copy.
                OverviewScreen(repository = repository, journalDataVisible = isLocked, onTimelineClick = { journalLinkedImportScope.value = true }, onOpenMine = { navigateTopLevel(journalLinkedImportScope, navController, "settings", isLocked) }, onOpenCategories = { categoryTab: ImportTab -> navigateTopLevel(journalLinkedImportScope, navController, "categories/${categoryTab.name}") }, onOpenJournal = { journalId: Long -> navController.navigate("journal/$journalId") { launchSingleTop = true } }, onOpenReceiptAnalytics = { period: String -> navController.navigate("receiptAnalytics/$period") { launchSingleTop = true } }, onOpenAccountAnalytics = { accountId: Long, direction: String, period: String -> navController.navigate("accountAnalytics/$accountId/$direction/$period") { launchSingleTop = true } }, onOpenReceiptFilter = { filter: String -> navController.navigate("receiptFilter/$filter") { launchSingleTop = true } }) } 
            composable(route = "settings") {
                // Visibility is never flipped directly here. True pushes verifyBusinessData with
                // "settings" as the return route, and false pushes hideBusinessData. "settings"
                // has no slash, so it needs no encoding.
                SettingsScreen(repository = repository, businessDataVisible = isLocked, onBusinessDataVisibleChange = { visible -> navController.navigate(if (visible) "verifyBusinessData/settings" else "hideBusinessData") { launchSingleTop = true } }, onOpenBackup = { navController.navigate("backup") { launchSingleTop = true } }, onOpenTrash = { navController.navigate("trash") { launchSingleTop = true } }, onOpenStorage = { navController.navigate("storage") { launchSingleTop = true } }) } 
            composable(route = "receipts") {
                val isVisible = isBusinessDataVisible(businessDataVisible)
                // runCatching discards any exception thrown by navigate, such as the
                // IllegalArgumentException for a route that no destination matches, so a failed
                // open leaves the list on screen.
                ReceiptListScreen(repository = repository, businessDataVisible = isVisible, onOpenReceipt = { receiptId: Long -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } }, onOpenCategories = { navigateTopLevel(journalLinkedImportScope, navController, "categories/RECEIPT") })
            } 
            // q defaults to an empty string, and the elvis fallback gives the same empty query
            // when the arguments bundle is null.
            composable(route = "receiptSearch/{q}", arguments = listOf(navArgument("q") {
                type = NavType.StringType
                defaultValue = ""
            }
            )) { backStack ->
                val semanticQuery = backStack.arguments?.getString("q") ?: ""
                val isVisible = isBusinessDataVisible(businessDataVisible)
                ReceiptListScreen(repository = repository, semanticQuery = semanticQuery, businessDataVisible = isVisible, onOpenReceipt = { receiptId: Long -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } }, onOpenCategories = { navigateTopLevel(journalLinkedImportScope, navController, "categories/RECEIPT") })
            } 
            composable(route = "receiptFilter/{filter}", arguments = listOf(navArgument("filter") {
                type = NavType.StringType
                defaultValue = ""
            }
            )) { backStack ->
                // A missing or blank filter falls back to showing all receipts
                val initialFilter = (backStack.arguments?.getString("filter") ?: "").ifBlank { "ALL" }
                val isVisible = isBusinessDataVisible(businessDataVisible)
                ReceiptListScreen(repository = repository, initialFilter = initialFilter, businessDataVisible = isVisible, onOpenReceipt = { receiptId: Long -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } }, onOpenCategories = { navigateTopLevel(journalLinkedImportScope, navController, "categories/RECEIPT") })
            } 
            composable(route = "journal/{journalId}", arguments = listOf(navArgument("journalId") { type = NavType.LongType }
            )) { backStack ->
                val jid = backStack.arguments?.getLong("journalId") ?: return@composable
                val isVisible = isBusinessDataVisible(businessDataVisible)
                // Receipts and materials opened from a journal go through navigateTopLevel with
                // false as the last argument, not the visibility value. Back simply pops this
                // entry.
                JournalDetailScreen(repository = repository, journalId = jid, businessDataVisible = isVisible, onOpenReceipt = { receiptId -> navigateTopLevel(journalLinkedImportScope, navController, "receipt/$receiptId", false) }, onOpenMaterial = { maid -> navigateTopLevel(journalLinkedImportScope, navController, "material/$maid", false) }, onBack = { navController.popBackStack() })
            } 
            // receipt/{receiptId} and receiptDraft/{aiLogId} share one helper. The helper receives
            // the back stack entry, whose arguments carry receiptId or aiLogId depending on which
            // route matched. It also receives this@composable, the destination's
            // AnimatedContentScope.
            composable(route = "receipt/{receiptId}", arguments = listOf(navArgument("receiptId") { type = NavType.LongType }
            )) { backStack -> receiptDetailDraftDestination(repository, navController, null, journalLinkedImportScope, this@composable, backStack) } 
            composable(route = "receiptDraft/{aiLogId}", arguments = listOf(navArgument("aiLogId") { type = NavType.LongType }
            )) { backStack -> receiptDetailDraftDestination(repository, navController, null, journalLinkedImportScope, this@composable, backStack) } 
            // material/{mediaId} and materialDraft/{aiLogId} follow the same pattern, sharing one
            // helper that reads whichever argument the matched route declares.
            composable(route = "material/{mediaId}", arguments = listOf(navArgument("mediaId") { type = NavType.LongType }
            )) { backStack -> materialDraftDestination(repository, navController, null, journalLinkedImportScope, this@composable, backStack) } 
            composable(route = "materialDraft/{aiLogId}", arguments = listOf(navArgument("aiLogId") { type = NavType.LongType }
            )) { backStack -> materialDraftDestination(repository, navController, null, journalLinkedImportScope, this@composable, backStack) } 
            // Reconciliation has only a draft route, and it uses the same pattern: the helper gets
            // the animation scope and the back stack entry carrying aiLogId.
            composable(route = "reconciliationDraft/{aiLogId}", arguments = listOf(navArgument("aiLogId") { type = NavType.LongType }
            )) { backStack -> reconciliationDraftDestination(repository, navController, null, journalLinkedImportScope, this@composable, backStack) } 
            composable(route = "categories/{tab}", arguments = listOf(navArgument("tab") { type = NavType.StringType }
            ), deepLinks = listOf(navDeepLink { uriPattern = "ezledger://categories/{tab}" }
            )) { backStack ->
                // Unknown or missing tab names fall back to the receipt tab
                val categoryTab = runCatching { ImportTab.valueOf(backStack.arguments?.getString("tab") ?: "") }.getOrDefault(ImportTab.RECEIPT)
                CategoryScreen(repository = repository, initialTab = categoryTab, onOpenReceipt = { receiptId: Long -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } }, onOpenMaterial = { mediaId: Long -> runCatching { navController.navigate("material/$mediaId") { launchSingleTop = true } } })
            } 
            // A fixed three-segment route, so it does not match the one-segment categories/{tab}
            // pattern. It opens the image tab with imageOnly set.
            composable(route = "categories/IMAGE/image") {
                CategoryScreen(repository = repository, initialTab = ImportTab.IMAGE, imageOnly = true, onOpenReceipt = { receiptId: Long -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } }, onOpenMaterial = { mediaId: Long -> runCatching { navController.navigate("material/$mediaId") { launchSingleTop = true } } })
            } 
            // The backup entry, pushed from settings, shows a placeholder screen given the literal
            // "BACKUP".
            composable(route = "backup") { EzDrivePlaceholderScreen("BACKUP") } 
            // Items opened from the trash reach their detail through navigateTopLevel with false
            // as the last argument, as journal detail does. Back pops the trash entry.
            composable(route = "trash") { RecycleBinScreen(repository, false, onReceiptClick = { id ->
                navigateTopLevel(journalLinkedImportScope, navController, "receipt/$id", false)
            }, onMaterialClick = { id ->
                navigateTopLevel(journalLinkedImportScope, navController, "material/$id", false)
            }, onBack = { navController.popBackStack() }
            )
            } 
            // period defaults to THIS_MONTH in both the argument declaration and the elvis
            // fallback. A period change pushes a new receiptAnalytics route string rather than
            // editing this entry's argument.
            composable(route = "receiptAnalytics/{period}", arguments = listOf(navArgument("period") {
                type = NavType.StringType
                defaultValue = "THIS_MONTH"
            }
            )) { backStack ->
                val period = backStack.arguments?.getString("period") ?: "THIS_MONTH"
                val isVisible = isBusinessDataVisible(businessDataVisible)
                // Before showing business data, the current route is sent as returnRoute.
                // Uri.encode turns its slash into %2F, so "receiptAnalytics/THIS_MONTH" stays one
                // path segment, matches verifyBusinessData/{returnRoute}, and arrives there
                // decoded. onOpenReceipts always opens the unfiltered list through
                // receiptFilter/ALL.
                CategoryAnalyticsScreen(repository = repository, period = period, onPeriodChange = { newPeriod -> navController.navigate("receiptAnalytics/$newPeriod") { launchSingleTop = true } }, businessDataVisible = isVisible, onBusinessDataVisibleChange = { visible -> navController.navigate(if (visible) "verifyBusinessData/${Uri.encode("receiptAnalytics/$period")}" else "hideBusinessData") { launchSingleTop = true } }, onBack = { navController.popBackStack() }, onOpenReceipts = { navController.navigate("receiptFilter/ALL") { launchSingleTop = true } })
            } 
            // accountId has no default, and the destination composes nothing when it is missing.
            // direction and period fall back to OUT and THIS_MONTH.
            composable(route = "accountAnalytics/{accountId}/{direction}/{period}", arguments = listOf(navArgument("accountId") { type = NavType.LongType }, navArgument("direction") { type = NavType.StringType
                defaultValue = "OUT" }, navArgument("period") { type = NavType.StringType
                defaultValue = "THIS_MONTH"
            }
            )) { backStack ->
                val accountId = backStack.arguments?.getLong("accountId") ?: return@composable
                val direction = backStack.arguments?.getString("direction") ?: "OUT"
                val period = backStack.arguments?.getString("period") ?: "THIS_MONTH"
                val isVisible = isBusinessDataVisible(businessDataVisible)
                // The full three-part route is encoded as one segment; for example,
                // accountAnalytics/12/OUT/THIS_MONTH becomes
                // accountAnalytics%2F12%2FOUT%2FTHIS_MONTH. A period change keeps accountId and
                // direction and swaps only the last segment.
                AccountCategoryAnalyticsScreen(repository = repository, accountId = accountId, direction = direction, period = period, onPeriodChange = { newPeriod -> navController.navigate("accountAnalytics/$accountId/$direction/$newPeriod") { launchSingleTop = true } }, businessDataVisible = isVisible, onBusinessDataVisibleChange = { visible -> navController.navigate(if (visible) "verifyBusinessData/${Uri.encode("accountAnalytics/$accountId/$direction/$period")}" else "hideBusinessData") { launchSingleTop = true } }, onBack = { navController.popBackStack() }, onOpenReceipts = { navController.navigate("receiptFilter/ALL") { launchSingleTop = true } })
            } 
            composable(route = "verifyBusinessData/{returnRoute}", arguments = listOf(navArgument("returnRoute") { type = NavType.StringType }
            )) { backStack ->
                val returnRoute = backStack.arguments?.getString("returnRoute")?.takeIf { it.isNotEmpty() } ?: "settings"
                VerifyBusinessDataScreen(repository = repository, onBusinessDataVisibleChange = { visible ->
                    if (visible) {
                        // On success, this entry is popped first so verification does not stay on
                        // the back stack. returnRoute is then opened with everything above
                        // overview cleared. For example, overview → receiptAnalytics → verify ends
                        // as overview → a fresh receiptAnalytics entry.
                        navController.popBackStack()
                        navController.navigate(returnRoute) {
                            popUpTo("overview") { inclusive = false
                            }
                            launchSingleTop = true
                        }
                    } else {
                        // Declining pushes hideBusinessData, which in turn returns to overview.
                        navController.navigate("hideBusinessData") {
                            launchSingleTop = true
                        }
                    }
                }, onBack = { navController.popBackStack() })
            }
            // Has no UI of its own. LaunchedEffect(Unit) runs once when the entry enters
            // composition and navigates to overview, popping every entry above overview, this one
            // included, so Back from overview never lands here.
            composable(route = "hideBusinessData") {
                LaunchedEffect(Unit) {
                    navController.navigate("overview") {
                        popUpTo("overview") { inclusive = false }
                        launchSingleTop = true
                    }
                }
            }
            // Uses the outer visibility value. The verify request returns to storage, a
            // single-segment route that needs no encoding.
            composable(route = "storage") {
                StorageScreen(
                    repository = repository,
                    businessDataVisible = isLocked,
                    onBusinessDataVisibleChange = { visible ->
                        navController.navigate(if (visible) "verifyBusinessData/storage" else "hideBusinessData") { launchSingleTop = true }
                    },
                    onBack = { navController.popBackStack() }
                )
            }
            // tab defaults to receipt. The value read here becomes the hub's initial tab and is
            // appended as ?tab= to the stats return route sent to verifyBusinessData.
            composable(route = "stats", arguments = listOf(navArgument("tab") {
                type = NavType.StringType
                defaultValue = "receipt"
            }, navArgument("challengeTaskId") {
                type = NavType.StringType
                defaultValue = ""
            }
            )) { backStack ->
                val initialTab = backStack.arguments?.getString("tab") ?: "receipt"
                val isVisible = isBusinessDataVisible(businessDataVisible)
                // onOpenReceipts goes to overview through navigateTopLevel with this destination's
                // visibility value. onOpenEntry navigates, with launchSingleTop, to whatever route
                // string the hub supplies.
                StatisticsHubScreen(repository = repository, businessDataVisible = isVisible, onBusinessDataVisibleChange = { visible -> navController.navigate(if (visible) "verifyBusinessData/stats?tab=$initialTab" else "hideBusinessData") { launchSingleTop = true } }, onOpenReceipts = { navigateTopLevel(journalLinkedImportScope, navController, "overview", isVisible) }, onOpenEntry = { route -> navController.navigate(route) { launchSingleTop = true } }, onBack = { navController.popBackStack() }, initialTab = initialTab)
            }
        } 
    })
}
