package com.alvabex

import app.speech.recognition.DownloadResponseCollector
import app.speech.recognition.RecognizeFlow
import app.speech.recognition.SpeechRecognizer2
import com.google.android.gms.internal.mlkit_genai_speech.zzaxq
import com.google.android.gms.internal.mlkit_genai_speech.zzbj
import com.google.android.gms.internal.mlkit_genai_speech.zzbnz
import com.google.android.gms.internal.mlkit_genai_speech.zzbt
import com.google.android.gms.internal.mlkit_genai_speech.zzck
import com.google.android.gms.internal.mlkit_genai_speech.zzp
import errors.DownloadCompleted
import errors.DownloadStatus
import errors.ErrorEvent
import errors.RecognitionException

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Suspends until the first DownloadCompleted or ErrorEvent and returns it; others are skipped.
 */
internal suspend fun prepareMlkitModelTerminal(client: SpeechRecognizer2): DownloadStatus {
    // When client.serviceAvailable is false no request is built; the flow is made from an
    // ErrorEvent status with a null Throwable, which the wait below accepts.
    val flow: Flow<DownloadStatus> = if (!client.serviceAvailable) {
        flowOf(ErrorEvent(RecognitionException(null as Throwable?, 8)))
    } else {
        val request = zzck.zza().apply {
            zzb(client.createClientInfo())
            zzc(true)
            val settings = client.settings
            // If settings.modes contains 1 the request carries a zzp block, otherwise a zzbt block
            // with the locale's BCP 47 tag.
            if (settings.modes.contains(1)) {
                zza(
                    zzp.zza()
                        .apply { zza(0) }
                        .zzn() as zzp
                )
            } else {
                zzd(
                    zzbt.zza()
                        .apply {
                            zzb(settings.locale.toLanguageTag())
                            zza(SpeechRecognizer2.AMBIENT_MODE)
                            zzc(false)
                        }
                        .zzn() as zzbt
                )
            }
        }.zzn() as zzck

        // Starts false and is handed to DownloadResponseCollector as shared state.
        val downloadStarted = AtomicBoolean(false)
        val stub = client.client

            flow(
                DownloadResponseCollector(
                    zzbnz.zzb(
                        stub.zzc(),
                        zzbj.zzb(),
                        request,
                        stub.zzb(),
                        zzaxq()
                    ),
                    null,
                    downloadStarted
                )
            ).catch(RecognizeFlow(0) as suspend FlowCollector<DownloadStatus>.(Throwable) -> Unit)
    }

    // 완료 또는 실패 상태가 처음 나올 때까지 기다린다.
    return flow.first { status ->
        status is DownloadCompleted || status is ErrorEvent
    }
}
