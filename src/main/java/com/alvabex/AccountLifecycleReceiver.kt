/*
 * Handles a suspend-account-work broadcast by cancelling night work, resetting voice session
 * state, asking the night batch to yield and stopping three services. It then polls on the main
 * looper every 50 ms until they report stopped. Once idle, it clears the recording service's
 * shared counters and cancels all notifications. For a signed-in account it also cancels every
 * wake-up, then finishes with RESULT_OK; if the 5-second deadline passes first, it finishes with
 * RESULT_CANCELED.
 */
package com.alvabex

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alvabex.collectioncontrol.AccountStorage

/**
 * Suspends audio work for the current account. [onReceive] stops the
 * services, then waits up to 5 seconds for them to go down before it
 * finishes the asynchronous broadcast.
 */
class AccountLifecycleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != "com.alvabex.action.SUSPEND_ACCOUNT_WORK" ||
            !AccountStorage.acceptsIntent(context, intent)
        ) return
        // goAsync keeps the broadcast open after onReceive returns, so every poll must eventually
        // reach one of the two pending.finish calls below.
        val pending = goAsync()
        // Read once before teardown; the poll uses this captured value rather than re-reading the
        // account.
        val signedIn = AccountWakeups.signedIn(context)

        NightChargingWork.cancel(context)
        VoiceSessionTimeStore.stop()
        SpeakerEnrollment.reset()
        VoiceNightBatch.requestYield("account")

        context.stopService(Intent(context, NightBatchService::class.java))
        context.stopService(Intent(context, VoicePipeSttService::class.java))
        context.stopService(Intent(context, AudioRecordingService::class.java))

        val handler = Handler(Looper.getMainLooper())
        val deadline = SystemClock.elapsedRealtime() + 5_000
        handler.post(object : Runnable {
            override fun run() {
                // Past the deadline a still-running night batch is ignored, so if only it remains
                // the result is RESULT_OK, while a still-running STT or recording service past the
                // deadline yields RESULT_CANCELED.
                val inManifestWindow = SystemClock.elapsedRealtime() < deadline
                val active =
                    VoicePipeSttService.isRunning() ||
                    AudioRecordingService.isRunning ||
                    (VoiceNightBatch.isRunning() && inManifestWindow)
                if (!active) {
                    AudioRecordingService.totalCalories = 0.0
                    AudioRecordingService.totalSpeakingSec = 0.0
                    AudioRecordingService.currentRms = 0.0
                    AudioRecordingService.isSpeakingNow = false
                    context.getSystemService(NotificationManager::class.java)!!.cancelAll()
                    if (signedIn) AccountWakeups.cancelAll(context)
                    pending.resultCode = Activity.RESULT_OK
                    pending.finish()
                } else if (!inManifestWindow) {
                    // Deadline passed while services are still running; give up waiting.
                    pending.resultCode = Activity.RESULT_CANCELED
                    pending.finish()
                } else {
                    // Re-posts this same runnable, so roughly 100 polls fit in the 5-second
                    // window.
                    handler.postDelayed(this, 50)
                }
            }
        })
    }
}
