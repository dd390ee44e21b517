/*
 * Runs a developer test console in which the "cmd" extra of the launching intent picks one action.
 * The actions are: switch a developer gate, send commands to VoicePipeSttService, maintain
 * KEEP/QUARANTINE files, run a pipe-writer saturation self-test, or run a live loop that records
 * 16 kHz mono 16-bit PCM and streams it through a pipe into a SpeechRecognizer. All commands
 * except devauth and devoff are refused while the dev_tools_enabled preference is false. In the
 * live loop one capture thread writes into whatever write end currentOut holds, and each
 * recognizer session gets a fresh pipe. A session is replaced after a result, an error or a
 * watchdog timeout. The log helper writes to logcat and posts a task to the main handler, so any
 * thread may call it.
 */
package com.alvabex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom

class PipeSttTestActivity : Activity() {
    /**
     * Logcat tag for every log line and for the session exception report.
     */
    private val TAG = "PipeSttPoC"
    /**
     * Sample rate in Hz, shared by the AudioRecord and the AUDIO_SOURCE_SAMPLING_RATE extra, so
     * the recognizer reads the pipe at the rate the capture thread writes it.
     */
    private val SR = 16000
    /**
     * The watchdog forces a restart once no recognizer callback has refreshed lastActivity for
     * longer than this. Because it checks every 2 s, a stall is caught between 12 and about 14 s
     * after the last callback.
     */
    private val WATCHDOG_MS = 12000L

    private lateinit var tv: TextView
    private lateinit var tvNow: TextView
    /**
     * Main-looper handler; log lines, the watchdog loop and delayed restarts are all posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    private var audioRecord: AudioRecord? = null
    /**
     * Set by begin and cleared in onDestroy; it ends the capture loop, the watchdog and further
     * restarts. It is volatile because the capture thread reads it.
     */
    @Volatile private var running = false
    private var recognizer: SpeechRecognizer? = null

    /**
     * Write end of the current session's pipe. startSession swaps it on the main thread while the
     * capture thread writes to it, hence volatile; it stays null until the first session.
     */
    @Volatile private var currentOut: FileOutputStream? = null
    /**
     * Read end given to the current recognizer, kept so it can be closed when the next session
     * replaces it.
     */
    private var currentIn: ParcelFileDescriptor? = null
    /**
     * elapsedRealtime of the last recognizer callback; the watchdog measures silence from it.
     */
    @Volatile private var lastActivity = 0L
    /**
     * Lets restart schedule only one new session when several triggers (result and error, or
     * watchdog) arrive within the 300 ms delay; restart never clears it itself.
     */
    @Volatile private var restarting = false
    /**
     * Total captured PCM bytes, two per sample; only the capture thread adds to it.
     */
    @Volatile private var pcmBytes = 0L
    /**
     * Latest non-blank partial text, used as the result when onResults brings none; reset for each
     * session.
     */
    @Volatile private var lastPartial = ""
    /**
     * Integer multiplier applied to every captured sample before clipping; adjustGain changes it.
     */
    @Volatile private var gain = 1
    /**
     * Counts startSession calls; the number is shown in the "ready" log line.
     */
    private var session = 0
    /**
     * Counts final results shown in the live loop.
     */
    private var results = 0

    // command passed in the "cmd" extra
    private var serviceCmd: String? = null

