/*
 * Builds the app shell around one NavHostController: repository flows become Compose state, a
 * brand header sits on top, a bottom navigation bar sits below, and a NavHost maps string routes
 * to screens. Two state holders are created here and handed as holders, not values, to the header,
 * the bar and the destinations: a journal-linked import scope kept in memory, and a saveable flag
 * marking a login started by an explicit import request. Most tab switches go through
 * navigateTopLevel, which trims the back stack to home and clears the journal scope unless told to
 * keep it. The journal detail route sets that scope and then opens the import route, which honours
 * it only for the matching tab. Most navigate calls are wrapped in runCatching, so a failed
 * navigation does nothing instead of crashing.
 */
package com.prinefen.ezledger.ui.navigation

import android.net.Uri
import android.os.SystemClock
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.FileListMode
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.MonetaryQueueMode
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.enqueuePendingCloudAi
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.ui.components.BrandHeader
import com.prinefen.ezledger.ui.components.CenteredControlText
import com.prinefen.ezledger.ui.components.showImagesUpright
import com.prinefen.ezledger.ui.screens.account.AppProfileScreen
import com.prinefen.ezledger.ui.screens.account.AutoRotateSettingsScreen
import com.prinefen.ezledger.ui.screens.account.ImportTypeSettingsScreen
import com.prinefen.ezledger.ui.screens.account.PasswordChangeScreen
import com.prinefen.ezledger.ui.screens.account.SmartRecognitionSettingsScreen
import com.prinefen.ezledger.ui.screens.categories.CategoryScreen
import com.prinefen.ezledger.ui.screens.home.HomeScreen
import com.prinefen.ezledger.ui.screens.imports.ImportScreen
import com.prinefen.ezledger.ui.screens.integrations.IntegrationsScreen
import com.prinefen.ezledger.ui.screens.journals.JournalDetailScreen
import com.prinefen.ezledger.ui.screens.journals.JournalScreen
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen
import com.prinefen.ezledger.ui.screens.more.MoreScreen
import com.prinefen.ezledger.ui.screens.projects.ProjectCustomerScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptDetailScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptListScreen
import com.prinefen.ezledger.ui.screens.receipts.SelectObjectScreen
import com.prinefen.ezledger.ui.screens.settings.LanguageSettingsScreen
import com.prinefen.ezledger.ui.screens.settings.SettingsHubScreen
import com.prinefen.ezledger.ui.screens.statistics.StatisticsScreen
import com.prinefen.ezledger.ui.screens.tutorial.TutorialScreen
import com.prinefen.ezledger.work.WorkScheduler
import kotlinx.coroutines.launch

// Records the time from first composition of a page until its first drawn frame.
@Composable
private fun RuntimePageFirstFrameTrace(page: String) {
    val context = LocalContext.current
    // Keyed on page, so a new page name restarts the clock while recompositions of the same page
    // keep the first start time.
    val renderStartedAt = remember(page) { SystemClock.elapsedRealtime() }
    LaunchedEffect(page) {
        // Suspends until the next frame is produced, so the recorded span covers composition up to
        // the first drawn frame.
        withFrameNanos { }
        // The difference is clamped at zero so no negative duration is ever recorded; for example,
        // a start at 1000 ms and a frame at 1016 ms records 16 ms under the page name as phase.
        RuntimeMetrics.record(
            context = context,
            capability = "ui_page_first_frame",
            phase = page,
            durationMs = maxOf(SystemClock.elapsedRealtime() - renderStartedAt, 0L)
        )
    }
}

/**
 * Root composable of the UI: it owns the nav controller and the shared shell state.
 * onContinueImport runs from the header's OCR action when the user is logged in, and
 * onResumeImportAfterLogin is passed through to the More screen.
 */
