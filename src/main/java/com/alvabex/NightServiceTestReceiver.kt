package com.alvabex

import android.content.Context

// Declaration only until issue 9 (the night pass and its scheduling) lands.
object NightServiceTestReceiver {
    fun schedule(context: Context, date: String, secs: Int): Unit =
        throw NotImplementedError("issue 9: NightServiceTestReceiver")
}
