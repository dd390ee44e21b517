package com.alvabex

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.io.File

/**
 * 오늘 저장된 음성이 단계별 기준([STAGES])을 넘으면 밤을 기다리지 않고 같은 날 배치를 시작한다.
 *
 * 같은 하루를 반복하지 않도록 날짜별로 단계를 영속 보관한다. 단계 기록은 [AccountStorage]의
 * 현재 소유자 확인과 같은 잠금 안에서 한다.
 */
object VoiceSameDayAsk {
    private const val TAG = "VoiceSameDayAsk"
    const val TRIGGER = "same_day_ask"
    private const val PREFS = "voice_night_batch"
    private const val KEY_STAGE = "same_day_ask_stage"

    /** stage 인덱스별로 필요한 오늘 저장 음성 초: 5분, 15분, 45분. */
    private val STAGES = longArrayOf(5 * 60, 15 * 60, 45 * 60)

    /**
     * Calls are serialized so two callers cannot both pass the stage check and start a batch for
     * the same stage.
     */
    @Synchronized
    fun maybeStart(context: Context, capturing: Boolean) {
        try {
            val ctx = AccountStorage.bind(context)
            if (VoiceEnrollmentReminder.direct(ctx)) return
            val owner = AccountStorage.owner(ctx).id ?: return
            // 등록 참조를 읽지 못하면 조용히 건너뛴다.
            val reference = try {
                SpeakerOwnerEngine.store(ctx).read(owner)
            } catch (e: Exception) {
                return
            }
            // The same-day ask runs only while no speaker reference is enrolled for the owner.
            if (reference != null) return
            if (VoiceNightBatch.isRunning()) return
            if (!VoiceDaySpeechStore.enabled(ctx)) return
            if (VoiceOwnerDiscovery.waiting(ctx)) return
            val today = VoiceDaySpeechStore.day(System.currentTimeMillis())
            // Stored as "day|stage". A value from another day, or an unparseable stage, restarts
            // at 0.
            val currentStageValue = AccountStorage.preferences(ctx, PREFS).getString(KEY_STAGE, "") ?: ""
            val stageDay = currentStageValue.substringBefore('|')
            val stage = if (stageDay == today) {
                currentStageValue.substringAfter('|', "0").toIntOrNull() ?: 0
            } else {
                0 // 새 날짜는 0부터.
            }
            // After the last stage no more same-day batches start until the day changes or
            // restart() clears the stage.
            if (stage >= STAGES.size) return
            val secs = storedSeconds(ctx, today)
            // For example, stage 1 needs 900 s, which is 14,400,000 samples at 16 kHz.
            if (secs < STAGES[stage]) return
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val charging = bm.isCharging
            // Charging always passes. Otherwise at least 30% battery is required.
            if (!charging && pct < 30) return
            // 캡처 중이면 우선순위 2, 아니면 4로 배치를 시작한다.
            val threads = if (capturing) 2 else 4
            val started = VoiceNightBatch.start(
                ctx,
                today,
                threads = threads,
                trigger = TRIGGER,
            ) { end ->
                // 양보로 끝났으면 같은 단계를 다시 시도할 수 있도록 단계를 되돌린다.
                if (end == "yielded") setStage(ctx, today, stage)
                val enrolledNow = SpeakerOwnerEngine.reference(ctx) != null
                if (end == "voices_found" && !enrolledNow) VoiceAskNotice.show(ctx)
                if (enrolledNow) continueAfterConfirm(ctx)
                Log.i(TAG, "stage=$stage stored=${secs}s end=$end enrolledNow=$enrolledNow")
            }
            if (started) {
                // The stage only advances when a batch actually started, so a refused start is
                // retried on the next call.
                setStage(ctx, today, stage + 1)
            }
        } catch (e: Exception) {
            Log.w(TAG, "maybeStart: $e")
        }
    }

    /**
     * 화자 등록이 확인되면, 파이프 STT 서비스가 이미 돌고 있으면 그쪽에 야간 배치를 맡기고
     * 아니면 [NightBatchService]를 바로 시작한다.
     */
    private fun continueAfterConfirm(ctx: Context) {
        try {
            if (VoicePipeSttService.isRunning()) {
                val intent = Intent(ctx, VoicePipeSttService::class.java)
                AccountStorage.tagIntent(ctx, intent)
                intent.setAction("pipe_stt_night_batch")
                intent.putExtra("trigger", "catch_up_voice")
                ctx.startService(intent)
            } else {
                NightBatchService.start(ctx, "voice_confirmed")
            }
        } catch (e: Exception) {
            Log.w(TAG, "continue after confirm: $e")
        }
    }

    private fun setStage(ctx: Context, day: String, stage: Int): Boolean {
        return synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            AccountStorage.preferences(ctx, PREFS).edit().putString(KEY_STAGE, "$day|$stage").commit()
        }
    }

    /**
     * 저장된 날짜 단계를 지워 처음부터 다시 시작한다. 현재 소유자 확인과 같은 잠금 안에서 지운다.
     */
    fun restart(context: Context) {
        val ctx = AccountStorage.bind(context)
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            AccountStorage.preferences(ctx, PREFS).edit()
                .remove(KEY_STAGE)
                .commit()
        }
    }

    /**
     * 그 날 index.jsonl의 samples 합계를 초로 환산한다(16kHz). 파일이 없으면 0초, 해석할 수 없는 줄은 0으로 센다.
     */
    private fun storedSeconds(ctx: Context, day: String): Long {
        val index = File(File(VoiceDaySpeechStore.root(ctx), day), "index.jsonl")
        if (!index.isFile) return 0L
        val totalSamples = Ref.LongRef()
        index.forEachLine { line -> addSamplesFromLine(totalSamples, line) }
        // Integer division drops partial seconds: 24,000 samples count as 1 s.
        return totalSamples.element / SR
    }

    @JvmStatic
    fun addSamplesFromLine(totalSamples: Ref.LongRef, line: String) {
        totalSamples.element += runCatching {
            JSONObject(line).optLong("samples")
        }.getOrDefault(0L)
    }

    private const val SR = 16000
}
