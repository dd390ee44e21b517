/*
 * Acts as a command entry point with no UI: onCreate reads the "cmd" string extra and runs exactly
 * one branch, and every branch ends by calling finish() and returning, so a later check never runs
 * after an earlier match. Most branches call into a store, batch or settings object and then
 * record a JSON receipt under "speaker_conversation_live" in the app's external files directory,
 * or copy result files into an export folder. The recovery inventory and account merge branches
 * run on their own threads with the application context, so their work continues after the
 * activity has finished. Any other or missing cmd falls through to the date export described in
 * the class comment.
 */
package com.alvabex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 음성 텍스트 추출 및 관리 명령용 수동 진입점 (cmd 엑스트라로 분기)
 * 해당하는 cmd가 없으면 date의 실기록(keep)과 격리(quarantine) 텍스트를 분리 파일로 꺼낸다.
 * 결과: <AccountStorage.externalDir>/voice_text_export/keep_<date>.txt, quarantine_<date>.txt
 */
class VoiceTextExportActivity : Activity() {
    /**
     * All work starts here; the activity never sets a content view, and each branch catches its
     * own exceptions, logs them and still reaches finish().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cmd = intent?.getStringExtra("cmd")
        // The result is written from a worker thread, while the activity calls finish() straight
        // after start() without waiting for it.
        if (cmd == "accountrecoveryinventory") {
            val expectedAccount = intent.getStringExtra("expectedAccount") ?: ""
            val from = intent.getStringExtra("from") ?: ""
            // Captured once for the thread body, because the activity itself is finished and may
            // be destroyed before the thread ends.
            val context = applicationContext
            Thread(
                {
                    // If inspect throws, the receipt still gets written, holding the error message
                    // (or the exception's simple class name when the message is null) plus a
                    // timestamp.
                    val inventory = try {
                        AccountRecoveryInventory.inspect(context, expectedAccount, from)
                    } catch (e: Exception) {
                        JSONObject().put("error", e.message ?: e.javaClass.simpleName)
                            .put("checkedAtMs", System.currentTimeMillis())
                    }
                    inventory.put("command", cmd)
                    try {
                        val dir = File(
                            requireNotNull(context.getExternalFilesDir(null)),
                            "speaker_conversation_live",
                        )
                        // Passes when the folder already exists or is created here; otherwise
                        // check throws, and the catch below logs a warning in place of the
                        // receipt.
                        check(dir.isDirectory || dir.mkdirs())
                        // toString(2) writes the JSON with two-space indentation and replaces any
                        // earlier recovery_inventory.json.
                        File(dir, "recovery_inventory.json").writeText(inventory.toString(2))
                    } catch (e: Exception) {
                        Log.w("VoiceTextExport", "recovery inventory receipt unavailable")
                    }
                },
                "AccountRecoveryInventory",
            ).start()
            finish()
            return
        }
        if (cmd in listOf(
                "speakerparallelauditarm",
                "speakerparallelauditdisarm",
                "speakerparallelauditstatus",
                "speakerparallelauditexport",
            )
        ) {
            try {
                // arm and disarm change state first; the status read afterwards therefore reflects
                // the new state in the receipt.
                if (cmd == "speakerparallelauditarm") SpeakerParallelAudit.arm(this)
                if (cmd == "speakerparallelauditdisarm") SpeakerParallelAudit.disarm(this)
                // Only the export command takes its result from export(); arm, disarm and status
                // all record status().
                val status = if (cmd == "speakerparallelauditexport") {
                    SpeakerParallelAudit.export(this)
                } else {
                    SpeakerParallelAudit.status(this)
                }
                status.put("checkedAtMs", System.currentTimeMillis())
                val dir = File(
                    requireNotNull(getExternalFilesDir(null)),
                    "speaker_conversation_live",
                )
                check(dir.isDirectory || dir.mkdirs())
                // Written as compact single-line JSON; a failure anywhere above, including in arm
                // or disarm, skips this file and only logs a warning.
                File(dir, "audit_status.json").writeText(status.toString())
            } catch (e: Exception) {
                Log.w("VoiceTextExport", "speaker parallel audit unavailable")
            }
            finish()
            return
        }
        if (cmd in listOf(
                "dayspeechon", "dayspeechoff", "dayspeechstatus",
                "dayspeechexport", "dayspeechimport", "dayspeechkeep", "livesttoff",
            )
        ) {
            try {
                // The same command carries both directions: "dayspeechon" enables and
                // "dayspeechoff" disables.
                if (cmd == "dayspeechon" || cmd == "dayspeechoff") {
                    VoiceDaySpeechStore.setEnabled(this, cmd == "dayspeechon")
                }
                if (cmd == "dayspeechkeep") {
                    // A missing or non-numeric "days" extra becomes 0; for example days=abc passes
                    // 0 to setKeepDays.
                    VoiceDaySpeechStore.setKeepDays(
                        this,
                        intent.getStringExtra("days")?.toIntOrNull() ?: 0,
                    )
                }
                if (cmd == "livesttoff") {
                    // Only the exact value "0" turns this off; an absent "on" extra compares null
                    // to "0" and yields true.
                    VoiceDaySpeechStore.setLiveSttOff(
                        this,
                        intent.getStringExtra("on") != "0",
                    )
                }
                if (cmd == "dayspeechimport") {
                    // A missing "date" makes requireNotNull throw, so the status file below is not
                    // written and the failure is only logged.
                    VoiceDaySpeechStore.import(this, requireNotNull(intent.getStringExtra("date")))
                }
                if (cmd == "dayspeechexport") {
                    // Without a "date" extra the export uses the day string that
                    // VoiceDaySpeechStore builds from the current time.
                    VoiceDaySpeechStore.export(this, intent.getStringExtra("date")
                        ?: VoiceDaySpeechStore.day(System.currentTimeMillis()))
                }
                val dir = File(
                    requireNotNull(getExternalFilesDir(null)),
                    "speaker_conversation_live",
                )
                check(dir.isDirectory || dir.mkdirs())
                // Every day speech command that gets this far, including a plain status query,
                // rewrites day_speech_status.json with the store's status and a timestamp.
                File(dir, "day_speech_status.json").writeText(
                    VoiceDaySpeechStore.status(this)
                        .put("checkedAtMs", System.currentTimeMillis())
                        .toString()
                )
            } catch (e: Exception) {
                Log.w("VoiceTextExport", "day speech command failed: ${e.message}")
            }
            finish()
            return
        }
        if (cmd == "nightbatch") {
            try {
                // Defaults when extras are missing or unparsable: the date comes from the current
                // time, delay stays null, pace is 2.0, threads is 4, and modelonly and resume are
                // true only for the value "1".
                VoiceNightBatch.start(
                    this,
                    intent.getStringExtra("date")
                        ?: VoiceDaySpeechStore.day(System.currentTimeMillis()),
                    intent.getStringExtra("delay")?.toIntOrNull(),
                    intent.getStringExtra("pace")?.toDoubleOrNull() ?: 2.0,
                    intent.getStringExtra("threads")?.toIntOrNull() ?: 4,
                    intent.getStringExtra("modelonly") == "1",
                    intent.getStringExtra("resume") == "1",
                )
            } catch (e: Exception) {
                Log.e("VoiceTextExport", "night batch rejected", e)
            }
            finish()
            return
        }
        if (cmd == "voicediscover") {
            try {
                // Unlike nightbatch, this command requires an explicit "date"; without it
                // requireNotNull throws and the batch is not started.
                VoiceNightBatch.start(
                    this,
                    requireNotNull(intent.getStringExtra("date")),
                    discoverDev = true,
                    trigger = "manual_discover",
                    threads = intent.getStringExtra("threads")?.toIntOrNull() ?: 4,
                )
            } catch (e: Exception) {
                Log.e("VoiceTextExport", "voice discover rejected", e)
            }
            finish()
            return
        }
        if (cmd == "voiceconfirmtest" || cmd == "voiceconfirmrestore") {
            try {
                val account = AccountStorage.bind(this)
                val id = checkNotNull(AccountStorage.owner(account).id)
                val engine = SpeakerOwnerEngine.store(account)
                if (cmd == "voiceconfirmtest") {
                    val date = requireNotNull(intent.getStringExtra("date"))
                    // If setAside returns false, check throws with "no_enrollment_to_set_aside"
                    // and the batch below is never started.
                    check(engine.setAside(id)) { "no_enrollment_to_set_aside" }
                    Log.i(
                        "VoiceTextExport",
                        "voice confirm test: enrollment set aside, dividing $date",
                    )
                    // Runs the discover batch for the given date right after the enrollment has
                    // been set aside.
                    VoiceNightBatch.start(
                        this,
                        date,
                        discoverDev = true,
                        trigger = "manual_discover",
                        threads = intent.getStringExtra("threads")?.toIntOrNull() ?: 4,
                    )
                } else {
                    // The restore path puts the set-aside enrollment back, clears
                    // VoiceOwnerDiscovery for the account and logs both the restore result and
                    // SpeakerOwnerEngine.ready.
                    val restored = engine.restoreAside(id)
                    VoiceOwnerDiscovery.clear(account)
                    Log.i(
                        "VoiceTextExport",
                        "voice confirm restore: restored=$restored enrolled=${
                            SpeakerOwnerEngine.ready(account)
                        }",
                    )
                }
            } catch (e: Exception) {
                Log.e("VoiceTextExport", "voice confirm test rejected", e)
            }
            finish()
            return
        }
        if (cmd in listOf(
                "accountmergestatus", "accountmerge",
                "accountmergeundo", "accountmergecleanup",
            )
        ) {
            val from = intent.getStringExtra("from") ?: ""
            val context = applicationContext
            // Runs merge work off the main thread with the application context, for the same
            // reason as the recovery inventory branch.
            Thread(
                {
                    val result = try {
                        // Only "accountmergestatus" reaches the else branch, because the enclosing
                        // check admits just these four commands.
                        when (cmd) {
                            "accountmerge" -> AccountVoiceMerge.merge(context, from)
                            "accountmergeundo" -> AccountVoiceMerge.undo(context, from)
                            "accountmergecleanup" -> AccountVoiceMerge.cleanup(context, from)
                            else -> AccountVoiceMerge.status(context, from)
                        }
                    } catch (e: Exception) {
                        Log.e("VoiceTextExport", "$cmd failed", e)
                        // A failed call still yields an object, so the command and timestamp below
                        // are added and a receipt is written either way.
                        JSONObject().put("error", e.message ?: e.javaClass.simpleName)
                    }
                    result.put("command", cmd).put("checkedAtMs", System.currentTimeMillis())
                    try {
                        val dir = File(
                            requireNotNull(context.getExternalFilesDir(null)),
                            "speaker_conversation_live",
                        )
                        check(dir.isDirectory || dir.mkdirs())
                        File(dir, "account_merge.json").writeText(result.toString(2))
                    } catch (e: Exception) {
                        Log.w("VoiceTextExport", "account merge result not written: ${e.message}")
                    }
                    // optString falls back to "ok" when there is no "error" key, so a successful
                    // run logs "accountmerge done: ok".
                    Log.i("VoiceTextExport", "$cmd done: ${result.optString("error", "ok")}")
                },
                "AccountVoiceMerge",
            ).start()
            finish()
            return
        }
        if (cmd == "nightreport" || cmd == "nightreportexport") {
            try {
                val account = AccountStorage.bind(this)
                val internalReport = File(
                    AccountStorage.noBackupDir(account),
                    "night_report_compare",
                )
                // Holds the AccountStorage monitor across the account check and the file writes,
                // so they run as one step relative to other code that locks the same object.
                synchronized(AccountStorage) {
                    AccountStorage.assertCurrent(account, AccountStorage.owner(account))
                    check(internalReport.isDirectory || internalReport.mkdirs())
                    if (cmd == "nightreport") {
                        // Takes a comma-separated list, trims each entry and keeps only entries
                        // that fully match DATE_PATTERN; an absent extra splits into one empty
                        // entry that is filtered out, leaving no dates.
                        val dates = (intent.getStringExtra("date") ?: "")
                            .split(",").map { it.trim() }
                            .filter { DATE_PATTERN.matches(it) }
                        val night = VoiceNightBatch.outDir(account)
                        val format = SimpleDateFormat("HH:mm", Locale.US)
                        for (d in dates) {
                            // Copies the live keep file as <date>_live.txt only when it exists; a
                            // missing file leaves no live copy for that date.
                            VoiceTextStore.keepFile(account, d)
                                .takeIf { it.isFile }
                                ?.let { source ->
                                    source.copyTo(File(internalReport, "${d}_live.txt"), overwrite = true)
                                }
                            // Lines that are not JSON or have blank text are dropped, and the rest
                            // are ordered by "at" ascending, with a missing "at" read as 0.
                            val rows = (File(night, "${d}_own.jsonl").takeIf { it.isFile }
                                ?.readLines() ?: emptyList())
                                .mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull() }
                                .filter { item -> item.optString("text").isNotBlank() }
                                .sortedBy { it.optLong("at") }
                            // Always writes a night file, empty when there is no _own.jsonl or no
                            // usable rows.
                            File(internalReport, "${d}_night.txt").writeText(
                                rows.joinToString("") { row -> formatTranscriptLine(format, row) }
                            )
                            // Clears any earlier report files for this date, so the export step
                            // below copies only reports written after this request.
                            File(internalReport, "${d}_report_live.json").delete()
                            File(internalReport, "${d}_report_night.json").delete()
                        }
                        // request.txt lists the accepted dates one per line and is replaced on
                        // each request, even when the list is empty.
                        File(internalReport, "request.txt").writeText(dates.joinToString("\n"))
                        Log.i("VoiceTextExport", "night report compare requested: $dates")
                    } else {
                        // The export branch copies only files whose names contain "_report_",
                        // overwriting copies with the same name.
                        val export = File(AccountStorage.externalDir(account), "night_batch/compare")
                        check(export.isDirectory || export.mkdirs())
                        // listFiles returns null when the folder cannot be listed, and that case
                        // copies nothing.
                        for (f in internalReport.listFiles(::isReportFile) ?: emptyArray()) {
                            f.copyTo(File(export, f.name), overwrite = true)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("VoiceTextExport", "night report compare failed", e)
            }
            finish()
            return
        }
        if (cmd == "nightalarmtest") {
            val date = intent.getStringExtra("date") ?: ""
            // Waits 60 seconds when "secs" is missing or not a number; the date defaults to an
            // empty string.
            val secs = intent.getStringExtra("secs")?.toIntOrNull() ?: 60
            NightServiceTestReceiver.schedule(this, date, secs)
            finish()
            return
        }
        if (cmd == "nightservice") {
            // Passes the "date" extra as it is, null included.
            NightBatchService.start(this, "manual_service", intent.getStringExtra("date"))
            finish()
            return
        }
        if (cmd == "nightbatchexport") {
            try {
                val account = AccountStorage.bind(this)
                val src = VoiceNightBatch.outDir(account)
                val dst = File(AccountStorage.externalDir(account), "night_batch_export")
                check(dst.isDirectory || dst.mkdirs())
                // Subfolders are skipped by isRegularFile; the logged count lists every entry in
                // the destination, files from earlier exports included.
                src.listFiles(::isRegularFile)?.forEach { f ->
                    f.copyTo(File(dst, f.name), overwrite = true)
                }
                Log.i("VoiceTextExport", "night batch exported: ${dst.listFiles()?.size ?: 0} files")
            } catch (e: Exception) {
                Log.e("VoiceTextExport", "night batch export failed", e)
            }
            finish()
            return
        }
        if (cmd == "togglepause") {
            // When the service is not running the command does nothing except finish.
            if (VoicePipeSttService.isRunning()) {
                val t = Intent(this, VoicePipeSttService::class.java)
                AccountStorage.tagIntent(this, t)
                t.action = "pipe_stt_toggle_pause"
                startService(t)
            }
            finish()
            return
        }
        if (cmd == "sttfilebench") {
            try {
                val keepService = intent.getStringExtra("keepservice") == "1"
                // The running service is stopped first unless "keepservice" is "1".
                if (VoicePipeSttService.isRunning() && !keepService) {
                    val stop = Intent(this, VoicePipeSttService::class.java)
                    AccountStorage.tagIntent(this, stop)
                    stop.action = "pipe_stt_stop"
                    startService(stop)
                }
                val dir = File(requireNotNull(getExternalFilesDir(null)), "stt_bench")
                val file = File(dir, intent.getStringExtra("file") ?: "input.wav")
                // Canonical paths resolve ".." and links, so a "file" extra such as "../x.wav"
                // fails this check and nothing is scheduled.
                require(file.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath())) {
                    "bench file outside stt_bench"
                }
                val engine = intent.getStringExtra("engine") ?: "mlkit"
                // Posted to the main looper so the benchmark starts after finish(); uses the
                // application context because the activity will be gone by then.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        try {
                            SttFileBenchmark.start(
                                applicationContext,
                                engine,
                                file,
                                dir,
                                intent.getStringExtra("pace")?.toDoubleOrNull() ?: 0.0,
                            )
                        } catch (e: Exception) {
                            Log.e("VoiceTextExport", "stt bench failed", e)
                        }
                    },
                    if (VoicePipeSttService.isRunning() && !keepService) 3000L else 0L,
                )
            } catch (e: Exception) {
                Log.e("VoiceTextExport", "stt bench rejected", e)
            }
            finish()
            return
        }
        if (cmd == "speakerparallelfallbackcheck") {
            try { SpeakerParallelTextPipeline.requestFailureCheck() }
            catch (_: Exception) { Log.w("VoiceTextExport", "parallel recovery check unavailable") }
            finish()
            return
        }
        if (cmd == "speakerparallelreplay") {
            try { SpeakerParallelReplay.arm(this) }
            catch (_: Exception) { Log.w("VoiceTextExport", "parallel replay request rejected") }
            finish()
            return
        }
        if (cmd == "speakerparallel" || cmd == "speakerparallelstatus") {
            try {
                if (cmd == "speakerparallel") {
                    // Without an "enabled" extra the switch is refused and no status file is
                    // written, since check throws into the catch below.
                    check(intent?.hasExtra("enabled") == true)
                    SpeakerParallelSettings.setEnabled(this, intent.getBooleanExtra("enabled", false))
                }
                val account = AccountStorage.bind(this)
                synchronized(AccountStorage) {
                    AccountStorage.assertCurrent(account, AccountStorage.owner(account))
                    val dir = File(
                        requireNotNull(account.getExternalFilesDir(null)),
                        "speaker_conversation_live",
                    )
                    check(dir.isDirectory || dir.mkdirs())
                    // Reads the state back through the bound account after the change above, so
                    // the recorded "enabled" is the stored value.
                    File(dir, "parallel_status.json").writeText(JSONObject()
                    .put("enabled", SpeakerParallelSettings.enabled(account))
                    .put("accountScoped", true)
                    .put("mode", "parallel_timed_text")
                    .put("checkedAtMs", System.currentTimeMillis())
                    .put("lastFailure", SpeakerParallelSettings.lastFailure(account))
                    .put("versionCode", packageManager.getPackageInfo(packageName, 0).longVersionCode)
                    .put("stats", JSONObject(SpeakerParallelTextPipeline.latestStats()))
                    .toString())
                }
            } catch (_: Exception) { Log.w("VoiceTextExport", "parallel text status unavailable") }
            finish()
            return
        }
        if (cmd == "speakersinglepass" || cmd == "speakersinglepassstatus") {
            try {
                if (cmd == "speakersinglepass") {
                    check(intent?.hasExtra("enabled") == true)
                    SpeakerSinglePassSettings.setEnabled(
                        this,
                        intent.getBooleanExtra("enabled", false),
                    )
                }
                val account = AccountStorage.bind(this)
                synchronized(AccountStorage) {
                    AccountStorage.assertCurrent(account, AccountStorage.owner(account))
                    val dir = File(
                        requireNotNull(account.getExternalFilesDir(null)),
                        "speaker_conversation_live",
                    )
                    check(dir.isDirectory || dir.mkdirs())
                    // AtomicFile writes into a separate new file and only replaces
                    // single_pass_settings.json on finishWrite, so readers see either the old or
                    // the new complete content.
                    val settingsFile = AtomicFile(File(dir, "single_pass_settings.json"))
                    val stream = settingsFile.startWrite()
                    try {
                        val bytes = JSONObject()
                            .put("enabled", SpeakerSinglePassSettings.enabled(account))
                            .put("checkedAtMs", System.currentTimeMillis())
                            .put("accountScoped", true)
                            .put("mode", "serial_dual_text")
                            .put(
                                "versionCode",
                                packageManager.getPackageInfo(packageName, 0).longVersionCode,
                            )
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                        stream.write(bytes)
                        // Syncs the bytes to storage before finishWrite commits the new file.
                        stream.fd.sync()
                        settingsFile.finishWrite(stream)
                    } catch (e: Exception) {
                        // failWrite discards the partial new file and leaves the previous settings
                        // file in place; rethrowing sends the error to the outer catch.
                        settingsFile.failWrite(stream)
                        throw e
                    }
                }
                Log.i(
                    "VoiceTextExport",
                    "speaker single pass enabled=${SpeakerSinglePassSettings.enabled(this)}",
                )
            } catch (_: Exception) {
                Log.w("VoiceTextExport", "speaker single pass switch unavailable")
            }
            finish()
            return
        }
        // Default path: a missing or malformed date stops the export before any file is touched.
        val date = intent?.getStringExtra("date") ?: ""
        if (!DATE_PATTERN.matches(date)) {
            Log.e("VoiceTextExport", "추출 중단: 잘못된 날짜")
            finish()
            return
        }
        try {
            // mkdirs failing is not checked here; the writes below would then throw and be logged
            // as an export failure.
            val dir = File(AccountStorage.externalDir(this), "voice_text_export")
            if (!dir.exists()) dir.mkdirs()

            val keep = File(dir, "keep_$date.txt")
            val quarantine = File(dir, "quarantine_$date.txt")

            val keepSource = VoiceTextStore.keepFile(this, date)
            // A missing source still produces an empty keep file, so both output files exist for
            // each valid date.
            if (keepSource.exists()) keepSource.copyTo(keep, overwrite = true)
            else keep.writeText("")
            var quarantineCount = 0
            // The quarantine file is created or truncated even when there is no quarantine source,
            // giving an empty file.
            quarantine.bufferedWriter().use { w ->
                val quarantineSource = VoicePipeSttService.quarantineFile(this, date)
                if (quarantineSource.exists()) {
                    quarantineSource.forEachLine { raw ->
                        var text = ""
                        try {
                            // Each source line is read as its own JSON object and only its trimmed
                            // "text" is kept; lines that fail to parse or have empty text are not
                            // counted.
                            text = JSONObject(raw).optString("text").trim()
                        } catch (_: Exception) {
                            // JSON으로 읽히지 않는 줄은 건너뛴다
                        }
                        if (text.isNotEmpty()) {
                            w.write(text)
                            w.newLine()
                            quarantineCount++
                        }
                    }
                }
            }

            // Counts non-blank lines of the copied keep file; for example, three text lines and
            // one blank line log keep=3.
            val keepLines = if (keep.exists()) keep.useLines { seq -> seq.count { it.isNotBlank() } } else 0
            Log.i("VoiceTextExport", "추출 완료 date=$date keep=$keepLines quarantine=$quarantineCount")
        } catch (e: Exception) {
            Log.e("VoiceTextExport", "추출 실패", e)
        } finally {
            // Runs on success and on failure alike, so the activity always closes.
            finish()
        }
    }

    companion object {
        private const val TAG = "VoiceTextExport"
        /**
         * Regex.matches needs the whole string to match, so it checks only the shape of four, two
         * and two digits separated by hyphens, not whether the day exists.
         */
        private val DATE_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")

        /**
         * Used through the reference ::isReportFile as the filter for listing report files; it
         * matches "_report_" anywhere in the name.
         */
        @JvmStatic
        fun isReportFile(file: File) = file.name.contains("_report_")

        /**
         * Used as a filter so that only regular files are copied and subfolders are skipped.
         */
        @JvmStatic
        fun isRegularFile(file: File) = file.isFile

        /** One night row as "[HH:mm] text" and a newline. */
        @JvmStatic
        fun formatTranscriptLine(format: SimpleDateFormat, row: JSONObject) =
            "[${format.format(Date(row.optLong("at")))}] ${row.optString("text").trim()}\n"
    }
}
