/*
 * Runs a foreground Android service that reads 16 kHz mono 16-bit PCM from the microphone on a
 * background thread and decides, buffer by buffer, whether the user is speaking, adding up
 * speaking time and an estimated calorie figure. onStartCommand checks each intent against
 * AccountStorage before startRecording opens the AudioRecord, loads the Silero ONNX model and
 * starts recordingLoop. That loop passes each read through runSileroVad, or through an RMS and
 * zero-crossing fallback, into processVAD. processVAD updates the volatile companion fields, sends
 * events to onVadUpdate at most every 100 ms and refreshes the notification at most every 5 s.
 * stopRecording tears down the thread, recorder and ONNX session, and the loop also ends on its
 * own when the local date changes.
 */
package com.alvabex

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountOwner
import com.alvabex.collectioncontrol.AccountStorage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

class AudioRecordingService : Service(), AccountOwner {
    /**
     * Set in onCreate from AccountStorage.current; onStartCommand stops the service when its id is
     * null.
     */
    override lateinit var accountHandle: AccountHandle
        private set

    companion object {
        const val CHANNEL_ID = "alvabex_audio"
        const val NOTIFICATION_ID = 2001
        const val ACTION_START = "com.alvabex.ACTION_START"
        const val ACTION_STOP = "com.alvabex.ACTION_STOP"
        const val ACTION_RESTART = "com.alvabex.ACTION_RESTART"

        const val SAMPLE_RATE = 16000
        /**
         * Compared with calcRms output, which is a fraction of full scale, so 0.008 is about 262
         * on the raw 16-bit sample scale.
         */
        const val RMS_THRESHOLD = 0.008
        /**
         * Bounds for calcZcr output, the share of adjacent sample pairs that change sign.
         */
        const val ZCR_MIN = 0.04
        const val ZCR_MAX = 0.55
        const val SPEECH_ON_FRAMES = 3
        const val SILENCE_OFF_FRAMES = 10

        @Volatile var isRunning = false
        @Volatile var totalCalories = 0.0
        @Volatile var totalSpeakingSec = 0.0
        @Volatile var isSpeakingNow = false
        @Volatile var currentRms = 0.0

        /**
         * Called from the recording thread through sendEvent, only while AccountStorage reports
         * this account as current.
         */
        var onVadUpdate: ((Map<String, Any>) -> Unit)? = null
        /**
         * One-shot: stopRecording clears it before invoking it.
         */
        var onMicReleased: (() -> Unit)? = null

        /**
         * These wrappers reach the private instance methods, which only code inside this class can
         * do.
         */
        @JvmStatic fun startRecording(service: AudioRecordingService) = service.startRecording()
        @JvmStatic fun stopRecording(service: AudioRecordingService) = service.stopRecording()
    }

    private var audioRecord: AudioRecord? = null
    @Volatile private var isRecording = false
    private var recordingThread: Thread? = null
    private var weightKg = 60.0
    private var speechFrameCount = 0
    private var silenceFrameCount = 0
    private var isSpeaking = false
    /**
     * The loop compares the date at most every 10 s; currentDateStr is set by startRecording, so
     * it is the date the session began.
     */
    private var lastDateCheckTime = 0L
    private var currentDateStr = ""

    private var ortEnv: OrtEnvironment? = null
    private var ortSession: OrtSession? = null
    /**
     * Silero recurrent state, shaped [2][1][128], and the last 64 samples of the previous frame;
     * both carry over between runSileroVad calls.
     */
    private var sileroState = Array(2) { Array(1) { FloatArray(128) } }
    private var sileroContext = FloatArray(64)
    private var sileroReady = false
    private var sileroFrameCount = 0

