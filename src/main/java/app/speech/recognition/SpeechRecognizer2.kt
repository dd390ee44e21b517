/*
 * Wraps a streaming speech recognition client. On construction it builds the service channel and a
 * recognition config from the configured locale and modes. It also checks that the service package
 * is installed at a minimum version and then logs a create event. getModelStatus asks the service
 * which models are downloaded, downloadable or downloading, and ranks the configured language
 * against those lists. recognize opens a stream of SpeechResponse values, while shared counters
 * and an error slot feed a completion log entry. getModelStatus, runInitializer and recognize
 * check serviceAvailable first and fall back to 0, a no-op or a single ErrorResponse when it is
 * false.
 */
package app.speech.recognition

import android.content.Context
import android.content.ContextParams
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.internal.mlkit_genai_speech.zzabg
import com.google.android.gms.internal.mlkit_genai_speech.zzacb
import com.google.android.gms.internal.mlkit_genai_speech.zzace
import com.google.android.gms.internal.mlkit_genai_speech.zzach
import com.google.android.gms.internal.mlkit_genai_speech.zzaci
import com.google.android.gms.internal.mlkit_genai_speech.zzacl
import com.google.android.gms.internal.mlkit_genai_speech.zzacm
import com.google.android.gms.internal.mlkit_genai_speech.zzaco
import com.google.android.gms.internal.mlkit_genai_speech.zzaeb
import com.google.android.gms.internal.mlkit_genai_speech.zzaec
import com.google.android.gms.internal.mlkit_genai_speech.zzakm
import com.google.android.gms.internal.mlkit_genai_speech.zzap
import com.google.android.gms.internal.mlkit_genai_speech.zzar
import com.google.android.gms.internal.mlkit_genai_speech.zzatz
import com.google.android.gms.internal.mlkit_genai_speech.zzaxd
import com.google.android.gms.internal.mlkit_genai_speech.zzaxq
import com.google.android.gms.internal.mlkit_genai_speech.zzbj
import com.google.android.gms.internal.mlkit_genai_speech.zzbl
import com.google.android.gms.internal.mlkit_genai_speech.zzbn
import com.google.android.gms.internal.mlkit_genai_speech.zzbnz
import com.google.android.gms.internal.mlkit_genai_speech.zzcc
import com.google.android.gms.internal.mlkit_genai_speech.zzcf
import com.google.android.gms.internal.mlkit_genai_speech.zzch
import com.google.android.gms.internal.mlkit_genai_speech.zzhh
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import com.google.android.gms.internal.mlkit_genai_speech.zzv
import com.google.android.gms.internal.mlkit_genai_speech.zzxq
import com.google.android.gms.internal.mlkit_genai_speech.zzxr
import common.ComponentRegistry
import common.TokenProvider
import compat.AttributionCompat
import errors.RecognitionException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import models.ModelLists
import options.RecognizerOptions
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class SpeechRecognizer2(
    val settings: RecognizerOptions,
    val eventLogger: zzaeb,
) : Closeable {
    /**
     * ClientFactory reads this when client forces the channel below, so it must stay declared
     * above client, or the factory would read it before it is assigned.
     */
    val context: Context = ComponentRegistry.getInstance().get(Context::class.java)
    val tokenProvider = TokenProvider()
    /**
     * Although lazy, the channel is forced at once by client on the next line, and close later
     * reads this same instance rather than building a second one.
     */
    val channelLazy = lazy(ClientFactory(this, 0))

    val client = zzbl(channelLazy.value as zzaxd, zzatz.zza)

    val recognitionConfig: zzaco = run {
        val configBuilder = zzacl()
        configBuilder.zzc(zzhk.zzk(settings.locale.toLanguageTag()))
        val modesBuilder = zzhh()
        // Each configured mode adds one entry. For example, modes [0, 1] add MODE_BASIC and then
        // MODE_ADVANCED, and any other number such as 5 adds MODE_UNKNOWN. Because zze is called
        // once per entry, a repeated mode is passed twice.
        for (mode in settings.modes) {
            when (mode) {
                0 -> modesBuilder.zze(zzacm.MODE_BASIC)
                1 -> modesBuilder.zze(zzacm.MODE_ADVANCED)
                else -> modesBuilder.zze(zzacm.MODE_UNKNOWN)
            }
        }
        configBuilder.zzd(modesBuilder.zzg())
        configBuilder.zze()
    }

    /**
     * This can be replaced: ClientFactory variant 1 swaps in a ServiceInitializer, and
     * runInitializer calls whichever one is set.
     */
    var initializer: suspend () -> Unit = DefaultInitializer()

    val serviceAvailable =
        try {
            val packageInfo =
                context.packageManager.getPackageInfo("com.google.android.tts", 0)
            // A missing package makes getPackageInfo throw, and the catch turns that into false.
            // An installed package counts only with a long version code of at least 210592173.
            packageInfo != null && packageInfo.longVersionCode >= 210_592_173L
        } catch (e: Exception) {
            Log.e("SpeechRecognizer", "Failed to check SBG version code", e)
            false
        }

    /**
     * This runs after every property initializer above it, so recognitionConfig is ready when the
     * create event is logged.
     */
    init {
        val callInfo = zzxr()
        val clientInfo = zzace()
        clientInfo.zza(recognitionConfig)
        callInfo.zzd(clientInfo.zzb())
        eventLogger.zzc(zzaec.zzg(callInfo, 1), zzxq.SPEECH_RECOGNITION_CREATE)
    }

    /**
     * Returns 2 when the model for the configured language is downloading, 1 when it can be
     * downloaded, 3 when it is already downloaded and 0 otherwise or when the service is missing.
     */
    suspend fun getModelStatus(): Int {
        if (!serviceAvailable) {
            return 0
        }
        val requestBuilder = zzcc.zza()
        requestBuilder.zzc(createClientInfo())
        requestBuilder.zzb(AMBIENT_MODE)
        // Only when mode 1 is configured does the request also carry a zzv built with zza(0).
        if (1 in settings.modes) {
            val extraConfigBuilder = zzv.zza()
            extraConfigBuilder.zza(0)
            requestBuilder.zza(extraConfigBuilder.zzn() as zzv)
        }
        val response = client.zza(requestBuilder.zzn() as zzcc, zzaxq()) as zzch
        // getModelLanguage and the advanced flag below both test for mode 1, so the names read
        // from the models match what containsLanguage expects.
        val downloadedModels = response.zze().map { model -> getModelLanguage(model) }
        val downloadableModels = response.zzd().map { model -> getModelLanguage(model) }
        val downloadingModels = response.zzf().map { model -> getModelLanguage(model) }
        val languageTag = settings.locale.toLanguageTag()
        val advanced = 1 in settings.modes
        // The lists are checked in this order, so a language found in several takes the first
        // match. For example, a language that is both downloading and downloaded returns 2, not 3.
        return if (ModelLists.containsLanguage(downloadingModels, languageTag, advanced)) {
            2
        } else if (ModelLists.containsLanguage(downloadableModels, languageTag, advanced)) {
            1
        } else if (ModelLists.containsLanguage(downloadedModels, languageTag, advanced)) {
            3
        } else {
            0
        }
    }

    override fun close() {
        (channelLazy.value as zzaxd).zzd()
        val callInfo = zzxr()
        val clientInfo = zzacb()
        clientInfo.zza(recognitionConfig)
        callInfo.zzc(clientInfo.zzb())
        eventLogger.zzc(zzaec.zzf(callInfo), zzxq.SPEECH_RECOGNITION_CLOSE)
    }

    suspend fun runInitializer() {
        if (serviceAvailable) {
            initializer()
        }
    }

    /**
     * The cast of RecognizeFlow below is accepted because a suspend function of (collector,
     * throwable) and its receiver form share one runtime type.
     */
    @Suppress("UNCHECKED_CAST")
    fun recognize(request: RecognitionRequest): Flow<SpeechResponse> {
        // A fileDescriptor that is not a ParcelFileDescriptor fails this cast even when the
        // service is unavailable, because the availability check comes after it.
        val audioSource = request.audio.fileDescriptor as ParcelFileDescriptor?
        if (!serviceAvailable) {
            // No call is made here: the flow emits one ErrorResponse with code 8 and then
            // completes.
            return flowOf(ErrorResponse(e = RecognitionException(null, 8)))
        }
        val callInfo = zzaxq()
        // On SDK 35 and above, the call carries the attribution source of a context whose params
        // were set up by AttributionCompat.
        if (Build.VERSION.SDK_INT >= 35) {
            val contextParams =
                ContextParams.Builder()
                    .let { AttributionCompat.configure(it) }
                    .build()
            val attributedContext = context.createContext(contextParams)
            val attributionSource = attributedContext.getAttributionSource()
            callInfo.zzf(zzbn.zza().zza(), attributionSource)
        }
        // When a descriptor is present, it is attached to the same call info, and it also selects
        // SOURCE_PFD below instead of SOURCE_MIC.
        audioSource?.let {
            callInfo.zzf(zzbn.zza.zza(), it)
        }
        val requests = channelFlow(RequestProducer(this))

        // elapsedRealtime is monotonic, so durations measured from it are unaffected by wall-clock
        // changes.
        val startTime = SystemClock.elapsedRealtime()
        val params = zzabg()
        val sessionConfig = zzach()
        sessionConfig.zze(recognitionConfig)
        sessionConfig.zzf(if (audioSource != null) zzaci.SOURCE_PFD else zzaci.SOURCE_MIC)

        // These counters, the first-partial flag and the error slot are shared between
        // ResponseCollector, which updates them as responses arrive, and CompletionLogger, which
        // reads them when the flow ends.
        val fragmentCount = AtomicInteger(0)
        val partialCount = AtomicInteger(0)
        val finalCount = AtomicInteger(0)
        val firstPartial = AtomicBoolean(true)
        val speechError = AtomicReference<Throwable?>(null)
        val responseFlow =
            zzbnz.zza(
                client.zzc(),
                zzbj.zzc(),
                requests,
                client.zzb(),
                callInfo,
            )
        // onCompletion sits before catch, so CompletionLogger runs on success, failure or
        // cancellation and sees any upstream error. Only after that does RecognizeFlow variant 1
        // turn a thrown error into an ErrorResponse with code 0.
        return flow<SpeechResponse>(
            ResponseCollector(
                responseFlow,
                this,
                firstPartial,
                params,
                startTime,
                fragmentCount,
                partialCount,
                finalCount,
                speechError,
            ),
        ).onCompletion(
            CompletionLogger(
                params,
                sessionConfig,
                speechError,
                this,
                startTime,
                finalCount,
                fragmentCount,
                partialCount,
            ),
        ).catch(RecognizeFlow(1) as (suspend FlowCollector<SpeechResponse>.(Throwable) -> Unit))
    }

    /**
     * Identifies the calling app by its package name and zzap.MLKIT_SDK, and getModelStatus
     * attaches it to each model request.
     */
    fun createClientInfo(): zzar {
        val appInfoBuilder = zzar.zza()
        appInfoBuilder.zzb(context.packageName)
        appInfoBuilder.zza(zzap.MLKIT_SDK)
        return appInfoBuilder.zzn() as zzar
    }

    /**
     * With mode 1 configured, the language is read through zza().zza().toString(); otherwise it is
     * read through zzc().zzd().
     */
    fun getModelLanguage(model: zzcf): String {
        return if (1 in settings.modes) {
            model.zza().zza().toString()
        } else {
            model.zzc().zzd()
        }
    }

    companion object {
        @JvmField
        val AMBIENT_MODE = zzakm.AMBIENT_CONTINUOUS
    }
}