@Composable
fun EzLedgerApp(
    repository: EzLedgerRepository,
    onContinueImport: () -> Unit,
    onResumeImportAfterLogin: (Set<MediaKind>, Boolean) -> Unit
) {
    // One controller survives recomposition and is shared by the header, the bottom bar and the
    // NavHost.
    val navController = rememberNavController()
    // Observing the back stack entry as state recomposes the shell on every navigation, so bar
    // visibility and tab selection follow the route.
    val currentEntry by navController.currentBackStackEntryAsState()
    // destination.route is the route pattern, such as "journal/{day}/{type}", not the filled-in
    // path, which is why the route set below lists patterns; before the graph has an entry it is
    // the empty string, which hides the bottom bar.
    val currentRoute = currentEntry?.destination?.route.orEmpty()
    // The bars and destinations take the state holders themselves, not their values.
    val authSession = repository.authSession.collectAsState()
    // Collected without an initial value, so businessDataVisible must be a StateFlow that already
    // holds a value.
    val businessDataVisible = repository.businessDataVisible.collectAsState()
    // Until the settings flow first emits, the shell runs on a default UserSettings instance.
    val settings = repository.settings.collectAsState(initial = UserSettings())
    // Default locale settings are used until the first emission, so labels render in the default
    // locale for that moment.
    val localeSettings = repository.localeSettings.collectAsState(initial = AppLocaleSettings())
    // Runs on every recomposition before any I18n lookup in the bars or nav host, so labels
    // follow the latest locale settings.
    I18n.use(localeSettings.value)

    // Plain remember: the journal scope lives only as long as this composition and is not written
    // into saved state.
    val journalLinkedImportScope = remember { mutableStateOf<JournalLinkedImportScope?>(null) }
    // rememberSaveable keeps the flag across activity recreation, so a login begun for an import
    // still counts as one after it.
    val explicitImportAfterLogin = rememberSaveable { mutableStateOf(false) }
    // Routes on which the bottom bar may be shown.
    val topLevelRoutes = setOf(
        "home", "journals", "journal/{day}/{type}", "import/{tab}?filter={filter}",
        "ocr-queue", "receipts", "receipts/{filter}", "projects", "categories/{tab}",
        "categories-watermark",
        "statistics", "more", "profile", "profile/password",
        "profile/import-types", "profile/smart-recognition", "profile/auto-rotate",
        "settings", "settings/language-region", "settings/import-types",
        "settings/smart-recognition", "settings/auto-rotate",
        "integrations", "tutorial", "receipt/{receiptId}", "material/{mediaId}", "select-object/{receiptId}"
    )
    // Any settings screen hides both the brand header and the bottom bar.
    val inSettingsFlow = currentRoute == "settings" || currentRoute.startsWith("settings/")
    // For example, "settings/auto-rotate" is in the set but inside the settings flow, so the bar
    // is hidden; "receipts-search?q={q}" is missing from the set, so it is hidden too;
    // "profile/password" shows the bar.
    val showBottom = currentRoute in topLevelRoutes && !inSettingsFlow
    // The receipts and categories tabs point at concrete paths such as "import/RECEIPT", which
    // never equal a route pattern, so the bottom bar picks the selected tab by prefix rather than
    // by equality.
    val destinations = listOf(
        BottomDestination("home", "nav.home", Icons.Filled.Home),
        BottomDestination("journals", "nav.journal", Icons.Filled.MenuBook),
        BottomDestination("import/RECEIPT", "nav.receipts", Icons.Filled.ReceiptLong),
        BottomDestination("projects", "nav.projects", Icons.Filled.Work),
        BottomDestination("categories/RECEIPT", "nav.categories", Icons.Filled.Category),
        BottomDestination("more", "nav.more", Icons.Filled.Menu)
    )

    // The insets from the Scaffold pad the NavHost so page content is not drawn under the top or
    // bottom bar.
    Scaffold(
        topBar = {
            EzLedgerTopBar(
                inSettingsFlow = inSettingsFlow,
                navController = navController,
                authSession = authSession,
                onContinueImport = onContinueImport,
                explicitImportAfterLogin = explicitImportAfterLogin,
                journalLinkedImportScope = journalLinkedImportScope,
                userSettings = settings,
                repository = repository
            )
        },
        bottomBar = {
            bottomBarContent(
                showBottom = showBottom,
                destinations = destinations,
                route = currentRoute,
                explicitImportAfterLogin = explicitImportAfterLogin,
                navController = navController,
                journalLinkedImportScope = journalLinkedImportScope
            )
        }
    ) { insets ->
        AppNavHost(
            navController = navController,
            repository = repository,
            authSession = authSession,
            businessDataVisible = businessDataVisible,
            explicitImportAfterLogin = explicitImportAfterLogin,
            onResumeImportAfterLogin = onResumeImportAfterLogin,
            localeSettings = localeSettings,
            journalLinkedImportScope = journalLinkedImportScope,
            modifier = Modifier.padding(insets)
        )
    }
}

/** A bottom-bar tab: its route, the I18n key of its label and its icon. */
private data class BottomDestination(val route: String, val labelKey: String, val icon: ImageVector)

/** Receipt and media ids a journal day hands to the import screen, honoured on [tab] only. */
private data class JournalLinkedImportScope(val tab: ImportTab, val receiptIds: Set<Long>, val mediaIds: Set<Long>)

/**
 * Reading .value at call time matters inside remembered click lambdas: they see the session at the
 * moment of the click, not the one from when they were created.
 */
private fun authSessionOf(authSession: State<AppAuthSession>): AppAuthSession = authSession.value

/**
 * Read during composition, so the calling destination recomposes when visibility changes.
 */
private fun businessDataVisibleOf(businessDataVisible: State<Boolean>): Boolean = businessDataVisible.value

/**
 * Called both in SideEffect and when building the header arguments, so each reads the newest
 * settings emission.
 */
private fun userSettingsOf(userSettings: State<UserSettings>): UserSettings = userSettings.value

