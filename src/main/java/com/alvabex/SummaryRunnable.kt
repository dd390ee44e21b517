/*
 * Each run logs one status line built from the service's counters, then does periodic upkeep:
 * auto-pause after inactivity, reopening the speech store, and starting background checks. It then
 * posts itself again on the service handler 60 seconds later, so the runnable keeps itself going.
 * It resets the service's window fields (lastSummaryPcm, ampAccum, ampSamples) so each line covers
 * only the interval since the previous run, and it keeps the last-check timestamps that space out
 * the slower tasks.
 */
package com.alvabex

import android.os.Debug
import android.os.SystemClock
import android.util.Log

class SummaryRunnable(private val service: VoicePipeSttService) : Runnable {
            override fun run() {
                // Returning here skips the re-post at the end, so once the service stops running
                // the periodic loop ends for good.
                if (!service.running) return
                // also returns the old lastSummaryPcm before storing the new total, e.g. total
                // 5,000,000 and last 4,000,000 gives a delta of 1,000,000 bytes, logged as 976KB.
                val pcmDelta = service.pcmBytesTotal - service.lastSummaryPcm.also { service.lastSummaryPcm = service.pcmBytesTotal }
                // With no samples this window the average is 0 instead of dividing by zero.
                val avgAmp = if (service.ampSamples > 0) service.ampAccum / service.ampSamples else 0L
                service.ampAccum = 0; service.ampSamples = 0
                // Debug.getPss reports kilobytes, so dividing by 1024 gives megabytes.
                val pssMb = Debug.getPss() / 1024
                // The counts are read under the errCounts lock so they are not changed while being
                // joined.
                val errSummary = synchronized(service.errCounts) {
                    service.errCounts.entries.joinToString(",") { VoicePipeCallback(service, 2).invoke(it) as String }
                }
                val w = service.activeGen?.writer
                // Milliseconds since the writer's last loop, or -1 when there is no active
                // generation or writer.
                val hb = w?.let { SystemClock.elapsedRealtime() - it.lastLoopAt } ?: -1L
                // For eng, sampling mode takes precedence, then direct mic mode, then ML Kit mode;
                // otherwise the raw engineMode is shown.
                Log.i("PipeSttSvc", "📊 up=${service.upMin()}m sess=${service.sessionCount} res=${service.resultCount} chars=${service.savedChars} " +
                    "pcm=+${pcmDelta / 1024}KB/60s(총 ${service.pcmBytesTotal / 1024 / 1024}MB) gq=${w?.queueDepth() ?: 0} gst=${w?.status ?: "-"} hb=${hb}ms " +
                    "drop=${service.droppedChunks} qfull=${service.pipeQueueFullCount} stall=${service.pipeStallCount} wres=${service.writerRestartCount} " +
                    "leak=${service.writerLeakSuspectedCount} maxW=${PipeSttWriter.maxConcurrentWriters} " +
                    "degraded=${service.sttDegraded}${if (service.sttDegraded) "(${(SystemClock.elapsedRealtime() - service.degradedSinceMs) / 60000}m)" else ""} " +
                    "recA=${service.recoveryAttempt} recN=${service.recoveryCount} recDeny=${service.recoveryDeniedCount} hang=${service.hangRestarts} " +
                    "eng=${if (service.samplingMode) "SAMPLING(smp=${service.sampleCount}/${service.sampleOtherCount}o,win=${if (service.samplingPolicy.isOtherWindow(SystemClock.elapsedRealtime())) "OTHER" else "-"})"
                          else if (service.micDirectMode) "DIRECT(${(SystemClock.elapsedRealtime() - service.micDirectSinceMs) / 60000}m)"
                          else if (service.mlkitMode) "MLKIT(fb=${service.engineMode})"
                          else service.engineMode} " +
                    "gate=${if (service.gateOpen) "열림" else "닫힘"} opens=${service.gateOpens} e11s=${service.e11Streak} " +
                    "segs=${service.audioSessionSeq} verify=${service.verifyAttempt}/${service.verifyError}err " +
                    "vq=${service.verificationExecutor.queue.size} vrej=${service.verifyQueueRejected} " +
                    "shv=${service.shadowVerifyCount} shskip=${service.shadowSkipBusy} " +
                    "short2s=${service.shortShadowCount}/${service.shortShadowError}err skip=${service.shortShadowSkipBusy} " +
                    "pss=${pssMb}MB amp=$avgAmp silenced=${service.micSilenced} " +
                    "fill=${service.filledVerifyCount}/${service.fillSkipCount + service.filledVerifyCount} inh=${service.inheritedCount} unmatched=${service.unmatchedRouteCount} " +
                    "mleak=${service.mediaLeakQuarCount} idle=${(SystemClock.elapsedRealtime() - service.lastActiveAt) / 1000}s" +
                    when { service.autoPaused -> "(AUTO_PAUSED)"; service.manuallyPaused -> "(MANUAL)"
                           // Only the first matching pause state is appended, with auto pause
                           // checked before manual pause.
                           service.mediaGate -> "(MEDIA×${service.mediaGateCount})"
                           service.mediaCapturePaused -> "(MEDIA_RESUME_WAIT)"
                           else -> "" } +
                    " err={$errSummary}")
                // 1시간 동안 활동이 없으면 자동 일시정지
                if (!service.manuallyPaused && !service.autoPaused && !service.audioCaptureFaulted &&
                    SystemClock.elapsedRealtime() - service.lastActiveAt >= 3_600_000L) {
                    // The autoPaused check stops this from being called again on every tick once
                    // paused.
                    service.autoPauseForSilence()
                }
                // 말소리 저장소가 없거나 실패 상태면 10분 간격으로 다시 연다.
                if (service.liveSttOff && service.captureRunning &&
                    (service.daySpeech?.isFailed() != false) &&
                    SystemClock.elapsedRealtime() - service.lastStoreReopenAt >= 600_000L) {
                    // The time is stamped before the open, so a failed open waits another 10
                    // minutes rather than retrying every minute.
                    service.lastStoreReopenAt = SystemClock.elapsedRealtime()
                    val old = service.daySpeech
                    // The new store is opened before the old one is closed, and the old one is
                    // closed even if the open returns null.
                    service.daySpeech = VoiceDaySpeechStore.open(service)
                    old?.close()
                    service.diagnostic(SttDiagnosticEvent.MIC_READ_ERROR, "error_code" to -900L)
                    Log.w("PipeSttSvc", "🗄 말소리 저장 멈춤 → 다시 열기 ${if (service.daySpeech == null) "실패" else "성공"}")
                }
                // 10분마다 야간 보정 점검을 별도 스레드에서 요청한다.
                if (service.liveSttOff &&
                    SystemClock.elapsedRealtime() - service.lastCatchUpCheckAt >= 600_000L) {
                    service.lastCatchUpCheckAt = SystemClock.elapsedRealtime()
                    val ctx = service.applicationContext
                    // Running on its own thread keeps this handler callback from waiting on the
                    // check.
                    Thread(ContextActionTask(ctx, 1), "NightCatchUpTick").start()
                }
                // 2분마다 당일 질문 여부를 별도 스레드에서 확인한다.
                if (service.liveSttOff &&
                    SystemClock.elapsedRealtime() - service.lastSameDayAskCheckAt >= 120_000L) {
                    service.lastSameDayAskCheckAt = SystemClock.elapsedRealtime()
                    val ctx = service.applicationContext
                    // Copied into a local so the thread sees the value from this tick, not a later
                    // change.
                    val captureRunning = service.captureRunning
                    Thread({ VoiceSameDayAsk.maybeStart(ctx, captureRunning) }, "VoiceSameDayAsk").start()
                }
                service.stampAlive()
                service.updateNotification()
                service.main.postDelayed(this, 60_000)
            }

            companion object {
                /**
                 * Formats one error entry as its errName and count, e.g. a count of 3 gives
                 * "name:3".
                 */
                @JvmStatic fun summarizeEntry(service: VoicePipeSttService, entry: Map.Entry<Int, Int>): String =
                    "${service.errName(entry.key)}:${entry.value}"
            }
        }
