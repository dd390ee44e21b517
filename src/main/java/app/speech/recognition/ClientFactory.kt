/*
 * Supplies the values SpeechRecognizer2 needs through one invoke that branches on an integer
 * variant. SpeechRecognizer2 wraps variant 0 in a lazy delegate, so the service channel is
 * assembled once, from the recognizer's context and token provider, the first time the lazy value
 * is read. Variant 1 returns nothing useful and works only by overwriting the recognizer's
 * initializer.
 */
package app.speech.recognition

import android.content.ComponentName
import android.os.Build
import com.google.android.gms.internal.mlkit_genai_speech.zzazq
import com.google.android.gms.internal.mlkit_genai_speech.zzazv
import com.google.android.gms.internal.mlkit_genai_speech.zzazw
import com.google.android.gms.internal.mlkit_genai_speech.zzazy
import com.google.android.gms.internal.mlkit_genai_speech.zzho
import com.google.android.gms.internal.mlkit_genai_speech.zzkm
import kotlinx.coroutines.flow.Flow
import androidx.work.impl.constraints.ConstraintsState

/**
 * Variant 0 builds the speech service channel, variant 1 replaces the recognizer's initializer,
 * any other variant allocates a state array sized to the given flows.
 */
class ClientFactory(
    val recognizer: Any,
    val factoryId: Int,
) : () -> Any {
    override fun invoke(): Any =
        when (factoryId) {
            0 -> {
                // The held object is cast to SpeechRecognizer2 and its context and tokenProvider
                // are read, so both must already be assigned when the lazy value is first read.
                val recognizer =
                    this.recognizer as SpeechRecognizer2
                with(
                    zzazw.zzd(
                        zzazq.zzc(
                            ComponentName(
                                "com.google.android.tts",
                                "com.google.android.libraries.speech.transcription.recognition.grpc.GoogleAsrService",
                            ),
                        ),
                        recognizer.context,
                    ),
                ) {
                    zzf(
                        zzkm.zza(
                            recognizer.context,
                            zzho.zzk("com.google.android.tts"),
                            recognizer.tokenProvider,
                        ),
                    )
                    // The builder passed to zzg depends on the platform level: at SDK 34 and above
                    // it also sets zza(true), while below it only zzc(true) is set.
                    zzg(
                        if (Build.VERSION.SDK_INT >= 34) {
                            val builder = zzazv.zza.zzb()
                            builder.zzc(true)
                            builder.zza(true)
                            builder.zzd()
                        } else {
                            val builder = zzazv.zza.zzb()
                            builder.zzc(true)
                            builder.zzd()
                        },
                    )
                    // zzazy.zza is handed to zze through also, and the chain ends with zza(),
                    // whose result is the value returned for variant 0.
                    zzazy.zza.also { zze(it) }
                    zzc(recognizer.tokenProvider)
                    zza()
                }
            }

            1 -> {
                (recognizer as SpeechRecognizer2).initializer =
                    ServiceInitializer()
                // Unit is returned so that this branch still yields a value of type Any.
                Unit
            }

            else -> arrayOfNulls<ConstraintsState>((recognizer as Array<Flow<*>>).size)
        }
}
