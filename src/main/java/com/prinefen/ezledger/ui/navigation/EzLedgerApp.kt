package com.prinefen.ezledger.ui.navigation

import android.os.SystemClock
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.withFrameNanos
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

// Records the time from first composition of a page until its first drawn frame.
@Composable
private fun RuntimePageFirstFrameTrace(page: String) {
    val context = LocalContext.current
    // Keyed on page so the start time resets when the page changes, matching the LaunchedEffect
    // key below.
    val renderStartedAt = remember(page) { SystemClock.elapsedRealtime() }
    LaunchedEffect(page) {
        // Suspends until the next frame is drawn, so the recorded duration runs from first
        // composition to that first frame.
        withFrameNanos { }
        RuntimeMetrics.record(
            context = context,
            category = "ui_page_first_frame",
            name = page,
            durationMs = maxOf(SystemClock.elapsedRealtime() - renderStartedAt, 0L)
        )
    }
}

/**
 * Root composable that wires auth, settings and locale state into the top bar, the bottom
 * navigation and the nav host.
 */
@Composable
fun EzLedgerApp(
    repository: EzLedgerRepository,
    onContinueImport: () -> Unit,
    onResumeImportAfterLogin: (Set<MediaKind>, Boolean) -> Unit
) {
    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    // Before the graph has a current entry the route is empty, which matches no entry in
    // topLevelRoutes, so the bottom bar stays hidden.
    val currentRoute = currentEntry?.destination?.route.orEmpty()
    val authSession by repository.authSession.collectAsState()
    val businessDataVisible by repository.businessDataVisible.collectAsState()
    // The default UserSettings and AppLocaleSettings apply until the repository flows first emit.
    val settings by repository.settings.collectAsState(initial = UserSettings())
    val localeSettings by repository.localeSettings.collectAsState(initial = AppLocaleSettings())
    // Runs on every recomposition before any I18n.s lookup in the bars or nav host, so labels
    // follow the latest locale settings.
    I18n.use(localeSettings)

    // Plain remember, so the scope resets to null when the activity is recreated, while
    // explicitImportAfterLogin is restored by rememberSaveable.
    var journalLinkedImportScope by remember { mutableStateOf<JournalLinkedImportScope?>(null) }
    var explicitImportAfterLogin by rememberSaveable { mutableStateOf(false) }
    // Routes on which the bottom bar may be shown.
    val topLevelRoutes = setOf(
        "home", "journals", "journal/{day}/{type}", "import/{tab}?filter={filter}",
        "ocr-queue", "receipts", "receipts/{filter}", "projects", "categories/{tab}",
        "statistics", "more", "profile", "profile/password",
        "profile/import-types", "profile/smart-recognition", "profile/auto-rotate",
        "settings", "settings/language-region", "settings/import-types",
        "settings/smart-recognition", "settings/auto-rotate",
        "integrations", "tutorial", "receipt/{receiptId}", "material/{mediaId}", "select-object/{receiptId}"
    )
    // Settings routes are also listed in topLevelRoutes, but this check hides the bottom bar on
    // them anyway.
    val inSettingsFlow = currentRoute == "settings" || currentRoute.startsWith("settings/")
    val showBottom = currentRoute in topLevelRoutes && !inSettingsFlow
    val destinations = listOf(
        BottomDestination("home", "nav.home", Icons.Filled.Home),
        BottomDestination("journals", "nav.journal", Icons.Filled.MenuBook),
        BottomDestination("import/RECEIPT", "nav.receipts", Icons.Filled.ReceiptLong),
        BottomDestination("projects", "nav.projects", Icons.Filled.Work),
        BottomDestination("categories/RECEIPT", "nav.categories", Icons.Filled.Category),
        BottomDestination("more", "nav.more", Icons.Filled.Menu)
    )

    // Switches to a top-level route; the journal-linked import scope is dropped unless asked to keep it.
    fun navigateTopLevel(targetRoute: String, preserveJournalLinkedScope: Boolean = false) {
        if (!preserveJournalLinkedScope) {
            journalLinkedImportScope = null
        }
        navController.navigate(targetRoute) {
            // Reselecting the route already on top reuses that entry instead of stacking a
            // duplicate.
            launchSingleTop = true
        }
    }

    Scaffold(
        topBar = {
            EzLedgerTopBar(
                inSettingsFlow = inSettingsFlow,
                navController = navController,
                role = authSession?.activeRole,
                isOwner = authSession?.isOwner == true,
                autoRotateImages = settings.autoRotateImages,
                showSmartRecognizeUnclassified = settings.showSmartRecognizeUnclassifiedImports,
                onOwnerHomeShortcutTriggered = { _ ->
                    explicitImportAfterLogin = false
                    navigateTopLevel("home")
                },
                onContinueImport = onContinueImport
            )
        },
        bottomBar = {
            if (showBottom) {
                NavigationBar {
                    destinations.forEach { destination ->
                        NavigationBarItem(
                            selected = currentRoute.startsWith(destination.route.substringBefore("/{")),
                            onClick = {
                                explicitImportAfterLogin = false
                                navigateTopLevel(targetRoute = destination.route)
                            },
                            icon = { Icon(destination.icon, contentDescription = I18n.s(destination.label)) },
                            label = { Text(I18n.s(destination.label)) }
                        )
                    }
                }
            }
        }
    ) { insets ->
        AppNavHost(
            navController = navController,
            repository = repository,
            role = authSession?.activeRole,
            sessionUserId = authSession?.userId,
            businessDataVisible = businessDataVisible,
            explicitImportAfterLogin = explicitImportAfterLogin,
            onResumeNewRecordImport = onResumeImportAfterLogin,
            locale = localeSettings,
            journalLinkedImportScope = journalLinkedImportScope,
            modifier = Modifier.padding(insets)
        )
    }
}
