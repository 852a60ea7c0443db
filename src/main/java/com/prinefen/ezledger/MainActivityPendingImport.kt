/*
 * Confirms the pending imports on the IO dispatcher and always reports the outcome in a long
 * centered toast. The toast shows the queued count when it is positive, the no-new-files message
 * at zero, or the failure.
 */
package com.prinefen.ezledger

import android.widget.Toast
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.confirmPendingImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importPendingFiles(repository: EzLedgerRepository) {
    // runCatching turns any thrown error into a failure result, so a toast is still shown.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            repository.confirmPendingImport()
        }
    }
    // Failure text is cut to 80 characters, and a null message falls back to the permission hint.
    val msg = result.fold(
        onSuccess = {
            if (it > 0) I18n.t("import.files_queued", "count" to it)
            else I18n.t("import.no_new_files")
        },
        onFailure = { err ->
            I18n.t("import.failed", "message" to (err.message?.take(80) ?: I18n.t("import.check_permission")))
        }
    )
    showCenteredToast(msg, Toast.LENGTH_LONG)
}

/** "Continue import": confirms the pending files and reports the outcome in a toast. */
internal suspend fun continueImport(activity: MainActivity, repository: EzLedgerRepository) {
    activity.importPendingFiles(repository)
}
