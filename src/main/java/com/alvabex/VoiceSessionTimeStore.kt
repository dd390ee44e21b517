/*
 * Accumulates active wall-clock time into per-day and per-hour second totals in
 * RuntimePrefsContract preferences, keyed by Asia/Seoul date and hour. start or resume records
 * lastWallMs and posts a tick on the main looper every TICK_MS; the tick, flush, pause and stop
 * call flushLocked, which splits the elapsed interval at KST midnights and hour boundaries, adds
 * whole seconds to stored totals and keeps sub-second leftovers in memory. start, stop, pause,
 * resume, flush and the tick all hold the object monitor, so flushLocked runs under that lock.
 * start and stop clear the leftovers, while pause keeps them for resume.
 */
package com.alvabex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.time.Instant
import java.time.ZoneId

/**
 * 말모으기가 켜져 있는 동안의 시간을 KST 날짜별·시간대별 초로 누적 저장한다.
 *
 * 30초 주기와 일시정지/종료/flush 때 저장하며, 1초 미만 나머지는 메모리에 두었다가 다음 저장에 합친다.
 */
object VoiceSessionTimeStore {
    private const val TAG = "VoiceSessionTime"
    private const val TICK_MS = 30_000L
    private val KST: ZoneId = ZoneId.of("Asia/Seoul")

    /**
     * Created without lazy thread-safety; every access happens under the object monitor or inside
     * the tick.
     */
    private val main by lazy(LazyThreadSafetyMode.NONE) { mainHandler() }
    private var active = false
    private var lastWallMs = 0L
    /**
     * Leftover milliseconds under one second, keyed by KST date string; hourRemainderMs uses the
     * date#hour keys from splitDurationByKstHour.
     */
    private val remainderMs = mutableMapOf<String, Long>()
    private val hourRemainderMs = mutableMapOf<String, Long>()
    private var appContext: Context? = null