    override fun onCreate() {
        super.onCreate()
        accountHandle = AccountStorage.current(this)
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A rejected intent stops the service only when nothing is recording, so a stray intent
        // does not end a live session.
        if (!AccountStorage.acceptsIntent(this, intent)) {
            if (!isRunning) stopSelf()
            return START_NOT_STICKY
        }
        if (accountHandle.id == null || !AccountStorage.isCurrent(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // ACTION_STOP skips the canStartCollection check, so a stop still goes through once
        // collection may no longer start.
        if (intent?.action != ACTION_STOP && !AccountStorage.canStartCollection(this)) {
            if (!isRunning) stopSelf()
            return START_NOT_STICKY
        }

        when (intent?.action) {
            ACTION_START -> {
                // Totals are taken from the extras rather than zeroed, so a caller can continue
                // the day's counts; weight defaults to 60 kg.
                weightKg = intent!!.getDoubleExtra("weight", 60.0)
                totalCalories = intent.getDoubleExtra("initialCalories", 0.0)
                totalSpeakingSec = intent.getDoubleExtra("initialSpeakingSec", 0.0)
                startForegroundNotification()
                startRecording()
            }
            ACTION_STOP -> {
                stopRecording()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_RESTART -> {
                // Totals are kept across a restart; stopRecording drops onMicReleased and closes
                // the ONNX session, and startRecording reloads the model.
                stopRecording()
                startForegroundNotification()
                startRecording()
            }
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRecording()
        isRunning = false
        super.onDestroy()
    }

    // ═══ Recording loop ═══
    private fun recordingLoop() {
        // 512 samples at 16000 Hz is 32 ms of audio per full read.
        val audioBuffer = ShortArray(512)

        while (isRecording) {
            // 자정 체크
            val now = System.currentTimeMillis()
            // lastDateCheckTime starts at 0, so the first pass always checks the date.
            if (now - lastDateCheckTime >= 10000) {
                lastDateCheckTime = now
                val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                // On a change of date, the totals are zeroed, a date_changed event goes out and
                // the loop exits; the block after the loop then releases the microphone.
                if (currentDateStr.isNotEmpty() && todayStr != currentDateStr) {
                    Log.i("AlvabexVAD", "날짜 변경 감지: $currentDateStr → $todayStr — 데이터 리셋 + 측정 중단(아침 수동 시작이 의도된 UX)")
                    totalCalories = 0.0
                    totalSpeakingSec = 0.0
                    currentDateStr = todayStr
                    sendEvent(mapOf("type" to "date_changed", "newDate" to todayStr, "stopped" to true))
                    // 날짜가 바뀌면 측정 루프를 끝낸다
                    isRecording = false
                    break
                }
            }

            // A null recorder gives 0, and the pass does nothing.
            val readCount = audioRecord?.read(audioBuffer, 0, audioBuffer.size) ?: 0
            if (readCount > 0) {
                val rms = calcRms(audioBuffer, readCount)
                val zcr = calcZcr(audioBuffer, readCount)
                // A full read gives 512 / 16000 = 0.032 s.
                val frameSec = readCount.toDouble() / SAMPLE_RATE

                // VAD: 조용하고 발화 중이 아니면 Silero 추론을 건너뛰고 -1을 넘긴다
                val sileroProb = if (rms < 0.003 && !isSpeaking) {
                    -1.0f  // 무음 판정 — processVAD가 이 값을 받으면 RMS/ZCR 경로로 직행
                } else {
                    val floatBuf = FloatArray(readCount)
                    // Scales 16-bit samples into [-1, 1) for the model.
                    for (i in 0 until readCount) floatBuf[i] = audioBuffer[i] / 32768f
                    // runSileroVad copies the last 64 samples into its context, so a read shorter
                    // than 64 makes that copy throw; its catch returns -1, and the RMS/ZCR path is
                    // used.
                    runSileroVad(floatBuf)
                }

                // 디버그: 500ms마다 Silero probability + RMS 로그
                val nowMs = System.currentTimeMillis()
                // lastDebugTime is declared below with the other throttle timestamps.
                if (nowMs - lastDebugTime >= 500) {
                lastDebugTime = nowMs
                Log.w("AlvabexVAD", String.format("prob=%.4f rms=%.4f spk=%b skip=%b", sileroProb, rms, isSpeaking, sileroProb < 0))
                }

                processVAD(rms, zcr, frameSec, sileroProb)
            }
        }
        // 자정 중단 시 마이크 정리 후 서비스 종료
        if (!isRecording && isRunning) {
            // stopRecording clears isRunning before it clears isRecording, so this block runs only
            // when the loop ended because the date changed.
            Log.i("AlvabexVAD", "자정 중단 후 서비스 정리")
            try { audioRecord?.stop() } catch (_: Exception) {}
            try { audioRecord?.release() } catch (_: Exception) {}
            audioRecord = null
            // stopForeground and stopSelf are posted to the main looper from this worker thread;
            // the onDestroy that follows calls stopRecording, which closes the ONNX session and
            // fires onMicReleased.
            Handler(Looper.getMainLooper()).post {
                isRunning = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    // ═══ VAD state machine ═══
    private var lastEventTime = 0L
    private var lastNotificationTime = 0L
    // 디버그 전용 — 500ms 로그 간격 유지.
    private var lastDebugTime = 0L

    private fun processVAD(rms: Double, zcr: Double, frameSec: Double, sileroProb: Float = -1f) {
        currentRms = rms

        // Silero 결과가 있으면 사용, 없으면 RMS+ZCR fallback
        val isSpeechFrame = if (sileroProb >= 0) {
            sileroProb > 0.25f
        } else {
            rms > RMS_THRESHOLD && zcr in ZCR_MIN..ZCR_MAX
        }
        // The counters move one step toward the other state instead of resetting. That takes 3 net
        // speech frames to turn on and 10 net silence frames to turn off. At 512 samples per frame
        // that is about 96 ms on and 320 ms off, so alternating frames never flip the state. A
        // change of state clears the opposing count, which a long run may have left high.
        if (isSpeechFrame) {
            speechFrameCount++
            silenceFrameCount = maxOf(0, silenceFrameCount - 1)
            if (speechFrameCount >= SPEECH_ON_FRAMES && !isSpeaking) {
                isSpeaking = true
                silenceFrameCount = 0
            }
        } else {
            silenceFrameCount++
            speechFrameCount = maxOf(0, speechFrameCount - 1)
            if (silenceFrameCount >= SILENCE_OFF_FRAMES && isSpeaking) {
                isSpeaking = false
                speechFrameCount = 0
            }
        }

        // Copies the state into the volatile field so other threads see it.
        isSpeakingNow = isSpeaking

        // 발성 시간 + 칼로리 누적
        if (isSpeaking) {
            totalSpeakingSec += frameSec
            // Example at 60 kg with rms 0.1: intensity 0.15 and MET 1.65, so 1.65 × 60 × 3.5 / 200
            // = 1.7325 per minute, 0.028875 per second, and about 0.000924 added for a 0.032 s
            // frame. The clamp keeps MET between 1.5 and 1.8.
            val intensity = (rms * 1.5).coerceIn(0.0, 0.3)
            val met = 1.5 + intensity
            totalCalories += met * weightKg * 3.5 / 200.0 / 60.0 * frameSec
        }

        // 100ms 간격 이벤트
        val now = System.currentTimeMillis()
        // Event and notification timing is checked only when a frame is processed; the 5 s
        // notification check sits inside the 100 ms event branch.
        if (now - lastEventTime >= 100) {
            lastEventTime = now
            sendEvent(mapOf(
                "type" to "vad_update",
                "rms" to rms,
                "zcr" to zcr,
                "sileroProb" to sileroProb.toDouble(),
                "isSpeaking" to isSpeaking,
                "totalCalories" to totalCalories,
                "totalSpeakingSec" to totalSpeakingSec
            ))

            // 알림 업데이트 (5초마다)
            if (now - lastNotificationTime >= 5000) {
                lastNotificationTime = now
                updateNotification(buildNotificationText())
            }
        }
    }

    // ═══ Silero VAD inference ═══
    private fun initSileroVad() {
        // On any failure sileroReady stays false, so runSileroVad returns -1 and every frame goes
        // through the RMS/ZCR path.
        try {
            ortEnv = OrtEnvironment.getEnvironment()
            val modelBytes = assets.open("silero_vad.onnx").use { it.readBytes() }
            ortSession = ortEnv!!.createSession(modelBytes)
            // Reset state
            sileroState = Array(2) { Array(1) { FloatArray(128) } }
            sileroContext = FloatArray(64)
            sileroReady = true
            Log.i("AlvabexVAD", "Silero VAD model loaded successfully")
        } catch (e: Exception) {
            Log.e("AlvabexVAD", "Failed to load Silero VAD, falling back to RMS+ZCR", e)
            sileroReady = false
        }
    }

    private fun runSileroVad(audioFrame: FloatArray): Float {
        // -1 tells processVAD to use the fallback.
        if (!sileroReady || ortSession == null) return -1f
        try {
            val env = ortEnv!!
            val session = ortSession!!

            // Build input: [context(64) + audioFrame]
            val combined = FloatArray(64 + audioFrame.size)
            System.arraycopy(sileroContext, 0, combined, 0, 64)
            System.arraycopy(audioFrame, 0, combined, 64, audioFrame.size)

            // Update context = last 64 samples of audioFrame
            System.arraycopy(audioFrame, audioFrame.size - 64, sileroContext, 0, 64)

            val inputTensor = OnnxTensor.createTensor(env, arrayOf(combined))
            val stateTensor = OnnxTensor.createTensor(env, sileroState)
            // The sample rate goes in as a scalar long tensor.
            val srTensor = OnnxTensor.createTensor(env, SAMPLE_RATE.toLong())

            val inputs = mapOf("input" to inputTensor, "state" to stateTensor, "sr" to srTensor)
            // The tensors are closed even when the run or reading its results throws.
            try {
                val results = session.run(inputs)

                // Output 0 = probability, output 1 = new state
                val probOutput = results.get(0)
                // Output 0 is read as [1][1]; its single value is the speech probability.
                val prob = (probOutput.value as Array<FloatArray>)[0][0]

                // Update state for next call
                val newState = results.get(1).value as Array<Array<FloatArray>>
                // Copies into the existing sileroState arrays element by element, so the next
                // call's state tensor is built from the updated values.
                for (i in newState.indices) {
                    for (j in newState[i].indices) {
                        newState[i][j].copyInto(sileroState[i][j])
                    }
                }

                if (sileroFrameCount < 3) Log.i("AlvabexVAD", "frame#${sileroFrameCount} prob=$prob")
                sileroFrameCount++
                results.close()

                return prob
            } finally {
                inputTensor.close()
                stateTensor.close()
                srTensor.close()
            }
        } catch (e: Exception) {
            Log.e("AlvabexVAD", "Silero inference error", e)
            return -1f
        }
    }

    /**
     * Root mean square divided by 32768; for example, a steady amplitude of 3277 gives about 0.1.
     * A count of 0 would give NaN, but the caller only passes counts above 0.
     */
    private fun calcRms(buffer: ShortArray, count: Int): Double {
        var sum = 0.0
        for (i in 0 until count) sum += buffer[i].toDouble() * buffer[i].toDouble()
        return sqrt(sum / count) / 32768.0
    }

    /**
     * Zero counts as non-positive in the sign test. Alternating +100 and -100 over 512 samples
     * gives 511 / 511 = 1.0, above ZCR_MAX, so the fallback rejects it as speech.
     */
    private fun calcZcr(buffer: ShortArray, count: Int): Double {
        if (count < 2) return 0.0
        var crossings = 0
        for (i in 1 until count) {
            if ((buffer[i] > 0) != (buffer[i - 1] > 0)) crossings++
        }
        return crossings.toDouble() / (count - 1)
    }

    // ═══ Audio record ═══
    private fun startRecording() {
        // The guard makes repeat calls no-ops while a loop is running.
        if (isRecording) return
        val bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2
            )
        } catch (_: SecurityException) {
            return
        }

        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord?.release()
            audioRecord = null
            return
        }
        audioRecord?.startRecording()
        // Set before the thread starts so the loop condition holds on its first check.
        isRecording = true
        isRunning = true
        // 측정 시작 날짜 기록
        currentDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        speechFrameCount = 0
        silenceFrameCount = 0
        isSpeaking = false

        // Silero VAD 모델 로드
        initSileroVad()

        recordingThread = Thread({ recordingLoop() }, "AudioRecordThread")
        recordingThread?.start()
    }

    private fun stopRecording() {
        // isRunning is cleared before isRecording and the join, which keeps the loop's midnight
        // cleanup from releasing audioRecord a second time or stopping a restarted session.
        isRunning = false
        isRecording = false
        // Waits up to 1 s for the loop to leave its blocking read before the recorder is stopped
        // and released below.
        recordingThread?.join(1000)
        recordingThread = null
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (_: Exception) { }
        audioRecord = null
        // Silero VAD 리소스 해제
        try {
            // Both the session and the environment are closed; initSileroVad obtains them again on
            // the next start.
            ortSession?.close()
            ortEnv?.close()
        } catch (_: Exception) { }
        ortSession = null
        ortEnv = null
        sileroReady = false
        // 마이크 해제 콜백 — 현재 계정일 때만 한 번 호출
        try {
            // The callback is cleared even when the account is not current, so in that case it is
            // dropped without being called.
            val capturedCb = AudioRecordingService.onMicReleased
            AudioRecordingService.onMicReleased = null
            if (AccountStorage.isCurrent(this)) {
                capturedCb?.invoke()
            }
        } catch (_: Exception) { }
    }

    // ═══ Notification ═══
    private fun timeBasedMessage(): String {
        // 5–11 and 12–17 each have a message; hours 18 through 4 fall to the last one.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when (hour) {
            in 5..11 -> "새로운 하루가 시작됐어요"
            in 12..17 -> "오후도 힘냅시다"
            else -> "저녁 공기 냄새가 나요"
        }
    }

    /**
     * 3725 s shows hours and minutes (1 and 2) with seconds dropped, 125 s shows 2 minutes 5
     * seconds, and calories are truncated to whole kcal.
     */
    private fun buildNotificationText(): String {
        val s = totalSpeakingSec
        val h = (s / 3600).toInt()
        val m = ((s % 3600) / 60).toInt()
        val sec = (s % 60).toInt()
        val timeStr = when {
            h > 0 -> "${h}시간 ${m}분"
            m > 0 -> "${m}분 ${sec}초"
            else -> "${sec}초"
        }
        return "${timeBasedMessage()} · 발화 $timeStr · ${totalCalories.toInt()} kcal"
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "발화 측정",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "립보기가 발화량을 측정 중입니다"
            setShowBadge(false)
        }
        // Creating a channel with an existing id does not duplicate it, so this runs on every
        // onCreate.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Tagged through AccountStorage so the restart intent is matched against the account check
        // that opens onStartCommand.
        val restartIntent = AccountStorage.tagIntent(
            this,
            Intent(this, AudioRecordingService::class.java).apply {
                action = ACTION_RESTART
            }
        )
        // FLAG_UPDATE_CURRENT replaces the pending intent under request code 101 each time the
        // notification is rebuilt.
        val restartPending = PendingIntent.getService(
            this, 101, restartIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("립보기 — 칼로리 측정 중")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "다시 측정", restartPending)
            .build()
    }

    private fun startForegroundNotification() {
        startForeground(NOTIFICATION_ID, buildNotification(buildNotificationText()))
    }

    private fun updateNotification(text: String) {
        // Reuses NOTIFICATION_ID, so this replaces the foreground notification instead of adding
        // another.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun sendEvent(data: Map<String, Any>) {
        // Runs on the recording thread; exceptions thrown by the callback are swallowed so the
        // loop continues.
        try {
            if (AccountStorage.isCurrent(this)) {
                onVadUpdate?.invoke(data)
            }
        } catch (_: Exception) { }
    }
}
