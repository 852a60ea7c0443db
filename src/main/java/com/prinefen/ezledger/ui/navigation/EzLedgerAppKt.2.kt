/*
 * Declares the app's navigation graph: one NavHost that maps string routes to screens, starting at
 * "home". Each screen gets callbacks that call navController.navigate with a route string built
 * from enum names, epoch days or numeric ids, and each destination reads those values back from
 * its arguments, falling back to a default when they are missing or unknown.
 * journalLinkedImportScope is shared state: home and journal callbacks set or clear it just before
 * navigating to an import route, and the import destination reads it when it composes.
 * businessDataVisible and localeSettings are read through .value inside destinations, so those
 * screens recompose when the values change.
 */
package com.prinefen.ezledger.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.projects.ProjectCustomerScreen
import com.prinefen.ezledger.ui.screens.settings.SettingsHubScreen

// Content of the app scaffold: the navigation graph with all routes and their screens.
@Composable
private fun EzLedgerApp(
    navController: NavHostController,
    repository: EzLedgerRepository,
    authSession: State<AppAuthSession?>,
    businessDataVisible: State<Boolean>,
    explicitImportAfterLogin: MutableState<Boolean>,
    onResumeImportAfterLogin: (String, Boolean) -> Unit,
    localeSettings: State<LocaleSettings>,
    journalLinkedImportScope: MutableState<JournalImportScope?>,
    padding: PaddingValues,
) {
    // The scaffold's padding is applied to the host as a whole, so every destination sits inside
    // the same insets without handling padding itself.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier.padding(padding),
    ) {
        // Every import callback here writes journalLinkedImportScope before navigating, because
        // the import destination reads it when it composes. Pending and recognition-review imports
        // clear it to null, so those imports are not tied to a journal. The pending callback
        // ignores its count and only adds the filter, producing "import/RECEIPT?filter=PENDING".
        // The floating import keeps the journal type as company and drops the day only when
        // isGlobalAttachmentJournal(type) is true. The tab segment is
        // ledgerImportTypeForJournal(type).name.
        composable("home") {
            HomeScreen(
                repository = repository,
                onProjectList = { navController.navigate("projects") },
                onStatistics = { navController.navigate("statistics") },
                onJournalModelList = { navController.navigate("journals") },
                onSettings = { navController.navigate("settings") },
                onProfile = { navController.navigate("profile") },
                onMenuIndex = { navController.navigate("more") },
                onLoginGuideTutorial = { navController.navigate("tutorial") },
                onOpenOcrQueue = { navController.navigate("ocr-queue") },
                onOpenPendingImport = { count ->
                    journalLinkedImportScope.value = null
                    navController.navigate("import/RECEIPT?filter=${QuickFilter.PENDING.name}")
                },
                onRecognitionReviewImport = {
                    journalLinkedImportScope.value = null
                    navController.navigate("import/RECEIPT")
                },
                onJournalFloatingImport = { day, type ->
                    journalLinkedImportScope.value = JournalImportScope(
                        day = if (isGlobalAttachmentJournal(type)) null else day,
                        company = type
                    )
                    navController.navigate("import/${ledgerImportTypeForJournal(type).name}")
                },
            )
        }
        // onClearCategory opens the records route with day 0, the epoch-day value. onSelectObject
        // packs the category into a negative id so it can share the select-object route with
        // receipt ids: ordinal 0 becomes -1 and ordinal 2 becomes -3. onAddMenu builds its scope
        // the other way round from the home floating import: it always keeps the day, and it sets
        // company to null when the category is a global attachment journal.
        composable("journals") {
            JournalHomeScreen(
                repository = repository,
                onHome = { navController.navigate("home") { launchSingleTop = true } },
                onProjectList = { navController.navigate("projects") },
                onStatistics = { navController.navigate("statistics") },
                onMenuIndex = { navController.navigate("more") },
                onClearCategory = { category ->
                    navController.navigate("journal/0/${category.name}")
                },
                onSelectObject = { category ->
                    navController.navigate("select-object/${-(category.ordinal + 1).toLong()}") {
                        // With launchSingleTop, a repeated tap while this route is already on top
                        // does not push a second copy.
                        launchSingleTop = true
                    }
                },
                onOpenDay = { category, day ->
                    navController.navigate("journal/${day.toEpochDay()}/${category.name}")
                },
                onImportModel = {
                    journalLinkedImportScope.value = null
                    navController.navigate("import/RECEIPT") {
                        launchSingleTop = true
                    }
                },
                onAddMenu = { category, day ->
                    journalLinkedImportScope.value = JournalImportScope(
                        day = day,
                        company = category.takeUnless(::isGlobalAttachmentJournal)
                    )
                    navController.navigate("import/${ledgerImportTypeForJournal(category).name}") {
                        launchSingleTop = true
                    }
                },
            )
        }
        // The day is the Long from LocalDate.toEpochDay, and the type is a JournalCategory name.
        // If arguments are absent, the screen gets day 0 and RECEIPT.
        composable(
            "journal/{day}/{type}",
            arguments = listOf(
                navArgument("day") { type = NavType.LongType },
                navArgument("type") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            JournalRecordsScreen(
                repository = repository,
                day = backStackEntry.arguments?.getLong("day") ?: 0L,
                journalKey = backStackEntry.arguments?.getString("type") ?: JournalCategory.RECEIPT.name,
                onBack = { navController.popBackStack() },
                onOpenRecord = { materialId ->
                    navController.navigate("material/$materialId") {
                        launchSingleTop = true
                    }
                },
                onTapRecord = { journalRecord ->
                }
            )
        }
        // "tab" is a path segment, so "import/RECEIPT" matches. The filter is an optional query
        // parameter that defaults to the empty string when the route omits it.
        composable(
            "import/{tab}?filter={filter}",
            arguments = listOf(navArgument("tab") {
                type = NavType.StringType
                defaultValue = "RECEIPT"
            }, navArgument("filter") {
                type = NavType.StringType
                defaultValue = ""
            }),
        ) { backStackEntry ->
            val tabName = backStackEntry.arguments?.getString("tab") ?: ImportTab.RECEIPT.name
            // The tab name is matched against ImportTab names. Any name with no match, including
            // one produced by ledgerImportTypeForJournal that ImportTab lacks, opens the RECEIPT
            // tab.
            val startTab = ImportTab.entries.firstOrNull { it.name == tabName } ?: ImportTab.RECEIPT
            val quickFilterName = backStackEntry.arguments?.getString("filter").orEmpty()
            // The default empty filter matches no QuickFilter entry, so ALL is used. "PENDING"
            // selects QuickFilter.PENDING.
            val startQuickFilter = QuickFilter.entries.firstOrNull { it.name == quickFilterName } ?: QuickFilter.ALL
            // journalScope is whatever the most recent navigating callback stored, and it stays
            // set until another import callback overwrites it. Opening this route by some other
            // path therefore reuses the last scope.
            ImportEntryScreen(
                repository = repository,
                startTab = startTab,
                startQuickFilter = startQuickFilter,
                journalScope = journalLinkedImportScope.value,
                businessDataVisible = businessDataVisible.value,
                onClose = { navController.popBackStack() },
            )
        }
        // Confirming pushes the receipt vault on top of the queue rather than replacing it, so
        // back returns here.
        composable("ocr-queue") {
            OcrQueueScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
                onConfirm = { navController.navigate("receipts") },
                onOpenNote = { materialId -> navController.navigate("material/$materialId") },
            )
        }
        // This plain "receipts" route passes no initialFilter, so the vault uses its own default.
        // The "receipts/{filter}" route below is a separate destination.
        composable("receipts") {
            ReceiptVaultScreen(
                repository = repository,
                businessDataVisible = businessDataVisible.value,
                onClose = { navController.popBackStack() },
                onOpenReceipt = { receiptId -> navController.navigate("receipt/$receiptId") },
            )
        }
        composable(
            "receipts-search?q={q}",
            arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" }),
        ) { backStackEntry ->
            ReceiptGlobalSearchScreen(
                repository = repository,
                businessDataVisible = businessDataVisible.value,
                onClose = { navController.popBackStack() },
                onOpenReceipt = { receiptId -> navController.navigate("receipt/$receiptId") },
            )
        }
        // The filter name is resolved by exact enum name. For example, "ALL" or any unknown string
        // gives ReceiptFilter.ALL.
        composable(
            "receipts/{filter}",
            arguments = listOf(navArgument("filter") { type = NavType.StringType; defaultValue = "ALL" }),
        ) { backStackEntry ->
            val filterName = backStackEntry.arguments?.getString("filter") ?: ReceiptFilter.ALL.name
            val initialFilter = ReceiptFilter.entries.firstOrNull { it.name == filterName } ?: ReceiptFilter.ALL
            ReceiptVaultScreen(
                repository = repository,
                businessDataVisible = businessDataVisible.value,
                initialFilter = initialFilter,
                onClose = { navController.popBackStack() },
                onOpenReceipt = { receiptId -> navController.navigate("receipt/$receiptId") },
            )
        }
        composable("projects") {
            RuntimePageFirstFrameTrace("PROJECT")
            ProjectCustomerScreen(
                repository = repository,
            )
        }
        // Unlike the import route, the tab name is handed to CategoriesScreen as a raw string with
        // no check against ImportTab entries here.
        composable(
            "categories/{tab}",
            arguments = listOf(navArgument("tab") {
                type = NavType.StringType
                defaultValue = "RECEIPT"
            }),
        ) { backStackEntry ->
            val tabName = backStackEntry.arguments?.getString("tab") ?: ImportTab.RECEIPT.name
            CategoriesScreen(
                repository = repository,
                initialImportTabName = tabName,
                onClose = { navController.popBackStack() },
            )
        }
        // This reuses CategoriesScreen with the RECEIPT tab and focusWatermarkSettings set, so it
        // has a fixed route with no arguments.
        composable("categories-watermark") {
            CategoriesScreen(
                repository = repository,
                initialImportTabName = ImportTab.RECEIPT.name,
                focusWatermarkSettings = true,
                onClose = { navController.popBackStack() },
            )
        }
        composable("statistics") {
            StatisticsScreen(
                repository = repository,
                businessDataVisible = businessDataVisible.value,
            )
        }
        composable("integrations") {
            IntegrationCenterScreen()
        }
        composable("more") {
            MoreScreen(
                repository = repository,
                onHome = {
                    navController.navigate("home") {
                        launchSingleTop = true
                    }
                },
                onProjectList = { navController.navigate("projects") },
                onJournalModelList = { navController.navigate("journals") },
                onStatistics = { navController.navigate("statistics") },
                onSettings = { navController.navigate("settings") },
                onProfile = { navController.navigate("profile") },
                onOpenProfileDestination = { destination ->
                    navController.navigate("profile/${destination.name.lowercase()}") {
                        launchSingleTop = true
                    }
                },
                onLoginGuideTutorial = { navController.navigate("tutorial") },
            )
        }
        composable("tutorial") {
            EzLedgerTutorialScreen()
        }
        // Every settings entry uses launchSingleTop, so repeated taps on the hub do not stack
        // duplicate settings pages.
        composable("settings") {
            SettingsHubScreen(
                onLanguageRegion = { navController.navigate("settings/language-region") { launchSingleTop = true } },
                onImportTypes = { navController.navigate("settings/import-types") { launchSingleTop = true } },
                onSmartRecognition = { navController.navigate("settings/smart-recognition") { launchSingleTop = true } },
                onAutoRotate = { navController.navigate("settings/auto-rotate") { launchSingleTop = true } },
            )
        }
        composable("settings/language-region") {
            LanguageRegionSettingsScreen(
                repository = repository,
                localeSettings = localeSettings.value,
                onBack = { navController.popBackStack() },
            )
        }
        // The same screen is also registered as "profile/import-types". Each route is its own
        // back-stack entry, so popBackStack returns to whichever hub opened it.
        composable("settings/import-types") {
            ImportTypesSettingsScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }
        // This is shared with "profile/smart-recognition" in the same way. Back returns to the
        // settings hub only when the hub opened it.
        composable("settings/smart-recognition") {
            SmartRecognitionSettingsScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }
        // This is shared with "profile/auto-rotate". The two registrations differ only in route
        // and back-stack origin.
        composable("settings/auto-rotate") {
            AutoRotateQualitySettingsScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }
        // Profile callbacks for password and settings pages stay under the "profile/" prefix, so
        // back from them returns to the profile page rather than the settings hub.
        composable("profile") {
            ProfileScreen(
                repository = repository,
                onHome = { navController.navigate("home") { launchSingleTop = true } },
                onJournalList = { navController.navigate("journals") },
                onProjectList = { navController.navigate("projects") },
                onStatistics = { navController.navigate("statistics") },
                onMenuIndex = { navController.navigate("more") },
                onChangePassword = { navController.navigate("profile/password") { launchSingleTop = true } },
                onImportTypes = { navController.navigate("profile/import-types") { launchSingleTop = true } },
                onSmartRecognition = { navController.navigate("profile/smart-recognition") { launchSingleTop = true } },
                onAutoRotate = { navController.navigate("profile/auto-rotate") { launchSingleTop = true } },
            )
        }
        composable("profile/password") {
            ChangePasswordScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }
        composable("profile/import-types") {
            ImportTypesSettingsScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }
        composable("profile/smart-recognition") {
            SmartRecognitionSettingsScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }
        composable("profile/auto-rotate") {
            AutoRotateQualitySettingsScreen(
                repository = repository,
                onBack = { navController.popBackStack() },
            )
        }

        // receiptId is parsed as a Long. A missing argument reaches the screen as 0L.
        composable(
            "receipt/{receiptId}",
            arguments = listOf(navArgument("receiptId") { type = NavType.LongType }),
        ) { backStackEntry ->
            ReceiptDetailScreen(
                repository = repository,
                receiptId = backStackEntry.arguments?.getLong("receiptId") ?: 0L,
                onBack = { navController.popBackStack() },
                onOpenMaterial = { materialId ->
                    navController.navigate("material/$materialId") { launchSingleTop = true }
                },
            )
        }
        // The path uses "material/" while the argument is named mediaId. Callers across this graph
        // fill it with materialId values from records, notes and receipts.
        composable(
            "material/{mediaId}",
            arguments = listOf(navArgument("mediaId") { type = NavType.LongType }),
        ) { backStackEntry ->
            NoteDetailScreen(
                repository = repository,
                mediaId = backStackEntry.arguments?.getLong("mediaId") ?: 0L,
                onBack = { navController.popBackStack() },
            )
        }
        // This route serves two screens. Journals encode a category as a negative id, while
        // receipt flows pass a receipt id of 0 or more.
        composable(
            "select-object/{receiptId}",
            arguments = listOf(navArgument("receiptId") { type = NavType.LongType }),
        ) { backStackEntry ->
            val receiptId = backStackEntry.arguments?.getLong("receiptId") ?: 0L
            // Negative ids encode a journal category (ordinal + 1) instead of a receipt
            if (receiptId < 0L) {
                // This reverses the journals encoding. For example, -3 becomes 3, then index 2,
                // the category with ordinal 2.
                val index = (-receiptId).toInt() - 1
                // An index past the end of JournalCategory.entries, such as one from a large
                // negative id, falls back to RECEIPT instead of throwing.
                val journalType = JournalCategory.entries.getOrElse(index) { JournalCategory.RECEIPT }
                JournalModelManagementScreen(
                    repository = repository,
                    category = journalType,
                    onBack = { navController.popBackStack() },
                )
            } else {
                // Any id of 0 or more lands here, including the 0L fallback used when the argument
                // is missing. No return route is given, so leaving this screen goes only through
                // popBackStack.
                SelectObjectScreen(
                    repository = repository,
                    receiptId = receiptId,
                    returnRoute = null,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}
