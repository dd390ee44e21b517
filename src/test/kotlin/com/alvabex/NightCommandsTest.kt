/*
 * Runs the night batch commands through VoiceTextExportActivity intents against one recorded day.
 * The commands are a test alarm that processes yesterday, the night report and the export, voice
 * discovery without speaker models, and the charge stamp written on power changes. setUp signs in
 * account 42, makes OS speech always answer one fixed phrase, and enables the day store. It then
 * writes 16,000 samples timestamped a day back and waits until that day's index.jsonl exists.
 */
package com.alvabex

import android.app.AlarmManager
import android.content.Intent
import com.alvabex.collectioncontrol.AccountStorage
import com.alvabex.start.AppHost
import com.alvabex.start.DartSide
import com.alvabex.start.OsSpeech
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NightCommandsTest {
    private val app get() = AppHost.app
    private val ctx get() = AccountStorage.bind(app)
    private val out get() = VoiceNightBatch.outDir(ctx)
    /**
     * This is yesterday's day key, which matches the timestamp of the audio written in setUp.
     */
    private val day get() = VoiceDaySpeechStore.day(System.currentTimeMillis() - 86_400_000L)

    @Before
    fun setUp() {
        AppHost.device()
        AccountStorage.initializeSignedOut(app, emptyMap<String, Any>())
        AccountStorage.activate(app, "42", "token", null)
        OsSpeech.answer = { "밤에 다시 들었어" }
        VoiceDaySpeechStore.setEnabled(ctx, true)
        val pcm = ShortArray(16_000) { (it % 50 * 300).toShort() }
        VoiceDaySpeechStore.open(ctx)!!.apply { write(pcm, pcm.size, System.currentTimeMillis() - 86_400_000L) }.close()
        DartSide.idleUntil(10_000) { File(File(VoiceDaySpeechStore.root(ctx), day), "index.jsonl").isFile }
    }

    /**
     * Each command launches a fresh activity through setup, with cmd and any extra pairs set as
     * string extras.
     */
    private fun command(cmd: String, vararg extras: Pair<String, String>) {
        val intent = Intent().putExtra("cmd", cmd)
        extras.forEach { intent.putExtra(it.first, it.second) }
        Robolectric.buildActivity(VoiceTextExportActivity::class.java, intent).setup()
    }

    /**
     * The batch counts as finished once the day's summary file exists and VoiceNightBatch no
     * longer reports running.
     */
    private fun finished() = File(out, "${day}_summary.json").isFile && !VoiceNightBatch.isRunning()

    @Test
    fun alarmTestRunsTheDayThenReportAndExportCopyItsLines() {
        SpeakerOwnerEngine.store(app).save(WeSpeakerReference("42", UUID.randomUUID().toString(), System.currentTimeMillis(), 1,
            FloatArray(256) { if (it == 0) 1f else 0f }), null)
        // The single() below requires this command to leave exactly one scheduled alarm, and
        // firing that alarm starts the batch.
        command("nightalarmtest", "date" to day, "secs" to "1")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        DartSide.idleUntil(30_000) { finished() && AppHost.service(NightBatchService::class.java) == null }
        assertEquals("test_alarm", JSONObject(File(out, "${day}_summary.json").readText()).getString("trigger"))
        command("nightreport", "date" to day)
        // The report line ends with the fixed OS speech answer, so the night pass ran the stored
        // audio through OS speech again.
        assertTrue(File(AccountStorage.noBackupDir(ctx), "night_report_compare/${day}_night.txt").readText().endsWith("] 밤에 다시 들었어\n"))
        command("nightbatchexport")
        // The export writes the day's own-voice lines to the external directory, under a name
        // built from the day key.
        assertTrue(File(AccountStorage.externalDir(ctx), "night_batch_export/${day}_own.jsonl").isFile)
    }

    @Test
    fun voiceDiscoverSaysTheSpeakerModelsAreMissing() {
        command("voicediscover", "date" to day)
        DartSide.idleUntil(10_000) { finished() }
        val summary = JSONObject(File(out, "${day}_summary.json").readText())
        // With no speaker models present, the discovery ends as voices_model_missing and the
        // summary marks the speaker model as missing.
        assertEquals("voices_model_missing", summary.getString("end"))
        assertEquals("missing", summary.getString("speakerModel"))
    }

    @Test
    fun chargeStampRecordsPowerChanges() {
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // Idling 500 ms on a condition that never holds only gives the broadcast time to be
        // handled.
        DartSide.idleUntil(500) { false }
        val device = AccountStorage.devicePreferences(app)
        assertEquals(true, device.getBoolean("flutter.is_charging", false))
        assertTrue(device.getLong("flutter.charge_changed_at", 0) > 0)
    }
}