    private fun mainHandler(): Handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            synchronized(this@VoiceSessionTimeStore) {
                // A tick already running can wait on this lock while pause or stop finishes, so
                // active is checked again before flushing.
                if (!active) return
                // Periodic saves use apply() so the main-thread tick does not wait on disk.
                flushLocked(System.currentTimeMillis(), synchronous = false)
                main.postDelayed(this, TICK_MS)
            }
        }
    }

    @Synchronized
    fun start(context: Context) {
        if (active) return
        appContext = AccountStorage.bind(context)
        active = true
        lastWallMs = System.currentTimeMillis()
        remainderMs.clear()
        hourRemainderMs.clear()
        // Removing before posting keeps at most one pending tick.
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
        Log.i(TAG, "말모으기 시간 자동저장 시작")
    }

    @Synchronized
    fun stop() {
        // The final flush commits before leftovers are cleared, so sub-second remainders are
        // dropped only after the last whole seconds are stored.
        if (active) flushLocked(System.currentTimeMillis(), synchronous = true)
        active = false
        main.removeCallbacks(tick)
        remainderMs.clear()
        hourRemainderMs.clear()
        Log.i(TAG, "말모으기 시간 자동저장 종료")
    }

    @Synchronized
    fun pause() {
        if (!active) return
        flushLocked(System.currentTimeMillis(), synchronous = true)
        active = false
        main.removeCallbacks(tick)
        Log.i(TAG, "말모으기 시간 일시정지(마이크 닫힘)")
    }

    @Synchronized
    fun resume(context: Context) {
        if (active) return
        appContext = AccountStorage.bind(context)
        active = true
        lastWallMs = System.currentTimeMillis() // 일시정지 구간은 애초에 안 흐르던 시간이라 누적하지 않는다.
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
        Log.i(TAG, "말모으기 시간 재개(마이크 열림)")
    }

    @Synchronized
    fun flush() {
        if (!active) return
        flushLocked(System.currentTimeMillis(), synchronous = true)
    }

    private fun flushLocked(nowMs: Long, synchronous: Boolean) {
        val ctx = appContext ?: return
        // A clock that did not move forward resets the baseline and adds nothing, so time before a
        // backwards jump is not counted twice.
        if (lastWallMs <= 0L || nowMs <= lastWallMs) {
            lastWallMs = nowMs
            return
        }
        val deltas = splitDurationByKstDate(lastWallMs, nowMs)
        val hourlyDeltas = splitDurationByKstHour(lastWallMs, nowMs)
        lastWallMs = nowMs
        if (deltas.isEmpty()) return
        val prefs = RuntimePrefsContract.preferences(ctx)
        val edit = prefs.edit()
        val changed = mutableListOf<String>()
        var hoursChanged = false
        for ((date, delta) in deltas) {
            // Example: a 2500 ms delta with a 700 ms leftover gives 3200, adding 3 s and keeping
            // 200 ms for the next flush.
            val currentMs = delta + (remainderMs[date] ?: 0L)
            val addSec = currentMs / 1000L
            remainderMs[date] = currentMs % 1000L
            if (addSec <= 0L) continue
            val key = "voice_sec_$date"
            val next = prefs.getLong(key, 0L) + addSec
            edit.putLong(key, next)
            changed += "$date=$next"
        }
        for ((dateAndHour, delta) in hourlyDeltas) {
            val currentMs = delta + (hourRemainderMs[dateAndHour] ?: 0L)
            val addSec = currentMs / 1000L
            hourRemainderMs[dateAndHour] = currentMs % 1000L
            if (addSec <= 0L) continue
            val date = dateAndHour.substringBefore('#')
            // Keys here come only from splitDurationByKstHour, so the part after '#' is always an
            // hour number from 0 to 23.
            val hour = dateAndHour.substringAfter('#').toInt()
            val key = RuntimePrefsContract.voiceHourKey(date, hour)
            edit.putLong(key, prefs.getLong(key, 0L) + addSec)
            hoursChanged = true
        }
        // Nothing is written unless some daily or hourly total gained a whole second. Hourly puts
        // are sent in the same edit.
        if (changed.isEmpty() && !hoursChanged) return
        edit.putLong("voice_session_time_saved_at", nowMs)
        // pause, stop and flush commit so the write has finished when they return.
        if (synchronous) edit.commit() else edit.apply()
        Log.d(TAG, "시간 저장 ${changed.joinToString()}")
    }

    internal fun splitDurationByKstHour(fromMs: Long, toMs: Long): Map<String, Long> {
        if (toMs <= fromMs) return emptyMap()
        val out = linkedMapOf<String, Long>()
        var cursorMs = fromMs
        while (cursorMs < toMs) {
            val cursor = Instant.ofEpochMilli(cursorMs).atZone(KST)
            // 현재 시각이 속한 KST 정각 다음 시각.
            val nextHour = cursor
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
                .plusHours(1)
                .toInstant()
                .toEpochMilli()
            // Example: 13:59:30 to 14:00:20 KST yields date#13 with 30000 ms and date#14 with
            // 20000 ms.
            val nextMs = minOf(toMs, nextHour)
            val key = "${cursor.toLocalDate()}#${cursor.hour}"
            out[key] = nextMs - cursorMs + (out[key] ?: 0L)
            cursorMs = nextMs
        }
        return out
    }

    internal fun splitDurationByKstDate(fromMs: Long, toMs: Long): Map<String, Long> {
        if (toMs <= fromMs) return emptyMap()
        val out = linkedMapOf<String, Long>()
        var cursorMs = fromMs
        while (cursorMs < toMs) {
            val date = Instant.ofEpochMilli(cursorMs).atZone(KST).toLocalDate()
            // Midnight is taken in KST, so 23:59:50 to 00:00:05 gives 10000 ms to the first date
            // and 5000 ms to the next.
            val nextMidnight = date.plusDays(1).atStartOfDay(KST).toInstant().toEpochMilli()
            val nextMs = minOf(toMs, nextMidnight)
            val key = date.toString()
            out[key] = nextMs - cursorMs + (out[key] ?: 0L)
            cursorMs = nextMs
        }
        return out
    }
}
