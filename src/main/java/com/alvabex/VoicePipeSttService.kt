package com.alvabex

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File

// Declaration only until issue 6 (VoicePipeSttService) lands.
class VoicePipeSttService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var onLiveText: ((String, Boolean) -> Unit)? = null
        @Volatile var onLiveStatus: ((String) -> Unit)? = null
        @Volatile var onPartial: ((String) -> Unit)? = null
        @Volatile var visibleRecoveryState: String? = null
        @Volatile var currentSourceLabel: String = "UNKNOWN"

        fun isRunning(): Boolean = throw NotImplementedError("issue 6: VoicePipeSttService")

        fun quarantineFile(ctx: Context, day: String): File =
            throw NotImplementedError("issue 6: VoicePipeSttService")

        fun resetFieldTest(ctx: Context): Unit = throw NotImplementedError("issue 6: VoicePipeSttService")

        fun setQuarantineEnabled(ctx: Context, enable: Boolean): Unit =
            throw NotImplementedError("issue 6: VoicePipeSttService")

        @JvmStatic
        fun runVerificationRunnable(runnable: Runnable): Unit = throw NotImplementedError("issue 6: VoicePipeSttService")

        @JvmStatic
        fun verifyOwnerSamples(service: VoicePipeSttService, count: Int): Any? =
            throw NotImplementedError("issue 6: VoicePipeSttService")

        @JvmStatic
        fun requestNightCatchUp(context: Context): Unit =
            throw NotImplementedError("issue 6: VoicePipeSttService")
    }
}