    /**
     * Builds the UI and then dispatches on the cmd extra. devauth and devoff come before the gate
     * because they change it. State-only commands return without touching the microphone, and only
     * "service" or an unmatched or absent cmd reaches the RECORD_AUDIO check.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val ll = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true }
        tvNow = TextView(this).apply { textSize = 17f; setPadding(24, 56, 24, 16)
            setTextColor(0xFF1565C0.toInt()); text = "준비 중…" }
        val sv = ScrollView(this)
        tv = TextView(this).apply { textSize = 13f; setPadding(24, 8, 24, 24); setTextIsSelectable(true) }
        // Params (-1, 0, 1f) make the scroll view match the width and fill all height left under
        // the now-line.
        sv.addView(tv); ll.addView(tvNow); ll.addView(sv, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(ll)
        serviceCmd = intent?.getStringExtra("cmd")

        if (serviceCmd == "devauth") {
            val code = intent?.getStringExtra("code")
            // devCode creates and stores a code on first use; when the codes differ, the stored
            // code is logged to the screen and logcat.
            if (code == devCode()) {
                devPrefs().edit().putBoolean("dev_tools_enabled", true).apply()
                log("=== dev tools 활성화됨 ===")
            } else {
                log("=== devauth 실패 — 화면/logcat의 코드 확인 ===\nDEV CODE: ${devCode()}")
            }
            return
        }
        if (serviceCmd == "devoff") {
            devPrefs().edit().putBoolean("dev_tools_enabled", false).apply()
            log("=== dev tools 비활성화됨 ===")
            return
        }

        // Every command below this line needs the gate open.
        if (!devEnabled()) { showDevGate(); return }

        if (serviceCmd == "stop") {
            startService(Intent(this, VoicePipeSttService::class.java)
                .apply { action = "pipe_stt_stop" })
            log("=== VoicePipeSttService 중지 요청 보냄 ===")
            return
        }
        if (serviceCmd == "label") {
            val label = intent?.getStringExtra("label") ?: "UNKNOWN"
            VoicePipeSttService.currentSourceLabel = label
            log("=== sourceLabel = $label ===")
            return
        }
        if (serviceCmd == "ftreset") {
            VoicePipeSttService.resetFieldTest(this)
            log("=== 필드테스트 초기화: serviceRestartCount=0, sessions.csv 삭제 ===")
            return
        }
        // KEEP/QUARANTINE 분기 토글
        if (serviceCmd == "quarantine") {
            // Any value other than "on", a missing extra included, switches the split off.
            val enable = intent?.getStringExtra("value") == "on"
            VoicePipeSttService.setQuarantineEnabled(this, enable)
            log("=== KEEP/QUARANTINE 분기 = ${if (enable) "ON" else "OFF"} (다음 측정 시작부터 적용) ===")
            log("격리=분석 미사용·보관·재평가 가능. 리포트/보드는 KEEP만.")
            return
        }
        // maintenanceCmd returns true for exportday and trimkeep even when trimkeep aborts, so
        // neither falls through to the live test.
        if (maintenanceCmd(serviceCmd, intent)) return
        if (serviceCmd == "sat") {
            runSaturationTest()
            return
        }
        // From here cmd is either "service" or something unmatched (including null), and both
        // paths need the microphone permission.
        log(if (serviceCmd == "service") "=== VoicePipeSttService 기동 게이트 ===" else "=== EXTRA_AUDIO_SOURCE 라이브 연속 PoC ===")
        log("기기 ${Build.MODEL} · API ${Build.VERSION.SDK_INT}")
        if (serviceCmd != "service") {
            log("자체 AudioRecord로 마이크 잡고 → 파이프로 Google STT에 실시간 전달")
            log("계속 말해보세요 (브랜드명도): 오늘 샤넬 루이비똥 스타벅스 갔어\n")
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The flow resumes in onRequestPermissionsResult, which reads serviceCmd to choose
            // between startPipeService and begin.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1); return
        }
        if (serviceCmd == "service") { startPipeService(); return }; begin()
    }

    // 파일 정비 명령(exportday, trimkeep). 처리했으면 true
    private fun maintenanceCmd(cmd: String?, intent: Intent?): Boolean {
        // exportday: 해당 날짜의 KEEP/QUARANTINE 파일을 spk_export로 복사. args: date
        if (cmd == "exportday") {
            val date = intent?.getStringExtra("date") ?: ""
            // The export folder under AccountStorage.externalDir is created when missing.
            val outDir = File(AccountStorage.externalDir(this), "spk_export").apply { if (!exists()) mkdirs() }
            // n counts copied files, 0 to 2; a missing source is skipped silently, and existing
            // copies in spk_export are overwritten.
            var n = 0
            val k = VoiceTextStore.keepFile(this, date)
            if (k.exists()) { k.copyTo(File(outDir, "keep_$date.txt"), overwrite = true); n++ }
            val q = VoicePipeSttService.quarantineFile(this, date)
            if (q.exists()) { q.copyTo(File(outDir, "quarantine_$date.jsonl"), overwrite = true); n++ }
            log("=== exportday $date → ${outDir.absolutePath} (${n}개 파일) ===")
            return true
        }
        // trimkeep: KEEP 파일 앞쪽 줄을 길이 검증 후 삭제(.bak 백업). args: date, lens (CSV)
        if (cmd == "trimkeep") {
            val date = intent?.getStringExtra("date") ?: ""
            val lensArg = intent?.getStringExtra("lens") ?: ""
            // Entries that are not integers are dropped, so "12, x,30" gives [12, 30]. A list left
            // empty aborts below.
            val lens = lensArg.split(",").mapNotNull { it.trim().toIntOrNull() }
            val f = VoiceTextStore.keepFile(this, date)
            when {
                !f.exists() -> log("=== trimkeep 중단: 파일없음/시퀀스없음 ===")
                lens.isEmpty() -> log("=== trimkeep 중단: 파일없음/시퀀스없음 ===")
                else -> {
                    val lines = f.readLines()
                    // Aborts when the file has fewer lines than lengths to check, before anything
                    // is written.
                    if (lines.size < lens.size) {
                        log("=== trimkeep 중단: 줄수 부족(${lines.size}<${lens.size}) ===")
                    } else {
                        // Each of the first lens.size lines must have exactly the given length.
                        // For example, lens [5,3] against lines "hello", "abc", "rest" passes and
                        // leaves only "rest"; a single mismatch aborts and writes nothing.
                        val mismatches = lines.take(lens.size).mapIndexedNotNull { idx, line ->
                            if (line.length != lens[idx]) "idx$idx:${line.length}≠${lens[idx]}" else null }
                        if (mismatches.isNotEmpty()) {
                            log("=== trimkeep 중단: 길이 불일치 ${mismatches.joinToString()} ===")
                        } else {
                            // The whole original content goes to the .bak file before the KEEP
                            // file is shortened, replacing any earlier backup of the same name.
                            File(f.parentFile, "$date.txt.bak").writeText(lines.joinToString("\n") + "\n")
                            val rest = lines.drop(lens.size)
                            // An empty remainder leaves an empty file instead of a lone newline.
                            f.writeText(if (rest.isEmpty()) "" else rest.joinToString("\n") + "\n")
                            log("=== trimkeep 완료: ${lens.size}줄 삭제, 잔여 ${rest.size}줄 (백업 .bak) ===")
                        }
                    }
                }
            }
            // Reports the command as handled whether or not the trim happened.
            return true
        }
        // Any other command, null included, is left to the caller.
        return false
    }

    /**
     * All gate state lives in the "pipe_field_test" preferences obtained through AccountStorage.
     */
    private fun devPrefs(): SharedPreferences = AccountStorage.preferences(this, "pipe_field_test")
    private fun devEnabled(): Boolean = devPrefs().getBoolean("dev_tools_enabled", false)
    /**
     * Returns the stored code. Only when none is stored does it build 6 characters, each picked by
     * SecureRandom from the 32-character string, and save them. apply() writes asynchronously, but
     * later reads in this process already see the new value.
     */
    private fun devCode(): String = devPrefs().getString("dev_code", null) ?: run {
        val code = (0 until 6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[SecureRandom().nextInt(32)] }.joinToString("")
        devPrefs().edit().putString("dev_code", code).apply(); code
    }
    /**
     * Logs how to unlock the tools and the current code, creating that code if none is stored yet.
     */
    private fun showDevGate() {
        log("=== 개발자 도구 잠김 ===")
        log("이 화면은 립보기 개발 검증용입니다. 일반 사용에는 필요하지 않습니다.")
        log("활성화: adb shell am start -n com.alvabex/.PipeSttTestActivity --es cmd devauth --es code <아래 코드>")
        log("DEV CODE: ${devCode()}")
    }
    /**
     * Refused while VoicePipeSttService reports it is running. saturationTest sleeps for several
     * seconds in total, so it must not run on the main thread.
     */
    private fun runSaturationTest() {
        if (VoicePipeSttService.isRunning()) {
            log("❌ 파이프 서비스 중지 후 실행하세요 (cmd stop)")
            return
        }
        Thread(PipeSttTestTask(0, this)).apply { isDaemon = true; name = "SatTest" }.start()
    }

