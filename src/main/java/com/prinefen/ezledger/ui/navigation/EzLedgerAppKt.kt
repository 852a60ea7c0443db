package com.prinefen.ezledger.ui.navigation

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.components.BrandHeader
import com.prinefen.ezledger.ui.components.CenteredControlText

// Shared navigation helper, the top-bar content and the bottom-bar content of the app shell.

private fun navigateTopLevel(
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    navController: NavHostController,
    targetRoute: String,
    preserveJournalLinkedScope: Boolean = false
) {
    // Every call in this file uses the default, so each switch clears the journal-linked import
    // scope.
    if (!preserveJournalLinkedScope) {
        setJournalLinkedImportScope(journalLinkedImportScope, null)
    }
    // Home is reused rather than stacked again: popBackStack returns false when "home" is not on
    // the back stack, and only then is it navigated to, trimmed to a single copy.
    if (targetRoute == "home") {
        // runCatching drops any navigation exception, so a failed call leaves the current screen
        // as it was.
        runCatching {
            if (!navController.popBackStack("home", inclusive = false)) {
                navController.navigate("home") {
                    popUpTo("home") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
        return
    }
    runCatching {
        navController.navigate(targetRoute) {
            // Every other target sits directly above home with no saved or restored state, so each
            // tab opens fresh and Back returns to home.
            popUpTo("home") { saveState = false }
            launchSingleTop = true
            restoreState = false
        }
    }
}

@Composable
internal fun topBarContent(
    inSettingsFlow: Boolean,
    navController: NavHostController,
    authSession: State<AppAuthSession>,
    onContinueImport: () -> Unit,
    explicitImportAfterLogin: MutableState<Boolean>,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>,
    userSettings: State<UserSettings>
) {
    if (!inSettingsFlow) {
        BrandHeader(
            onOpenReceipts = remember(navController) {
                { navigateTopLevel(journalLinkedImportScope, navController, "receipts") }
            },
            onOpenOcr = remember(authSession, onContinueImport, navController, explicitImportAfterLogin) {
                {
                    if (authSessionOf(authSession).isLoggedIn()) {
                        onContinueImport()
                        navigateTopLevel(journalLinkedImportScope, navController, "import/RECEIPT")
                    } else {
                        // A logged-out OCR tap sets the flag to true and opens "more"; an
                        // AI-settings tap sets it to false.
                        setExplicitImportAfterLogin(explicitImportAfterLogin, true)
                        navigateTopLevel(journalLinkedImportScope, navController, "more")
                    }
                }
            },
            onOpenAiSettings = remember(authSession, navController, explicitImportAfterLogin) {
                {
                    // The logged-in branch navigates directly instead of through navigateTopLevel,
                    // so the scope is cleared here first.
                    setJournalLinkedImportScope(journalLinkedImportScope, null)
                    if (authSessionOf(authSession).isLoggedIn()) {
                        runCatching {
                            navController.navigate("settings/smart-recognition") { launchSingleTop = true }
                        }
                    } else {
                        setExplicitImportAfterLogin(explicitImportAfterLogin, false)
                        navigateTopLevel(journalLinkedImportScope, navController, "more")
                    }
                }
            },
            smartRecognitionEnabled = userSettingsOf(userSettings).aiSmartRecognitionEnabled
        )
    }
}

@Composable
internal fun bottomBarContent(
    showBottom: Boolean,
    destinations: List<BottomDestination>,
    route: String,
    explicitImportAfterLogin: MutableState<Boolean>,
    navController: NavHostController,
    journalLinkedImportScope: MutableState<JournalLinkedImportScope?>
) {
    if (showBottom) {
        NavigationBar(modifier = Modifier.navigationBarsPadding()) {
            destinations.forEach { destination ->
                // A tab also stays selected while one of its nested routes is shown.
                val isSelected = when {
                    // Nested routes keep their tab lit. For example, "settings/smart-recognition"
                    // selects "more" and "receipt/…" selects the import tab.
                    destination.route == "journals" -> route == "journals" || route.startsWith("journal/")
                    destination.route.startsWith("import") -> route.startsWith("import") || route.startsWith("receipts") || route.startsWith("receipt/") || route.startsWith("material/") || route.startsWith("select-object/")
                    destination.route == "projects" -> route == "projects"
                    destination.route.startsWith("categories") -> route.startsWith("categories")
                    destination.route == "more" -> route == "more" || route == "ocr-queue" || route == "profile" || route.startsWith("profile/") || route == "settings" || route.startsWith("settings/") || route == "integrations" || route == "tutorial"
                    else -> route == destination.route
                }
                val label = I18n.t(destination.labelKey)
                NavigationBarItem(
                    selected = isSelected,
                    onClick = remember(destination, explicitImportAfterLogin, navController) {
                        {
                            // Tapping the "more" tab itself resets the flag to false.
                            if (destination.route == "more") {
                                setExplicitImportAfterLogin(explicitImportAfterLogin, false)
                            }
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
