/*
 * Tracks whether Android has silenced the service's own AudioRecord session and reflects that in
 * service state, diagnostics, the visible recovery state and a recorder guidance notification.
 * State and diagnostics change on the callback thread, while recovery and notification updates are
 * posted to service.main.
 */
package com.alvabex

import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.util.Log

/** 우리 녹음 세션의 무음화(다른 앱의 마이크 점유) 변화를 감시하는 콜백. */
internal class SilenceWatchCallback(
        private val service: VoicePipeSttService,
        private val audioManager: AudioManager
    ) : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            val sessionId = service.audioRecord?.audioSessionId
            // With no AudioRecord, task 15 is posted and nothing else changes.
            if (sessionId == null) {
                service.main.post(VoicePipeSttTask(service, 15))
                return
            }
            // A session missing from configs counts as not silenced.
            val silenced = configs.firstOrNull { it.clientAudioSessionId == sessionId }?.isClientSilenced ?: false
            // The diagnostic and warning log fire only on a transition, so repeated callbacks with
            // the same state skip them.
            if (silenced != service.micSilenced) {
                service.micSilenced = silenced
                service.diagnostic(SttDiagnosticEvent.AUDIO_SILENCED, "count" to if (silenced) 1L else 0L)
                Log.w("PipeSttSvc", if (silenced) "🔇 우리 스트림 무음화(다른 앱 마이크 점유)" else "🔊 무음화 해제(점유 종료)")
            }
            service.main.post {
                if (service.running && !service.manuallyPaused) {
                    if (silenced) {
                        service.publishRecovery("microphone_blocked")
                    } else if (VoicePipeSttService.visibleRecoveryState == "microphone_blocked") {
                        // Leaving the blocked state publishes recovered when live STT is off,
                        // otherwise retrying; other visible states are left alone.
                        service.publishRecovery(if (service.liveSttOff) "recovered" else "retrying")
                    }
                }
                val inCall = service.isCallAudioMode(audioManager)
                // Guidance shows only when silenced, not manually paused and not in call audio
                // mode; every other case cancels it, even when the service is not running.
                if (silenced && !service.manuallyPaused && !inCall) {
                    service.showRecorderGuidanceNotification()
                } else {
                    service.cancelRecorderGuidance()
                }
                if (silenced && inCall) {
                    Log.i("PipeSttSvc", "📞 통화 중 무음화 — 녹음앱 안내 생략")
                }
            }
            Log.i("PipeSttSvc", "🎙 configChanged size=${configs.size} silenced=${service.micSilenced}")
        }

        companion object {
            @JvmStatic fun cancelRecorderGuidance(service: VoicePipeSttService) { service.cancelRecorderGuidance() }
        }
    }
