package com.alvabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the 08:00 alarm and hands it to BatteryLowNightNotice.onAlarm. */
class BatteryLowNightNoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onAlarm catches and logs its own exceptions, so none reach the receiver.
        BatteryLowNightNotice.onAlarm(context)
    }
}
