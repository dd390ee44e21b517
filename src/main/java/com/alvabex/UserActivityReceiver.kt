/*
 * Handles screen-on and user-present broadcasts by recording the time in service.lastActiveAt and
 * posting follow-up tasks to service.main. The companion functions wrap resumeFromAutoPause and
 * resumeCaptureAfterMedia as static calls, one pair for each broadcast.
 */
package com.alvabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

internal class UserActivityReceiver(
        private val service: VoicePipeSttService
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other action, or a null intent, is ignored.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    service.lastActiveAt = SystemClock.elapsedRealtime()
                    // Tasks 16 and 17 are posted only while the device is unlocked, and each post
                    // checks the lock state again; lastActiveAt is updated either way.
                    if (!service.keyguard.isDeviceLocked) service.main.post(VoicePipeSttTask(service, 16))
                    if (!service.keyguard.isDeviceLocked) service.main.post(VoicePipeSttTask(service, 17))
                }
                Intent.ACTION_USER_PRESENT -> {
                    service.lastActiveAt = SystemClock.elapsedRealtime()
                    // No lock check is needed, since user-present is broadcast once the keyguard
                    // is gone.
                    service.main.post(VoicePipeSttTask(service, 18))
                    service.main.post(VoicePipeSttTask(service, 19))
                }
            }
        }

        companion object {
            @JvmStatic fun resumeFromAutoPauseOnScreenOn(service: VoicePipeSttService) { service.resumeFromAutoPause() }
            @JvmStatic fun resumeCaptureOnScreenOn(service: VoicePipeSttService) { service.resumeCaptureAfterMedia() }
            @JvmStatic fun resumeFromAutoPauseOnUserPresent(service: VoicePipeSttService) { service.resumeFromAutoPause() }
            @JvmStatic fun resumeCaptureOnUserPresent(service: VoicePipeSttService) { service.resumeCaptureAfterMedia() }
        }
    }