    /**
     * Tests PipeSttWriter on real pipes, and every check logs one pass or fail line and counts
     * failures in fail. Phase (a) uses a pipe nobody reads, phase (b) uses a second pipe, and
     * phase (c) runs ten short create-and-cancel cycles while counting open descriptors.
     */
    private fun saturationTest() {
            log("=== pipe writer saturation 테스트 ===")
            var fail = 0
            fun check(name: String, ok: Boolean, detail: String = "") {
                log("  ${if (ok) "✅" else "❌"} $name${if (detail.isNotEmpty()) " — $detail" else ""}")
                if (!ok) fail++
            }
            // Makes 600 offers 5 ms apart, about 3 s in all; each 3200-byte chunk equals 100 ms of
            // 16 kHz 16-bit mono audio.
            fun offerChunks(w: PipeSttWriter, chunk: ByteArray) = repeat(600) { // 3s
                w.offerDropOldest(chunk); SystemClock.sleep(5)
            }

            // (a) 포화 중 writer 무블록: dead pipe + 3s offer, 진행 타임스탬프 증가 확인
            fdCount()
            // Snapshot taken so the concurrency check fails only if this test raised the maximum
            // above its earlier value or above 1.
            val baseMaxWriters = PipeSttWriter.maxConcurrentWriters
            // pfds0[0] is never read, so the pipe fills and the writer can no longer write.
            val pfds0 = ParcelFileDescriptor.createPipe()
            val wA = PipeSttWriter(9001L, pfds0[1], 50)
            wA.start()
            val chunk = ByteArray(3200) { (it % 251).toByte() }
            val tA = Thread { offerChunks(wA, chunk) }.apply { isDaemon = true; start() }
            // After 1.5 s of offers the pipe is full; lastLoopAt must still move during the next
            // 0.7 s for the writer to count as not blocked.
            SystemClock.sleep(1500)
            val ts0 = wA.lastLoopAt
            SystemClock.sleep(700)
            check("포화 중 writer 무블록(심장박동 진행)", wA.lastLoopAt > ts0, "Δ=${wA.lastLoopAt - ts0}ms status=${wA.status}")
            check("BACKPRESSURED + EAGAIN 기록", wA.status == PipeSttWriter.Status.BACKPRESSURED && wA.consecutiveEagainMax > 0,
                "status=${wA.status} eagainMax=${wA.consecutiveEagainMax}")
            // At least one byte, and no more than the 131072 bytes this check takes as the pipe's
            // capacity.
            check("파이프 용량 내에서만 write(포화 정지)", wA.bytesWritten in 1..131_072, "written=${wA.bytesWritten}B")
            // The offering thread needs about 3 s, so the test waits up to 4 s for it before
            // cancelling.
            tA.join(4000)
            wA.cancel()
            val tStop = SystemClock.elapsedRealtime()
            // Polls every 50 ms for up to 2 s.
            while (!wA.isFinished && SystemClock.elapsedRealtime() - tStop < 2000) SystemClock.sleep(50)
            check("cancel 후 2s 내 종료", wA.isFinished, "${SystemClock.elapsedRealtime() - tStop}ms status=${wA.status}")
            // The read end is closed only after the writer has finished or timed out; close errors
            // are ignored.
            try { pfds0[0].close() } catch (_: Exception) {}
            check("liveWriters==0", PipeSttWriter.liveWriters.get() == 0, "live=${PipeSttWriter.liveWriters.get()}")
            check("테스트 중 동시 writer ≤1", PipeSttWriter.maxConcurrentWriters <= maxOf(baseMaxWriters, 1), "max=${PipeSttWriter.maxConcurrentWriters}")

            // (b) 새 세대 write 재개
            val pfds1 = ParcelFileDescriptor.createPipe()
            // Runs CleanupTask over pfds1 on a daemon thread that is started before the second
            // writer.
            val reader2 = Thread(CleanupTask(pfds1, 2)).apply { isDaemon = true; start() }
            val wB = PipeSttWriter(9002L, pfds1[1], 50)
            wB.start()
            repeat(100) { wB.offerDropOldest(chunk); SystemClock.sleep(3) }
            SystemClock.sleep(600)
            // 100 offers try 320000 bytes. At least 64000 written, the size of 20 chunks, counts
            // as resumed writing, since older chunks may be dropped.
            check("새 generation write 재개", wB.bytesWritten >= 64_000, "written=${wB.bytesWritten}B") // 100*3200=320k 시도 → 64k 이상이면 재개
            wB.cancel()
            val tS2 = SystemClock.elapsedRealtime()
            while (!wB.isFinished && SystemClock.elapsedRealtime() - tS2 < 2000) SystemClock.sleep(50)
            check("gen2 cancel 후 종료", wB.isFinished, "status=${wB.status}")
            // Waits up to 1.5 s for the CleanupTask thread once the writer has been cancelled,
            // then pauses before the descriptor baseline.
            reader2.join(1500)
            SystemClock.sleep(500)

            // (c) 사이클 누적 없음: FD 누수 없음, 2s 내 전부 종료
            val fd0 = fdCount()
            // In each cycle: a new pipe, 30 offers (96000 bytes) with no reader, cancel, and a
            // wait of up to 2 s. A writer still unfinished raises fail directly, outside check.
            repeat(10) { i ->
                val pfdsC = ParcelFileDescriptor.createPipe()
                val w = PipeSttWriter(9100L + i, pfdsC[1], 50); w.start()
                repeat(30) { w.offerDropOldest(chunk) }
                SystemClock.sleep(120)
                w.cancel()
                val ts = SystemClock.elapsedRealtime()
                while (!w.isFinished && SystemClock.elapsedRealtime() - ts < 2000) SystemClock.sleep(30)
                if (!w.isFinished) fail++
                try { pfdsC[0].close() } catch (_: Exception) {}
            }
            SystemClock.sleep(300) // 정리 여유
            val fd1 = fdCount()
            // Allows growth of fewer than 8 descriptors over ten cycles that each open two; for
            // example, a baseline of 100 passes with 107 after.
            check("FD 누수 없음(10사이클 추세)", fd1 - fd0 < 8, "base=$fd0 after10cycles=$fd1 Δ=${fd1 - fd0}")
            check("10사이클 전부 2s 내 종료 + liveWriters==0", PipeSttWriter.liveWriters.get() == 0,
                "live=${PipeSttWriter.liveWriters.get()}")
            log(if (fail == 0) "=== ✅ SAT PASS (전 항목) ===" else "=== ❌ SAT FAIL (${fail}항목) ===")
    }

