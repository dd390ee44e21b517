package com.alvabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.alvabex.collectioncontrol.AccountStorage

/**
 * Records whether the device is charging and when that last changed, on each
 * power connect/disconnect broadcast.
 */
class ChargeStampReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val charging = when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> true
            Intent.ACTION_POWER_DISCONNECTED -> false
            else -> return
        }
        // Any exception is dropped, and the previously stored state and time stay as they were.
        try {
            // Charger state is device-level, so it goes to the device preferences.
            AccountStorage.devicePreferences(context).edit()
                .putBoolean( "flutter.is_charging", charging)
                .putLong( "flutter.charge_changed_at", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }
}
