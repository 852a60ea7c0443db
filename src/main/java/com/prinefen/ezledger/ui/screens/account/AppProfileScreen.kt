package com.prinefen.ezledger.ui.screens.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.changePassword
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.moss
import com.prinefen.ezledger.ui.theme.warn
import kotlinx.coroutines.launch

/** The signed-in account as the server described it at sign-in, and the way to change its password. */
@Composable
fun AppProfileScreen(repository: EzLedgerRepository, onChangePassword: () -> Unit, onBack: () -> Unit) {
    val session by repository.authSession.collectAsState()
    AccountPage(I18n.t("profile.title"), onBack) {
        if (!session.isLoggedIn) {
            Text(I18n.t("profile.signed_out"), color = Color.Gray)
            return@AccountPage
        }
        val user = session.user
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
            Column(Modifier.padding(14.dp)) {
                Text(user.displayName.ifBlank { user.username }, fontSize = 19.sp, fontWeight = FontWeight.Black, color = darkBrown)
                listOf(
                    "profile.username" to user.username,
                    "profile.name" to "${user.firstName} ${user.lastName}".trim(),
                    "profile.phone" to user.phone,
                    "profile.role" to session.activeRole,
                    "profile.user_id" to user.id.toString(),
                ).forEach { (key, value) ->
                    Text("${I18n.t(key)}: ${value.ifBlank { I18n.t("settings.notSet") }}", fontSize = 13.sp, color = darkBrown)
                }
            }
        }
        EntryRow(I18n.t("profile.change_password"), onClick = onChangePassword)
    }
}

/** Changes the password at the server; the server's refusal or confirmation shows under the form. */
@Composable
fun PasswordChangeScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Result<String>?>(null) }
    AccountPage(I18n.t("password.title"), onBack) {
        PasswordField(I18n.t("password.old"), oldPassword) { oldPassword = it }
        PasswordField(I18n.t("password.new"), newPassword) { newPassword = it }
        Button(
            onClick = {
                busy = true
                scope.launch {
                    result = runCatching { repository.changePassword(oldPassword, newPassword) }
                    if (result?.isSuccess == true) {
                        oldPassword = ""
                        newPassword = ""
                    }
                    busy = false
                }
            },
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = brown),
        ) { Text(if (busy) I18n.t("common.saving") else I18n.t("password.submit")) }
        result?.let { outcome ->
            Text(
                outcome.fold({ it.ifBlank { I18n.t("password.changed") } }, { it.message ?: it.javaClass.simpleName }),
                color = if (outcome.isSuccess) moss else warn,
            )
        }
    }
}

@Composable
internal fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