/**
 * The same holder is shared with the More screen, so writes here change what that screen receives.
 */
private fun setExplicitImportAfterLogin(explicitImportAfterLogin: MutableState<Boolean>, value: Boolean) {
    explicitImportAfterLogin.value = value
}

/**
 * Returns the scope last set by the journal detail route, or null once any top-level navigation
 * cleared it.
 */
private fun readJournalLinkedImportScope(journalLinkedImportScope: MutableState<JournalLinkedImportScope?>): JournalLinkedImportScope? =
    journalLinkedImportScope.value

/**
 * Passing null is how every caller drops the journal filter; a non-null value is set only by the
 * journal detail route.
 */
private fun setJournalLinkedImportScope(
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    scope: JournalLinkedImportScope?
) {
    journalLinkedImportScope.value = scope
}

// Shared navigation helper, the top-bar content and the bottom-bar content of the app shell.

private fun navigateTopLevel(
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    navController: NavHostController,
    targetRoute: String,
    preserveJournalLinkedScope: Boolean = false
) {
    // By default every top-level move forgets the journal filter; only the journal detail import
    // link passes true to carry it into the import screen.
    if (!preserveJournalLinkedScope) {
        setJournalLinkedImportScope(journalLinkedImportScope, null)
    }
    // Home is handled apart so its existing back stack entry is reused rather than stacking a
    // second copy.
    if (targetRoute == "home") {
        // runCatching swallows exceptions from the nav controller, such as the
        // IllegalArgumentException that navigate throws for a route missing from the graph.
        runCatching {
            // popBackStack returns true when home is on the stack, after removing everything above
            // it; only when it returns false does the code navigate.
            if (!navController.popBackStack("home", inclusive = false)) {
                // popUpTo home plus single-top keeps at most one home entry even on this fallback
                // path.
                navController.navigate("home") {
                    popUpTo("home") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
        // Returning here keeps home out of the popUpTo rule below, which would push a home entry
        // on top of the old one.
        return
    }
    // Any other target replaces whatever sits above home, so back from a tab returns to home.
    runCatching {
        navController.navigate(targetRoute) {
            // For example, a stack of home, journals and a journal day becomes home then projects
            // after tapping Projects; saveState false discards the popped entries' state.
            popUpTo("home") { saveState = false }
            // Tapping the tab that is already on top does not push a duplicate entry.
            launchSingleTop = true
            // Tabs always open fresh, because no earlier saved state is brought back.
            restoreState = false
        }
    }
}

/**
 * Top bar of the shell; it also pushes the auto-rotate setting into the shared image flag. Inside
 * the settings flow it renders nothing but that effect.
 */
@Composable
private fun EzLedgerTopBar(
    inSettingsFlow: Boolean,
    navController: NavHostController,
    authSession: State<AppAuthSession>,
    onContinueImport: () -> Unit,
    explicitImportAfterLogin: MutableState<Boolean>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    userSettings: State<UserSettings>,
    repository: EzLedgerRepository
) {
    val context = LocalContext.current
    // Coroutines launched from the header belong to this composition and are cancelled if the top
    // bar leaves it.
    val scope = rememberCoroutineScope()
    // Every image the app shows is turned upright by its EXIF tag, or left as stored.
    SideEffect { showImagesUpright.value = userSettingsOf(userSettings).autoRotateImages }
    // Settings screens have no brand header.
    if (!inSettingsFlow) {
        BrandHeader(
            onOpenReceipts = remember(navController) {
                { navigateTopLevel(journalLinkedImportScope, navController, "receipts") }
            },
            onOpenOcr = remember(authSession, onContinueImport, navController, explicitImportAfterLogin) {
                {
                    // Login state is read at click time through the holder, so the remembered
                    // lambda never acts on a stale session.
                    if (authSessionOf(authSession).isLoggedIn) {
                        // The import callback runs before the navigation, and the move to the
                        // receipt import tab clears any journal filter.
                        onContinueImport()
                        navigateTopLevel(journalLinkedImportScope, navController, "import/RECEIPT")
                    } else {
                        // Flags the coming login as an import request; the More screen receives
                        // this flag, and the login UI is reached through it.
                        setExplicitImportAfterLogin(explicitImportAfterLogin, true)
                        navigateTopLevel(journalLinkedImportScope, navController, "more")
                    }
                }
            },
            onOpenAiSettings = remember(authSession, navController, explicitImportAfterLogin) {
                {
                    // Cleared by hand because the logged-in branch uses a plain navigate rather
                    // than navigateTopLevel.
                    setJournalLinkedImportScope(journalLinkedImportScope, null)
                    if (authSessionOf(authSession).isLoggedIn) {
                        runCatching {
                            // Pushed above the current stack without trimming it, so back from the
                            // smart-recognition settings returns to the page it was opened from.
                            navController.navigate("settings/smart-recognition") { launchSingleTop = true }
                        }
                    } else {
                        // Logging in from the AI settings action is not treated as an import
                        // request, so the flag is reset.
                        setExplicitImportAfterLogin(explicitImportAfterLogin, false)
                        navigateTopLevel(journalLinkedImportScope, navController, "more")
                    }
                }
            },
            smartRecognitionEnabled = userSettingsOf(userSettings).aiSmartRecognitionEnabled,
            // Queues the imported files that local recognition left unsorted for smart recognition.
            onSmartRecognizeUnclassified = if (!userSettingsOf(userSettings).showSmartRecognizeUnclassifiedImports) null else {
                {
                    // The repository enqueue and the work scheduling run in order inside one
                    // coroutine, so the work is scheduled only after the enqueue call has
                    // returned.
                    scope.launch {
                        repository.enqueuePendingCloudAi(32)
                        WorkScheduler.enqueueCloudAi(context)
                    }
                }
            }
        )
    }
}

/**
 * Bottom navigation bar: one item per destination, with selection worked out from the current
 * route pattern.
 */
@Composable
private fun bottomBarContent(
    showBottom: Boolean,
    destinations: List<BottomDestination>,
    route: String,
    explicitImportAfterLogin: MutableState<Boolean>,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>
) {
    // When hidden, nothing is emitted, so the Scaffold reserves no space for a bottom bar.
    if (showBottom) {
        NavigationBar(modifier = Modifier.navigationBarsPadding()) {
            destinations.forEach { destination ->
                // A tab also stays selected while one of its nested routes is shown.
                val isSelected = when {
                    // For example, the route "journal/{day}/{type}" keeps the Journal tab selected
                    // while a day's detail is open.
                    destination.route == "journals" -> route == "journals" || route.startsWith("journal/")
                    // The receipt tab, whose route is "import/RECEIPT", also covers the receipt
                    // list, receipt detail, material detail and select-object routes, since all of
                    // them are reached from it.
                    destination.route.startsWith("import") -> route.startsWith("import") || route.startsWith("receipts") || route.startsWith("receipt/") || route.startsWith("material/") || route.startsWith("select-object/")
                    // Projects has no nested routes, so it matches only by equality.
                    destination.route == "projects" -> route == "projects"
                    // Matches both "categories/{tab}" and "categories-watermark".
                    destination.route.startsWith("categories") -> route.startsWith("categories")
                    // More stays selected on the OCR queue, profile, integrations and tutorial
                    // pages; the settings routes listed here never show the bar, because the shell
                    // hides it in the settings flow.
                    destination.route == "more" -> route == "more" || route == "ocr-queue" || route == "profile" || route.startsWith("profile/") || route == "settings" || route.startsWith("settings/") || route == "integrations" || route == "tutorial"
                    else -> route == destination.route
                }
                // The label is looked up after I18n.use ran in the shell for this recomposition,
                // so it follows the current locale.
                val label = I18n.t(destination.labelKey)
                NavigationBarItem(
                    selected = isSelected,
                    onClick = remember(destination, explicitImportAfterLogin, navController) {
                        {
                            // A plain tap on More is not an import request, so any flag left from
                            // an earlier prompt is cleared.
                            if (destination.route == "more") {
                                setExplicitImportAfterLogin(explicitImportAfterLogin, false)
                            }
                            // Every tab goes through the shared helper, so switching tabs also
                            // drops the journal filter.
                            navigateTopLevel(journalLinkedImportScope, navController, destination.route)
                        }
                    },
                    icon = { Icon(destination.icon, label) },
                    label = { CenteredControlText(label, fontSize = 12.sp, minFontSize = 9.sp, singleLine = true) }
                )
            }
        }
    }
}

// Content of the app scaffold: the navigation graph with its routes and their screens. Each route
// of the shell's table joins here together with its screen.
@Composable
private fun AppNavHost(
    navController: NavHostController,
    repository: EzLedgerRepository,
    authSession: State<AppAuthSession>,
    businessDataVisible: State<Boolean>,
    explicitImportAfterLogin: MutableState<Boolean>,
    onResumeImportAfterLogin: (Set<MediaKind>, Boolean) -> Unit,
    localeSettings: State<AppLocaleSettings>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    modifier: Modifier,
) {
    // Home is the start destination and the entry that navigateTopLevel trims back to.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = modifier,
    ) {
        // Home and journals are registered by extension helpers; both record a first-frame trace.
        homeEntry(
            "home", repository, navController, explicitImportAfterLogin, journalLinkedImportScope,
            authSession, businessDataVisible
        )
        // The journal list opens day details and import tabs, and its detail route is declared
        // next.
        journalEntry("journals", repository, navController, journalLinkedImportScope)
        // day is the local-midnight millis JournalScreen sends; type a JournalKind dbValue.
        composable(
            "journal/{day}/{type}",
            arguments = listOf(
                navArgument("day") { type = NavType.LongType },
                navArgument("type") { type = NavType.StringType },
            ),
        ) { entry ->
            journalDetailContent(repository, navController, journalLinkedImportScope, entry)
        }
        // The bare list route uses the default filter "ALL" and an empty query.
        composable("receipts") {
            receiptListRoute(repository, navController, businessDataVisible, journalLinkedImportScope)
        }
        // Reached from the More screen as "receipts/<filter>"; the filter string is handed on
        // unchanged to the list screen.
        composable(
            "receipts/{filter}",
            arguments = listOf(navArgument("filter") { type = NavType.StringType; defaultValue = "ALL" }),
        ) { entry ->
            receiptListRoute(
                repository, navController, businessDataVisible, journalLinkedImportScope,
                initialFilter = entry.arguments?.getString("filter") ?: "ALL",
            )
        }
        // The query arrives already URL-encoded by the home screen's search, and a missing q falls
        // back to the empty string.
        composable(
            "receipts-search?q={q}",
            arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" }),
        ) { entry ->
            receiptListRoute(
                repository, navController, businessDataVisible, journalLinkedImportScope,
                semanticQuery = entry.arguments?.getString("q").orEmpty(),
            )
        }
        // Language settings start from the locale state already collected by the shell.
        composable("settings/language-region") { entry ->
            languageSettingsRoute(repository, navController, localeSettings, this, entry)
        }
        // The projects page records its first frame under the phase "PROJECT".
        composable("projects") {
            RuntimePageFirstFrameTrace("PROJECT")
            ProjectCustomerScreen(
                repository = repository,
            )
        }
        // The tab is handed on as the raw string; a name that is no ImportTab opens the receipt tab.
        composable(
            "categories/{tab}",
            arguments = listOf(navArgument("tab") {
                // A string tab name lets any ImportTab constant name be passed in the path.
                type = NavType.StringType
                defaultValue = "RECEIPT"
            }),
        ) { backStackEntry ->
            val tabName = backStackEntry.arguments?.getString("tab") ?: ImportTab.RECEIPT.name
            // For example, "categories/FOO" has no matching constant, so valueOf throws, and
            // runCatching turns that into the RECEIPT tab.
            categoryDestination(repository, navController, runCatching { ImportTab.valueOf(tabName) }.getOrDefault(ImportTab.RECEIPT), false)
        }
        // The same categories screen, opened on the receipt tab in watermark mode.
        composable("categories-watermark") {
            categoryDestination(repository, navController, ImportTab.RECEIPT, true)
        }
        // The statistics page gets the data-visibility flag, read while it composes.
        composable("statistics") { entry ->
            statisticsRoute(repository, businessDataVisible, this, entry)
        }
        // LongType means only a numeric id segment fits this route.
        composable(
            "material/{mediaId}",
            arguments = listOf(navArgument("mediaId") { type = NavType.LongType }),
        ) { entry ->
            materialDetailDestination(repository, navController, this, entry)
        }
        // The More screen gets the shared import flag and the login-resume callback.
        composable("more") { entry ->
            moreRoute(repository, navController, explicitImportAfterLogin, onResumeImportAfterLogin, journalLinkedImportScope, this, entry)
        }
        // The profile routes reuse the same screens as the settings routes below, each with back
        // wired to popping the stack.
        composable("profile") { entry -> appProfileDestination(repository, navController, this, entry) }
        composable("profile/password") { entry -> passwordChangeDestination(repository, navController, this, entry) }
        composable("profile/import-types") { entry -> importTypeSettingsDestination(repository, navController, this, entry) }
        composable("profile/smart-recognition") { entry -> profileSmartRecognitionSettingsDestination(repository, navController, this, entry) }
        composable("profile/auto-rotate") { entry -> profileAutoRotateSettingsDestination(repository, navController, this, entry) }
        // The hub pushes each child on top of itself, so the child's back pop returns to the hub.
        composable("settings") {
            SettingsHubScreen(
                onLanguageRegion = { navController.navigate("settings/language-region") { launchSingleTop = true } },
                onImportTypes = { navController.navigate("settings/import-types") { launchSingleTop = true } },
                onSmartRecognition = { navController.navigate("settings/smart-recognition") { launchSingleTop = true } },
                onAutoRotate = { navController.navigate("settings/auto-rotate") { launchSingleTop = true } },
            )
        }
        // The import-types settings reached from the hub use the same screen as the profile
        // variant.
        composable("settings/import-types") { entry -> importTypeSettingsRoute(repository, navController, this, entry) }
        // Reached from the hub, or directly from the header's AI action when logged in.
        composable("settings/smart-recognition") { entry -> smartRecognitionSettingsDestination(repository, navController, this, entry) }
        composable("settings/auto-rotate") { entry -> autoRotateSettingsDestination(repository, navController, this, entry) }
        // Integrations and tutorial take no arguments or callbacks.
        composable("integrations") { IntegrationsScreen() }
        composable("tutorial") { TutorialScreen() }
        // Receipt detail, opened from lists, categories, journals and import pages by numeric id.
        composable("receipt/{receiptId}", arguments = listOf(navArgument("receiptId") { type = NavType.LongType })) { entry ->
            receiptDetailDestination(repository, navController, this, entry)
        }
        // filter is an optional query argument; when absent it is the empty string, which
        // importContent treats as no initial mode.
        composable(
            "import/{tab}?filter={filter}",
            arguments = listOf(
                navArgument("tab") {
                    type = NavType.StringType
                    defaultValue = "RECEIPT"
                },
                navArgument("filter") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { entry ->
            importContent(repository, navController, journalLinkedImportScope, businessDataVisible, entry)
        }
        // The OCR queue route shows the import screen locked to its queue tab.
        composable("ocr-queue") { entry ->
            importQueueContent(repository, navController, businessDataVisible, journalLinkedImportScope, entry)
        }
        // Object selection for a receipt, reached from the receipt detail page.
        composable(
            "select-object/{receiptId}",
            arguments = listOf(navArgument("receiptId") { type = NavType.LongType }),
        ) { entry ->
            selectObjectDestination(repository, navController, this, entry)
        }
    }
}

// The receipt list of the "receipts" routes: a receipt opens its detail above the list, the
// category chip opens the receipt categories.
@Composable
private fun receiptListRoute(
    repository: EzLedgerRepository,
    navController: NavHostController,
    businessDataVisible: State<Boolean>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    initialFilter: String = "ALL",
    semanticQuery: String = "",
) {
    // Opening a receipt pushes its detail above the list, while the category action goes through
    // the top-level helper and so trims the stack to home and drops the journal filter.
    ReceiptListScreen(
        repository = repository,
        initialFilter = initialFilter,
        semanticQuery = semanticQuery,
        dataVisible = businessDataVisibleOf(businessDataVisible),
        onReceipt = { receiptId -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } },
        onCategory = { navigateTopLevel(journalLinkedImportScope, navController, "categories/RECEIPT") },
    )
}

// The home destination, wiring its screen to navigation actions.
private fun NavGraphBuilder.homeEntry(
    route: String,
    repository: EzLedgerRepository,
    navController: NavHostController,
    explicitImportAfterLogin: MutableState<Boolean>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    authSession: State<AppAuthSession>,
    businessDataVisible: State<Boolean>,
) {
    // Login and visibility are read in the composable body, so home recomposes when either
    // changes.
    composable(route) {
        // Records the home page's first frame under the phase "HOME".
        RuntimePageFirstFrameTrace("HOME")
        val loggedIn = authSessionOf(authSession).isLoggedIn
        val dataVisible = businessDataVisibleOf(businessDataVisible)
        // Home reaches the import screen in several shapes; for example, onOpenImportTabFull with
        // the RECEIPT tab and filter "REVIEW" builds "import/RECEIPT?filter=REVIEW", which
        // importContent maps to FileListMode.MANUAL. The login action sets the import flag before
        // moving to More.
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
            businessDataVisible = dataVisible,
            onLogin = {
                setExplicitImportAfterLogin(explicitImportAfterLogin, true)
                navigateTopLevel(journalLinkedImportScope, navController, "more")
            },
        )
    }
}

/**
 * Back pops the stack; the trailing Unit turns popBackStack's Boolean into the () -> Unit the
 * screen expects.
 */
@Composable
private fun languageSettingsRoute(
    repository: EzLedgerRepository,
    navController: NavHostController,
    localeSettings: State<AppLocaleSettings>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // initial is the locale value at this composition, not a live state, so later changes reach
    // the screen only when it recomposes.
    LanguageSettingsScreen(
        repository = repository,
        initial = localeSettings.value,
        onBack = remember(navController) { { navController.popBackStack(); Unit } },
    )
}

// The categories screen: a file opens the receipt made from it or its material page.
@Composable
private fun categoryDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    tab: ImportTab,
    watermarkMode: Boolean,
) {
    // Receipts open their detail page by id, and materials go through navigateToMaterial, which
    // likewise ignores navigation failures.
    CategoryScreen(
        repository = repository,
        initialTab = tab,
        initialWatermarkMode = watermarkMode,
        onReceipt = { receiptId -> runCatching { navController.navigate("receipt/$receiptId") { launchSingleTop = true } } },
        onMaterial = navController::navigateToMaterial,
    )
}

@Composable
private fun statisticsRoute(
    repository: EzLedgerRepository,
    businessDataVisible: State<Boolean>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Visibility is read here, so statistics recompose when the flag flips.
    StatisticsScreen(
        repository = repository,
        businessDataVisible = businessDataVisible.value,
    )
}

@Composable
private fun materialDetailDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStack: NavBackStackEntry,
) {
    // With no argument bundle nothing is composed; a missing mediaId key reads as 0 through
    // Bundle.getLong.
    backStack.arguments?.let { arguments ->
        val mediaId = arguments.getLong("mediaId")
        // Keyed on the controller, so the back lambda is not rebuilt on each recomposition.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        MaterialDetailScreen(repository, mediaId, onBack)
    }
}

