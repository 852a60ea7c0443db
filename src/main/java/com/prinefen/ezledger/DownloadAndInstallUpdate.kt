/*
 * Downloads an app update, asks the system to install it, and reports the outcome through toasts
 * and two Compose states. downloadUpdate creates those states and then reads them to learn the
 * result.
 */
package com.prinefen.ezledger

import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.update.AppUpdateInfo
import com.prinefen.ezledger.data.update.AppUpdateManager

private suspend fun MainActivity.downloadAndInstallUpdate(
    update: AppUpdateInfo,
    availableUpdate: MutableState<AppUpdateInfo?>,
    updateBusy: MutableState<Boolean>,
) {
    runCatching { AppUpdateManager.download(this, update) }
        .onSuccess { file ->
            val started = runCatching { AppUpdateManager.requestInstall(this, file) }.getOrDefault(false)
            // A false result and an exception from requestInstall both reach this branch. The
            // update still counts as finished, because availableUpdate is cleared just below.
            if (!started) {
                showCenteredToast(I18n.t("update.install_permission"), Toast.LENGTH_LONG)
            }
            availableUpdate.value = null
        }
        .onFailure { error ->
            showCenteredToast(I18n.t("update.download_failed", "message" to (error.message ?: "")), Toast.LENGTH_LONG)
        }
    updateBusy.value = false
}

/** The update dialog's confirm action: onFinished after a download, onFailed after a failure. */
internal suspend fun downloadUpdate(
    activity: MainActivity,
    updateInfo: AppUpdateInfo,
    onFinished: () -> Unit,
    onFailed: () -> Unit,
) {
    val availableUpdate = mutableStateOf<AppUpdateInfo?>(updateInfo)
    activity.downloadAndInstallUpdate(updateInfo, availableUpdate, mutableStateOf(true))
    // Only a failed download leaves availableUpdate non-null, so that is the case that calls
    // onFailed.
    if (availableUpdate.value == null) onFinished() else onFailed()
}
