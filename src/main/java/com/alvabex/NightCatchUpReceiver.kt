/*
 * Takes catch-up broadcasts, ignores any that AccountStorage refuses, and runs
 * NightCatchUp.request on a worker thread; a broadcast without a kind counts as "push".
 */
package com.alvabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage

/** Flutter's nightCatchUp (kind push or login) and the evening alarm: catch up off the main thread. */
class NightCatchUpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!AccountStorage.acceptsIntent(context, intent)) return
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "push"
        // goAsync keeps the broadcast open past onReceive, and the finally block closes it even
        // when the request throws.
        val pending = goAsync()
        Thread({
            try {
                NightCatchUp.request(context, kind)
            } catch (e: Exception) {
                Log.w("NightCatchUp", "$kind: $e")
            } finally {
                pending.finish()
            }
        }, "NightCatchUp").start()
    }

    companion object {
        const val EXTRA_KIND = "kind"
    }
}
