/*
 * Posts a high-priority low-storage notification showing free space in MB, and clears it by the
 * same fixed id. post reads the last posted day from owner-scoped preferences and returns early on
 * a match, unless startBlocked is set. Otherwise it records today under a lock on AccountStorage,
 * recreates the channel, and builds a notification whose title and text depend on startBlocked.
 * Any exception along the way is only logged.
 */
package com.alvabex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alvabex.collectioncontrol.AccountStorage

/**
 * 저장 공간 부족 알림. 시작이 막힌 경우가 아니면 하루에 한 번만 게시한다.
 */
object StorageLowNotice {

    private const val TAG = "StorageLowNotice"
    private const val PREFS = "storage_low_notice"
    private const val KEY_DAY = "day"

    // 이전 채널. 게시할 때 지운다.
    private const val OLD_CHANNEL = "storage_low"
    private const val CHANNEL = "storage_low_alert"
    /**
     * Serves as both the notification id and the PendingIntent request code, so a repost replaces
     * the notice already shown and clear removes it.
     */
    private const val ID = 6631

    /** 저장 공간 부족 알림을 지운다. */
    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(ID)
    }

    fun post(context: Context, freeBytes: Long, startBlocked: Boolean = false) {
        try {
            val owner = AccountStorage.bind(context)
            val today = VoiceDaySpeechStore.day(System.currentTimeMillis())
            val prefs = AccountStorage.preferences(owner, PREFS)
            // startBlocked bypasses this check, so that case posts every time while still writing
            // today's day.
            if (!startBlocked && prefs.getString(KEY_DAY, null) == today) return
            synchronized(AccountStorage) {
                // 현재 소유자를 확인한 뒤에만 오늘 날짜를 기록한다.
                AccountStorage.assertCurrent(owner, AccountStorage.owner(owner))
                // commit writes synchronously before anything is shown, so if building or
                // notifying fails afterwards, the day is already recorded and the notice is not
                // retried that day unless startBlocked is set.
                prefs.edit().putString(KEY_DAY, today).commit()
            }
            val nm = context.getSystemService(NotificationManager::class.java)!!
            nm.deleteNotificationChannel(OLD_CHANNEL)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "저장 공간 알림", NotificationManager.IMPORTANCE_HIGH),
            )
            // Null when the package has no launch intent, which leaves the notice without a tap
            // action.
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, ID, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            // Integer division floors to whole MB, so 5,000,000 free bytes shows as 4MB.
            val body = if (startBlocked) {
                "휴대폰의 저장 공간이 부족해요 · 남은 공간 ${freeBytes / 1_048_576}MB"
            } else {
                "공간이 부족해 말을 모으지 못하고 있어요 · 남은 공간 ${freeBytes / 1_048_576}MB"
            }
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(if (startBlocked) "모으기를 시작할 수 없어요" else "저장 공간이 부족해요")
                .setContentText(body)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        "$body\n"
                            + if (startBlocked) "공간을 비운 뒤 다시 시작해 주세요." else "공간을 비우면 이어서 모아요.",
                    ),
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            nm.notify(ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "post failed: ${e.message}")
        }
    }
}
