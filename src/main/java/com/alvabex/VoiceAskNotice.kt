/*
 * Posts one notification under a fixed ID in one of two variants, a voice-confirmation prompt or a
 * direct registration prompt, both opening the app's launch activity with OPEN_CONFIRMATION set.
 * show and showIfWaiting pick the path from VoiceEnrollmentReminder.direct, and in direct mode
 * showIfWaiting hands off to the reminder's morning check. post builds the channel and the
 * notification and reports whether it was posted, and cancel removes it.
 */
package com.alvabex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alvabex.collectioncontrol.AccountStorage

/** Posts the notification asking the user to confirm or register their own voice. */
internal object VoiceAskNotice {
    private const val TAG = "VoiceAskNotice"
    private const val OLD_CHANNEL = "voice_ask_notice"
    private const val CHANNEL = "voice_ask_alert"
    private const val ID = 6635
    const val OPEN_CONFIRMATION = "alvabex.open_voice_confirmation"

    fun show(context: Context) {
        val scoped = AccountStorage.bind(context)
        // In direct mode the confirmation variant is never posted from here; the registration
        // prompt comes only through showRegistration.
        if (VoiceEnrollmentReminder.direct(scoped)) return
        post(scoped, direct = false)
    }

    /** Runs the registration reminder in direct mode, otherwise asks for confirmation while an owner voice is awaited. */
    fun showIfWaiting(context: Context) {
        // Any failure, including from account binding, is logged and swallowed, so callers never
        // see an exception.
        try {
            val scoped = AccountStorage.bind(context)
            if (VoiceEnrollmentReminder.direct(scoped)) {
                VoiceEnrollmentReminder.morning(scoped)
                return
            }
            // Posts only when the account has no reference voice and owner discovery reports that
            // it is waiting.
            if (SpeakerOwnerEngine.reference(scoped) == null && VoiceOwnerDiscovery.waiting(scoped)) show(scoped)
        } catch (e: Exception) {
            Log.w(TAG, "showIfWaiting: ${e.message}")
        }
    }

    /** Posts the registration prompt and returns whether it was shown. */
    fun showRegistration(context: Context): Boolean = post(context, direct = true)

    fun cancel(context: Context) {
        try { context.getSystemService(NotificationManager::class.java)!!.cancel(ID) } catch (_: Exception) {}
    }

    private fun post(context: Context, direct: Boolean): Boolean {
        return try {
        AccountStorage.bind(context)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Returns false when the app's notifications are turned off, before any channel is
        // touched.
        if (!manager.areNotificationsEnabled()) {
            return false
        } else {
            // Drop the channel used by earlier builds.
            manager.deleteNotificationChannel(OLD_CHANNEL)
            manager.createNotificationChannel(NotificationChannel(
                CHANNEL, "내 목소리 확인", NotificationManager.IMPORTANCE_HIGH))
            // Recreating an existing channel keeps the importance the user chose, so the direct
            // variant reads it back and reports false if the user silenced the channel; the
            // confirmation variant is posted anyway.
            if (direct && manager.getNotificationChannel(CHANNEL)?.importance ==
                NotificationManager.IMPORTANCE_NONE) {
                return false
            } else {
                val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                // Without a launch intent the notification is still posted, but with no tap
                // action.
                val open = launch?.putExtra(OPEN_CONFIRMATION, true)?.let {
                    // Reusing ID as the request code with FLAG_UPDATE_CURRENT refreshes the same
                    // pending intent instead of creating another.
                    PendingIntent.getActivity(
                        context, ID, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
                val note = NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle(
                        if (direct) "내 목소리를 등록해 주세요" else "내 목소리를 확인해 주세요")
                    .setContentText(
                        if (direct) "문장 세 개를 읽어 등록하면 모아 둔 말로 리포트를 만들 수 있어요"
                        else "들린 목소리를 들어 보고 내 목소리를 골라 주세요")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(
                        if (direct) "문장 세 개를 읽어 내 목소리를 등록해 주세요.\n등록하면 모아 둔 말로 리포트를 만들 수 있어요."
                        else "들린 목소리를 들어 보고 내 목소리를 골라 주세요.\n고르면 내 말만 모아 리포트로 보여드려요."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                // The fixed ID makes each post replace the previous one, and cancel removes it.
                manager.notify(ID, note.build())
                return true
            }
        }
    } catch (e: Exception) {
        // Any exception, such as a missing NotificationManager, reports the prompt as not shown.
        Log.w(TAG, "post failed: ${e.message}")
        false
    }
    }
}
