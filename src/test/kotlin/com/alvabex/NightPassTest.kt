package com.alvabex

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvabex.collectioncontrol.AccountStorage
import com.alvabex.start.AppHost
import com.alvabex.start.DartSide
import com.alvabex.start.OsSpeech
import java.io.File
import java.util.UUID
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NightPassTest {
    private val app get() = AppHost.app
    private val ctx get() = AccountStorage.bind(app)
    private val out get() = VoiceNightBatch.outDir(ctx)
    private fun day(daysAgo: Int) = VoiceDaySpeechStore.day(System.currentTimeMillis() - daysAgo * 86_400_000L)

    @Before
    fun setUp() {
        AppHost.device()
        AccountStorage.initializeSignedOut(app, emptyMap<String, Any>())
        AccountStorage.activate(app, "42", "token", null)
        OsSpeech.answer = { "오늘 회의 정리했어" }
    }

    // A stored day, as the store keeps what the live service hands it: [seconds] of tone at noon.
    private fun storeDay(daysAgo: Int, seconds: Int = 2) {
        VoiceDaySpeechStore.setEnabled(ctx, true)
        val pcm = ShortArray(seconds * 16_000) { (8000 * sin(it / 10.0)).toInt().toShort() }
        VoiceDaySpeechStore.open(ctx)!!.apply { write(pcm, pcm.size, System.currentTimeMillis() - daysAgo * 86_400_000L) }.close()
        val index = File(File(VoiceDaySpeechStore.root(ctx), day(daysAgo)), "index.jsonl")
        DartSide.idleUntil(10_000) { index.isFile && index.readLines().sumOf { JSONObject(it).getLong("samples") } == pcm.size.toLong() }
    }

    private fun enroll() {
        SpeakerOwnerEngine.store(app).save(WeSpeakerReference("42", UUID.randomUUID().toString(), System.currentTimeMillis(), 1,
            FloatArray(256) { if (it == 0) 1f else 0f }), null)
    }

    private fun summary(day: String) = JSONObject(File(out, "${day}_summary.json").readText())

    private fun battery(pct: Int, charging: Boolean) = shadowOf(app.getSystemService(BatteryManager::class.java)).run {
        setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct); setIsCharging(charging)
    }

    @Test
    fun serviceRunsTheStoredDayThroughTheRecognizerAndChains() {
        enroll()
        storeDay(1)
        NightBatchService.start(app, "catch_up_push")
        DartSide.idleUntil(30_000) { File(out, "${day(1)}_summary.json").isFile && AppHost.service(NightBatchService::class.java) == null }
        val summary = summary(day(1))
        assertEquals("done", summary.getString("end"))
        // The speaker models are not here: every stored run is heard as the owner's.
        assertEquals("missing", summary.getString("speakerModel"))
        assertEquals("오늘 회의 정리했어", JSONObject(File(out, "${day(1)}_own.jsonl").readLines().single()).getString("text"))
        assertTrue(File(VoiceNightBatch.nightTextDir(ctx), "${day(1)}.txt").readText().matches(Regex("\\[\\d\\d:\\d\\d] 오늘 회의 정리했어\n")))
        // The chain planned again and found nothing left.
        assertTrue(File(out, "auto.log").readText().contains("service_chain nothing_left"))
    }

    @Test
    fun planChoosesTheOldestOpenDayWithinAttemptsAndTheBatteryFloor() {
        enroll()
        storeDay(2); storeDay(1); storeDay(0)
        val prefs = AccountStorage.preferences(ctx, "voice_night_batch")
        assertEquals(day(2) to "go:${day(2)}:80%", VoiceNightBatch.plan(ctx, anyHour = true))
        prefs.edit().putInt("attempts_${day(2)}", 3).commit()
        assertEquals(day(1), VoiceNightBatch.plan(ctx, anyHour = true).first)
        assertEquals(null to "nothing_left:${day(2)}:gave_up,${day(1)}:unattempted", VoiceNightBatch.plan(ctx, exclude = setOf(day(1)), anyHour = true))
        battery(29, charging = false)
        assertEquals(null to "battery_low:29%:${day(1)}", VoiceNightBatch.plan(ctx, anyHour = true))
        battery(29, charging = true)
        assertEquals(day(1) to "go:${day(1)}:charging", VoiceNightBatch.plan(ctx, anyHour = true))
    }

    @Test
    fun lowBatteryGivesTheMorningNoticeAndChargingRunsTheMissedNight() {
        enroll()
        storeDay(1)
        battery(20, charging = false)
        NightBatchService.start(app, "catch_up_tick")
        DartSide.idleUntil(5_000) { AppHost.service(NightBatchService::class.java) == null }
        assertTrue(File(out, "auto.log").readText().contains("catch_up_tick battery_low:20%:${day(1)}"))
        // The 08:00 alarm's receiver posts the notice.
        app.sendBroadcast(Intent(app, BatteryLowNightNoticeReceiver::class.java))
        DartSide.idleUntil(2_000) { false }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(listOf(6632), manager.activeNotifications.map { it.id })
        // Plugged in: the charging work runs the missed night.
        battery(20, charging = true)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alvabex-night-charging").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        DartSide.idleUntil(30_000) { File(out, "${day(1)}_summary.json").isFile && !VoiceNightBatch.isRunning() }
        assertEquals("done", summary(day(1)).getString("end"))
        assertTrue(File(out, "auto.log").readText().contains("catch_up_charging go:${day(1)}:charging"))
    }

    @Test
    fun yieldEndsOnlyTheRunWithItsTokenAndDoesNotCountTheAttempt() {
        enroll()
        storeDay(1, seconds = 20)
        val token = Any()
        var end: String? = null
        assertTrue(VoiceNightBatch.start(app, day(1), runToken = token, trigger = "same_day_ask", onFinished = { end = it }))
        assertFalse(VoiceNightBatch.start(app, day(1)))
        DartSide.idleUntil(10_000) { File(out, "${day(1)}.log").let { it.isFile && it.readText().contains("speaker models") } }
        VoiceNightBatch.requestYield("account", Any())
        DartSide.idleUntil(1_000) { end != null }
        assertNull(end)
        VoiceNightBatch.requestYield("account", token)
        DartSide.idleUntil(10_000) { end != null }
        assertEquals("yielded", end)
        assertEquals(0, AccountStorage.preferences(ctx, "voice_night_batch").getInt("attempts_${day(1)}", -1))
    }

    @Test
    fun nightCatchUpBroadcastStartsTheServiceForAMissedNight() {
        enroll()
        storeDay(1)
        app.sendBroadcast(AccountStorage.tagIntent(app, Intent().setClassName(app, "com.alvabex.NightCatchUpReceiver")).putExtra("kind", "login"))
        DartSide.idleUntil(30_000) { File(out, "${day(1)}_summary.json").isFile && AppHost.service(NightBatchService::class.java) == null }
        assertEquals("catch_up_login", summary(day(1)).getString("trigger"))
    }
}
