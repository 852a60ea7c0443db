/*
 * Shows the "more" tab as one of two pages, chosen by the repository's auth session: a sign-in
 * form while signed out, and a menu of navigation entries while signed in. The form keeps its
 * text, busy flag and refusal message in remembered state. Sign-in runs in a coroutine on the
 * screen's scope, and only a successful sign-in passes the repository's pending import kinds and
 * the explicit-import flag to onResumeImportAfterLogin, then goes home if that flag is set. Every
 * navigation is left to the callbacks the caller passes in.
 */
package com.prinefen.ezledger.ui.screens.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.pendingImportKinds
import com.prinefen.ezledger.data.repository.signIn
import com.prinefen.ezledger.data.repository.signOut
import com.prinefen.ezledger.ui.screens.account.AccountPage
import com.prinefen.ezledger.ui.screens.account.EntryRow
import com.prinefen.ezledger.ui.screens.account.PasswordField
import com.prinefen.ezledger.ui.screens.account.SectionLabel
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.warn
import kotlinx.coroutines.launch

/**
 * Pairs each import tab with the I18n key of its button label. List order is button order, and the
 * signed-in page lays the buttons out three per row, so these six entries fill two rows.
 */
private val MoreImportTabs = listOf(
    ImportTab.RECEIPT to "category.tab_receipt",
    ImportTab.IMAGE to "category.tab_photo",
    ImportTab.VIDEO to "category.tab_video",
    ImportTab.PDF to "category.tab_pdf",
    ImportTab.WORD to "category.tab_word",
    ImportTab.EXCEL to "category.tab_excel",
)

/**
 * The "more" tab. Signed out it holds the sign-in form; after a sign-in it resumes the import of
 * the file kinds chosen in the import-type settings (explicitly when the user came here to
 * import, then going home). Signed in it lists the entries into the rest of the app and the
 * sign-out.
 */
@Composable
fun MoreScreen(
    repository: EzLedgerRepository,
    onOpenImportTab: (ImportTab) -> Unit,
    onOpenOcrQueue: () -> Unit,
    onOpenReceipts: () -> Unit,
    onOpenReceiptsWithFilter: (String) -> Unit,
    onOpenStatistics: () -> Unit,
    onOpenIntegrations: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTutorial: () -> Unit,
    explicitImportAfterLogin: Boolean,
    onOpenHome: () -> Unit,
    onResumeImportAfterLogin: (Set<MediaKind>, Boolean) -> Unit,
) {
    // Collected as state, so any change in the repository's session recomposes the screen and
    // switches it between the form and the menu.
    val session by repository.authSession.collectAsState()
    // The screen's own scope: the sign-in goes on while the form gives way to the signed-in page.
    val scope = rememberCoroutineScope()
    // The form state survives recomposition through remember but is not saved, so it starts empty
    // whenever the screen is composed afresh.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // An empty or blank value means there is no refusal to show. A failed sign-in fills it with
    // the failure's text.
    var refusal by remember { mutableStateOf("") }
    AccountPage(I18n.t("nav.more"), onBack = null) {
        if (!session.isLoggedIn) {
            SectionLabel(I18n.t("more.sign_in_title"))
            // The prompt depends on why the user is here: they were sent to sign in for an import,
            // or they opened the tab themselves.
            Text(I18n.t(if (explicitImportAfterLogin) "more.sign_in_to_import" else "home.login_prompt"), fontSize = 13.sp, color = darkBrown)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(I18n.t("more.username")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            PasswordField(I18n.t("more.password"), password) { password = it }
            if (refusal.isNotBlank()) Text(refusal, color = warn, fontSize = 13.sp)
            Button(
                onClick = {
                    busy = true
                    refusal = ""
                    scope.launch {
                        // Any exception from signIn becomes the refusal text instead of escaping
                        // the coroutine.
                        runCatching { repository.signIn(username, password) }
                            .onSuccess {
                                // Only the password is cleared after a success. The username stays
                                // in the field.
                                password = ""
                                // The pending kinds are read after the sign-in has returned. The
                                // callback receives them with the flag and decides how to resume.
                                onResumeImportAfterLogin(repository.pendingImportKinds(), explicitImportAfterLogin)
                                // Going home happens only for an explicit import. Otherwise the
                                // user stays and sees the signed-in menu.
                                if (explicitImportAfterLogin) onOpenHome()
                            }
                            .onFailure { refusal = it.message ?: it.javaClass.simpleName }
                        // Runs after either outcome, so the button is enabled again once the
                        // success callbacks or the refusal have run.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = brown),
            ) { Text(I18n.t("home.login")) }
            EntryRow(I18n.t("tutorial.title"), onClick = onOpenTutorial)
            // Ends the page's content here, so none of the signed-in entries below are composed
            // for a signed-out user.
            return@AccountPage
        }
        // The profile row is titled with the display name, or with the username when the display
        // name is blank.
        EntryRow(session.user.displayName.ifBlank { session.user.username }, I18n.t("more.profile"), onOpenProfile)
        SectionLabel(I18n.t("import.title"))
        // Splits the tabs into rows of three. A shorter last row would give its buttons wider
        // weights, because each button takes an equal share of its row.
        MoreImportTabs.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (tab, labelKey) ->
                    OutlinedButton(onClick = { onOpenImportTab(tab) }, Modifier.weight(1f)) { Text(I18n.t(labelKey), maxLines = 1) }
                }
            }
        }
        EntryRow(I18n.t("features.ocr_queue"), I18n.t("ocr_queue.description"), onOpenOcrQueue)
        SectionLabel(I18n.t("history.title"))
        EntryRow(I18n.t("receipt.filter.all"), onClick = onOpenReceipts)
        // Each filter name is used twice: lowercased as the suffix of its label key
        // ("ASSOCIATION_PENDING" gives "receipt.filter.association_pending") and unchanged as the
        // argument passed to onOpenReceiptsWithFilter.
        listOf("MANUAL", "ASSOCIATION_PENDING", "THIS_MONTH").forEach { filter ->
            EntryRow(I18n.t("receipt.filter.${filter.lowercase()}")) { onOpenReceiptsWithFilter(filter) }
        }
        SectionLabel(I18n.t("more.app"))
        EntryRow(I18n.t("home.statistics"), onClick = onOpenStatistics)
        EntryRow(I18n.t("integration.title"), onClick = onOpenIntegrations)
        EntryRow(I18n.t("settings.title"), onClick = onOpenSettings)
        EntryRow(I18n.t("tutorial.title"), onClick = onOpenTutorial)
        EntryRow(I18n.t("nav.home"), onClick = onOpenHome)
        // Sign-out runs on the screen's scope. The page returns to the form only through the
        // session flow, not through anything done here.
        OutlinedButton(onClick = { scope.launch { repository.signOut() } }, Modifier.fillMaxWidth()) {
            Text(I18n.t("more.sign_out"), color = warn)
        }
    }
}