@Composable
private fun moreRoute(
    repository: EzLedgerRepository,
    navController: NavHostController,
    explicitImportAfterLogin: MutableState<Boolean>,
    onResumeImportAfterLogin: (Set<MediaKind>, Boolean) -> Unit,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Every handler is remembered against the controller, so MoreScreen receives stable lambdas
    // across recompositions.
    val openImportTab = remember(navController) { { tab: ImportTab -> navigateTopLevel(journalLinkedImportScope, navController, "import/${tab.name}") } }
    // The queue and receipt entries are top-level moves that trim the stack to home.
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
    // Profile, settings and tutorial are pushed above More instead of replacing it, so back
    // returns to More; each clears the journal filter itself.
    val openProfile =
        remember(animatedContentScope, navController) {
            {
                // Cleared here because this path skips navigateTopLevel, which would otherwise do
                // it.
                journalLinkedImportScope.value = null
                runCatching { navController.navigate("profile") { launchSingleTop = true } }
                // The explicit Unit makes the lambda a () -> Unit instead of one returning
                // runCatching's Result.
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
    // The flag's value is read during composition, so More recomposes when it is set or cleared.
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
                // The flag is cleared before leaving, so a later visit to More does not still see
                // the import request.
                explicitImportAfterLogin.value = false
                navigateTopLevel(journalLinkedImportScope, navController, "home")
            }
        },
        onResumeImportAfterLogin = remember(onResumeImportAfterLogin) { { kinds, explicitRequest -> onResumeImportAfterLogin(kinds, explicitRequest) } },
    )
}

