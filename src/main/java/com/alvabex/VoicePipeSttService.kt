/*
 * Runs the foreground microphone service. A reader thread pulls 16 kHz mono PCM16 from
 * AudioRecord, amplifies it, and hands each chunk to three places: the PCM handoff (which feeds
 * the current recognizer pipe), the day speech store, and a voiced/quiet gate that cuts segments
 * for the speaker pipeline. Recognition runs in one of three ways: platform SpeechRecognizer
 * sessions, each on a new pipe generation; an ML Kit stream started after a model check; or per
 * segment through the serial queue. With live STT off, only the day store gets audio. Control runs
 * mostly as tasks posted to the main looper. captureGen tells stale reader loops apart and
 * recognizerEpoch tells stale recognizer callbacks apart. Each final is saved to the day's KEEP
 * file or to the quarantine lines, chosen by the latest speaker route.
 */
package com.alvabex

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.app.NotificationCompat
import app.speech.recognition.CompletedResponse
import app.speech.recognition.ErrorResponse
import app.speech.recognition.FinalTextResponse
import app.speech.recognition.PartialTextResponse
import app.speech.recognition.RecognitionRequest
import app.speech.recognition.SpeechRecognizer2
import com.google.android.gms.internal.mlkit_genai_speech.zzaeb
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import options.RecognizerOptions
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountOwner
import com.alvabex.collectioncontrol.AccountStorage
import com.alvabex.collectioncontrol.CollectionServiceState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The live collection service: captures the microphone (16 kHz mono PCM16) on a reader thread,
 * feeds the recognizer through a pipe (or lets it use the microphone itself), routes finals
 * through the speaker pipeline to the day's KEEP text or QUARANTINE lines, and keeps the
 * notification, heartbeat, session time and recovery state up to date.
 */
class VoicePipeSttService : Service(), AccountOwner {
    /**
     * Set in onCreate from the account that is current when the service is created.
     */
    override lateinit var accountHandle: AccountHandle
        private set

    /** One pipe generation: the writer that feeds the recognizer's read end. */
    class Gen(val writer: PipeSttWriter, val read: ParcelFileDescriptor)

    val main = Handler(Looper.getMainLooper())
    lateinit var keyguard: KeyguardManager
    private lateinit var audioManager: AudioManager
    lateinit var diagnostics: SttDiagnostics

