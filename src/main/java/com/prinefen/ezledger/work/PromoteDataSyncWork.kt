package com.prinefen.ezledger.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.prinefen.ezledger.R
import kotlin.coroutines.cancellation.CancellationException

/** What a background run does, which picks the notification channel that tells of it. */
enum class BackgroundPromptKind(val channelId: String) {
    LOCAL("ezledger_local_work"),
    DATA_SYNC("ezledger_data_sync")
}

/**
 * Runs the worker in the foreground (a data-sync foreground service) with an ongoing notification, so a long
 * batch is not cut short; [title] defaults to the app's name. Where the system refuses a foreground start, the
 * work goes on in the background.
 */
suspend fun CoroutineWorker.promoteDataSyncWork(notificationId: Int, kind: BackgroundPromptKind, title: String?, message: String) {
    val context = applicationContext
    val heading = title ?: context.getString(R.string.app_name)
    context.getSystemService(NotificationManager::class.java)
        ?.createNotificationChannel(NotificationChannel(kind.channelId, heading, NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(context, kind.channelId)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(heading)
        .setContentText(message)
        .setOngoing(true)
        .build()
    val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
        ForegroundInfo(notificationId, notification)
    }
    try {
        setForeground(info)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (refused: Exception) {
        // Android 12+ refuses foreground starts from the background; the work itself is not refused.
    }
}