/**
 * The hub's import-types route; back pops to the hub.
 */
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

@Composable
private fun smartRecognitionSettingsDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Back pops one entry, which returns to the hub or to whatever page opened this route
    // directly.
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
    // The auto-rotate screen here is the same one the profile route uses.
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
    // Pushes the password page above the profile page, so its back pop returns to the profile.
    val onChangePassword =
        remember(navController) {
            {
                navController.navigate("profile/password") {
                    launchSingleTop = true
                }
                Unit
            }
        }
    // Back from the profile returns to the page that pushed it, which is More when opened from
    // there.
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
    // Back pops the password page and returns to the profile.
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
    // The import-types screen opened from the profile.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    ImportTypeSettingsScreen(repository, onBack)
}

@Composable
private fun profileSmartRecognitionSettingsDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Smart recognition settings opened from the profile.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    SmartRecognitionSettingsScreen(repository, onBack)
}

@Composable
private fun profileAutoRotateSettingsDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Auto-rotate settings opened from the profile.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    AutoRotateSettingsScreen(repository, onBack)
}

@Composable
private fun receiptDetailDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStack: NavBackStackEntry,
) {
    // Nothing is composed without arguments; a missing id reads as 0.
    backStack.arguments?.let { arguments ->
        val receiptId = arguments.getLong("receiptId")
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // The trailing lambda pushes object selection for the same receipt id above the detail
        // page.
        ReceiptDetailScreen(repository, receiptId, onBack) {
            runCatching { navController.navigate("select-object/$receiptId") { launchSingleTop = true } }
        }
    }
}