    /**
     * Forwards engine (default "default"), src (default "mic") and the vamp value only if
     * positive. A service started with startForegroundService has to enter the foreground soon,
     * which is up to VoicePipeSttService.
     */
    private fun startPipeService() {
        startForegroundService(Intent(this, VoicePipeSttService::class.java).apply {
            action = "pipe_stt_start"
            putExtra("engine", intent?.getStringExtra("engine") ?: "default")
            putExtra("src", intent?.getStringExtra("src") ?: "mic")
            // vamp: 양수일 때만 전달
            intent?.getIntExtra("vamp", -1)?.takeIf { it > 0 }?.let { putExtra("vamp", it) }
        })
        log("✅ VoicePipeSttService 시작 (engine=${intent?.getStringExtra("engine") ?: "default"})")
        log("화면 꺼도 됩니다. 로그: adb logcat -s PipeSttSvc")
        log("중지: adb shell am start -n com.alvabex/.PipeSttTestActivity --es cmd stop")
    }

    /**
     * The logcat line is written at once on the calling thread; the on-screen copy is posted to
     * the main handler, so capture and test threads may call this.
     */
    private fun log(s: String) { Log.i(TAG, s); main.post(PipeSttTestStringTask(this, s, 0)) }
    /**
     * Counts entries in /proc/self/fd, this process's open descriptors, or gives -1 when the
     * listing fails.
     */
    private fun fdCount(): Int = File("/proc/self/fd").list()?.size ?: -1

