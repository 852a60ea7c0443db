/*
 * Resumes an import after login on the IO dispatcher and shows a toast only when there is
 * something to say. A positive queued count always shows a toast, while the no-new-files and
 * failure toasts appear only when explicitRequest is true.
 */
package com.prinefen.ezledger

import android.widget.Toast
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.resumeImportAfterLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.resumeImport(repository: EzLedgerRepository, explicitRequest: Boolean) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            repository.resumeImportAfterLogin(explicitRequest)
        }
    }
    // For example, a count of 3 shows the queued toast even for an automatic resume, while a count
    // of 0 shows a toast only when explicitRequest is true.
    result.onSuccess { count ->
        if (count > 0) {
            showCenteredToast(I18n.t("import.files_queued", "count" to count), Toast.LENGTH_LONG)
        } else if (explicitRequest) {
            showCenteredToast(I18n.t("import.no_new_files"), Toast.LENGTH_LONG)
        }
    }
    // Errors from an automatic resume are dropped silently. An explicit request shows the message
    // cut to 80 characters, or the permission hint when the message is null.
    result.onFailure { err ->
        if (explicitRequest) {
            showCenteredToast(
                I18n.t("import.failed", "message" to (err.message?.take(80) ?: I18n.t("import.check_permission"))),
                Toast.LENGTH_LONG
            )
        }
    }
}