@Composable
private fun AnimatedContentScope.importContent(
    repository: EzLedgerRepository,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    businessDataVisibleState: State<Boolean>,
    backStack: NavBackStackEntry
): Unit {
    // For example, null arguments give "", valueOf("") throws, and the tab falls back to RECEIPT;
    // any name that is not a constant falls back the same way.
    val initialTab = backStack.arguments
        ?.getString("tab")
        .orEmpty()
        .runCatching { ImportTab.valueOf(this) }
        .getOrDefault(ImportTab.RECEIPT)
    // A blank filter means no initial mode, "RECEIPT" and "REVIEW" are mapped by hand, and any
    // other value must be an exact FileListMode name or it becomes null.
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
    // This route never preselects a queue mode.
    val initialQueueMode: MonetaryQueueMode? = null
    // A journal-linked scope only applies to the tab it was opened for.
    val journalLinkedScope = readJournalLinkedImportScope(journalLinkedImportScope)
        ?.takeIf { scope -> scope.tab == initialTab }
    // A scope for another tab is ignored but kept, so it can still apply later; once the screen
    // reports the filter invalid, the scope is cleared, while receipts and materials are pushed
    // above this page and categories go through the top-level helper.
    ImportScreen(
        repository = repository,
        initialTab = initialTab,
        initialReceiptMode = initialFilter,
        initialQueueMode = initialQueueMode,
        dataVisible = businessDataVisibleState.value,
        linkedFilterActive = journalLinkedScope != null,
        linkedReceiptIds = journalLinkedScope?.receiptIds ?: emptySet(),
        linkedMediaIds = journalLinkedScope?.mediaIds ?: emptySet(),
        onLinkedFilterInvalidated = {
            setJournalLinkedImportScope(
                journalLinkedImportScope = journalLinkedImportScope,
                scope = null
            )
        },
        onReceipt = { receiptId ->
            runCatching {
                navController.navigate("receipt/$receiptId") {
                    launchSingleTop = true
                }
            }
        },
        onMaterial = { mediaId ->
            runCatching {
                navController.navigate("material/$mediaId") {
                    launchSingleTop = true
                }
            }
        },
        onCategory = { categoryTab ->
            navigateTopLevel(
                journalLinkedImportScope = journalLinkedImportScope,
                navController = navController,
                targetRoute = "categories/${categoryTab.name}"
            )
        }
    )
}

