package com.alvabex

import android.content.Context

// Declaration only until issue 9 (the night pass and its scheduling) lands.
object NightCatchUp {
    fun request(context: Context, kind: String): Unit = throw NotImplementedError("issue 9: NightCatchUp")
    fun scheduleAlarms(context: Context): Unit = throw NotImplementedError("issue 9: NightCatchUp")
    fun cancelAlarms(context: Context): Unit = throw NotImplementedError("issue 9: NightCatchUp")
}