    /**
     * Opens the microphone with a buffer four times the minimum, then starts the capture thread,
     * the watchdog and the first session, in that order.
     */
    private fun begin() {
        val minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        try { audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SR,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4) }
        catch (e: SecurityException) { log("❌ 권한 예외"); return }
        // Also stops here when construction failed without an exception.
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) { log("❌ AudioRecord init 실패"); return }
        audioRecord?.startRecording(); running = true
        log("🎤 AudioRecord 시작 (마이크 우리가 점유, PCM 확보 중)\n")
        // A positive vamp extra posts DelayedActionTask with that value to the main handler.
        intent?.getIntExtra("vamp", -1)?.takeIf { it > 0 }?.let { main.post(DelayedActionTask(it, this)) }

        // 연속 캡처 → 오디오 싱크
        Thread { val buf = ShortArray(minBuf); val bb = ByteArray(minBuf * 2)
            // buf holds minBuf samples and bb holds minBuf*2 bytes, exactly one full read
            // converted to bytes.
            while (running) { val n = audioRecord?.read(buf, 0, buf.size) ?: 0
                if (n > 0) { pcmBytes += n * 2L
                    // Scales by gain, clamps to the 16-bit range and stores the result
                    // little-endian; for example, 20000 with gain 2 gives 40000, clipped to 32767
                    // and stored as FF 7F.
                    for (i in 0 until n) { val v = (buf[i] * gain).coerceIn(-32768, 32767); bb[i*2] = (v and 0xFF).toByte(); bb[i*2+1] = ((v shr 8) and 0xFF).toByte() }
                    // Writes to whichever pipe is current at that moment. Exceptions, for example
                    // while a pipe is swapped or closed, are swallowed, so that buffer is lost and
                    // the loop goes on.
                    try { currentOut?.write(bb, 0, n * 2) } catch (_: Exception) {} } }
        }.apply { isDaemon = true }.start()

        // 진단 + 워치독
        main.post(object : Runnable { var last = 0L; override fun run() {
            // The loop ends for good once running is false.
            if (!running) return
            // d is the byte count since the last tick. Over 2 s at 16 kHz mono 16-bit it should be
            // near 64000, logged as 62KB.
            val d = pcmBytes - last; last = pcmBytes
            log("· [진단] PCM +${d / 1024}KB/2s (누적 ${pcmBytes / 1024}KB)")
            // A restart that is already pending is not scheduled twice, because restart checks
            // restarting.
            if (SystemClock.elapsedRealtime() - lastActivity > WATCHDOG_MS) {
                log("🐶 ${WATCHDOG_MS}ms 무응답 → 강제 재시작"); restart() }
            // Runs again every 2 s.
            main.postDelayed(this, 2000) } })
        startSession()
    }

    /**
     * Order matters. A new pipe is made and currentOut switched to it, so capture feeds the new
     * session. The old recognizer is destroyed before its read end is closed. The new recognizer
     * then gets the new read end. Any exception is logged and leaves no listening session until
     * the watchdog restarts.
     */
    private fun startSession() {
        // Resetting lastActivity gives each new session a full watchdog period.
        session++; lastActivity = SystemClock.elapsedRealtime()
        try {
            val pfds = ParcelFileDescriptor.createPipe()
            val readEnd = pfds[0]; val writeEnd = pfds[1]
            try { currentOut?.close() } catch (_: Exception) {}
            // lastPartial is cleared so an empty result cannot reuse text from the previous
            // session.
            currentOut = FileOutputStream(writeEnd.fileDescriptor); lastPartial = ""

            try { recognizer?.destroy() } catch (_: Exception) {}
            // The previous session's read end is closed once its recognizer is gone.
            try { currentIn?.close() } catch (_: Exception) {}; currentIn = readEnd
            recognizer = SpeechRecognizer.createSpeechRecognizer(this)
            recognizer?.setRecognitionListener(object : RecognitionListener {
                override fun onBeginningOfSpeech() { lastActivity = SystemClock.elapsedRealtime(); log("· 음성 시작") }
                override fun onPartialResults(b: Bundle?) {
                    val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    if (!t.isNullOrBlank()) { lastPartial = t; lastActivity = SystemClock.elapsedRealtime(); log("… $t") } }
                override fun onResults(b: Bundle?) {
                    lastActivity = SystemClock.elapsedRealtime()
                    // Falls back to the last partial text when the final list is missing or its
                    // first entry is blank.
                    val r = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().takeIf { !it.isNullOrBlank() } ?: lastPartial
                    // Each final result ends the session and schedules the next one.
                    results++; log("✅ [$results] $r   (PCM ${pcmBytes / 1024}KB)\n"); restart() }
                // Every error also restarts; errName turns the code into a label.
                override fun onError(e: Int) { log("⚠️ ${errName(e)}"); restart() }
                override fun onEndOfSpeech() { lastActivity = SystemClock.elapsedRealtime(); log("· 음성 끝") }
                override fun onReadyForSpeech(p: Bundle?) { lastActivity = SystemClock.elapsedRealtime(); log("▶ 준비 (세션 $session)") }
                override fun onBufferReceived(p0: ByteArray?) {}
                override fun onRmsChanged(p0: Float) {}
                override fun onEvent(p0: Int, p1: Bundle?) {}
            })
            val recognizeIntent = Intent(RecognizeSpeech_INTENT).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // The read end is the audio input, and the channel count, encoding and rate below
                // must match what the capture thread writes.
                putExtra("android.speech.extra.AUDIO_SOURCE", readEnd)
                putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
                putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT)
                putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", SR)
            }
            recognizer?.startListening(recognizeIntent)
        } catch (e: Exception) { log("❌ 세션 예외: $e"); Log.e(TAG, "session", e) }
    }

    /**
     * Although declared after startSession, it is initialized during construction, so it is set
     * before any session starts.
     */
    private val RecognizeSpeech_INTENT = "android.speech.action.RECOGNIZE_SPEECH"

    /**
     * Does nothing after onDestroy or while a restart is pending. Otherwise it posts
     * PipeSttTestTask with code 1 after 300 ms, and restarting stays set until startListening
     * clears it.
     */
    private fun restart() {
        if (!running || restarting) return
        restarting = true
        main.postDelayed(PipeSttTestTask(1, this), 300)
    }

    /**
     * Labels SpeechRecognizer error codes 1 to 3 and 5 to 9; any other code, such as 4, is shown
     * as a bare number.
     */
    private fun errName(e: Int) = when (e) {
        1 -> "NET_TIMEOUT(1)"; 2 -> "NETWORK(2)"; 3 -> "AUDIO(3)"; 5 -> "CLIENT(5)"
        6 -> "SPEECH_TIMEOUT(6)"; 7 -> "NO_MATCH(7)"; 8 -> "BUSY(8)"; 9 -> "PERM(9)"
        else -> e.toString() }

    override fun onRequestPermissionsResult(c: Int, p: Array<String>, r: IntArray) {
        super.onRequestPermissionsResult(c, p, r)
        // Only the first result is checked, since only one permission is requested.
        if (r.firstOrNull() != PackageManager.PERMISSION_GRANTED) { log("권한 거부"); return }
        if (serviceCmd == "service") startPipeService() else begin()
    }

    /**
     * Handles commands for an instance already open. setIntent makes later reads of intent, such
     * as the extras in startPipeService, see the new extras. Unlike onCreate, "sat" and unmatched
     * commands are ignored here, and the live loop is never started.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent); setIntent(newIntent)
        val cmd = newIntent.getStringExtra("cmd")
        if (cmd == "devauth") {
            if (newIntent.getStringExtra("code") == devCode()) {
                devPrefs().edit().putBoolean("dev_tools_enabled", true).apply()
                log("=== dev tools 활성화됨 ===")
            } else log("=== devauth 실패 ===\nDEV CODE: ${devCode()}")
            return
        }
        if (cmd == "devoff") {
            devPrefs().edit().putBoolean("dev_tools_enabled", false).apply()
            log("=== dev tools 비활성화됨 ===")
            return
        }
        if (!devEnabled()) { showDevGate(); return }
        if (maintenanceCmd(cmd, newIntent)) return
        when (cmd) {
            "stop" -> { startService(Intent(this, VoicePipeSttService::class.java)
                .apply { action = "pipe_stt_stop" })
                log("=== VoicePipeSttService 중지 요청 보냄 (onNewIntent) ===") }
            "label" -> { val label = newIntent.getStringExtra("label") ?: "UNKNOWN"
                VoicePipeSttService.currentSourceLabel = label
                log("=== sourceLabel = $label ===") }
            "ftreset" -> { VoicePipeSttService.resetFieldTest(this); log("=== 필드테스트 초기화 ===") }
            "quarantine" -> { val en = newIntent.getStringExtra("value") == "on"
                VoicePipeSttService.setQuarantineEnabled(this, en)
                log("=== KEEP/QUARANTINE 분기 = ${if (en) "ON" else "OFF"} (다음 측정부터) ===") }
            "service" -> { serviceCmd = "service"; // promote to service-start job
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startPipeService()
                else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1) }
        }
    }

    /**
     * Live hooks are installed only in service mode. Both post their UI work to the main handler,
     * so the service may call them from any thread.
     */
    override fun onResume() { super.onResume()
        if (serviceCmd == "service") {
            VoicePipeSttService.onLiveText = { t, final -> handlePartial(this, t, final) }
            VoicePipeSttService.onLiveStatus = { s -> showNowText(this, s) }
            if (VoicePipeSttService.isRunning()) tvNow.text = "🚪 대기 중 — 말해보세요"
        }
    }
    /**
     * Clears both hooks so the service stops calling into a paused activity; onResume puts them
     * back.
     */
    override fun onPause() { super.onPause()
        VoicePipeSttService.onLiveText = null; VoicePipeSttService.onLiveStatus = null }

    /**
     * running is cleared first so the capture loop, the watchdog and pending restarts stop; then
     * the pipe, the microphone and the recognizer are released.
     */
    override fun onDestroy() { super.onDestroy(); running = false
        try { currentOut?.close() } catch (_: Exception) {}
        try { audioRecord?.stop(); audioRecord?.release() } catch (_: Exception) {}
        try { recognizer?.destroy() } catch (_: Exception) {} }

    companion object {
        /** The saturation self-test body, run on its own thread. */
        @JvmStatic
        fun runSaturationTest(activity: PipeSttTestActivity) = activity.saturationTest()

        /** Starts the next recognizer session unless capture stopped meanwhile. */
        @JvmStatic
        fun startListening(activity: PipeSttTestActivity) = with(activity) { restarting = false; if (running) startSession() }

        /**
         * Touches the view directly, so it must be called on the main thread.
         */
        @JvmStatic
        fun appendLog(activity: PipeSttTestActivity, text: String) = activity.tv.append(text + "\n")

        /**
         * Sets the now-line directly, so it must be called on the main thread.
         */
        @JvmStatic
        fun setNowText(activity: PipeSttTestActivity, text: String) { activity.tvNow.text = text }

        /**
         * Posts a PipeSttTestStringTask with code 1 to the main handler, so callers on any thread
         * may use it.
         */
        @JvmStatic
        fun showNowText(activity: PipeSttTestActivity, text: String) = activity.main.post(PipeSttTestStringTask(activity, text, 1))

        /** A final line goes to the log, a partial one to the now-line. */
        @JvmStatic
        fun handlePartial(activity: PipeSttTestActivity, t: String, final: Boolean): Any = with(activity) { main.post {
            // A final text is appended and the now-line goes back to the listening prompt; a
            // partial text only replaces the now-line.
            if (final) { tv.append("✅ $t\n"); tvNow.text = "🎤 듣는 중…" } else tvNow.text = "… $t" } }

        /** Reads the read end (index 0) of a pipe until it ends, then closes it. */
        @JvmStatic
        fun drainPipe(pipe: Array<ParcelFileDescriptor>) {
            // The stream owns pipe[0], so closing it closes that descriptor.
            val ins = ParcelFileDescriptor.AutoCloseInputStream(pipe[0])
            val buf = ByteArray(8192)
            // Reads until end-of-stream, which arrives once every write end is closed; a read
            // error also ends the loop.
            try { while (ins.read(buf) >= 0) {} } catch (_: Exception) {
            } finally { try { ins.close() } catch (_: Exception) {} }
        }

        /** The live PoC's input gain (the vamp extra): each captured sample is multiplied by it. */
        @JvmStatic
        fun adjustGain(value: Int, activity: PipeSttTestActivity) { activity.gain = value; activity.log("· 입력 증폭 x$value") }
    }
}