/**
 * The same import screen, fixed on the queue tab in standalone mode and never given a
 * journal-linked filter.
 */
@Composable
private fun AnimatedContentScope.importQueueContent(
    repository: EzLedgerRepository,
    navController: NavHostController,
    businessDataVisibleState: State<Boolean>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    backStack: NavBackStackEntry
): Unit {
    // Receipt and material taps push detail pages, and the category action trims to home through
    // the shared helper.
    ImportScreen(
        repository = repository,
        initialTab = ImportTab.IMPORT_QUEUE,
        dataVisible = businessDataVisibleState.value,
        standaloneOcrQueue = true,
        onReceipt = { receiptId ->
            runCatching {
                navController.navigate("receipt/$receiptId") {
                    launchSingleTop = true
                }
            }
        },
        onMaterial = { mediaId ->
            runCatching {
                navController.navigate("material/$mediaId") {
                    launchSingleTop = true
                }
            }
        },
        onCategory = { categoryTab ->
            navigateTopLevel(
                journalLinkedImportScope = journalLinkedImportScope,
                navController = navController,
                targetRoute = "categories/${categoryTab.name}"
            )
        }
    )
}

/**
 * Missing arguments compose nothing, and a missing receiptId reads as 0.
 */
@Composable
private fun selectObjectDestination(
    repository: EzLedgerRepository,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStack: NavBackStackEntry,
) {
    backStack.arguments?.let { arguments ->
        val receiptId = arguments.getLong("receiptId")
        // Back pops to the receipt detail page that opened this one.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        SelectObjectScreen(repository, receiptId, onBack)
    }
}

