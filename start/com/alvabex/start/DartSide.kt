package com.alvabex.start

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.robolectric.shadows.ShadowLooper

/** Plays the Dart side of an engine: calls a platform channel and waits for its reply. */
class DartSide(val engine: FlutterEngine) {
    /** The reply envelope: ["success", value], ["error", code, message, details] or null. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 30_000): Any? {
        var reply: Any? = null
        var done = false
        engine.dartExecutor.dispatchFromDart(channel, MethodCall(method, arguments)) {
            reply = it
            done = true
        }
        idleUntil(timeoutMs) { done }
        check(done) { "no reply from $channel.$method in $timeoutMs ms" }
        return reply
    }

    /** The value of a successful reply. */
    fun value(channel: String, method: String, arguments: Any? = null): Any? {
        val reply = call(channel, method, arguments) as List<*>?
        check(reply?.get(0) == "success") { "$channel.$method answered $reply" }
        return reply!![1]
    }

    /** The messages sent toward Dart on channel, as MethodCalls. */
    fun sentTo(channel: String): List<MethodCall> =
        engine.dartExecutor.sentToDart.filter { it[0] == channel }.map { it[1] as MethodCall }

    companion object {
        /** Runs the main looper (and the services the app starts) until done() holds or the time is up. */
        fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                if (!AppHost.pump() && !done()) Thread.sleep(5)
            }
            ShadowLooper.idleMainLooper()
            AppHost.pump()
        }
    }
}
