/*
 * Bridges a Flutter method channel to the morphology and sentiment services, running each call on
 * its own thread and posting its result map back to the main looper. The volatile attached flag
 * and the running set are shared by engine callbacks, worker threads and replies, so detaching
 * interrupts the workers and drops any late replies.
 */
package com.alvabex.ml

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class AlvabexMlPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

  @Volatile
  private var attached = false
  private var appContext: Context? = null
  private var channel: MethodChannel? = null
  private val main = Handler(Looper.getMainLooper())
  private val running: MutableSet<Thread> = ConcurrentHashMap.newKeySet()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    attached = true
    appContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
      it.setMethodCallHandler(this)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    attached = false
    for (t in running) t.interrupt()
    channel?.setMethodCallHandler(null)
    channel = null
    appContext = null
  }

  private fun runOff(result: MethodChannel.Result, block: () -> Map<String, Any?>) {
    val t = Thread {
      val reply = try {
        // A worker that starts after detach stops at once; its reply is then dropped by
        // replyIfAttached.
        if (!attached) throw InterruptedException()
        block()
      } catch (e: Exception) {
        mapOf("ok" to false, "reason" to (e.message ?: "error"))
      } finally {
        running.remove(Thread.currentThread())
      }
      // The reply is posted to the main looper because a channel result must be answered on the
      // platform thread.
      main.post { replyIfAttached(result, reply) }
    }
    // The thread is added before start, so the remove in its finally block cannot run first and
    // leave a stale entry.
    running.add(t)
    t.start()
  }

  private fun replyIfAttached(result: MethodChannel.Result, reply: Map<String, Any?>) {
    if (attached) result.success(reply)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val ctx = appContext
    if (ctx == null) {
      result.success(mapOf("ok" to false, "reason" to "no_context"))
      return
    }
    val lines: List<String> =
      (call.argument<List<String>>("lines")) ?: emptyList()
    when (call.method) {
      "screenMorphology" -> runOff(result) { MorphologyService.screen(lines) }
      "releaseMorphology" -> runOff(result) {
        MorphologyService.release()
        mapOf("ok" to true)
      }
      "analyzeSentiment" -> runOff(result) { SentimentService.analyze(ctx, lines) }
      "scoreSentimentLines" -> runOff(result) { SentimentService.scoreLines(ctx, lines) }
      else -> result.notImplemented()
    }
  }

  companion object {
    const val CHANNEL = "com.alvabex/ml"
  }
}