/**
 * Shared by the categories screen; single-top stops a repeated tap from stacking the same material
 * page twice.
 */
internal fun NavHostController.navigateToMaterial(mediaId: Long) {
    runCatching {
        navigate("material/$mediaId") { launchSingleTop = true }
    }
}

// The journal destination, wiring its screen to navigation actions.
private fun NavGraphBuilder.journalEntry(
    route: String,
    repository: EzLedgerRepository,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
) {
    // Records the journal page's first frame under the phase "JOURNAL"; the day detail is pushed
    // above the list as "journal/<day>/<type>".
    composable(route) {
        RuntimePageFirstFrameTrace("JOURNAL")
        JournalScreen(
            repository = repository,
            onOpenImport = { tab ->
                navigateTopLevel(journalLinkedImportScope, navController, "import/${tab.name}")
            },
            onOpenDetail = { day, type ->
                runCatching { navController.navigate("journal/$day/$type") { launchSingleTop = true } }
            },
        )
    }
}

@Composable
private fun AnimatedContentScope.journalDetailContent(
    repository: EzLedgerRepository,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    backStack: NavBackStackEntry
): Unit {
    // Without an argument bundle the function returns before composing anything.
    val arguments = backStack.arguments ?: return
    // popBackStack's Boolean result is dropped.
    val onBack: () -> Unit = {
        navController.popBackStack()
    }
    val onReceiptClick: (Long) -> Unit = { receiptId ->
        runCatching {
            navController.navigate("receipt/$receiptId") {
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
    // A missing day reads as 0, and a blank or missing type becomes "FAMILY". The import link
    // stores the scope first and then navigates with preserveJournalLinkedScope true; in the other
    // order, the helper would clear the scope before the import screen could read it.
    JournalDetailScreen(
        repository = repository,
        day = arguments.getLong("day"),
        type = backStack.arguments?.getString("type").orEmpty().ifBlank { "FAMILY" },
        onBack = onBack,
        onReceiptClick = onReceiptClick,
        onMediaClick = onMediaClick,
        onImportLink = { tab, receiptIds, mediaIds ->
            setJournalLinkedImportScope(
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
