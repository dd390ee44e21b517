package com.alvabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

private class UserActivityReceiver(
        private val service: VoicePipeSttService
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    // Activity time is recorded even while the device is locked.
                    service.lastActiveAt = SystemClock.elapsedRealtime()
                    // SCREEN_ON can still be on the lock screen, so resuming waits for unlock;
                    // USER_PRESENT already means unlocked.
                    if (!service.keyguard.isDeviceLocked) service.main.post { service.resumeFromAutoPause() }
                    if (!service.keyguard.isDeviceLocked) service.main.post { service.resumeCaptureAfterMedia() }
                }
                Intent.ACTION_USER_PRESENT -> {
                    service.lastActiveAt = SystemClock.elapsedRealtime()
                    service.main.post { service.resumeFromAutoPause() }
                    service.main.post { service.resumeCaptureAfterMedia() }
                }
            }
        }
    }
