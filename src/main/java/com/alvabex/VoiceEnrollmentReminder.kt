/*
 * Decides when to post the registration reminder. The direct flag, the deferral time and the last
 * reminder time live in FlutterSharedPreferences, and morning checks them against enrollment
 * before posting through VoiceAskNotice.
 */
package com.alvabex

import android.content.Context
import com.alvabex.collectioncontrol.AccountStorage

/** Reminds the user once a day later to register their voice after deferring it. */
internal object VoiceEnrollmentReminder {
    private const val DIRECT = "flutter.voice_registration_direct"
    private const val DEFERRED = "flutter.voice_registration_deferred_at"
    private const val POSTED = "flutter.voice_registration_reminded_at"

    /** Whether voice registration is requested directly. */
    fun direct(context: Context): Boolean = AccountStorage
        .preferences(context, "FlutterSharedPreferences")
        .getBoolean(DIRECT, false)

    /**
     * Due once per deferral and only on a later day: deferred on day 10, posted 0 and now on day
     * 11 gives true; after posting, posted exceeds deferred and the result is false.
     */
    fun due(deferred: Long, posted: Long, now: Long): Boolean =
        deferred > 0 && deferred > posted && VoiceDaySpeechStore.day(deferred) < VoiceDaySpeechStore.day(now)

    fun morning(context: Context, now: Long = System.currentTimeMillis()) {
        val scoped = AccountStorage.bind(context)
        val owner = AccountStorage.owner(scoped).id ?: return
        if (!direct(scoped)) return
        // A failed store read ends the check without posting.
        val enrolled = try { SpeakerOwnerEngine.store(scoped).read(owner) != null } catch (_: Exception) { return }
        if (enrolled) {
            VoiceAskNotice.cancel(scoped)
            return
        }
        // Hold the account lock while checking and recording the reminder.
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(scoped, AccountStorage.owner(scoped))
            val preferences = AccountStorage.preferences(scoped, "FlutterSharedPreferences")
            val deferred = preferences.getLong(DEFERRED, 0L)
            val posted = preferences.getLong(POSTED, 0L)
            // POSTED is written only if the prompt was shown, so a blocked notification is retried
            // on the next call; commit writes synchronously while the lock is held.
            if (due(deferred, posted, now) && VoiceAskNotice.showRegistration(scoped)) {
                preferences.edit().putLong(POSTED, now).commit()
            }
        }
    }
}
