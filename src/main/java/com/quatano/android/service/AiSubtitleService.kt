/*
 * Keeps the process in the foreground while a subtitle task runs. start launches the service as a
 * foreground service. onStartCommand posts an ongoing low-importance notification, then stops at
 * once if taskActive is already false. stop clears taskActive and stops the service, so taskActive
 * must be true before start or the service ends immediately.
 */
package com.quatano.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.quatano.android.R
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager
import com.quatano.android.common.utils.i18n.I18n

/**
 * 前台服务：AI 字幕任务运行期间保活进程（任务本身由 [AiSubtitleTaskManager] 持有）。
 * 任务启动后由页面 [start]；任务结束时管理器 [stop]。
 */
class AiSubtitleService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, I18n.t("AI字幕"), NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(I18n.t("生成 AI 字幕"))
            .setOngoing(true)
            .build()
        // startForeground runs before the flag check, so after startForegroundService the service
        // always enters the foreground, even when it then stops straight away.
        startForeground(NOTIFICATION_ID, n)
        // The task may have ended before the service came up.
        if (!taskActive) stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "ai_subtitle"
        private const val NOTIFICATION_ID = 13

        /** True while the manager runs a task. */
        @Volatile internal var taskActive = false

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AiSubtitleService::class.java))
        }

        internal fun stop(context: Context) {
            // The flag is cleared first so that a start still in flight sees false and stops
            // itself.
            taskActive = false
            context.stopService(Intent(context, AiSubtitleService::class.java))
        }
    }
}
