package com.alvabex

import android.content.Context

// Declaration only until issue 9 (the night pass and its scheduling) lands.
object NightChargingWork {
    fun enqueueIfNeeded(context: Context): Unit = throw NotImplementedError("issue 9: NightChargingWork")
    fun cancel(context: Context): Unit = throw NotImplementedError("issue 9: NightChargingWork")
    @JvmStatic
    fun isDayDone(context: Context, day: String): Boolean = throw NotImplementedError("issue 9: NightChargingWork")
}
