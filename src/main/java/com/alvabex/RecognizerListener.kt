/*
 * Forwards Android speech recognizer callbacks to VoicePipeSttService, each listener tagged with
 * the recognizer epoch it was created for. Every callback except the two empty ones first compares
 * that epoch with service.recognizerEpoch and drops stale calls. Most live callbacks mark the
 * service alive, and partials and nonblank results feed speech evidence and recovery health.
 * Results and errors save text and then call restartOrIdle, while permission errors stop the
 * service and server disconnects can go to recovery.
 */
package com.alvabex

import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * epoch is fixed at construction, so raising service.recognizerEpoch makes every older listener
 * ignore its later callbacks.
 */
internal class RecognizerListener(
        private val epoch: Int,
        private val service: VoicePipeSttService
    ) : RecognitionListener {

        // 이전 세대 인식기에서 늦게 도착한 콜백은 무시한다.
        private val stale: Boolean get() = epoch != service.recognizerEpoch

        override fun onReadyForSpeech(p0: Bundle?) {
            if (stale) return
            service.markAlive()
        }

        override fun onBeginningOfSpeech() {
            if (stale) return
            service.markAlive()
            // 마이크 직접 모드에서는 발화 시작 시각을 기록한다.
            if (service.micDirectMode) {
                service.speechBeganAtMs = SystemClock.elapsedRealtime()
            }
        }

        override fun onBufferReceived(p0: ByteArray?) {}
        override fun onRmsChanged(p0: Float) {
            if (stale) return
            service.markAlive()
        }

        override fun onEndOfSpeech() {
            if (stale) return
            service.markAlive()
        }

        override fun onEvent(p0: Int, p1: Bundle?) {}

        /**
         * Only the first hypothesis counts, and a null bundle, missing list or blank text leaves
         * all state untouched; nonblank text clears speechBeganAtMs and resets the disconnect
         * streak.
         */
        override fun onPartialResults(partialResults: Bundle?) {
            if (stale) return
            val list = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            val text = list?.firstOrNull()?.takeIf { it.isNotBlank() }
            if (text != null) {
                service.markAlive()
                service.speechBeganAtMs = 0L
                service.e11Streak = 0
                service.speechEvidence.onText(SystemClock.elapsedRealtime())
                service.confirmRecoveryHealthy("partial")
                // Kept as the last partial, counted, and shown live and to Dart, as every engine's partials are.
                VoicePipeSttService.onPartialText(service, text)
            }
        }

        override fun onResults(results: Bundle?) {
            if (stale) return
            service.markAlive()
            val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            val text = list?.firstOrNull()
            // 최종 비어있어도 직전 partial 이 있으면 그 텍스트를 최종으로 사용
            if (text?.isNotBlank() == true) {
                service.speechEvidence.onText(SystemClock.elapsedRealtime())
            }
            // Example: a blank final after the partial "hello" saves "hello", but only a nonblank
            // final confirms recovery health.
            val finalText = if (!text.isNullOrBlank()) text else service.lastPartial
            if (!text.isNullOrBlank()) {
                service.confirmRecoveryHealthy("result")
            }
            // The text is saved before restartOrIdle is called, so it is stored before the next
            // session can begin.
            service.saveResult(finalText)
            service.restartOrIdle(false)
        }

        override fun onError(error: Int) {
            if (stale) {
                Log.i("PipeSttSvc", "🩹 stale 콜백 무시 onError(${service.errName(error)}) epoch=$epoch/${service.recognizerEpoch}")
                return
            }
            service.markAlive()
            service.speechBeganAtMs = 0L
            service.lastSttErrorCode = error
            // errCounts is shared, so the read, increment and write run under its lock; a code
            // seen for the first time goes from missing to 1.
            synchronized(service.errCounts) { service.errCounts[error] = (service.errCounts[error] ?: 0) + 1 }
            // NO_MATCH and SPEECH_TIMEOUT are not logged as warnings, but they are still counted
            // and still restart.
            if (error != SpeechRecognizer.ERROR_NO_MATCH &&
                error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                Log.w("PipeSttSvc", "⚠️ ${service.errName(error)} (세션 ${service.sessionCount})")
            }
            when (error) {
                // Permission loss returns before the save below, so the pending partial is not
                // stored.
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    Log.e("PipeSttSvc", "권한 에러 — 서비스 중지")
                    service.stopService()
                    return
                }
            }
            // 현재 녹음 구간은 항상 저장한다.
            service.saveResult(service.lastPartial)
            // e11Streak returns to zero only on a nonblank partial; results and other errors leave
            // it as is, so disconnects separated by silence still add up toward recovery.
            if (error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) {
                // 마이크 직접 모드에서는 연속 4회 미만까지 바로 재시작하고, 그 외에는 복구 경로로 넘긴다.
                service.e11Streak++
                if (service.micDirectMode && service.e11Streak < 4) {
                    service.restartOrIdle(false)
                } else {
                    service.scheduleRecovery("E11")
                }
                return
            }
            // All remaining errors, NO_MATCH and timeouts included, end here after the last
            // partial is saved.
            service.restartOrIdle(false)
        }
    }
