/*
 * Drives VoiceTextExportActivity the way a shell `am start` would, with one intent per command,
 * and checks the files or state each command leaves behind. Each test builds the needed account
 * data first, then calls am(), which asserts that the activity finishes during setup. Commands
 * that finish their work later write a JSON receipt under the external files folder. await() keeps
 * idling the main looper until that receipt parses and is at least as new as a given start time.
 * All tests run as account "101", which signIn() activates before each test.
 */
package com.alvabex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceTextExportActivityTest {
    /**
     * The application is shared by all tests, so files written under ext or live stay until
     * Robolectric resets the app between tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val ext get() = app.getExternalFilesDir(null)!!
    /**
     * This is the folder where most commands drop their JSON receipts, such as the status,
     * inventory and merge files.
     */
    private val live get() = File(ext, "speaker_conversation_live")

    /**
     * Several commands resolve per-account folders and preferences through AccountStorage, so an
     * active account must exist before any am() call.
     */
    @Before
    fun signIn() = AccountStorage.activate(app, "101", "token", null)

    /** `am start -n com.alvabex/.VoiceTextExportActivity` with string extras (and a boolean "enabled"). */
    private fun am(vararg extras: Pair<String, Any>) {
        val intent = Intent(app, VoiceTextExportActivity::class.java)
        // Boolean extras go in as booleans so the activity can read "enabled" with
        // getBooleanExtra. Every other value is turned into a string, so an Int becomes "16000"
        // rather than an int extra.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        // The activity has no screen to show, so the test expects it to be finishing already when
        // setup() returns.
        assertTrue(Robolectric.buildActivity(VoiceTextExportActivity::class.java, intent).setup().get().isFinishing)
    }

    /** Runs the main looper until the file holds JSON (and is newer than since), then reads it. */
    private fun await(file: File, since: Long = 0): JSONObject {
        // The 20-second deadline bounds the loop. If the file never becomes valid JSON, the final
        // readText or JSONObject call throws and fails the test.
        val end = System.currentTimeMillis() + 20_000
        // The since check keeps a receipt left by an earlier command from counting. The parse
        // check skips a file that has been caught half written.
        fun written() = file.isFile && file.lastModified() >= since && runCatching { JSONObject(file.readText()) }.isSuccess
        while (!written() && System.currentTimeMillis() < end) {
            // Posted main-thread work only runs when the paused looper is idled, so a result
            // delivered through a Handler would never arrive without this.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return JSONObject(file.readText())
    }

    /**
     * This saves a speaker reference with a 256-value embedding for the given account under root.
     * The tests rely on SpeakerOwnerEngine.ready turning true once one exists in the active
     * account's folder.
     */
    private fun reference(root: File, account: String) = WeSpeakerReferenceStore(root).save(
        WeSpeakerReference(account, UUID.randomUUID().toString(), 1L, 3, FloatArray(256) { 0.0625f }), null)

    /**
     * Gives the lowercase hex digest, the same form the inventory and replay requests use for file
     * names and fields.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun dateExportWritesTheKeepTextAndTheQuarantineLinesText() {
        VoiceTextStore.keepFile(app, "2026-03-04").apply { parentFile!!.mkdirs(); writeText("내 말\n") }
        VoicePipeSttService.quarantineFile(app, "2026-03-04").apply {
            parentFile!!.mkdirs()
            writeText("{\"text\":\" 남의 말 \"}\nnot json\n{\"text\":\"\"}\n")
        }
        val out = File(AccountStorage.externalDir(app), "voice_text_export")
        // An unpadded month and day is refused before anything is written, so the export folder is
        // never created.
        am("date" to "2026-3-4")
        assertFalse(out.exists())
        am("date" to "2026-03-04")
        assertEquals("내 말\n", File(out, "keep_2026-03-04.txt").readText())
        // Of the three quarantine lines, only the first survives, with its text trimmed. The line
        // that is not JSON and the line with empty text are both dropped.
        assertEquals("남의 말\n", File(out, "quarantine_2026-03-04.txt").readText())
    }

    @Test
    fun recoveryInventoryHashesTheAppsFilesAndRefusesAnotherAccount() {
        File(app.filesDir, "note.txt").writeText("abc")
        // The expected account "101" matches the one signed in, so the inventory is written.
        am("cmd" to "accountrecoveryinventory", "expectedAccount" to "101", "from" to "202")
        val inventory = await(File(live, "recovery_inventory.json"))
        val entries = inventory.getJSONArray("entries")
        // Entry paths are relative to the app data root, so a file in filesDir is listed as
        // files/note.txt.
        val note = (0 until entries.length()).map { entries.getJSONObject(it) }.single { it.getString("path") == "files/note.txt" }
        assertEquals(sha256("abc".toByteArray()), note.getString("sha256"))
        // Taken before the second command, this time lets await ignore the inventory already on
        // disk from the first run.
        val since = System.currentTimeMillis()
        am("cmd" to "accountrecoveryinventory", "expectedAccount" to "303", "from" to "202")
        // The expected account differs from the active one, so the receipt carries only an error
        // instead of entries.
        assertEquals("unexpected_active_account", await(File(live, "recovery_inventory.json"), since).getString("error"))
    }

    @Test
    fun accountMergeFoldsThePreviousAccountInAndUndoTakesItOut() {
        // The previous account's data sits under accounts/<id> in the no-backup folder. Merge
        // reads from here, and cleanup deletes it.
        val source = File(app.noBackupFilesDir, "accounts/202")
        File(source, "voice_day_speech/2026-03-01").apply {
            mkdirs()
            File(this, "a.aac").writeText("aac")
            File(this, "index.jsonl").writeText("{\"file\":\"a.aac\",\"samples\":48000,\"at\":5}\n")
        }
        reference(source, "202")
        // Preferences are split per account by a handle, here the one for account "202" with epoch
        // 0. This seeds the per-day voice seconds that the merge should carry over.
        app.getSharedPreferences(AccountStorage.preferenceName(AccountHandle("202", 0), "AlvabexRuntimePreferences"), Context.MODE_PRIVATE)
            .edit().putLong("voice_sec_2026-03-01", 45).commit()
        val day = File(AccountStorage.noBackupDir(app), "voice_day_speech/2026-03-01")
        val receipt = File(live, "account_merge.json")
        // The time is taken before the command, so await returns only the receipt this command
        // wrote.
        fun run(cmd: String): JSONObject = System.currentTimeMillis().let { am("cmd" to cmd, "from" to "202"); await(receipt, it) }

        // A merge copies the day's audio and index, the preference value and the speaker reference
        // into account "101".
        assertEquals("done", run("accountmerge").getString("state"))
        assertEquals("aac", File(day, "a.aac").readText())
        assertEquals(45L, RuntimePrefsContract.preferences(app).getLong("voice_sec_2026-03-01", 0))
        assertTrue(SpeakerOwnerEngine.ready(app))
        assertTrue(run("accountmergestatus").getBoolean("merged"))
        // Undo takes out everything the merge brought in: the day folder, the preference and the
        // enrolment.
        assertTrue(run("accountmergeundo").getBoolean("undone"))
        assertFalse(day.exists())
        assertFalse(RuntimePrefsContract.preferences(app).contains("voice_sec_2026-03-01"))
        assertFalse(SpeakerOwnerEngine.ready(app))
        assertEquals("done", run("accountmerge").getString("state"))
        // The source is merged again before cleanup, and cleanup then deletes the source folder.
        assertFalse(run("accountmergecleanup").getBoolean("sourceExists"))
        // With the source gone, a further undo is refused.
        assertEquals("source_deleted", run("accountmergeundo").getString("error"))
    }

    @Test
    fun voiceConfirmTestSetsTheEnrollmentAsideAndRestoreBringsItBack() {
        // The enrolment is saved for the active account, so the engine starts out ready.
        reference(AccountStorage.noBackupDir(app), "101")
        am("cmd" to "voiceconfirmtest", "date" to "2026-03-04")
        assertFalse(SpeakerOwnerEngine.ready(app))
        am("cmd" to "voiceconfirmrestore")
        assertTrue(SpeakerOwnerEngine.ready(app))
    }

    @Test
    fun speakerModeSwitchesWriteTheirStatusAndNeedTheEnabledExtra() {
        // With no earlier setting, the parallel status reports enabled.
        am("cmd" to "speakerparallelstatus")
        assertTrue(JSONObject(File(live, "parallel_status.json").readText()).getBoolean("enabled"))
        am("cmd" to "speakerparallel", "enabled" to false)
        assertFalse(JSONObject(File(live, "parallel_status.json").readText()).getBoolean("enabled"))
        // Without the "enabled" extra, the single-pass command writes no settings file.
        am("cmd" to "speakersinglepass")
        assertFalse(File(live, "single_pass_settings.json").exists())
        am("cmd" to "speakersinglepass", "enabled" to true)
        assertTrue(JSONObject(File(live, "single_pass_settings.json").readText()).getBoolean("enabled"))
        // Parallel mode stays off as set at the start of this test. Turning single pass on does
        // not turn it back on.
        assertFalse(SpeakerParallelSettings.enabled(app))
    }

    @Test
    fun fallbackCheckMakesTheLivePipelineReportAFailure() {
        val issues = mutableListOf<String>()
        // Only the issue callback is observed here. It collects the codes the live pipeline
        // reports, and every other callback does nothing.
        val pipeline = SpeakerParallelTextPipeline(app, 0, { true }, { _, _, _ -> }, {}, { issues += it }, {}, { _, _, _, _, _ -> })
        am("cmd" to "speakerparallelfallbackcheck")
        assertTrue("diagnostic_requested_failure" in issues)
        // The pipeline is closed only after the failure has been seen.
        pipeline.close()
    }

    @Test
    fun parallelReplayArmsAPreparedRequestOnce() {
        val root = File(ext, "speaker_parallel_replay").apply { mkdirs() }
        // 32,000 bytes of 16-bit PCM make 16,000 samples, which matches the samples field of the
        // request.
        val pcm = ByteArray(32_000) { (it % 7).toByte() }
        val sha = sha256(pcm)
        // The input is found by name through its SHA-256, which must equal pcmSha256 in
        // request.json.
        File(root, "input_$sha.pcm").writeBytes(pcm)
        val runId = UUID.randomUUID().toString()
        File(root, "request.json").writeText(JSONObject().put("pcmSha256", sha).put("samples", 16_000).put("runId", runId).toString())
        am("cmd" to "speakerparallelreplay")
        assertEquals(runId, JSONObject(File(root, "armed.json").readText()).getString("runId"))
        // take() hands over the armed replay. Its output folder is run_<runId> under the replay
        // root.
        val replay = SpeakerParallelReplay.take()!!
        assertEquals(File(root, "run_$runId"), replay.directory)
        // The first 1,600 samples fit well inside the 16,000 prepared, so the read fills the whole
        // buffer.
        assertEquals(1600, replay.read(ShortArray(1600)))
        File(root, "armed.json").delete()
        // Once armed.json is deleted, running the command again does not arm the same request a
        // second time.
        am("cmd" to "speakerparallelreplay")
        assertFalse(File(root, "armed.json").exists())
    }

    @Test
    fun parallelAuditArmsRecordsExportsAgainAndDisarms() {
        reference(AccountStorage.noBackupDir(app), "101")
        val receipt = File(live, "audit_status.json")
        am("cmd" to "speakerparallelauditarm")
        // Arming writes a deadline in the future. While it lasts, attach() returns a recorder.
        assertTrue(JSONObject(receipt.readText()).getLong("armedUntilMs") > System.currentTimeMillis())
        val recorder = SpeakerParallelAudit.attach(app, 0)!!
        // 3,200 bytes of silence are given at sample offset 0.
        recorder.audio(0, ByteArray(3200))
        am("cmd" to "speakerparallelauditexport")
        // Exporting twice still leaves the run in exportedRuns, and its input.wav stays in the
        // export folder.
        am("cmd" to "speakerparallelauditexport")
        val runId = JSONObject(receipt.readText()).getJSONArray("exportedRuns").getString(0)
        assertTrue(File(AccountStorage.externalDir(app), "speaker_parallel_audit_export/$runId/input.wav").isFile)
        am("cmd" to "speakerparallelauditdisarm")
        // Disarming stores armedUntilMs as JSON null rather than removing the key.
        assertTrue(JSONObject(receipt.readText()).isNull("armedUntilMs"))
    }

    @Test
    fun parallelAuditRunEndsQuietlyWhenTheAccountSwitches() {
        reference(AccountStorage.noBackupDir(app), "101")
        am("cmd" to "speakerparallelauditarm")
        val recorder = SpeakerParallelAudit.attach(app, 0)!!
        recorder.audio(0, ByteArray(3200))
        // Exactly one run folder must exist after the first chunk of audio.
        val run = File(AccountStorage.noBackupDir(app), "speaker_parallel_audit").listFiles(SpeakerParallelAudit::isRunDirectory)!!.single()
        AccountStorage.deactivate(app, AccountStorage.current(app))
        AccountStorage.activate(app, "202", "token", null)
        // The second chunk arrives after the account has switched, so the run is closed with an
        // account_changed event.
        recorder.audio(1600, ByteArray(3200))
        assertEquals("account_changed", JSONObject(File(run, "events.jsonl").readLines().last()).getString("reason"))
        // The 44-byte WAV header plus only the first 3,200-byte chunk: nothing from after the
        // switch is appended.
        assertEquals(44L + 3200, File(run, "input.wav").length())
    }

    @Test
    fun sttFileBenchWritesWhatThePlatformRecognizerHeardAndRefusesOtherFolders() {
        val bench = File(ext, "stt_bench").apply { mkdirs() }
        val raw = File(bench, "raw.wav")
        // Needs espeak-ng and sox on the test host. It speaks the phrase into a WAV file, then
        // converts it to 16 kHz, mono, 16-bit.
        ProcessBuilder("espeak-ng", "-w", raw.path, "hello world").start().waitFor()
        ProcessBuilder("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", File(bench, "hello.wav").path).start().waitFor()
        // Drops the 44-byte header to get the number of PCM bytes the recognizer should receive.
        val audioBytes = File(bench, "hello.wav").length() - 44
        // On-device recognition must be reported as available for the platform engine to create a
        // recognizer.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        am("cmd" to "sttfilebench", "file" to "hello.wav", "engine" to "platform", "pace" to "0")
        // The OS's part: the recognizer reads the pipe to the end and hears the speech.
        while (ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The audio reaches the recognizer through the file descriptor passed as
        // EXTRA_AUDIO_SOURCE in the recognizer intent.
        val input = FileInputStream(recognizer.lastRecognizerIntent
            .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!.fileDescriptor)
        var read = 0L
        val buffer = ByteArray(8192)
        // The loop reads until every PCM byte has come through the pipe and sleeps briefly when no
        // data is ready. The bench only sees the end of the input once it is drained.
        while (read < audioBytes) input.read(buffer).let { if (it > 0) read += it else Thread.sleep(5) }
        recognizer.triggerOnSegmentResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world"))
        })
        recognizer.triggerOnEndOfSegmentedSession()
        val result = await(File(bench, "hello.platform.json"))
        assertEquals("eof", result.getString("end"))
        // At 16,000 samples per second and 2 bytes each, one millisecond is 32 bytes. For example,
        // 32,000 bytes of audio give an audioMs of 1,000.
        assertEquals(audioBytes / 32, result.getJSONArray("finals").getJSONObject(0).getLong("audioMs"))
        assertEquals("hello world\n", File(bench, "hello.platform.txt").readText())
        // ML Kit's speech service is not installed here.
        am("cmd" to "sttfilebench", "file" to "hello.wav")
        assertEquals("error:8", await(File(bench, "hello.mlkit.json")).getString("end"))
        File(ext, "outside.wav").writeBytes(File(bench, "hello.wav").readBytes())
        // A name that climbs out of stt_bench is refused. After idling and a short wait, no result
        // exists either inside or next to the folder.
        am("cmd" to "sttfilebench", "file" to "../outside.wav")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        assertFalse(File(bench, "outside.mlkit.json").exists() || File(ext, "outside.mlkit.json").exists())
    }
}