    /**
     * Instance flag checked by loops and posted tasks; the companion's runningNow mirrors it for
     * isRunning.
     */
    @Volatile var running = false
    @Volatile var audioRecord: AudioRecord? = null
    @Volatile var captureRunning = false
    @Volatile var audioCaptureFaulted = false
    /**
     * Total PCM bytes read; resyncSpeed divides it into samples per second since the service was
     * created.
     */
    @Volatile var pcmBytesTotal = 0L
    var lastSummaryPcm = 0L
    /**
     * Sum of per-chunk average amplitudes from the reader, also fed by onRmsLevel; ampSamples
     * counts the additions.
     */
    @Volatile var ampAccum = 0L
    @Volatile var ampSamples = 0
    val errCounts = HashMap<Int, Int>()
    /**
     * The current pipe generation; while it is set, startPipeSession does nothing, so at most one
     * platform session runs.
     */
    @Volatile var activeGen: Gen? = null
    var sessionCount = 0
    var resultCount = 0
    var savedChars = 0L
    var droppedChunks = 0
    var pipeQueueFullCount = 0
    var pipeStallCount = 0
    var writerRestartCount = 0
    var writerLeakSuspectedCount = 0
    var sttDegraded = false
    var degradedSinceMs = 0L
    var recoveryAttempt = 0
    var recoveryCount = 0
    var recoveryDeniedCount = 0
    var hangRestarts = 0
    var samplingMode = false
    var sampleCount = 0
    var sampleOtherCount = 0
    val samplingPolicy = SamplingWindowPolicy()
    var micDirectMode = false
    var micDirectSinceMs = 0L
    var mlkitMode = false
    var engineMode = PipeSttEngineFailoverPolicy.PRIMARY
    @Volatile var gateOpen = false
    @Volatile var gateOpens = 0
    var e11Streak = 0
    /**
     * Bumped each time the gate opens; the new value is the id the segment is reserved and
     * submitted under.
     */
    @Volatile var audioSessionSeq = 0
    @Volatile var verifyAttempt = 0
    @Volatile var verifyError = 0
    /**
     * One background thread with a queue of four; a task rejected when the queue is full is not
     * run, only counted in verifyQueueRejected.
     */
    val verificationExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(4), NamedThreadFactory(5)) { _, _ -> verifyQueueRejected++ }
    @Volatile var verifyQueueRejected = 0
    var shadowVerifyCount = 0
    var shadowSkipBusy = 0
    var shortShadowCount = 0
    var shortShadowError = 0
    var shortShadowSkipBusy = 0
    @Volatile var micSilenced = false
    var filledVerifyCount = 0
    var fillSkipCount = 0
    var inheritedCount = 0
    var unmatchedRouteCount = 0
    var mediaLeakQuarCount = 0
    /**
     * Compared against a time by hasSilenceSince and hasActivitySince; reset on start, on
     * screen-on and on resume from auto pause.
     */
    @Volatile var lastActiveAt = SystemClock.elapsedRealtime()
    var autoPaused = false
    var manuallyPaused = false
    var mediaGate = false
    var mediaGateCount = 0
    var mediaCapturePaused = false
    var liveSttOff = false
    @Volatile var daySpeech: VoiceDaySpeechStore? = null
    var lastStoreReopenAt = 0L
    var lastCatchUpCheckAt = 0L
    var lastSameDayAskCheckAt = 0L
    /**
     * Handed to each new RecognizerListener and bumped on release, so callbacks carrying an older
     * epoch can be told apart.
     */
    var recognizerEpoch = 0
    var speechBeganAtMs = 0L
    var lastPartial = ""
    var lastSttErrorCode = 0
    val speechEvidence = SpeechTextEvidence()
    var prodMode = false
    val accountCallbacksAllowed: Boolean get() = AccountStorage.isCurrent(this)
    /**
     * Each ML Kit start is posted with a new value; a posted start whose value is no longer
     * current returns without acting.
     */
    @Volatile var mlkitStreamSeq = 0

    private val startedAt = SystemClock.elapsedRealtime()
    private val retryPolicy = SttRetryPolicy()
    private val engineDown = SttEngineDownPolicy()
    private val pcmHandoff = SttPcmHandoff(16_000 * 30, 16_000 * 2)
    private lateinit var failover: PipeSttEngineFailoverPolicy
    private var recognizer: SpeechRecognizer? = null
    private var readFailure = AudioReadFailurePolicy(50)
    /**
     * The reader loop runs only while this equals the value it started with; stopCapture bumps it
     * to end the loop.
     */
    @Volatile private var captureGen = 0L
    private var readerThread: Thread? = null
    private var silenceWatch: SilenceWatchCallback? = null
    private var userActivity: UserActivityReceiver? = null
    private var pipeGenId = 0L
    private var nightPaused = false
    private var quarantineEnabled = true
    private var speakerPipeline: SpeakerCapturePipeline? = null
    private var serialQueue: SpeakerSerialTextQueue? = null
    @Volatile private var lastRoute: SpeakerConversationSavePolicy.Decision? = null
    @Volatile private var lastSavedText = ""
    private var lastBeatAt = 0L
    // Reader-thread state of the speech gate over the capture's sample positions.
    private var samplePos = 0L
    private var segStart = 0L
    private var segVoiced = 0L
    /**
     * Consecutive quiet chunks since the last voiced one while the gate is open.
     */
    private var segQuiet = 0
    private var segSamples = ArrayList<Float>()
    private var gain = 1
    private var replay: SpeakerParallelReplay? = null
    /**
     * Replaces the sessions log by renaming a temporary file, and fails if the rename fails;
     * problems are only logged.
     */
    private val retention = DiagnosticLogRetention({ tmp, file -> check(tmp.renameTo(file)) }, { Log.w("PipeSttSvc", "sessions.csv: $it") })

    override fun onCreate() {
        super.onCreate()
        accountHandle = AccountStorage.current(this)
        keyguard = getSystemService(KeyguardManager::class.java)!!
        audioManager = getSystemService(AudioManager::class.java)!!
        diagnostics = SttDiagnostics(this, DiagnosticStateProvider(this))
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "말 모으기", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is let through even when collection may no longer start, as AudioRecordingService does.
        if (!AccountStorage.acceptsIntent(this, intent) ||
            (intent?.action != ACTION_STOP && !AccountStorage.canStartCollection(this))) {
            // A refused intent stops the service only when it is not running; a running collection
            // keeps going.
            if (!running) stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_START -> if (!running) begin(intent)
            ACTION_STOP -> stopService()
            // Posts a flag task with the current manual-pause state, so the main thread flips it.
            ACTION_TOGGLE_PAUSE -> if (running) main.post(VoicePipeFlagTask(this, manuallyPaused, 0))
            // Clears only the night pause; a manual or auto pause still keeps resumeCapture from
            // reopening the microphone.
            ACTION_RESUME_IF_PAUSED -> if (running && nightPaused) {
                nightPaused = false
                resumeCapture()
            }
            // Without a trigger extra the night batch is treated as "manual".
            ACTION_NIGHT_BATCH -> if (running) nightBatch(intent.getStringExtra("trigger") ?: "manual")
        }
        return START_NOT_STICKY
    }

    private fun begin(intent: Intent) {
        running = true
        // Both flags are set before startForeground, so isRunning reports true from the start.
        runningNow = true
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        prodMode = intent.getStringExtra("mode") == "prod"
        val engine = intent.getStringExtra("engine") ?: "default"
        mlkitMode = engine == "mlkit"
        // Integer gain applied to every sample in readChunk, with clamping; 1 leaves the audio
        // unchanged.
        gain = intent.getIntExtra("vamp", 1)
        failover = PipeSttEngineFailoverPolicy(engine, 600_000L)
        engineMode = failover.activeMode
        // Read once per start; changing the preference affects only the next begin.
        liveSttOff = VoiceDaySpeechStore.liveSttOff(this)
        val prefs = AccountStorage.preferences(this, FIELD_TEST)
        quarantineEnabled = prefs.getBoolean(QUARANTINE_KEY, true)
        // Counts starts for the field test; apply writes asynchronously.
        prefs.edit().putInt(RESTART_COUNT, prefs.getInt(RESTART_COUNT, 0) + 1).apply()
        lastActiveAt = SystemClock.elapsedRealtime()
        diagnostic(SttDiagnosticEvent.START, "flags" to if (liveSttOff) 1L else 0L)
        registerUserActivityWatch()
        logSession()
        replay = SpeakerParallelReplay.take()
        startCapture()
        VoiceSessionTimeStore.start(this)
        startSummary()
        // The first watchdog check is 10 s after start; checkWatchdog then reposts itself.
        main.postDelayed(VoicePipeSttTask(this, 9), WATCHDOG_MS)
        stampAlive()
    }

    /** Ends everything; the running flag is cleared first so pollers never see a stopping service as running. */
    fun stopService() {
        if (!running) return
        running = false
        runningNow = false
        // The pending partial is saved before teardown, while the recognizer state and routes are
        // still in place.
        flushPendingText(this)
        teardown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        runningNow = false
        teardown()
        super.onDestroy()
    }

    private fun teardown() {
        // Removes every posted task, including the watchdog, the summary and pending retries.
        main.removeCallbacksAndMessages(null)
        userActivity?.let { runCatching { unregisterReceiver(it) } }
        userActivity = null
        stopCapture()
        replay?.close()
        VoiceSessionTimeStore.stop()
        cancelRecorderGuidance()
        // Guarded by `stopped`, because teardown runs from both stopService and onDestroy and the
        // STOP event must be logged and diagnostics closed once.
        if (::diagnostics.isInitialized && !stopped) {
            stopped = true
            diagnostic(SttDiagnosticEvent.STOP, "count" to resultCount.toLong())
            diagnostics.close()
        }
        CollectionServiceState.stamp(false)
        verificationExecutor.shutdownNow()
        val client = mlkitClient
        mlkitClient = null
        // The ML Kit client is closed on the coroutine scope without waiting; the field is cleared
        // first so nothing reuses it.
        scope.launch { closeMlkitClient(client) }
    }
    private var stopped = false

    // ═══ capture ═══

    private fun startCapture() {
        if (captureRunning) return
        audioCaptureFaulted = false
        readFailure = AudioReadFailurePolicy(50)
        // The record buffer is twice the larger of the platform minimum and 3200 bytes: a minimum
        // of 1280 gives 6400 bytes.
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(size, CHUNK_BYTES) * 2)
        } catch (e: SecurityException) {
            // A denied microphone logs -1 and returns with captureRunning still false, so a later
            // resume tries again.
            diagnostic(SttDiagnosticEvent.MIC_ERROR, "error_code" to -1L)
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            diagnostic(SttDiagnosticEvent.MIC_ERROR, "error_code" to -2L)
            return
        }
        record.startRecording()
        audioRecord = record
        captureRunning = true
        registerSilenceWatch()
        diagnostic(SttDiagnosticEvent.MIC_OPENED, "audio_session" to record.audioSessionId.toLong())
        samplePos = 0L
        pcmHandoff.clear()
        // With live STT off, only the day store is opened: no speaker pipeline and no recognizer.
        // open returns null when saving is off or there is too little space.
        if (liveSttOff) {
            daySpeech = VoiceDaySpeechStore.open(this)
        } else {
            startSpeakerPipeline()
            // In single-pass mode the serial queue recognizes each segment itself, so no
            // continuous engine is started.
            if (serialQueue == null) startEngine()
        }
        // A new generation for the new reader; any older reader loop exits at its next check.
        val gen = ++captureGen
        readerThread = Thread(VoicePipeTask(1, this, gen), "PipeSttReader").apply { isDaemon = true; start() }
        updateNotification()
    }

    private fun stopCapture() {
        // Bumping the generation first makes the reader loop stop before the record is released
        // below.
        captureGen++
        captureRunning = false
        stopPipeSession(this)
        mlkitCheck.cancel()
        streamOwner.cancel()
        // Waits at most 1 s for the reader; a read still in progress then ends when the record is
        // stopped.
        readerThread?.join(1000)
        readerThread = null
        silenceWatch?.let { audioManager.unregisterAudioRecordingCallback(it) }
        silenceWatch = null
        audioRecord?.let { runCatching { it.stop() }; it.release() }
        audioRecord = null
        closeSpeakerPipeline()
        // The store's worker finishes and indexes its open file after close.
        daySpeech?.close()
        daySpeech = null
        pcmHandoff.clear()
    }

    private fun pauseCapture(event: SttDiagnosticEvent) {
        if (!captureRunning) return
        // The pending partial is saved before capture stops, so the text of an interrupted
        // utterance is kept.
        flushPendingText(this)
        stopCapture()
        VoiceSessionTimeStore.pause()
        diagnostic(event)
        updateNotification()
    }

    private fun resumeCapture() {
        // Any of the three pause flags keeps the microphone closed, so each pause must be cleared
        // before capture resumes.
        if (!running || captureRunning || manuallyPaused || autoPaused || nightPaused) return
        startCapture()
        VoiceSessionTimeStore.resume(this)
        updateNotification()
    }

    private fun registerSilenceWatch() {
        silenceWatch = SilenceWatchCallback(this, audioManager).also { audioManager.registerAudioRecordingCallback(it, main) }
    }

    private fun registerUserActivityWatch() {
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_USER_PRESENT) }
        // Screen-on and user-present broadcasts count as user activity.
        userActivity = UserActivityReceiver(this).also { registerReceiver(it, filter, RECEIVER_EXPORTED) }
    }

    private fun startSummary() {
        main.postDelayed(SummaryRunnable(this), 60_000)
    }

    /** One read of the reader thread: PCM to the handoff (and so the pipe), the day store and the speech gate. */
    private fun readChunk(buf: ShortArray): Boolean {
        val record = audioRecord ?: return false
        // When a replay is open its read is used, unless it returns -999, in which case the
        // microphone is read.
        val n = replay?.read(buf)?.takeIf { it != -999 } ?: record.read(buf, 0, buf.size)
        // The failure policy decides when read errors are bad enough; returning false ends the
        // reader loop, and restartFaultedCapture reopens the capture.
        if (readFailure.shouldRecover(n)) {
            audioCaptureFaulted = true
            diagnostic(SttDiagnosticEvent.MIC_READ_ERROR, "error_code" to n.toLong())
            return false
        }
        // A zero or negative read that the policy tolerates is skipped, and the loop goes on.
        if (n <= 0) return true
        val bytes = ByteArray(n * 2)
        var sum = 0L
        for (i in 0 until n) {
            // Amplified and clamped to 16 bits: with gain 4, 10000 becomes 40000 and is clamped to
            // 32767. The buffer gets the amplified value too, so the day store and the gate see
            // the same samples as the pipe.
            val s = (buf[i] * gain).coerceIn(-32768, 32767)
            buf[i] = s.toShort()
            // Little-endian bytes: low byte first, then the high byte.
            bytes[2 * i] = s.toByte()
            bytes[2 * i + 1] = (s shr 8).toByte()
            sum += abs(s)
        }
        // Average absolute amplitude; a chunk is voiced at 300 or more. 1600 samples summing
        // 640,000 give 400, which is voiced.
        val avg = sum / n
        diagnostics.trace.audio(n, if (avg >= VOICED_AMP) n else 0)
        pcmBytesTotal += bytes.size
        ampAccum += avg
        ampSamples++
        pcmHandoff.append(bytes)
        daySpeech?.write(buf, n)
        gate(buf, n, bytes, avg >= VOICED_AMP)
        val now = SystemClock.elapsedRealtime()
        // About once a second a heartbeat task is posted to the main thread.
        if (now - lastBeatAt >= 1000L) {
            lastBeatAt = now
            main.post(VoicePipeTask(now, this))
        }
        return true
    }

    /** The speech gate: voiced runs become segments that the speaker pipeline verifies. */
    private fun gate(buf: ShortArray, n: Int, bytes: ByteArray, voiced: Boolean) {
        // Sample position of this chunk's first sample.
        val start = samplePos
        samplePos += n
        val pipeline = speakerPipeline
        try {
            // A voiced chunk while the gate is closed opens a segment at this chunk and reserves
            // the next session id for it.
            if (voiced && !gateOpen) {
                gateOpen = true
                gateOpens++
                segStart = start
                segVoiced = 0L
                segSamples = ArrayList()
                pipeline?.reserve((++audioSessionSeq).toLong(), start)
            }
            // Every chunk goes to the pipeline, open gate or not, with its voiced flag.
            pipeline?.append(start, bytes, voiced)
            if (gateOpen) {
                // Samples are scaled to about -1..1 for the verifier.
                for (i in 0 until n) segSamples.add(buf[i] / 32768f)
                if (voiced) { segVoiced += n; segQuiet = 0 } else segQuiet++
                if (segQuiet >= GATE_HANGOVER_CHUNKS || segSamples.size >= MAX_SEGMENT_SAMPLES) {
                    gateOpen = false
                    val input = FloatArray(segSamples.size) { segSamples[it] }
                    segSamples = ArrayList()
                    // 16 samples make a millisecond at 16 kHz, so 16000 voiced samples give 1000.
                    val voicedMs = segVoiced / 16
                    speechEvidence.onSegmentClosed(SystemClock.elapsedRealtime(), voicedMs)
                    pipeline?.submit(audioSessionSeq.toLong(), segStart, segStart + input.size, input)
                    main.post(VoicePipeSttIntTask(this, audioSessionSeq, 2))
                }
            }
            // Committed after every chunk, whether or not a segment closed.
            pipeline?.commit()
        } catch (e: Exception) {
            // Any failure here counts as a pipeline issue, which disables the parallel path.
            onSpeakerPipelineIssue(this, "speaker_pipeline_failed:${e.javaClass.simpleName}")
        }
    }

    // ═══ speaker pipeline ═══

    @Suppress("UNCHECKED_CAST")
    private fun startSpeakerPipeline() {
        val save = VoicePipeResultHandler(System.currentTimeMillis(), this) as (Boolean, String, Boolean) -> Unit
        val issue = VoicePipeCallback(this, 0) as (String) -> Unit
        val observed = VoicePipeSegmentProcessor(this)
        val active = { running && captureRunning }
        speakerPipeline = try {
            when {
                // Single pass takes precedence over parallel. It builds a serial queue that
                // recognizes each segment with recognizePcm and can pause capture. Neither setting
                // leaves the pipeline null, and the gate then submits nothing.
                SpeakerSinglePassSettings.enabled(this) -> {
                    val queue = SpeakerSerialTextQueue(active, save, issue,
                        { pauseCapture(SttDiagnosticEvent.PAUSE) }, {}, recognize = ::recognizePcm)
                    serialQueue = queue
                    SpeakerSinglePassPipeline(this, 0L, active, { queue.offer(it) }, observed)
                }
                SpeakerParallelSettings.enabled(this) -> SpeakerParallelTextPipeline(this, 0L, active, save,
                    { VoicePipeSttStringTask(this, 0, it).run() }, issue, {}, observed)
                else -> null
            }
        } catch (e: Exception) {
            onSpeakerPipelineIssue(this, "speaker_pipeline_unavailable")
            null
        }
    }

    private fun closeSpeakerPipeline() {
        // Input is finished before close, and failures of either call are ignored.
        speakerPipeline?.let { runCatching { it.finishInput() }; runCatching { it.close() } }
        speakerPipeline = null
        serialQueue?.let { it.finishInput(); it.close() }
        serialQueue = null
    }

    /** The serial queue's engine: ML Kit over a pipe of this PCM (paced in real time when asked). */
    private fun recognizePcm(pcm: ShortArray, active: () -> Boolean, paced: Boolean, grace: Long): org.json.JSONObject {
        // A new ML Kit client for each segment, closed before returning.
        val client = SpeechRecognizer2(RecognizerOptions(Locale.KOREA, zzhk.zzk(0)), zzaeb())
        val pipe = ParcelFileDescriptor.createPipe()
        // The size given to the writer is the number of 1600-sample chunks plus two: 16000 samples
        // give 10 chunks and 12.
        val writer = PipeSttWriter(++pipeGenId, pipe[1], pcm.size / 1600 + 2, paceRealtime = paced)
        for (at in pcm.indices step 1600) {
            val end = minOf(pcm.size, at + 1600)
            // Sample it/2; it%2 selects a shift of 0 for the low byte and 8 for the high byte,
            // giving little-endian PCM16.
            writer.offerRetained(ByteArray((end - at) * 2) { (pcm[at + it / 2].toInt() shr (8 * (it % 2))).toByte() })
        }
        // The writer is told to finish once drained before it starts, so it closes the pipe after
        // the last chunk and the stream ends.
        writer.finishWhenDrained()
        writer.start()
        val finals = org.json.JSONArray()
        val errors = org.json.JSONArray()
        var completed = false
        var pending = ""
        val done = runBlocking {
            // Allows the audio length (16 samples a millisecond) plus grace plus 10 s: 32,000
            // samples with a grace of 0 gives 12,000 ms.
            withTimeoutOrNull(pcm.size / 16L + grace + 10_000L) {
                // Stops collecting as soon as capture is no longer active.
                client.recognize(RecognitionRequest(RecognitionRequest.Audio(pipe[0]))).takeWhile { active() }.collect {
                    when (it) {
                        is PartialTextResponse -> pending = it.text
                        is FinalTextResponse -> { finals.put(it.text); pending = "" }
                        is ErrorResponse -> errors.put(it.e.errorCode)
                        is CompletedResponse -> completed = true
                    }
                }
                // A non-null result marks a flow that ended in time; null means the timeout hit.
                true
            }
        }
        writer.cancel()
        runBlocking { closeMlkitClient(client) }
        // "final_text" needs a completed response and no errors. inputComplete compares bytes
        // written with two per sample.
        return org.json.JSONObject()
            .put("status", if (completed && errors.length() == 0) "final_text" else "error")
            .put("inputComplete", writer.bytesWritten == pcm.size * 2L)
            .put("completedResponse", completed).put("timedOut", done == null)
            .put("finalTexts", finals).put("errors", errors).put("pendingPartial", pending)
    }

    // ═══ engine ═══

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val streamOwner = SttStreamOwner(scope)
    private val mlkitCheck = MlkitStartupCheck()
    private val modeFallback = SttModeFallbackPolicy(5_000L, 60_000L)
    private var mlkitClient: SpeechRecognizer2? = null

    private fun startEngine() {
        if (mlkitMode) {
            // A new stream number makes any earlier posted ML Kit start stale.
            main.post(VoicePipeTask(3, this, (++mlkitStreamSeq).toLong()))
        } else {
            main.post(VoicePipeSttTask(this, 0))
        }
    }

    /** The recognizer's callbacks call this; nothing reads a liveness stamp, so none is kept. */
    fun markAlive() {}

    /**
     * Unknown codes become "E" followed by the number.
     */
    fun errName(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "E1_NET_TIMEOUT"
        SpeechRecognizer.ERROR_NETWORK -> "E2_NETWORK"
        SpeechRecognizer.ERROR_AUDIO -> "E3_AUDIO"
        SpeechRecognizer.ERROR_SERVER -> "E4_SERVER"
        SpeechRecognizer.ERROR_CLIENT -> "E5_CLIENT"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "E6_SPEECH_TIMEOUT"
        SpeechRecognizer.ERROR_NO_MATCH -> "E7_NO_MATCH"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "E8_BUSY"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "E9_PERMISSION"
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "E10_TOO_MANY"
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "E11_DISCONNECTED"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "E12_LANGUAGE"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "E13_LANGUAGE_UNAVAILABLE"
        else -> "E$code"
    }

    /**
     * Whole minutes since this service instance was created.
     */
    fun upMin(): Long = (SystemClock.elapsedRealtime() - startedAt) / 60_000

    /**
     * Resets the retry backoff and the engine-down streak. A recovery is counted only when an
     * attempt was pending.
     */
    fun confirmRecoveryHealthy(reason: String) {
        retryPolicy.succeeded()
        engineDown.onText()
        sttDegraded = false
        if (recoveryAttempt > 0) {
            recoveryCount++
            recoveryAttempt = 0
            Log.i("PipeSttSvc", "🩹 복구 확인 ($reason)")
            publishRecovery("recovered")
        }
    }

    fun saveResult(text: String?) {
        if (text.isNullOrBlank()) return
        // Cleared so flushPendingText does not save the same partial again.
        lastPartial = ""
        speechEvidence.onText(SystemClock.elapsedRealtime())
        samplingPolicy.onFinalText(SystemClock.elapsedRealtime())
        diagnostics.trace.text(true)
        // Quarantine is chosen from the most recent speaker route, whichever segment it came from.
        onPipeResult(this, System.currentTimeMillis(), lastRoute?.action == "QUARANTINE", text, true)
        onLiveText?.invoke(text, true)?.also { diagnostics.trace.ui() }
    }

    fun restartOrIdle(flag: Boolean) {
        if (running && captureRunning) main.post(VoicePipeSttTask(this, 2))
    }

    fun scheduleRecovery(reason: String) {
        // The session is torn down even when no retry follows.
        stopPipeSession(this)
        if (!running || !captureRunning) {
            recoveryDeniedCount++
            return
        }
        recoveryAttempt++
        val now = SystemClock.elapsedRealtime()
        // The first time the engine-down policy trips, the service is marked degraded, and
        // failover may switch to another engine mode.
        if (engineDown.onNoTextRetry(now) && !sttDegraded) {
            sttDegraded = true
            degradedSinceMs = now
            diagnostic(SttDiagnosticEvent.ENGINE_DOWN, "duration_ms" to engineDown.streakMs(now))
            if (failover.activateAutomaticFallback(now)) engineMode = failover.activeMode
        }
        // The backoff delay comes from the retry policy; the retry task later calls scheduleRetry.
        val delay = retryPolicy.failed()
        diagnostic(SttDiagnosticEvent.RETRY_SCHEDULED, "retry_delay_ms" to delay)
        Log.w("PipeSttSvc", "🩹 복구 예약 $reason ${delay}ms (시도 $recoveryAttempt)")
        publishRecovery("retrying")
        main.postDelayed(VoicePipeSttTask(this, 10), delay)
    }

    fun publishRecovery(state: String) {
        visibleRecoveryState = state
        onRecoveryState?.invoke(state)
    }

    fun isCallAudioMode(am: AudioManager): Boolean =
        am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION

    fun showRecorderGuidanceNotification() {
        getSystemService(NotificationManager::class.java)!!.notify(GUIDANCE_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("다른 앱이 마이크를 쓰고 있어요")
                .setContentText("녹음 앱을 끄면 말 모으기가 이어져요")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .build())
    }

    fun cancelRecorderGuidance() {
        getSystemService(NotificationManager::class.java)!!.cancel(GUIDANCE_ID)
    }

    /**
     * ML Kit texts arrive off the main thread and are posted there, partials as task kind 0 and
     * finals as kind 1.
     */
    fun onMlkitPartial(text: String) = main.post(VoicePipeSttStringTask(this, 0, text))

    fun onMlkitFinal(text: String) = main.post(VoicePipeSttStringTask(this, 1, text))

    fun autoPauseForSilence() {
        autoPaused = true
        Log.i("PipeSttSvc", "💤 1시간 무활동 → 자동 일시정지")
        pauseCapture(SttDiagnosticEvent.AUTO_PAUSE)
    }

    fun resumeFromAutoPause() {
        if (!autoPaused) return
        autoPaused = false
        lastActiveAt = SystemClock.elapsedRealtime()
        diagnostic(SttDiagnosticEvent.AUTO_RESUME)
        resumeCapture()
    }

    fun resumeCaptureAfterMedia() {
        if (!mediaCapturePaused) return
        mediaCapturePaused = false
        diagnostic(SttDiagnosticEvent.MEDIA_RESUME)
        resumeCapture()
    }

    private fun nightBatch(trigger: String) {
        if (liveSttOff) {
            // With live STT off, the night work runs in a separate service and capture keeps
            // going.
            NightBatchService.start(this, trigger)
            return
        }
        // A trigger starting with "catch_up" lets the plan pick a day at any hour; a null day
        // means nothing to do.
        val (day, decision) = VoiceNightBatch.plan(this, anyHour = trigger.startsWith("catch_up"))
        VoiceNightBatch.autoLog(this, trigger, decision)
        if (day == null) return
        nightPaused = true
        pauseCapture(SttDiagnosticEvent.PAUSE)
        diagnostic(SttDiagnosticEvent.NIGHT_BATCH)
        // If the batch does not start, the night pause is cleared and capture resumes.
        if (!VoiceNightBatch.start(this, day, threads = 2, resume = true, trigger = trigger)) {
            nightPaused = false
            resumeCapture()
        }
    }

    fun diagnostic(event: SttDiagnosticEvent, vararg extra: Pair<String, Long>) {
        diagnostics.event(event, mapOf(*extra))
    }

    /**
     * flags packs bits: 1 manual pause, 2 auto pause, 4 live STT off. A manual pause with live STT
     * off gives 5.
     */
    fun diagnosticState(): Map<String, Long> = mapOf(
        "generation" to pipeGenId,
        "audio_session" to audioSessionSeq.toLong(),
        "queue_depth" to (activeGen?.writer?.queueDepth()?.toLong() ?: 0L),
        "queue_drops" to droppedChunks.toLong(),
        "flags" to ((if (manuallyPaused) 1L else 0L) or (if (autoPaused) 2L else 0L) or (if (liveSttOff) 4L else 0L)),
    )

    fun stampAlive() {
        // commit writes synchronously, so the heartbeat is on disk when this returns.
        RuntimePrefsContract.preferences(this).edit()
            .putInt(RuntimePrefsContract.PIPE_PROCESS_ID, Process.myPid())
            .putLong(RuntimePrefsContract.PIPE_ALIVE_AT, System.currentTimeMillis())
            .commit()
        CollectionServiceState.stamp(true)
    }

    fun updateNotification() {
        if (!running) return
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        // The first matching state wins, so a manual pause hides every other state.
        val text = when {
            manuallyPaused -> "일시정지됨"
            autoPaused -> "한 시간 조용해서 쉬는 중 · 화면을 켜면 다시 들어요"
            nightPaused -> "밤 정리 중"
            liveSttOff -> "말소리를 저장하는 중"
            else -> "듣는 중 · 저장 ${resultCount}줄"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("립보기 — 말 모으는 중")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** The field-test session log: a row a service session, rows older than 90 days pruned daily. */
    private fun logSession() = AccountStorage.writeOwned(this) {
        // Creates the folder and prunes it first, writes the header only for a new file, then adds
        // one row with the wall time and the current source label.
        val file = sessionsFile(this).apply { parentFile!!.mkdirs() }
        retention.pruneIfDue(file.parentFile!!)
        if (!file.exists()) file.writeText("startedAt,label\n")
        file.appendText("${System.currentTimeMillis()},$currentSourceLabel\n")
    }

    private fun appendKeep(text: String) {
        // The day comes from today(), in the device's default time zone.
        val file = VoiceTextStore.keepFile(this, today())
        AccountStorage.writeOwned(this) {
            file.parentFile?.mkdirs()
            file.appendText(text.trim() + "\n", Charsets.UTF_8)
        }
    }

    companion object {
        const val ACTION_START = "pipe_stt_start"
        const val ACTION_STOP = "pipe_stt_stop"
        const val ACTION_TOGGLE_PAUSE = "pipe_stt_toggle_pause"
        const val ACTION_RESUME_IF_PAUSED = "pipe_stt_resume_if_paused"
        const val ACTION_NIGHT_BATCH = "pipe_stt_night_batch"
        private const val CHANNEL_ID = "pipe_stt"
        private const val NOTIFICATION_ID = 7301
        private const val GUIDANCE_ID = 7302
        private const val SAMPLE_RATE = 16_000
        private const val CHUNK_BYTES = 3200
        private const val VOICED_AMP = 300L
        private const val GATE_HANGOVER_CHUNKS = 8
        private const val MAX_SEGMENT_SAMPLES = 128_000
        private const val WATCHDOG_MS = 10_000L
        private const val HANG_MS = 30_000L
        private const val FIELD_TEST = "pipe_field_test"
        private const val QUARANTINE_KEY = "quarantine_enabled"
        private const val RESTART_COUNT = "serviceRestartCount"

        /**
         * Process-wide copy of `running` for isRunning, readable without an instance.
         */
        @Volatile private var runningNow = false
        @Volatile var onLiveText: ((String, Boolean) -> Unit)? = null
        @Volatile var onLiveStatus: ((String) -> Unit)? = null
        @Volatile var onPartial: ((String) -> Unit)? = null
        @Volatile var onRecoveryState: ((String) -> Unit)? = null
        @Volatile var visibleRecoveryState: String? = null
        @Volatile var currentSourceLabel: String = "UNKNOWN"

        fun isRunning(): Boolean = runningNow

        fun quarantineFile(ctx: Context, day: String): File =
            File(AccountStorage.noBackupDir(ctx), "voice_analysis_quarantine/$day.jsonl")

        private fun sessionsFile(ctx: Context): File =
            File(AccountStorage.externalDir(ctx), "speaker_field_test/sessions.csv")

        fun resetFieldTest(ctx: Context) {
            AccountStorage.preferences(ctx, FIELD_TEST).edit().putInt(RESTART_COUNT, 0).apply()
            sessionsFile(ctx).delete()
        }

        fun setQuarantineEnabled(ctx: Context, enable: Boolean) {
            AccountStorage.preferences(ctx, FIELD_TEST).edit().putBoolean(QUARANTINE_KEY, enable).apply()
        }

        private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        /** The summary tick's catch-up request (ContextActionTask kind 1). */
        @JvmStatic
        fun requestNightCatchUp(context: Context) {
            NightCatchUp.request(context, "tick")
        }

        // ═══ posted actions (VoicePipeSttTask) ═══

        /** A new recognizer session: a fresh pipe generation fed from the handoff, or the recognizer's own microphone. */
        @JvmStatic
        fun startPipeSession(service: VoicePipeSttService): Unit = with(service) {
            // Does nothing while stopped, without capture, or while a generation is live.
            if (!running || !captureRunning || activeGen != null) return
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // In mic-direct mode no pipe is made, and the recognizer opens the microphone itself.
            if (!micDirectMode) {
                val pipe = ParcelFileDescriptor.createPipe()
                val writer = PipeSttWriter(++pipeGenId, pipe[1], 64)
                writer.start()
                // More than two live writers is counted as a suspected leak.
                if (PipeSttWriter.liveWriters.get() > 2) writerLeakSuspectedCount++
                activeGen = Gen(writer, pipe[0])
                // Each chunk from the handoff is offered to this writer; a true result from
                // offerDropOldest is counted as a dropped chunk.
                pcmHandoff.attach(pcmHandoff.requestStart(true)) { chunk ->
                    if (writer.offerDropOldest(chunk)) droppedChunks++
                }
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
            }
            lastPartial = ""
            sessionCount++
            recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                setRecognitionListener(RecognizerListener(++recognizerEpoch, service))
                startListening(intent)
            }
            markAlive()
            diagnostic(SttDiagnosticEvent.STREAM_START, "generation" to pipeGenId)
        }

        @JvmStatic
        fun stopPipeSession(service: VoicePipeSttService): Unit = with(service) {
            // Detached first, so no chunk is offered to a writer that is being cancelled.
            pcmHandoff.detach()
            activeGen?.let { it.writer.cancel(); runCatching { it.read.close() } }
            activeGen = null
            releaseRecognizer(service)
        }

        @JvmStatic
        fun restartPipeSession(service: VoicePipeSttService) {
            stopPipeSession(service)
            startPipeSession(service)
        }

        @JvmStatic
        fun resumeListening(service: VoicePipeSttService): Unit = with(service) {
            manuallyPaused = false
            diagnostic(SttDiagnosticEvent.RESUME)
            resumeCapture()
            onLiveStatus?.invoke("🎤 듣는 중…")
        }

        @JvmStatic
        fun pauseListening(service: VoicePipeSttService): Unit = with(service) {
            manuallyPaused = true
            pauseCapture(SttDiagnosticEvent.PAUSE)
            onLiveStatus?.invoke("🚪 대기 중")
        }

        @JvmStatic
        fun flushPendingText(service: VoicePipeSttService) {
            service.saveResult(service.lastPartial)
        }

        @JvmStatic
        fun releaseRecognizer(service: VoicePipeSttService): Unit = with(service) {
            recognizer?.destroy()
            recognizer = null
            // Late callbacks of the destroyed session are dropped by epoch.
            recognizerEpoch++
        }

        /** The writer stalled: a new generation replaces it. */
        @JvmStatic
        fun reconnectPipe(service: VoicePipeSttService): Unit = with(service) {
            pipeStallCount++
            writerRestartCount++
            diagnostic(SttDiagnosticEvent.PIPE_STALL, "generation" to pipeGenId)
            restartPipeSession(service)
        }

        @JvmStatic
        fun refreshNotification(service: VoicePipeSttService) = service.updateNotification()

        /** Every 10 s: a hung recognizer, a stalled writer, or speech that brought no text. */
        @JvmStatic
        fun checkWatchdog(service: VoicePipeSttService): Unit = with(service) {
            // Checks in order: a hang since speech began, then a stale writer loop, then the
            // speech-evidence check. Only one action is taken per tick. The check reposts itself
            // every 10 s while running.
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            val writer = activeGen?.writer
            when {
                // Speech that began more than 30 s ago without being cleared restarts the session.
                speechBeganAtMs > 0 && now - speechBeganAtMs > HANG_MS -> {
                    hangRestarts++
                    speechBeganAtMs = 0L
                    restartPipeSession(service)
                }
                // A writer whose loop has not run for 30 s is treated as stalled, and the pipe is
                // rebuilt.
                writer != null && writer.lastLoopAt > 0 && now - writer.lastLoopAt > HANG_MS -> reconnectPipe(service)
                else -> when (speechEvidence.check(now)) {
                    1 -> { diagnostic(SttDiagnosticEvent.EVIDENCE_ROTATE); restartPipeSession(service) }
                    2 -> { diagnostic(SttDiagnosticEvent.EVIDENCE_RETRY); scheduleRecovery("evidence") }
                }
            }
            main.postDelayed(VoicePipeSttTask(service, 9), WATCHDOG_MS)
        }

        /** The recovery retry scheduled by scheduleRecovery. */
        @JvmStatic
        fun scheduleRetry(service: VoicePipeSttService): Unit = with(service) {
            diagnostic(SttDiagnosticEvent.RETRY_FIRED, "count" to recoveryAttempt.toLong())
            // A due probe may switch back to the primary engine before the session restarts.
            if (failover.maybeProbePrimary(SystemClock.elapsedRealtime())) engineMode = failover.activeMode
            startPipeSession(service)
        }

        @JvmStatic
        fun finishSession(service: VoicePipeSttService) = service.stopService()

        @JvmStatic
        fun resetSilenceTimer(service: VoicePipeSttService) {
            service.lastActiveAt = SystemClock.elapsedRealtime()
        }

        @JvmStatic
        fun handleScreenOff(service: VoicePipeSttService) = VoiceSessionTimeStore.flush()

        @JvmStatic
        fun handleScreenOn(service: VoicePipeSttService) = resetSilenceTimer(service)

        // ═══ callbacks (VoicePipeCallback, VoicePipeResultHandler, VoicePipeSegmentProcessor) ═══

        /** An issue reported by the speaker pipeline: a failure, so the parallel path is cooled down. */
        @JvmStatic
        fun onSpeakerPipelineIssue(service: VoicePipeSttService, issue: String): Unit? {
            Log.w("PipeSttSvc", "🧩 $issue")
            // Failures to disable are ignored; Unit is returned for callers typed Unit?.
            runCatching { SpeakerParallelSettings.disableAfterFailure(service, issue) }
            return Unit
        }

        @JvmStatic
        fun onMlkitStartupOutcome(service: VoicePipeSttService, outcome: MlkitStartupCheck.Outcome): Unit? = with(service) {
            main.post {
                // Runs on the main thread and ignores outcomes that arrive after a stop, without
                // capture, or outside ML Kit mode.
                if (!running || !captureRunning || !mlkitMode) return@post
                val client = mlkitClient
                if (client != null && outcome.permitsRecognition(3)) {
                    modeFallback.onProbeSuccess()
                    // The platform session is replaced by an ML Kit stream, fed from the handoff
                    // through a writer paced in real time.
                    stopPipeSession(service)
                    val seq = mlkitStreamSeq
                    val pipe = ParcelFileDescriptor.createPipe()
                    val writer = PipeSttWriter(++pipeGenId, pipe[1], 64, paceRealtime = true).also { it.start() }
                    activeGen = Gen(writer, pipe[0])
                    pcmHandoff.attach(pcmHandoff.requestStart(true)) { chunk -> if (writer.offerDropOldest(chunk)) droppedChunks++ }
                    // When the stream ends, a restart task is posted; the end reason filled by the
                    // collector is logged.
                    streamOwner.replace({ main.post(VoicePipeSttTask(service, 2)) }) {
                        val endReason = Ref.ObjectRef<String>().apply { element = "" }
                        client.recognize(RecognitionRequest(RecognitionRequest.Audio(pipe[0]))).collect(MlkitSessionCollector(seq, service, endReason))
                        main.post(VoicePipeSttStringTask(service, 4, "ML Kit stream $seq end: ${endReason.element}"))
                    }
                } else {
                    // ML Kit is not there: the platform engine serves until a probe finds it.
                    if (activeGen == null) modeFallback.onAutoFallback(SystemClock.elapsedRealtime())
                    else modeFallback.onProbeFail(SystemClock.elapsedRealtime())
                    engineMode = failover.activeMode
                    mlkitClient = null
                    scope.launch { closeMlkitClient(client) }
                    diagnostic(SttDiagnosticEvent.PROBE_RESULT, "feature_status" to (outcome.status ?: -1).toLong())
                    startPipeSession(service)
                    main.postDelayed(VoicePipeTask(3, service, (++mlkitStreamSeq).toLong()), modeFallback.nextProbeDelayMs)
                }
            }
            Unit
        }

        /** Saves one text: the owner's to the day's KEEP file, another voice's to the QUARANTINE lines. */
        @JvmStatic
        fun onPipeResult(service: VoicePipeSttService, timeMillis: Long, other: Boolean, text: String, complete: Boolean): Unit? = with(service) {
            if (text.isBlank()) return Unit
            if (other && quarantineEnabled) {
                AccountStorage.writeOwned(service) {
                    // Quarantine lines go to a per-day file under the no-backup folder, tagged
                    // with whether the parallel pipeline produced them.
                    SpeakerSinglePassTextRecords.appendQuarantine(quarantineFile(service, today()), text, complete,
                        System.currentTimeMillis(), speakerPipeline is SpeakerParallelTextPipeline)
                }
                diagnostics.trace.saved(1, true)
                diagnostic(SttDiagnosticEvent.SAVE_QUARANTINE, "count" to 1L)
            } else {
                appendKeep(text)
                diagnostics.trace.saved(1, false)
                diagnostic(SttDiagnosticEvent.SAVE_KEEP, "count" to 1L)
                Log.i("PipeSttSvc", "💾 KEEP (${lastRoute?.reason ?: "no_route"})")
            }
            // hasText compares against this to tell whether a text was the last one saved.
            lastSavedText = text
            resultCount++
            savedChars += text.length
        }

        @JvmStatic
        fun afterSpeakerADecision(service: VoicePipeSttService, start: Long, end: Long, pcm: ShortArray,
                                  result: SpeakerConversationVerifier.Result, retained: Boolean): Unit? = with(service) {
            // Counts every verification, its failures and its route. The latest route is kept for
            // saveResult, and the sampling policy gets a SELF or OTHER verdict.
            verifyAttempt++
            if (result.failed) verifyError++
            val route = result.route
            lastRoute = route
            if (route.action == "QUARANTINE") sampleOtherCount++
            sampleCount++
            samplingPolicy.onSampleResult(SystemClock.elapsedRealtime(),
                if (route.action == "QUARANTINE") SamplingWindowPolicy.Verdict.OTHER else SamplingWindowPolicy.Verdict.SELF)
        }

        // ═══ VoicePipeStringSupplier, VoicePipeSttIntTask, VoicePipeSttStringTask ═══

        @JvmStatic
        fun queueText(service: VoicePipeSttService, text: String): Any = service.main.post(VoicePipeSttStringTask(service, 1, text))

        @JvmStatic
        fun hasText(service: VoicePipeSttService, text: String): Any = service.lastSavedText == text

        @JvmStatic
        fun onRecognizerError(service: VoicePipeSttService, code: Int): Unit = with(service) {
            // Synchronized because errors may be counted off the main thread.
            synchronized(errCounts) { errCounts[code] = (errCounts[code] ?: 0) + 1 }
            diagnostic(SttDiagnosticEvent.ENGINE_ERROR, "error_code" to code.toLong())
        }

        @JvmStatic
        fun onRmsLevel(service: VoicePipeSttService, level: Int) {
            // Adds into the same accumulators as the reader's amplitudes.
            service.ampAccum += level
            service.ampSamples++
        }

        @JvmStatic
        fun onSegmentCount(service: VoicePipeSttService, count: Int) {
            service.diagnostic(SttDiagnosticEvent.SEGMENT_CLOSED, "count" to count.toLong())
        }

        @JvmStatic
        fun onPartialText(service: VoicePipeSttService, text: String): Unit = with(service) {
            lastPartial = text
            diagnostics.trace.text(false)
            onLiveText?.invoke(text, false)
            // Partials always reach onLiveText, but reach onPartial only in prod mode for the
            // current account.
            if (prodMode && accountCallbacksAllowed) onPartial?.invoke(text)?.also { diagnostics.trace.ui() }
        }

        @JvmStatic
        fun onFinalText(service: VoicePipeSttService, text: String) = service.saveResult(text)

        @JvmStatic
        fun appendTranscript(service: VoicePipeSttService, text: String) = service.appendKeep(text)

        @JvmStatic
        fun showStatus(service: VoicePipeSttService, text: String) {
            onLiveStatus?.invoke(text)
        }

        @JvmStatic
        fun logPipeEvent(service: VoicePipeSttService, text: String) {
            Log.i("PipeSttSvc", text)
        }

        // ═══ VoicePipeFlagTask ═══

        @JvmStatic
        fun setListeningEnabled(service: VoicePipeSttService, enabled: Boolean) =
            if (enabled) resumeListening(service) else pauseListening(service)

        @JvmStatic
        fun setScreenOffPaused(service: VoicePipeSttService, paused: Boolean) =
            if (paused) service.autoPauseForSilence() else service.resumeFromAutoPause()

        // ═══ VoicePipeSupplier ═══

        @JvmStatic fun resyncSpeed(service: VoicePipeSttService): Any = service.pcmBytesTotal / 2 / maxOf(1L, (SystemClock.elapsedRealtime() - service.startedAt) / 1000)
        @JvmStatic fun screenOffPauseTrigger(service: VoicePipeSttService): Any = service.autoPaused
        @JvmStatic fun pipeState(service: VoicePipeSttService): Any = service.activeGen?.writer?.status?.name ?: "-"
        @JvmStatic fun recognizerState(service: VoicePipeSttService): Any = "epoch=${service.recognizerEpoch} err=${service.errName(service.lastSttErrorCode)}"
        @JvmStatic fun pendingSegments(service: VoicePipeSttService): Any = service.verificationExecutor.queue.size
        @JvmStatic fun summaryState(service: VoicePipeSttService): Any = service.diagnosticState()
        @JvmStatic fun lastTranscript(service: VoicePipeSttService): Any = service.lastSavedText

        // ═══ reader thread (VoicePipeTask) ═══

        /** The reader exited; a faulted capture is reopened on the main thread. */
        @JvmStatic
        fun restartFaultedCapture(gen: Long, service: VoicePipeSttService): Unit = with(service) {
            // Ignores a stale generation, a stopped service, or a reader that exited without a
            // fault.
            if (gen != captureGen || !running || !audioCaptureFaulted) return
            diagnostic(SttDiagnosticEvent.CAPTURE_RETRY)
            stopCapture()
            startCapture()
        }

        @JvmStatic
        fun runReaderLoop(gen: Long, service: VoicePipeSttService): Unit = with(service) {
            // 1600 samples, 100 ms at 16 kHz.
            val buf = ShortArray(CHUNK_BYTES / 2)
            while (running && gen == captureGen) {
                if (!readChunk(buf)) break
            }
            // Always posts the exit task, which reopens the capture only if it faulted.
            main.post(VoicePipeTask(0, service, gen))
        }

        @JvmStatic
        fun relayReaderThreadBeat(at: Long, service: VoicePipeSttService) {
            if (service.running) service.markAlive()
        }

        /** The ML Kit engine: a model check first, the stream once it permits recognition. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun startMlkitSessionFromPcm(seq: Long, service: VoicePipeSttService): Unit = with(service) {
            // Ignored when stopped or when a newer stream number was posted.
            if (!running || seq != mlkitStreamSeq.toLong()) return
            // The client is created once and reused across probes until it is cleared.
            val client = mlkitClient ?: SpeechRecognizer2(RecognizerOptions(Locale.KOREA, zzhk.zzk(0)), zzaeb()).also { mlkitClient = it }
            diagnostic(SttDiagnosticEvent.PROBE_START, "stream" to seq)
            mlkitCheck.start(scope, { client.getModelStatus() },
                VoicePipeCallback(service, 1) as (MlkitStartupCheck.Outcome) -> Unit)
        }

        // ═══ shared dispatchers' targets ═══

        /** TimedValueSupplier kind 0. */
        @JvmStatic
        fun hasSilenceSince(time: Long, service: VoicePipeSttService): Boolean = service.lastActiveAt <= time

        /** TimedValueSupplier kind 1. */
        @JvmStatic
        fun hasActivitySince(time: Long, service: VoicePipeSttService): Boolean = service.lastActiveAt > time

        /** AudioBridgeCountSupplier default: the last verifications that named the owner. */
        @JvmStatic
        fun verifyOwnerSamples(service: VoicePipeSttService, count: Int): Any =
            (service.sampleCount - service.sampleOtherCount).coerceAtMost(count)

        /** RunnableDispatch kind 2: the verification thread's body. */
        @JvmStatic
        fun runVerificationRunnable(runnable: Runnable) {
            // Lowers the verification thread's priority before running its task.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }

        /** NamedThreadFactory kind 5. */
        @JvmStatic
        fun createVerificationThread(runnable: Runnable): Thread =
            Thread(RunnableDispatch(runnable, 2), "PipeSttVerify").apply { isDaemon = true }
    }
}
