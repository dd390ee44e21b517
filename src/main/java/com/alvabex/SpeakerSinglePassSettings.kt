/*
 * Holds a per-account on/off flag in that account's preferences, defaulting to off.
 */
package com.alvabex

import android.content.Context
import android.content.SharedPreferences
import com.alvabex.collectioncontrol.AccountStorage

object SpeakerSinglePassSettings {
    private const val ENABLED = "serial_dual_text_enabled_v1"

    private fun prefs(context: Context): SharedPreferences = AccountStorage.preferences(
        AccountStorage.bind(context),
        "speaker_single_pass"
    )

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        // Changing the flag while either capture service runs throws IllegalStateException.
        check(!VoicePipeSttService.isRunning() && !AudioRecordingService.isRunning)
        val bound = AccountStorage.bind(context)
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(bound, AccountStorage.owner(bound))
            // The flag is written with a synchronous commit under the AccountStorage lock, after
            // confirming the binding is current; a failed write throws.
            check(prefs(bound).edit().putBoolean(ENABLED, enabled).commit())
        }
    }
}
