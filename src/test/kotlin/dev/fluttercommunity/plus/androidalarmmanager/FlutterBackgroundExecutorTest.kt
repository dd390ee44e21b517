/*
 * Runs an alarm through AlarmService and the background FlutterBackgroundExecutor with no real
 * Dart. The test stores a callback dispatcher, starts the service with an alarm intent, and
 * captures the DartExecutor that the engine starts on that dispatcher. It then replays Dart's
 * initialized call and checks that the queued alarm is delivered. Finally it checks that a latch
 * passed with a later alarm counts down only when Dart replies.
 */
package dev.fluttercommunity.plus.androidalarmmanager

import android.content.Intent
import com.alvabex.start.DartSide
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterBackgroundExecutorTest {
    private val channel = "dev.fluttercommunity.plus/android_alarm_manager_background"

    @Test
    fun alarmRunsInTheBackgroundEngine() {
        val app = RuntimeEnvironment.getApplication()
        // Handle 1 resolves to the dispatcher entrypoint; setCallbackDispatcher stores that handle
        // for the executor to start from.
        FlutterCallbackInformation.register(1L, "callbackDispatcher", "package:app/main.dart")
        FlutterBackgroundExecutor.setCallbackDispatcher(app, 1L)
        // The alarm's callbackHandle, id and params are the three items later sent to Dart as a
        // JSON array.
        val alarm = Intent().putExtra("callbackHandle", 2L).putExtra("id", 20_260_811)
            .putExtra("params", """{"kind":"batch"}""")

        // The service starts the engine on the stored dispatcher; its alarm waits for Dart.
        var dart: DartExecutor? = null
        // The hook hands over the DartExecutor when an engine runs the callbackDispatcher
        // entrypoint.
        DartExecutor.registerDartEntrypoint("callbackDispatcher") { dart = it }
        val service = Robolectric.buildService(AlarmService::class.java, alarm).create().startCommand(0, 1).get()
        // This waits until the service has stopped itself and the background engine's executor has
        // been captured.
        DartSide.idleUntil(5_000) { shadowOf(service).isStoppedBySelf && dart != null }
        val executor = AlarmService.flutterBackgroundExecutor
        val background = dart!!

        // The Dart dispatcher reports readiness; the queued alarm reaches it.
        val calls = mutableListOf<MethodCall>()
        val replies = mutableListOf<BinaryMessenger.BinaryReply>()
        // Each call sent toward Dart is recorded together with its reply callback, so the test can
        // answer later.
        background.setDartMessageHandler(channel) { message, reply ->
            calls += message as MethodCall
            replies += reply
        }
        var ready: Any? = null
        background.dispatchFromDart(channel, MethodCall("AlarmService.initialized", null)) { ready = it }
        // The initialized call is acknowledged with true, marks the executor running, and releases
        // exactly one queued alarm.
        assertEquals(listOf("success", true), ready)
        assertTrue(executor.isRunning)
        assertEquals("invokeAlarmManagerCallback", calls.single().method)
        assertEquals("""[2,20260811,{"kind":"batch"}]""", (calls.single().arguments as JSONArray).toString())

        // A latch counts down on Dart's reply.
        val latch = CountDownLatch(1)
        executor.executeDartCallbackInBackgroundIsolate(alarm, latch)
        // The latch holds at 1 until Dart's reply to this call comes back.
        assertEquals(1L, latch.count)
        replies.last().reply(listOf("success", null))
        assertEquals(0L, latch.count)
    }
}
