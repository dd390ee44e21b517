/*
 * Resolves the per-account runtime preferences and, on first use per owner in this process, moves
 * numeric legacy pipe and voice counters into them before returning. New values are committed
 * before legacy keys are removed, so a failed write leaves the legacy keys for a later call.
 * voiceHourKey builds hourly counter keys under the voice prefix.
 */
package com.alvabex

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountStorage

/**
 * 실행 상태 저장소 키 계약 + 레거시 저장소에서의 1회 마이그레이션.
 *
 * 실행 상태는 독립 저장소(`AlvabexRuntimePreferences`)에 두고 commit 으로 기록한다.
 *
 * 마이그레이션: flutter.* 레거시 키를 신규 저장소로 옮긴다
 * (max(신규, 레거시) 병합). 소유자별로 한 번 완료되면 이후엔 no-op.
 */
object RuntimePrefsContract {

    const val PREFS_NAME = "AlvabexRuntimePreferences"

    const val PIPE_ALIVE_AT = "pipe_alive_at"
    const val PIPE_REST_SINCE = "pipe_rest_since"
    const val PIPE_PROCESS_ID = "pipe_process_id"
    const val VOICE_SEC_PREFIX = "voice_sec_"

    const val VOICE_SESSION_TIME_SAVED_AT = "voice_session_time_saved_at"

    private const val TAG = "RuntimePrefs"

    private val migratedOwners = mutableSetOf<AccountHandle>()

    @Synchronized
    fun preferences(context: Context): SharedPreferences {
        val bound = AccountStorage.bind(context)
        val owner = AccountStorage.owner(bound)
        val runtime = AccountStorage.preferences(bound, PREFS_NAME)
        if (owner in migratedOwners) return runtime
        val legacy = AccountStorage.preferences(bound, "FlutterSharedPreferences")
        val legacyEntries = legacy.all.filterKeys { key ->
            key == "flutter.$PIPE_ALIVE_AT" ||
                key == "flutter.$VOICE_SESSION_TIME_SAVED_AT" ||
                key.startsWith("flutter.$VOICE_SEC_PREFIX")
        }
        if (legacyEntries.isEmpty()) {
            // 이번 소유자의 레거시는 이미 정리됨(또는 원래 없음) — 재스캔 방지 래치.
            migratedOwners += owner
            return runtime
        }
        // Only numeric values survive, converted to Long; other values under matching keys are
        // neither copied nor removed.
        val runtimeEntries = legacyEntries.mapNotNull { (key, value) ->
            (value as? Number)?.toLong()?.let { number ->
                val target = when {
                    key == "flutter.$PIPE_ALIVE_AT" -> PIPE_ALIVE_AT
                    key == "flutter.$VOICE_SESSION_TIME_SAVED_AT" -> VOICE_SESSION_TIME_SAVED_AT
                    key.startsWith("flutter.$VOICE_SEC_PREFIX") ->
                        VOICE_SEC_PREFIX + key.removePrefix("flutter.$VOICE_SEC_PREFIX")
                    else -> return@let null
                }
                Triple(key, target, number)
            }
        }
        val editor = runtime.edit()
        // Merging keeps the larger value, e.g. legacy 500 and runtime 700 keep 700, so a repeated
        // migration cannot lower a counter.
        runtimeEntries.forEach { (_, target, number) ->
            editor.putLong(target, maxOf(number, runtime.getLong(target, 0L)))
        }
        if (runtimeEntries.isNotEmpty() && !editor.commit()) {
            Log.w(TAG, "실행 상태 전용 저장소 마이그레이션 쓰기 실패")
            return runtime
        }
        val cleanupEditor = legacy.edit()
        runtimeEntries.forEach { (key) -> cleanupEditor.remove(key) }
        // The owner is latched only when the runtime write did not fail and this cleanup commits,
        // so either failure retries on the next call.
        if (!cleanupEditor.commit()) {
            Log.w(TAG, "구버전 실행 상태 키 정리 실패 — 다음 프로세스에서 재시도")
            return runtime
        }
        migratedOwners += owner
        Log.i(TAG, "실행 상태 전용 저장소로 ${runtimeEntries.size}개 키 이동")
        return runtime
    }

    /**
     * Hours are zero-padded to two digits, e.g. date X and hour 7 give voice_sec_h_X_07, which
     * starts with VOICE_SEC_PREFIX.
     */
    fun voiceHourKey(date: String, hour: Int): String = "voice_sec_h_${date}_${"%02d".format(hour)}"
}
