package com.alvabex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage

/**
 * Foreground service that runs the night voice batch one day at a time,
 * chaining to the next day when a run ends.
 */
class NightBatchService : Service() {

    companion object {
        private const val TAG = "NightBatchSvc"
        private const val CHANNEL = "night_batch"
        private const val NOTI_ID = 6620
        const val VOICE_CONFIRMED = "voice_confirmed"

        /**
         * @return false when the OS refused to start the service.
         */
        fun start(context: Context, trigger: String, day: String? = null): Boolean =
            try {
                // This can throw when the OS refuses a foreground start from the background. Code
                // 1 reports that case, and code 2 is a refusal inside onStartCommand.
                context.startForegroundService(
                    Intent(context, NightBatchService::class.java)
                        .putExtra("trigger", trigger)
                        .putExtra("day", day)
                )
                true
            } catch (e: Exception) {
                Log.w(TAG, "start refused: ${e.javaClass.simpleName}")
                NightReport.startRefused(context, trigger, NightReport.REFUSED_START_SERVICE, e)
                false
            }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Read in onStartCommand so that a repeat command does not stop the service while its own
     * chained run is still going.
     */
    private var ownRun = false  // true while OUR start owns the in-flight run
    /**
     * Once set, it stays true for the life of this service instance.
     */
    private var anyHour = false  // set by confirmed or catch-up triggers
    /**
     * This grows across the chain, so the planner never picks the same day twice in one service
     * lifetime.
     */
    private val tried = HashSet<String>()

    override fun onBind(intent: Intent?): Nothing? = null

    private fun foreground() {
        val mgr = getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists does not create a second one, so this can run on
        // every command.
        mgr.createNotificationChannel(NotificationChannel(CHANNEL, "립보기", NotificationManager.IMPORTANCE_MIN))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("립보기")
            .setOngoing(true)
            .build()
        // From API 34 a foreground service type must be given to startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTI_ID, n)
        }
    }

    /**
     * Picks the next day through the shared planner, passing the days this
     * service has already tried.
     */
    private fun next(trigger: String, only: String? = null) {
        try {
            val ctx = AccountStorage.bind(this)
            // passive lets an any-hour run go ahead while the live pipe service is running,
            // provided live STT is off.
            val passive = anyHour && VoiceDaySpeechStore.liveSttOff(ctx)
            // A requested day bypasses the running-pipe check, but the enabled check still
            // applies.
            if (!VoiceDaySpeechStore.enabled(ctx) || (only == null && VoicePipeSttService.isRunning() && !passive)) {
                finish(); return
            }
            val (day, decision) = if (only != null) {
                only to "manual_service:$only"
            } else {
                VoiceNightBatch.plan(ctx, exclude = tried, anyHour = anyHour)
            }
            VoiceNightBatch.autoLog(ctx, trigger, decision)
            if (day == null) { finish(); return }
            // The day is recorded before starting, so a day that fails to start is not offered
            // again.
            tried.add(day)
            // Set before start so that a command arriving mid-run sees this run as our own.
            ownRun = true
            val started = VoiceNightBatch.start(
                ctx, day,
                threads = if (VoicePipeSttService.isRunning()) 2 else 4,
                trigger = trigger,
                onFinished = { end ->
                    main.post {
                        // Posted to the main looper so ownRun and tried change on one thread only.
                        ownRun = false
                        // The chain continues unless the run yielded or a single day was requested.
                        if (end != "yielded" && only == null) next("service_chain")
                        else finish()
                    }
                }
            )
            // No onFinished is expected after a refused start, so the service stops here.
            if (!started) { ownRun = false; finish() }
        } catch (e: Exception) {
            Log.w(TAG, "night batch: ${e.javaClass.simpleName}")
            NightReport.decision(this, trigger, "trigger_error")
            finish()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // This must run first, because a service started with startForegroundService has to
            // call startForeground promptly.
            foreground()
        } catch (e: Exception) {
            // startForeground was refused: report it and stop.
            val trigger = intent?.getStringExtra("trigger") ?: "service"
            Log.w(TAG, "foreground refused: ${e.javaClass.simpleName}")
            NightReport.startRefused(this, trigger, NightReport.REFUSED_FOREGROUND, e)
            stopSelf()
            return START_NOT_STICKY
        }
        val trigger = intent?.getStringExtra("trigger") ?: "service"
        // Both trigger kinds are checked before any early exit, so anyHour is set even when a run
        // is already in flight.
        if (trigger == VOICE_CONFIRMED || trigger.startsWith("catch_up_")) anyHour = true
        if (VoiceNightBatch.isRunning()) {
            // A run is already in flight; stop unless this service started it.
            if (!ownRun) finish()
        } else {
            // The command may name the day to run.
            next(trigger, intent?.getStringExtra("day"))
        }
        // Not restarted after the process dies. The next trigger starts it again.
        return START_NOT_STICKY
    }

    /** The foreground-service time limit was reached: yield the run and stop. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // The yield ends the run with "yielded", which stops the chain instead of starting another
        // day.
        VoiceNightBatch.requestYield("fgs_timeout")
        finish()
    }

    private fun finish() {
        // Errors from stopForeground are ignored so that stopSelf always runs.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
        stopSelf()
    }
}
