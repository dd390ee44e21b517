/*
 * Tests the batch alarm channel and the receivers behind it. Scheduling answers with its mode and
 * sets a primary and a fallback alarm, and a batch schedule also sets an evening catch-up. Firing
 * a primary hands work to the background worker and sets the next day's pair, a failed hand-off
 * retries in 15 minutes, and a signed-out account removes every alarm. Alarms are inspected
 * through the shadow AlarmManager by reading the kind and fallback extras of each pending intent.
 */
package com.alvabex

import android.app.AlarmManager
import com.alvabex.collectioncontrol.AccountStorage
import com.alvabex.start.AppHost
import com.alvabex.start.DartSide
import androidx.work.impl.WorkManagerImpl
import dev.fluttercommunity.workmanager.BackgroundWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import taskinput.TaskInput

@RunWith(RobolectricTestRunner::class)
class NightAlarmTest {
    private val app get() = AppHost.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        AppHost.device()
        // Exact alarms are allowed, which is why schedule is expected to answer in exact mode.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)
    }

    /**
     * The fallback default is true here, so an intent without the extra never counts as primary.
     * singleOrNull returns null when no alarm matches or when more than one does.
     */
    private fun primary(kind: String) = alarms.scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.let { i -> i.getStringExtra("kind") == kind && !i.getBooleanExtra("fallback", true) }
    }

    /**
     * Each alarm becomes receiver:kind:fallback, with a missing fallback read as false. The list
     * is sorted so the comparison does not depend on scheduling order.
     */
    private fun kinds() = alarms.scheduledAlarms.map {
        shadowOf(it.operation).savedIntent.let { i -> "${i.component!!.shortClassName}:${i.getStringExtra("kind")}:${i.getBooleanExtra("fallback", false)}" }
    }.sorted()

    @Test
    fun scheduleSetsPrimaryAndFallbackAndRejectsBadArguments() {
        val at = System.currentTimeMillis() + 3_600_000
        val reply = dart.value(AlvabexBatchAlarmContract.CHANNEL, "schedule", mapOf("kind" to "batch", "atMillis" to at))
        assertEquals(mapOf("mode" to "exact", "exactScheduled" to true, "fallbackScheduled" to true, "inexactScheduled" to false), reply)
        assertEquals(listOf(".AlvabexBatchAlarmReceiver:batch:false", ".AlvabexBatchAlarmReceiver:batch:true", ".NightCatchUpReceiver:evening:false"), kinds())
        // The earliest trigger of all alarms equals the requested time, so the primary is not
        // moved.
        assertEquals(at, alarms.scheduledAlarms.minOf { it.triggerAtMs })
        // An unknown kind, noon, and an atMillis of 0 are both rejected, each with BAD_ARGUMENT as
        // the second element of the error list.
        for (bad in listOf(mapOf("kind" to "noon", "atMillis" to at), mapOf("kind" to "morning", "atMillis" to 0))) {
            assertEquals("BAD_ARGUMENT", (dart.call(AlvabexBatchAlarmContract.CHANNEL, "schedule", bad) as List<*>)[1])
        }
    }

    @Test
    fun reportAlarmHandsOffCancelsItsPairAndSchedulesTheNextDay() {
        // The time lies a minute in the past, so the alarm is already due when it is fired.
        val at = System.currentTimeMillis() - 60_000
        dart.value(AlvabexBatchAlarmContract.CHANNEL, "schedule", mapOf("kind" to "morning", "atMillis" to at))
        // Clearing the recorded runs means the check below sees only the work from this firing.
        BackgroundWorker.RUNS.clear()
        alarms.fireAlarm(primary("morning")!!)
        val morning = { alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("kind") == "morning" } }
        // The pair for the next day is set from the hand-off's worker thread.
        DartSide.idleUntil(5_000) { morning().count { it.triggerAtMs > at + 600_000 } == 2 }
        assertTrue(BackgroundWorker.RUNS.any { it.getString(TaskInput.DART_TASK) == "alvabex.report.morning_recovery" })
        // The next primary is exactly one day (86,400,000 ms) after the original time, and its
        // fallback is 10 minutes after that.
        assertEquals(listOf(at + 86_400_000, at + 86_400_000 + 600_000), morning().map { it.triggerAtMs }.sorted())
        // The night service ran and logged its plan.
        assertTrue(File(VoiceNightBatch.outDir(app), "auto.log").readText().contains(" alarm_0330 "))
    }

    @Test
    fun failedHandOffRetriesThatKindIn15Minutes() {
        val at = System.currentTimeMillis() - 60_000
        dart.value(AlvabexBatchAlarmContract.CHANNEL, "schedule", mapOf("kind" to "batch", "atMillis" to at))
        // With the WorkManager delegate set to null, the hand-off fails.
        WorkManagerImpl.setDelegate(null)
        val fired = System.currentTimeMillis()
        alarms.fireAlarm(primary("batch")!!)
        DartSide.idleUntil(5_000) { (primary("batch")?.triggerAtMs ?: 0) > fired }
        val retry = primary("batch")!!
        // The retry lands 15 minutes after the firing, with 5 s of slack for the worker thread.
        assertTrue(retry.triggerAtMs - fired in 15 * 60_000L..15 * 60_000L + 5_000)
        // The retry keeps the time the alarm was meant for.
        assertEquals(at, shadowOf(retry.operation).savedIntent.getLongExtra("scheduled_at", 0))
    }

    @Test
    fun signedOutAlarmCancelsEveryWakeUp() {
        dart.value(AlvabexBatchAlarmContract.CHANNEL, "schedule", mapOf("kind" to "batch", "atMillis" to System.currentTimeMillis() + 60_000))
        // Signing out after scheduling means the fired alarm finds no account.
        AccountStorage.initializeSignedOut(app, emptyMap<String, Any>())
        alarms.fireAlarm(primary("batch")!!)
        DartSide.idleUntil(2_000) { alarms.scheduledAlarms.isEmpty() }
        assertEquals(emptyList<String>(), kinds())
    }
}
