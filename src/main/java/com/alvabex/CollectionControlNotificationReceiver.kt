package com.alvabex

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.alvabex.collectioncontrol.AccountStorage

/**
 * Shows or clears the notification that offers to restart collection after it
 * stopped. Its button starts the collection service directly.
 */
class CollectionControlNotificationReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_SHOW_STOPPED = "com.alvabex.action.SHOW_COLLECTION_STOPPED_CONTROL"
        const val ACTION_CANCEL_STOPPED = "com.alvabex.action.CANCEL_COLLECTION_STOPPED_CONTROL"
        const val EXTRA_PLAY_SOUND = "play_sound"

        private const val QUIET_CHANNEL = "alvabex_collection_stopped"
        private const val LOUD_CHANNEL = "alvabex_collection_stopped_alert"
        private const val NOTIFICATION_ID = 6613
        private const val START_REQUEST_CODE = 6613
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Only act on intents accepted for the current account binding, and only
        // while an account is active.
        if (!AccountStorage.acceptsIntent(context, intent)) return
        val account = AccountStorage.current(context)
        if (account.id == null) return
        when (intent?.action) {
            ACTION_SHOW_STOPPED -> showStoppedControl(
                context,
                intent.getBooleanExtra(EXTRA_PLAY_SOUND, false),
            )
            ACTION_CANCEL_STOPPED -> cancelStoppedControl(context)
        }
    }

    private fun showStoppedControl(context: Context, playSound: Boolean) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without microphone permission collection can't restart: clear the
            // collect intent and drop the notification.
            AccountStorage.preferences(context, "FlutterSharedPreferences").edit()
                .putBoolean("flutter.collect_intent", false)
                .apply()
            // This removes only a clearable copy. One flagged FLAG_NO_CLEAR stays up.
            cancelStoppedControl(context)
            return
        }

        // Importance and sound are fixed once a channel exists, so loud and quiet need separate
        // channels rather than one channel with changed settings.
        val channelId = if (playSound) LOUD_CHANNEL else QUIET_CHANNEL
        ensureChannel(notificationManager, channelId, playSound)

        val startIntent = Intent(context, VoicePipeSttService::class.java)
        AccountStorage.tagIntent(context, startIntent)
        startIntent.action = "pipe_stt_start"
        startIntent.putExtra("mode", "prod")
        // With a fixed request code and FLAG_UPDATE_CURRENT, every show reuses one PendingIntent.
        // The started service has to go foreground.
        val startPending = PendingIntent.getForegroundService(
            context,
            START_REQUEST_CODE,
            startIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = interruptionTitle(context)
        // The custom views ignore the theme's text colour, so it is picked from night mode here.
        val textColor = notificationTextColor(context)
        val views = RemoteViews(context.packageName, R.layout.notif_stt_alert).apply {
            setTextViewText(R.id.notif_stt_alert_text, title)
            setTextViewText(R.id.notif_stt_alert_button, "측정시작")
            setTextColor(R.id.notif_stt_alert_text, textColor)
            setTextColor(R.id.notif_stt_alert_button, textColor)
            setOnClickPendingIntent(R.id.notif_stt_alert_button, startPending)
        }

        val priority = if (playSound) {
            NotificationCompat.PRIORITY_HIGH
        } else {
            NotificationCompat.PRIORITY_LOW
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(title)
            .setContentText(title)
            .setPriority(priority)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(views)
            .setCustomBigContentView(views)
            .build()

        if (playSound) {
            // A clearable quiet notification is removed first so the loud one alerts.
            val clearableQuietShown = notificationManager.activeNotifications.any {
                // Only a clearable quiet copy is cancelled. A no-clear one is updated in place and
                // so stays silent.
                it.id == NOTIFICATION_ID &&
                    it.notification.channelId == QUIET_CHANNEL &&
                    it.notification.flags and Notification.FLAG_NO_CLEAR == 0
            }
            if (clearableQuietShown) {
                notificationManager.cancel(NOTIFICATION_ID)
            }
        }
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelStoppedControl(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the first active notification with this ID is checked. Nothing happens when none is
        // showing.
        val current = notificationManager.activeNotifications.firstOrNull { it.id == NOTIFICATION_ID } ?: return
        if (current.notification.flags and Notification.FLAG_NO_CLEAR != 0) return
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(
        notificationManager: NotificationManager,
        channelId: String,
        playSound: Boolean,
    ) {
        // Recreating an existing channel changes only its name and description, not importance or
        // sound.
        val importance = if (playSound) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
        val name = if (playSound) "말모으기 멈춤" else "말모으기 멈춤(밤)"
        val channel = NotificationChannel(channelId, name, importance).apply {
            description = "말모으기가 멈췄을 때 알려줍니다"
            if (!playSound) {
                setSound(null, null)
                enableVibration(false)
            }
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun interruptionTitle(context: Context): String {
        // On API 34+, check whether the collection process was closed at the user's request.
        val userClosed = runCatching {
            // Below API 34 the title is always the paused one.
            if (Build.VERSION.SDK_INT < 34) return@runCatching false
            val prefs = RuntimePrefsContract.preferences(context)
            val pipePid = prefs.getInt("pipe_process_id", 0)
            // A stored pid of 0 means no collection process was recorded, which counts as not
            // user-closed.
            if (pipePid <= 0) return@runCatching false
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // maxNum 1 returns only the most recent exit record for that pid.
            val exit = am.getHistoricalProcessExitReasons(context.packageName, pipePid, 1).firstOrNull()
                ?: return@runCatching false
            CollectionInterruptionReason.isUserClosed(
                servicePid = pipePid,
                lastAliveAt = prefs.getLong("pipe_alive_at", 0L),
                exitPid = exit.pid,
                exitAt = exit.timestamp,
                userRequested = exit.reason == ApplicationExitInfo.REASON_USER_REQUESTED,
                now = System.currentTimeMillis(),
            )
        }.getOrDefault(false)

        return if (userClosed) "립보기가 기다리고 있어요" else "립보기가 잠시 멈췄어요"
    }

    private fun notificationTextColor(context: Context): Int {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 0xDE000000 is black at 222/255 alpha, about 87%. 0xFFF5F5F5 is an opaque light grey.
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) 0xFFF5F5F5.toInt() else 0xDE000000.toInt()
    }
}
