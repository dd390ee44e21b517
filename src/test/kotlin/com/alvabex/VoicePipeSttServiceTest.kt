/*
 * Robolectric tests that drive VoicePipeSttService with intents through AppHost, which plays the
 * OS by creating the service once, delivering each start command and destroying it when it is
 * stopped or stops itself. DartSide.idleUntil runs the main looper and AppHost.pump until a
 * condition holds or the time runs out. Speech feeds the recognizer's partial, final and error
 * answers. The tests then read what the service left behind: the day's keep file, the quarantine
 * file, diagnostics rows, CSV session rows and day-speech indexes. The callbacks are static, so
 * @After clears them and destroys every hosted service before the next test.
 */
package com.alvabex

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.speech.SpeechRecognizer
import com.alvabex.collectioncontrol.AccountStorage
import com.alvabex.collectioncontrol.CollectionServiceState
import com.alvabex.start.AppHost
import com.alvabex.start.DartSide
import com.alvabex.start.OsSpeech
import com.alvabex.start.Speech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import org.json.JSONObject
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoicePipeSttServiceTest {
    /**
     * Robolectric hands each test a new application, and AppHost clears its service map when it
     * sees one.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The day key shared by keepFile and quarantineFile. It is formatted once per test instance
     * with a US locale so its digits are ASCII.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun signIn() {
        // Starts from a signed-out store and then activates account "7", so each test runs signed
        // in whatever the previous one left.
        AccountStorage.initializeSignedOut(app, emptyMap<String, Any>())
        AccountStorage.activate(app, "7", "token", null)
        // RECORD_AUDIO is granted so the service can open capture. Speech.play receives the
        // sentence that the first test's final reports.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Speech.play(Speech.spoken("오늘 회의는 세 시에 시작해요"))
    }

    @After
    fun reset() {
        // Destroys every service controller AppHost holds and empties its map, so no running
        // service carries into the next test.
        AppHost.reset()
        ShadowAudioRecord.clearSource()
        VoicePipeSttService.onLiveText = null
        VoicePipeSttService.onPartial = null
    }

    /**
     * Only string extras fit here, so the replay test starts its service itself to pass an Int.
     */
    private fun send(action: String, vararg extras: Pair<String, String>): VoicePipeSttService? {
        val intent = Intent(app, VoicePipeSttService::class.java).setAction(action)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        // AppHost.start creates the service on its first intent and then calls startCommand with a
        // rising startId.
        AppHost.start(intent)
        // The condition never holds, so this always spends the full 300 ms running the looper and
        // pump, sleeping 5 ms whenever pump did nothing.
        DartSide.idleUntil(300) { false }
        // Null once the service has stopped: pump destroys any service whose shadow reports it
        // stopped itself.
        return AppHost.service(VoicePipeSttService::class.java)
    }

    /**
     * Returns "" while the keep file is missing, so waits on isNotEmpty() can start before the
     * file exists.
     */
    private fun keep() = VoiceTextStore.keepFile(app, today).takeIf { it.exists() }?.readText().orEmpty()

    private fun rows(event: String): List<JSONObject> = SttDiagnostics.drain(4_000).let {
        // limit = 3 splits off only the first two tab-separated fields, so tabs inside the JSON
        // third field stay intact.
        java.io.File(AccountStorage.noBackupDir(app), "stt_diagnostics/pending.tsv").readLines()
            .map { JSONObject(it.split('\t', limit = 3)[2]) }.filter { it.getString("event") == event }
    }

    @Test
    fun startSavesFinalsToKeepAndStops() {
        val live = mutableListOf<Pair<String, Boolean>>()
        val partials = mutableListOf<String>()
        VoicePipeSttService.onLiveText = { t, f -> live += t to f }
        VoicePipeSttService.onPartial = { partials += it }
        val service = send("pipe_stt_start", "mode" to "prod")!!
        assertTrue(VoicePipeSttService.isRunning())
        assertEquals(true, CollectionServiceState.snapshot()["alive"])
        assertEquals(1, app.getSystemService(NotificationManager::class.java)!!.activeNotifications.size)
        // More than 32,000 PCM bytes means over 16,000 16-bit samples captured before any
        // recognizer answer is sent.
        DartSide.idleUntil(2_000) { service.pcmBytesTotal > 32_000 }
        assertTrue(service.pcmBytesTotal > 32_000)
        Speech.answer("partial", "오늘 회의는")
        Speech.answer("final", "오늘 회의는 세 시에 시작해요")
        DartSide.idleUntil(2_000) { keep().isNotEmpty() }
        assertEquals("오늘 회의는 세 시에 시작해요\n", keep())
        // onLiveText gets the partial flagged false and then the final flagged true. onPartial
        // gets only the partial.
        assertEquals(listOf("오늘 회의는" to false, "오늘 회의는 세 시에 시작해요" to true), live)
        assertEquals(listOf("오늘 회의는"), partials)

        send("pipe_stt_stop")
        assertFalse(VoicePipeSttService.isRunning())
        assertEquals(false, CollectionServiceState.snapshot()["alive"])
        // Stopping must also destroy the latest platform recognizer.
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { shadowOf(it).isDestroyed })
    }

    @Test
    fun theStopRowCountsWhatTheCollectionReadHeardSavedAndPushed() {
        VoicePipeSttService.onPartial = {}
        VoicePipeSttService.onLiveText = { _, _ -> }
        val service = send("pipe_stt_start", "mode" to "prod")!!
        DartSide.idleUntil(2_000) { service.pcmBytesTotal > 32_000 }
        Speech.answer("partial", "오늘")
        Speech.answer("final", "오늘 회의는")
        DartSide.idleUntil(2_000) { keep().isNotEmpty() }
        Speech.answer("final", "세 시에 시작해요")
        send("pipe_stt_stop")
        // Exactly one STOP row is expected for the session.
        val stop = rows("STOP").single()
        assertTrue(stop.getLong("pcm_samples") >= 16_000 && stop.getLong("voiced_samples") > 0)
        // With one partial and two finals, the expected counts are partials 1, finals 2 and
        // saved_keep 2. ui_events is 3, one per partial plus one per final.
        assertEquals(listOf(1L, 2L, 2L, 3L), listOf("partials", "finals", "saved_keep", "ui_events").map(stop::getLong))
    }

    @Test
    fun permissionErrorStopsAndDevPartialsStayOffTheBridge() {
        val partials = mutableListOf<String>()
        VoicePipeSttService.onPartial = { partials += it }
        // Without the "mode" extra, the test expects the partial never to reach onPartial.
        send("pipe_stt_start")
        Speech.answer("partial", "회의")
        Speech.answer("error", SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS.toString())
        // Gives pump time to see the service stopped itself after the permission error, so AppHost
        // no longer holds an instance.
        DartSide.idleUntil(300) { false }
        assertEquals(emptyList<String>(), partials)
        assertFalse(VoicePipeSttService.isRunning())
        assertEquals(null, AppHost.service(VoicePipeSttService::class.java))
    }

    @Test
    fun togglePauseClosesAndReopensCapture() {
        val service = send("pipe_stt_start")!!
        // Each toggle is a separate start command to the same instance. The first must release
        // audioRecord, and the second must reopen capture.
        send("pipe_stt_toggle_pause")
        assertTrue(service.manuallyPaused)
        assertEquals(null, service.audioRecord)
        send("pipe_stt_toggle_pause")
        assertFalse(service.manuallyPaused)
        assertTrue(service.captureRunning && service.audioRecord != null)
    }

    @Test
    fun serverDisconnectSchedulesARetryThatRecovers() {
        val service = send("pipe_stt_start")!!
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        Speech.answer("partial", "회의는")
        Speech.answer("error", SpeechRecognizer.ERROR_SERVER_DISCONNECTED.toString())
        assertEquals("retrying", VoicePipeSttService.visibleRecoveryState)
        // The pending partial is written to keep as soon as the disconnect error arrives, before
        // any retry.
        assertEquals("회의는\n", keep())
        // 400 ms of looper time must be enough for the scheduled retry to build a new recognizer
        // instance.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== first)
        Speech.answer("final", "다시 들려요")
        assertEquals("recovered", VoicePipeSttService.visibleRecoveryState)
        assertEquals(1, service.recoveryCount)
    }

    @Test
    fun otherVoicesGoToQuarantineUnlessTheSplitIsOff() {
        val service = send("pipe_stt_start")!!
        val verifier = SpeakerConversationVerifier(app)
        // No enrolled voice: the verifier's route keeps the text.
        VoicePipeSegmentProcessor(service).invoke(0L, 16_000L, ShortArray(16_000), verifier.verify(ShortArray(16_000), { true }), true)
        Speech.answer("final", "제 말이에요")
        // One turn from sample 0 to 16,000, labelled r0, whose group is the OTHER identity.
        val other = SpeakerConversationVerifier.Result(listOf(SpeakerConversationProcessor.Turn(0, 16_000, "r0")), emptyList(),
            mapOf("r0" to SpeakerConversationPolicy.Group(SpeakerConversationPolicy.Identity.OTHER, 2.0, 1, 1000L, "far")), "computed", 0L, emptyMap())
        // A second segment from 16,000 to 32,000 carrying the OTHER result.
        VoicePipeSegmentProcessor(service).invoke(16_000L, 32_000L, ShortArray(16_000), other, true)
        Speech.answer("final", "남의 말이에요")
        // Only the owner's final reaches keep. The other voice's final is expected as the single
        // JSON line of the quarantine file.
        assertEquals("제 말이에요\n", keep())
        val lines = VoicePipeSttService.quarantineFile(app, today).readLines()
        assertEquals("남의 말이에요", org.json.JSONObject(lines.single()).getString("text"))

        send("pipe_stt_stop")
        // The setting is changed between sessions and read by the next start. With it off, the
        // other-voice final is appended to the same day's keep.
        VoicePipeSttService.setQuarantineEnabled(app, false)
        val again = send("pipe_stt_start")!!
        VoicePipeSegmentProcessor(again).invoke(0L, 16_000L, ShortArray(16_000), other, true)
        Speech.answer("final", "남의 말도 남겨요")
        assertEquals("제 말이에요\n남의 말도 남겨요\n", keep())
    }

    @Test
    fun anIdleHourPausesAndTheScreenResumes() {
        val service = send("pipe_stt_start")!!
        // Moving lastActiveAt back an hour makes the service look idle without waiting for real
        // time.
        service.lastActiveAt -= 3_600_000L
        // The idle check is expected to run within 61 s of looper time and pause capture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertTrue(service.autoPaused)
        assertEquals(null, service.audioRecord)
        // The unlock broadcast is what must resume capture after the automatic pause.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        DartSide.idleUntil(2_000) { service.captureRunning && !service.autoPaused }
        assertFalse(service.autoPaused)
        assertTrue(service.captureRunning)
    }

    @Test
    fun testScreenCommandsReachTheService() {
        val prefs = AccountStorage.preferences(app, "pipe_field_test")
        // commit() writes synchronously, so the activity sees dev tools enabled when it is built.
        prefs.edit().putBoolean("dev_tools_enabled", true).commit()
        // Each command builds and sets up a fresh PipeSttTestActivity, then idles 300 ms so the
        // service it reaches can act.
        fun cmd(vararg extras: Pair<String, String>) {
            val intent = Intent(app, PipeSttTestActivity::class.java)
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            org.robolectric.Robolectric.buildActivity(PipeSttTestActivity::class.java, intent).setup()
            DartSide.idleUntil(300) { false }
        }
        cmd("cmd" to "service")
        assertTrue(VoicePipeSttService.isRunning())
        cmd("cmd" to "label", "label" to "TV")
        assertEquals("TV", VoicePipeSttService.currentSourceLabel)
        cmd("cmd" to "quarantine", "value" to "off")
        assertFalse(prefs.getBoolean("quarantine_enabled", true))
        cmd("cmd" to "ftreset")
        // -1 as the default tells a missing key apart from the reset value 0.
        assertEquals(0, prefs.getInt("serviceRestartCount", -1))
        cmd("cmd" to "stop")
        assertFalse(VoicePipeSttService.isRunning())
    }

    @Test
    fun mlkitUnavailableFailsOverToThePlatformRecognizerAndIsProbedAgain() {
        val service = send("pipe_stt_start", "engine" to "mlkit")!!
        DartSide.idleUntil(3_000) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        Speech.answer("final", "플랫폼으로 들었어요")
        assertEquals("플랫폼으로 들었어요\n", keep())
        // ML Kit is probed again after the policy's delay: 5 s after the fallback, then 10 s after that probe failed.
        for (probes in 2..3) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5L * (probes - 1)))
            // The count is cumulative across drains: two rows after the first wait and three after
            // the second, so one probe result exists before the loop.
            DartSide.idleUntil(3_000) { rows("PROBE_RESULT").size == probes }
            assertEquals(probes, rows("PROBE_RESULT").size)
        }
        // The service stays in ML Kit mode while it is falling back to the platform recognizer.
        assertTrue(service.mlkitMode)
    }

    @Test
    fun liveSttOffStoresAudioAndStartsNoRecognizer() {
        VoiceDaySpeechStore.setLiveSttOff(app, true)
        // Supplies battery, real disk space (StatFs otherwise reports none), the AAC encoder and
        // decoder and test WorkManager for the day-speech store.
        AppHost.device()
        val service = send("pipe_stt_start")!!
        // More than 64,000 bytes, which is over 32,000 samples captured with no recognizer
        // running.
        DartSide.idleUntil(3_000) { service.pcmBytesTotal > 64_000 }
        send("pipe_stt_stop")
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val day = java.io.File(VoiceDaySpeechStore.root(app), VoiceDaySpeechStore.day(System.currentTimeMillis()))
        val index = java.io.File(day, "index.jsonl")
        fun lines() = if (index.isFile) index.readLines().map(::JSONObject) else emptyList()
        // Writing can finish after stop, hence the 10 s wait. The samples logged in the index must
        // add up to pcmBytesTotal / 2, two bytes per 16-bit sample.
        DartSide.idleUntil(10_000) { lines().sumOf { it.getLong("samples") } == service.pcmBytesTotal / 2 }
        assertEquals(service.pcmBytesTotal / 2, lines().sumOf { it.getLong("samples") })
        // Every indexed file must be non-empty.
        assertTrue(lines().all { java.io.File(day, it.getString("file")).length() > 0 })
    }

    @Test
    fun aFailedStoreOpenIsRetriedByTheSummaryTickTenMinutesLater() {
        VoiceDaySpeechStore.setLiveSttOff(app, true)
        val root = VoiceDaySpeechStore.root(app).apply { mkdirs() }
        // 1,000 total blocks with 10 free and 10 available makes the store refuse to open at
        // start.
        ShadowStatFs.registerStats(root, 1_000, 10, 10)
        val service = send("pipe_stt_start")!!
        assertEquals(null, service.daySpeech)
        // Removes the tiny disk, and device() registers the real disk's space, so a later attempt
        // can succeed.
        ShadowStatFs.unregisterStats(root)
        AppHost.device()
        // Five minutes is short of the ten-minute summary tick, so the store is still closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(null, service.daySpeech)
        // Six more minutes, 11 in all, passes the tick that retries the open.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertTrue(service.daySpeech != null)
        send("pipe_stt_stop")
    }

    @Test
    fun nightBatchPausesCaptureAndStartsTheNightPassWithItsTrigger() {
        AppHost.device()
        OsSpeech.answer = { "어제 한 말" }
        val ctx = AccountStorage.bind(app)
        val yesterday = System.currentTimeMillis() - 86_400_000L
        // Writes 32,000 samples of a sawtooth from -100 to 99 with period 200, timestamped 24
        // hours back so they belong to yesterday's day.
        VoiceDaySpeechStore.open(ctx)!!.apply { write(ShortArray(32_000) { (it % 200 - 100).toShort() }, 32_000, yesterday) }.close()
        val day = VoiceDaySpeechStore.day(yesterday)
        // The index appears once the closed store has been flushed. The night pass needs it before
        // the batch is triggered.
        DartSide.idleUntil(10_000) { java.io.File(java.io.File(VoiceDaySpeechStore.root(ctx), day), "index.jsonl").isFile }
        val service = send("pipe_stt_start")!!
        assertTrue(service.captureRunning)
        // The trigger extra must end up recorded in the pass's summary.
        send(VoicePipeSttService.ACTION_NIGHT_BATCH, "trigger" to "catch_up_push")
        val summary = java.io.File(VoiceNightBatch.outDir(ctx), "${day}_summary.json")
        // The wait ends only when the summary exists, the batch has finished and capture has come
        // back.
        DartSide.idleUntil(30_000) { summary.isFile && !VoiceNightBatch.isRunning() && service.captureRunning }
        assertEquals("catch_up_push", JSONObject(summary.readText()).getString("trigger"))
        // Capture paused for the pass (its diagnostics say so) and, started with resume, came back.
        SttDiagnostics.drain(4_000)
        val rows = java.io.File(AccountStorage.noBackupDir(ctx), "stt_diagnostics/history.tsv").readText()
        assertTrue(rows.contains("\"event\":\"PAUSE\"") && rows.contains("\"event\":\"NIGHT_BATCH\""))
        assertTrue(service.captureRunning)
        send("pipe_stt_stop")
    }

    @Test
    fun singlePassSettingLeavesTextToTheSerialQueue() {
        SpeakerSinglePassSettings.setEnabled(app, true)
        val service = send("pipe_stt_start")!!
        // The gate must open at least once and then close again.
        DartSide.idleUntil(2_500) { service.gateOpens > 0 && !service.gateOpen }
        assertTrue(service.gateOpens > 0)
        // With single pass on, no platform recognizer is created.
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun theParallelFallbackCheckCoolsTheParallelPathDown() {
        send("pipe_stt_start")
        org.robolectric.Robolectric.buildActivity(VoiceTextExportActivity::class.java,
            Intent().putExtra("cmd", "speakerparallelfallbackcheck")).setup()
        assertEquals("diagnostic_requested_failure", SpeakerParallelSettings.lastFailure(app))
        assertFalse(SpeakerParallelSettings.enabled(app))
    }

    @Test
    fun anArmedReplayIsHeardInPlaceOfTheMicrophoneWithTheVampGain() {
        // An empty clip from Speech, so any gate opening comes from the replay.
        Speech.play(ShortArray(0))
        val root = java.io.File(app.getExternalFilesDir(null), "speaker_parallel_replay").apply { mkdirs() }
        // Even bytes are 150 and odd bytes 0. Read as 16-bit little-endian, that is 16,000 samples
        // of 150, which matches "samples" in request.json.
        val pcm = ByteArray(32_000) { if (it % 2 == 0) 150.toByte() else 0 }
        // The input file name carries the lower-case hex SHA-256 of the PCM, the same value
        // written as pcmSha256.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(pcm).joinToString("") { "%02x".format(it) }
        java.io.File(root, "input_$sha.pcm").writeBytes(pcm)
        java.io.File(root, "request.json").writeText(JSONObject().put("pcmSha256", sha).put("samples", 16_000)
            .put("runId", java.util.UUID.randomUUID().toString()).toString())
        SpeakerParallelReplay.arm(app)
        // "vamp" is an Int extra, so the test calls AppHost directly instead of send().
        AppHost.start(Intent(app, VoicePipeSttService::class.java).setAction("pipe_stt_start").putExtra("vamp", 2))
        val service = AppHost.service(VoicePipeSttService::class.java)!!
        DartSide.idleUntil(3_000) { service.gateOpens > 0 }
        // The armed replay must open the gate exactly once.
        assertEquals(1, service.gateOpens)
    }

    @Test
    fun eachSessionLogsItsLabelAndOldRowsArePruned() {
        val csv = java.io.File(AccountStorage.externalDir(app), "speaker_field_test/sessions.csv")
        // Seeds the header and one row with an old startedAt, which must be pruned.
        csv.apply { parentFile!!.mkdirs() }.writeText("startedAt,label\n1000000000000,OLD\n")
        for (label in listOf("TV", "OWNER")) {
            // The label is static and is set before each start, so each session's row carries it.
            VoicePipeSttService.currentSourceLabel = label
            send("pipe_stt_start")
            send("pipe_stt_stop")
        }
        // Expects the header kept, the OLD row gone and TV then OWNER appended in session order.
        // The text after the first comma is compared because startedAt varies.
        assertEquals(listOf("startedAt,label", "TV", "OWNER"), csv.readLines().mapIndexed { i, l -> if (i == 0) l else l.substringAfter(',') })
    }
}
