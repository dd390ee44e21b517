package com.alvabex

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * STT 파이프 generation의 writer.
 *
 * 메인 스레드는 queue에 offer만 하고 파이프 fd는 건드리지 않는다.
 * 이 writer 스레드만 fd를 가진다. 파이프는 O_NONBLOCK으로 열고
 * poll(POLLOUT)→Os.write(non-blocking)→EAGAIN 카운트 패턴으로 쓴다.
 *
 * 이 writer는 세대 전용 1회용 객체다 — 끝나면 fd를 닫는다.
 *
 * writer 스레드가 모든 PCM write의 단일 직렬 지점 — `bytesWritten`이 곧
 * 파이프에 쓴 총량이다.
 *
 * [paceRealtime]=true면 3,200바이트를 100ms에 한 청크로 주입하는 실시간 발행기다.
 * poll/write의 배압과 별도로 다음 발행 시각을 관리하되, 대기 중 cancel을
 * 50ms 단위로 확인해 취소·종료 반응성을 유지한다.
 */
class PipeSttWriter(
    val generationId: Long,
    private val writePfd: ParcelFileDescriptor,
    queueCapacity: Int,
    private val paceRealtime: Boolean = false,
) {
    enum class Status { STARTING, RUNNING, BACKPRESSURED, STALLED, STOPPING, STOPPED, ERROR }

    /** 메인 스레드가 offer, writer 스레드가 poll (동기화 경계). */
    val queue = ArrayBlockingQueue<ByteArray>(queueCapacity)

    @Volatile var status = Status.STARTING
        private set
    @Volatile var bytesWritten = 0L   // Os.write 성공 누적 총량
        private set
    @Volatile var consecutiveEagain = 0   // 배압 구간의 poll/write 실패 연속 횟수
        private set
    @Volatile var consecutiveEagainMax = 0   // 세션 내 consecutiveEagain 최대값
        private set
    @Volatile var cancelled = false
        private set
    /** writer 스레드가 끝난 시각(0=아직 살아 있음). */
    @Volatile var stoppedAt = 0L
        private set
    /** 마지막으로 루프를 돈 시각. */
    @Volatile var lastLoopAt = 0L
        private set
    /** 마지막 Os.write 성공 시각. */
    @Volatile var lastWriteProgressAt = 0L
        private set
    val startedAt = SystemClock.elapsedRealtime()
    @Volatile private var finishing = false

    private var thread: Thread? = null

    fun start() {
        thread = Thread(CleanupTask(this, 3), "PipeSttWriter-g$generationId").apply {
            // As a daemon thread, a stuck writer does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    /**
     * 큐가 꽉 찬 하드 상한에서만 가장 오래된 청크를 버리는 보조 API.
     * 버렸으면 true.
     */
    fun offerDropOldest(chunk: ByteArray): Boolean {
        if (cancelled || finishing) return false
        // Returns false both when the chunk fit without a drop and when cancelled or finishing.
        if (queue.offer(chunk)) return false
        queue.poll()   // 한 칸 비우고 새 걸 넣는다
        queue.offer(chunk)
        return true
    }

    /** 청크를 큐에 넣는다 — 취소·종료 중이거나 큐가 꽉 차면 false. */
    fun offerRetained(chunk: ByteArray): Boolean =
        if (cancelled || finishing) false else queue.offer(chunk)

    /** 현재 큐 깊이. */
    fun queueDepth(): Int = queue.size

    /** 종료 예약 — 큐를 비운 뒤 fd를 닫고 끝난다. */
    fun finishWhenDrained() { finishing = true }

    /** 즉시 절단 — writer 스레드가 루프를 빠져나와 파이프 fd를 닫는다. */
    fun cancel() {
        cancelled = true
        status = Status.STOPPING
        // writePfd 닫기는 writer 스레드가 한다 —
        // cancelled 플래그를 보고 poll에서 깨어나는 즉시 빠져나간다.
    }

    /**
     * stoppedAt is set in runWriter's finally after the fd is closed, so true means the fd is
     * already closed.
     */
    val isFinished: Boolean get() = stoppedAt != 0L

    /** writer 스레드 본체 — 큐의 청크를 non-blocking 파이프에 쓴다. */
    private fun runLoop() {
        val fd = writePfd.fileDescriptor
        try {
            // 파이프를 non-blocking으로 — 엔진이 안 읽어도 write가 절대 안 막힌다.
            val flags = Os.fcntlInt(fd, OsConstants.F_GETFL, 0)
            Os.fcntlInt(fd, OsConstants.F_SETFL, flags or OsConstants.O_NONBLOCK)
        } catch (e: Exception) {
            status = Status.ERROR
            Log.e(TAG, "g$generationId O_NONBLOCK 설정 실패", e)
            // On early return, runWriter's finally still closes the fd and marks the writer
            // stopped.
            return
        }
        status = Status.RUNNING

        var pending: ByteArray? = null
        var pendingOffset = 0
        var nextPaceAt = 0L

        while (!cancelled) {
            lastLoopAt = SystemClock.elapsedRealtime()
            // 새 청크가 필요한 시점
            if (pending == null) {
                // Exit waits until no partial chunk is pending and the queue is empty, so queued
                // audio is drained first.
                if (finishing && queue.isEmpty()) {
                    // 실시간 발행이면 마지막 청크의 발행 시각까지 기다린 뒤 끝낸다.
                    val remain = nextPaceAt - SystemClock.elapsedRealtime()
                    if (paceRealtime && remain > 0L) {
                        SystemClock.sleep(minOf(50L, remain))
                        continue
                    }
                    break
                }
                pending = try {
                    // An interrupt is handled like a timeout; the loop re-checks cancelled and
                    // finishing.
                    queue.poll(QUEUE_POLL_MS, TimeUnit.MILLISECONDS)   // 깨어나서 cancelled/finishing 재확인
                } catch (e: InterruptedException) { null }
                pendingOffset = 0
                if (pending == null) continue   // 타임아웃 — 루프 상단에서 상태 재확인
            }
            val paceRemain = if (paceRealtime) {
                nextPaceAt - SystemClock.elapsedRealtime()
            } else {
                0L
            }
            if (paceRealtime && paceRemain > 0L) {
                // 실시간 발행 시각까지 자되, cancel/finish를 50ms 안에서 재평가한다.
                SystemClock.sleep(minOf(50L, paceRemain).coerceAtLeast(1L))
                continue
            }

            // 이미 poll한 청크는 순서대로 fd에 기록한다.
            val pollfd = StructPollfd().apply {
                this.fd = fd
                events = OsConstants.POLLOUT.toShort()
            }
            val ready = try {
                Os.poll(arrayOf(pollfd), POLLOUT_WAIT_MS)   // 250ms마다 깨어나 상태 재확인
            } catch (e: ErrnoException) {
                if (e.errno == OsConstants.EINTR) continue
                status = Status.ERROR
                Log.w(TAG, "g$generationId poll 실패 errno=${e.errno}")
                break
            }
            // Checked right after poll, so a cancel during the up to 250 ms wait exits without
            // writing.
            if (cancelled) break

            // POLLERR/POLLNVAL이면 파이프가 끊긴 것으로 보고 끝낸다.
            // poll()이 타임아웃이어도 두 비트가 있으면 붙잡지 않고 빠진다.
            val disconnectEvents = OsConstants.POLLERR or OsConstants.POLLNVAL
            // This is tested before the readiness check, so a broken pipe ends the loop even on
            // timeout.
            if ((pollfd.revents.toInt() and disconnectEvents) != 0) {
                Log.i(TAG, "g$generationId 파이프 종료 감지(revents=${pollfd.revents.toInt()}) — writer 종료")
                break
            }

            // A poll timeout without POLLOUT also counts toward consecutiveEagain.
            if (ready == 0 || (pollfd.revents.toInt() and OsConstants.POLLOUT) == 0) {
                // 아직 엔진이 안 읽는다(배압). 스레드는 살아 있다 — 깨어날 때마다 상태 공개.
                status = Status.BACKPRESSURED
                consecutiveEagain++
                if (consecutiveEagain > consecutiveEagainMax) {
                    consecutiveEagainMax = consecutiveEagain
                }
                continue
            }

            val current = requireNotNull(pending)
            // At most 3200 bytes per write. A partial write advances pendingOffset, and the rest
            // is retried in order on the next loop.
            val chunkSize = minOf(
                MAX_WRITE_BYTES,
                current.size - pendingOffset,
            )
            try {
                val n = Os.write(fd, current, pendingOffset, chunkSize)
                if (n > 0) {
                    pendingOffset += n
                    bytesWritten += n
                    lastWriteProgressAt = SystemClock.elapsedRealtime()
                    if (paceRealtime) {
                        // Each byte advances the schedule at 32000 bytes per second, so 3200 bytes
                        // add 100 ms. Clamping to lastWriteProgressAt - 100 limits catch-up after
                        // a stall to about 100 ms. For example, with nextPaceAt 500 and a write at
                        // 1000, the base is 900 and the next send is at 1000.
                        nextPaceAt =
                            maxOf(nextPaceAt, lastWriteProgressAt - 100L) +
                                n.toLong() * 1_000L / 32000
                    }
                    consecutiveEagain = 0
                    if (status == Status.BACKPRESSURED) status = Status.RUNNING
                    // The chunk is released only once fully written, so bytes are never reordered
                    // or skipped.
                    if (pendingOffset >= current.size) pending = null
                }
                // n == 0 (정상적으론 드묾) — 다음 루프에서 재시도
            } catch (e: ErrnoException) {
                when (e.errno) {
                    OsConstants.EAGAIN -> {
                        // poll은 통과했지만 write가 막힘 — 드문 경쟁, 카운트만 하고 재시도
                        status = Status.BACKPRESSURED
                        consecutiveEagain++
                        if (consecutiveEagain > consecutiveEagainMax) {
                            consecutiveEagainMax = consecutiveEagain
                        }
                    }
                    OsConstants.EINTR -> { /* 재시도 */ }
                    // EPIPE leaves the status as it is, so runWriter reports STOPPED rather than
                    // ERROR.
                    OsConstants.EPIPE -> {
                        // 엔진이 파이프 read를 닫음 — 오류로 치지 않고 종료.
                        Log.i(TAG, "g$generationId EPIPE(엔진이 read 닫음) — writer 종료")
                        break
                    }
                    else -> {
                        status = Status.ERROR
                        Log.w(TAG, "g$generationId write 실패 errno=${e.errno}")
                        break
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "PipeSttWriter"
        private const val MAX_WRITE_BYTES = 3200
        private const val POLLOUT_WAIT_MS = 250
        private const val QUEUE_POLL_MS = 200L

        /**
         * Incremented when a writer thread starts and decremented in its finally, so it counts
         * running writer threads.
         */
        val liveWriters = AtomicInteger(0)
        /** 동시 writer 최대치(진단용). */
        @Volatile var maxConcurrentWriters = 0

        @JvmStatic
        fun runWriter(w: PipeSttWriter) {
            val now = liveWriters.incrementAndGet()
            if (now > maxConcurrentWriters) maxConcurrentWriters = now
            if (now > 2) {
                // 2개를 넘으면 generation 정리 누락을 의심한다.
                Log.w(TAG, "⚠️ 동시 writer ${now}개 (>2) — generation 정리 누락 의심")
            }
            try {
                w.runLoop()
            } catch (e: Throwable) {
                // Catching Throwable guarantees the finally block still closes the fd and
                // decrements liveWriters.
                w.status = Status.ERROR
                Log.e(TAG, "writer g${w.generationId} 예외 종료", e)
            } finally {
                // fd 닫기는 writer 스레드가 끝날 때 여기서 한다.
                try { w.writePfd.close() } catch (_: Exception) { }
                w.stoppedAt = SystemClock.elapsedRealtime()
                // ERROR is kept; any other state, including STOPPING after cancel, becomes
                // STOPPED.
                if (w.status != Status.ERROR) w.status = Status.STOPPED
                liveWriters.decrementAndGet()
            }
        }
    }
}
