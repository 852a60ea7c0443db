package com.prinefen.ezledger.work

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.prinefen.ezledger.R
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A foreground service that keeps the app's process in the foreground while the local pipeline
 * still has queued or claimed tasks, and stops itself once the queue is empty.
 */
class PipelineKeepAliveService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(I18n.t("queue.processing"))
                .build()
        )
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (watch?.isActive != true) {
            val reason = intent?.getStringExtra(EXTRA_REASON).orEmpty()
            watch = scope.launch {
                RuntimeMetrics.record(applicationContext, "pipeline_keep_alive", "STARTED", detail = reason)
                val taskDao = AppDatabase.getInstance(applicationContext).processingTaskDao()
                while (taskDao.activeLocalCount() > 0) delay(QUEUE_POLL_MS)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    // Android 15 limits how long a data-sync service may run; past that it must stop at once.
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(I18n.t("queue.processing"))
        .setOngoing(true)
        .setSilent(true)
        .build()

    companion object {
        internal const val QUEUE_POLL_MS = 5_000L
        private const val CHANNEL_ID = "ezledger_pipeline"
        private const val NOTIFICATION_ID = 3240
        private const val EXTRA_REASON = "reason"

        /**
         * Starts the service unless the system refuses a foreground start now (Android 12 and
         * later refuse it while the app is in the background); the pipeline then runs without it.
         */
        fun startIfAllowed(context: Context, reason: String) {
            val app = context.applicationContext
            try {
                ContextCompat.startForegroundService(app, Intent(app, PipelineKeepAliveService::class.java).putExtra(EXTRA_REASON, reason))
            } catch (refused: IllegalStateException) {
                // ForegroundServiceStartNotAllowedException is an IllegalStateException.
            }
        }
    }
}
