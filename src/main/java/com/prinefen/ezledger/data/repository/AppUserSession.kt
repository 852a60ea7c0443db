package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.AppUserApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.work.WorkScheduler

/**
 * Signs in at the app-users API and keeps the session, then queues the post-login runtime log (which
 * also fetches the rule config the server names); a refusal throws with the server's message.
 */
suspend fun EzLedgerRepository.signIn(username: String, password: String): AppAuthSession =
    AppUserApi.login(context, username, password).also {
        preferences.setAuthSession(it)
        WorkScheduler.enqueuePostLoginRuntimeLog(context)
    }

/** Ends the session at the server when it can be reached, and on this device in any case. */
suspend fun EzLedgerRepository.signOut() {
    runCatching { AppUserApi.logout(context, authSession.value.token) }
    preferences.setAuthSession(AppAuthSession())
}

/** Changes the signed-in user's password; returns the server's confirmation, a refusal throws. */
suspend fun EzLedgerRepository.changePassword(oldPassword: String, newPassword: String): String =
    AppUserApi.changePassword(context, authSession.value.token, oldPassword, newPassword)

/**
 * Start-up recovery for the signed-in owner: when the server's local-data policy restores automatically,
 * the pipeline's left-over claims are recovered and the device is scanned again. Signed out, or under
 * another account than the business-data owner, nothing happens.
 */
suspend fun EzLedgerRepository.recoverLocalDataForCurrentSession() {
    val session = authSession.value
    val owner = preferences.businessDataOwnerId.value
    if (!session.isLoggedIn || (owner > 0L && owner != session.user.id)) return
    if (WpRuntimeConfigApi.appLocalDataPolicy().localBackup.autoRestore) {
        WorkScheduler.enqueueRecovery(context)
        WorkScheduler.enqueueScan(context)
    }
}
