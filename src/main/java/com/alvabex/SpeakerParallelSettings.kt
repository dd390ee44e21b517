/*
 * Stores, per account, a switch for the parallel timed-text path along with the time and reason of
 * its last failure. enabled reports true only when the switch is on and at least ten minutes have
 * passed since a recorded failure. Every write goes through one helper, which checks the account
 * owner and then commits under the AccountStorage lock.
 */
package com.alvabex

import android.content.Context
import android.content.SharedPreferences
import com.alvabex.collectioncontrol.AccountStorage

/** Switch and failure cooldown for the parallel timed-text path. */
object SpeakerParallelSettings {
    private const val KEY = "parallel_timed_text_v1"
    private const val FAILURE_AT = "parallel_last_failure_at"
    private const val COOLDOWN_MS = 10L * 60L * 1000L
    private fun write(
        ctx: Context,
        edit: (SharedPreferences.Editor) -> SharedPreferences.Editor,
    ) {
        val context = AccountStorage.bind(ctx)
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(context, AccountStorage.owner(context))
            val committed = edit(
                AccountStorage.preferences(context, "speaker_single_pass").edit()
            ).commit()
            // A failed synchronous commit throws rather than leaving the setting silently
            // unchanged.
            check(committed)
        }
    }
    fun enabled(ctx: Context): Boolean {
        val p = AccountStorage.preferences(ctx, "speaker_single_pass")
        // Both keys default to on and zero, so a fresh account is enabled; a failure at time t
        // keeps this false until t + 600,000 ms.
        return p.getBoolean(KEY, true) &&
            System.currentTimeMillis() - p.getLong(FAILURE_AT, 0L) >= COOLDOWN_MS
    }
    fun lastFailure(ctx: Context): String = AccountStorage.preferences(ctx, "speaker_single_pass")
        .getString("parallel_last_failure", "").orEmpty()
    fun setEnabled(ctx: Context, enabled: Boolean) {
        check(!VoicePipeSttService.isRunning() && !AudioRecordingService.isRunning)
        write(ctx) { putFlag(enabled, it) }
    }
    @JvmStatic
    fun putFlag(enabled: Boolean, editor: SharedPreferences.Editor): SharedPreferences.Editor =
        editor.putBoolean(KEY, enabled).putLong(FAILURE_AT, 0L).putString("parallel_last_failure", "")
    /** Records the failure reason and pauses the parallel path for the cooldown period. */
    fun disableAfterFailure(ctx: Context, reason: String) = write(ctx) { writeFailureEdit(reason, it) }

    @JvmStatic
    fun writeFailureEdit(reason: String, edit: SharedPreferences.Editor): SharedPreferences.Editor =
        edit.putLong(FAILURE_AT, System.currentTimeMillis()).putString("parallel_last_failure", reason)
}
