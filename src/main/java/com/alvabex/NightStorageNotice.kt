/*
 * Keeps one per-account record of the day and byte count of a night report that low storage
 * blocked, and shows one low-importance notification for it. blocked stores the pair, and it posts
 * the notice only when the pair is new and the account is still current. clear drops the record
 * and the notice for a matching day. pending reads the record again, measures free space in the
 * no-backup directory, and clears the record once the block no longer applies. waiting asks
 * pending whether a given day is still blocked.
 */
package com.alvabex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.StatFs
import android.util.Log

import androidx.core.app.NotificationCompat

import com.alvabex.collectioncontrol.AccountStorage

import java.io.File

object NightStorageNotice {
    private const val PREFS = "night_storage_notice"
    private const val CHANNEL = "night_storage_low"
    private const val ID = 6636
    fun blocked(ctx: Context, day: String, requiredBytes: Long) {
        val prefs = AccountStorage.preferences(ctx, PREFS)
        // This is read before the write, so a repeat call with the same day and size stores again
        // but does not notify again.
        val already = prefs.getString("day", null) == day &&
            prefs.getLong("required", 0) == requiredBytes
        // The write runs inside the AccountStorage lock after assertCurrent, and commit() makes it
        // synchronous. isCurrent is checked afterwards before the notification is touched.
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            prefs.edit().putString("day", day).putLong("required", requiredBytes).commit()
        }
        if (already || !AccountStorage.isCurrent(ctx)) return
        try {
            val manager = ctx.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "밤 리포트 저장 공간 안내", NotificationManager.IMPORTANCE_LOW)
            )
            // This is null when the package has no launch activity, and the notification then
            // opens nothing when tapped.
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            val pending = intent?.let {
                PendingIntent.getActivity(
                    ctx,
                    ID,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            val notification = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("리포트를 만들 공간이 부족해요")
                .setContentText("공간을 비우면 다음 밤 작업에서 다시 처리해요.")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
            // Reusing the fixed ID replaces any earlier notice instead of adding another.
            manager.notify(ID, notification)
        } catch (e: Exception) {
            Log.w("NightStorageNotice", "notification: ${e.message}")
        }
    }

    fun clear(ctx: Context, day: String) {
        val prefs = AccountStorage.preferences(ctx, PREFS)
        // Only a record for this exact day is removed; an absent or different day leaves both the
        // prefs and the notification alone.
        if (prefs.getString("day", null) != day) return
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            prefs.edit().clear().commit()
        }
        if (AccountStorage.isCurrent(ctx)) {
            ctx.getSystemService(NotificationManager::class.java)!!.cancel(ID)
        }
    }

    fun pending(ctx: Context): Map<String, Any>? {
        val prefs = AccountStorage.preferences(ctx, PREFS)
        val day = prefs.getString("day", null) ?: return null
        val required = prefs.getLong("required", 0)
        val free = StatFs(AccountStorage.noBackupDir(ctx).path).availableBytes
        // The record stays active only while required is positive, the day's index.jsonl exists,
        // the batch isn't done and space is still short. For example, required 500 with free 400
        // stays active.
        val active = required > 0 &&
            File(VoiceDaySpeechStore.root(ctx), "$day/index.jsonl").isFile &&
            !VoiceNightBatch.done(ctx, day) &&
            !NightStorageBudget.hasRoom(free, required)
        if (!active) {
            // clear also cancels the notification, so the notice goes away as soon as any of those
            // conditions fails.
            clear(ctx, day)
            return null
        }
        return mapOf("day" to day, "requiredBytes" to required, "freeBytes" to free)
    }

    fun waiting(ctx: Context, day: String): Boolean = pending(ctx)?.get("day") == day
}
