package com.alvabex

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's own Flutter bridge: speaker enrollment, owner-voice candidates, collection start/stop,
 * and the live pushes toward Dart (partial and final text, service state, recovery state, VAD
 * events). Built by MainActivity on its engine's messenger.
 */
class AudioBridge(
    context: Context,
    messenger: BinaryMessenger,
) {
    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)
    private val main = Handler(Looper.getMainLooper())

    // The arguments of the last startSpeakerCapture call, read by the worker that starts collection.
    @Volatile
    private var startCall: MethodCall? = null

    // Partials pushed since the last final text.
    private val partials = AtomicInteger()

    init {
        channel.setMethodCallHandler(MethodCallHandler(this, 0))
        // Bound for the engine's life, so collection started elsewhere (the stopped-collection
        // notice) also reaches Dart.
        @Suppress("UNCHECKED_CAST")
        VoicePipeSttService.onPartial = AudioBridgeCall(0, appContext, this) as (String) -> Unit
        val finalText = AudioBridgeCall(2, appContext, this)
        VoicePipeSttService.onLiveText = { text, final -> if (final) finalText.invoke(text) }
        @Suppress("UNCHECKED_CAST")
        VoicePipeSttService.onLiveStatus = AudioBridgeCall(3, appContext, this) as (String) -> Unit
        @Suppress("UNCHECKED_CAST")
        VoicePipeSttService.onRecoveryState = AudioBridgeCall(4, appContext, this) as (String) -> Unit
        @Suppress("UNCHECKED_CAST")
        AudioRecordingService.onVadUpdate = AudioBridgeCall(1, appContext, this) as (Map<String, Any>) -> Unit
        Thread(CleanupTask(this, 1), "CloseYesterdayReport").start()
    }

    /** Runs block on a worker thread and replies on main; a failure replies processing_failed. */
    private fun runOff(call: MethodCall, result: MethodChannel.Result, block: () -> Any?) {
        Thread {
            val reply = try {
                block()
            } catch (e: Exception) {
                Log.e(TAG, "${call.method} failed", e)
                main.post(CleanupTask(result, 0))
                return@Thread
            }
            main.post { result.success(reply) }
        }.start()
    }

    companion object {
        const val CHANNEL = "com.alvabex/audio"
        private const val TAG = "AudioBridge"

        // Pushed toward Dart.
        const val METHOD_PARTIAL_TEXT = "onPartialText"
        const val METHOD_FINAL_TEXT = "onFinalText"
        const val METHOD_STATE = "onState"
        const val METHOD_RECOVERY_STATE = "onRecoveryState"
        const val METHOD_EVENT = "onEvent"
        const val METHOD_READY = "onReady"
        const val METHOD_STOPPED = "onStopped"

        @JvmStatic
        fun handleMethodCall(bridge: AudioBridge, call: MethodCall, result: MethodChannel.Result) {
            val ctx = bridge.appContext
            // Dart integers arrive as Integer or Long, so numbers are read as Number.
            val durationMs = call.argument<Number>("durationMs")?.toInt() ?: 0
            when (call.method) {
                "captureSpeaker" -> bridge.runOff(call, result, AudioBridgeCountSupplier(ctx, durationMs, 1))
                "captureSpeakerDraft" -> bridge.runOff(call, result, AudioBridgeCountSupplier(ctx, durationMs, 2))
                "verifySpeakerOnce" -> bridge.runOff(call, result, AudioBridgeCountSupplier(ctx, durationMs, 0))
                "saveSpeakerDraft" -> {
                    val draftId = call.argument<Number>("draftId")?.toLong() ?: 0L
                    bridge.runOff(call, result, TimedValueSupplier(ctx, draftId, 2))
                }
                "finalizeSpeakerEnrollment" -> bridge.runOff(call, result, AudioBridgeSupplier(ctx, 3))
                "resetSpeakerEnrollment" -> bridge.runOff(call, result, AudioBridgeSupplier(ctx, 1))
                "clearSpeakerEnrollment" -> bridge.runOff(call, result, AudioBridgeSupplier(ctx, 4))
                "speakerEnrollmentStatus" -> bridge.runOff(call, result, AudioBridgeSupplier(ctx, 2))
                "voiceCandidates" -> bridge.runOff(call, result, AudioBridgeSupplier(ctx, 5))
                "confirmVoice" -> {
                    val id = call.argument<String>("id").orEmpty()
                    val foundAt = call.argument<Number>("foundAt")?.toLong()
                    bridge.runOff(call, result, TaskSupplier(ctx, id, foundAt, 0))
                }
                "putOffVoice" -> bridge.runOff(call, result, AudioBridgeSupplier(ctx, 0))
                "startSpeakerCapture" -> {
                    bridge.startCall = call
                    bridge.runOff(call, result, AudioBridgeValueSupplier(0, ctx, bridge))
                }
                "stopSpeakerCapture" -> bridge.runOff(call, result, AudioBridgeValueSupplier(1, ctx, bridge))
                else -> result.notImplemented()
            }
        }

        // ─── Enrollment (SpeakerEnrollment) ───

        @JvmStatic
        fun captureSpeaker(context: Context, durationMs: Int): Any? = SpeakerEnrollment.capture(context, durationMs)

        @JvmStatic
        fun captureSpeakerDraft(context: Context, durationMs: Int): Any? =
            SpeakerEnrollment.captureDraft(context, durationMs)

        @JvmStatic
        fun verifySpeakerOnce(context: Context, durationMs: Int): Any? = SpeakerEnrollment.verifyOnce(context, durationMs)

        @JvmStatic
        fun saveSpeakerDraft(context: Context, draftId: Long): Any? = SpeakerEnrollment.saveDraft(context, draftId)

        @JvmStatic
        fun finalizeSpeakerEnrollment(context: Context): Any? = SpeakerEnrollment.finalizeEnroll(context)

        /** Drops the takes in progress; the stored voiceprint stays. */
        @JvmStatic
        fun resetSpeakerEnrollment(context: Context): Any? {
            SpeakerEnrollment.reset(context)
            return null
        }

        /** Drops the takes in progress and the stored voiceprint; true when nothing is left. */
        @JvmStatic
        fun clearSpeakerEnrollment(context: Context): Any? = SpeakerEnrollment.clearEnrollmentData(context)

        @JvmStatic
        fun speakerEnrollmentStatus(context: Context): Any? =
            mapOf("enrolled" to SpeakerEnrollment.hasCentroid(context))

        // ─── Owner-voice candidates (VoiceOwnerDiscovery) ───

        @JvmStatic
        fun voiceCandidates(context: Context): Any? = VoiceOwnerDiscovery.candidates(context)

        fun confirmVoice(context: Context, id: String, foundAt: Long?): Any? =
            VoiceOwnerDiscovery.confirm(context, id, foundAt)

        @JvmStatic
        fun putOffVoice(context: Context): Any? {
            VoiceOwnerDiscovery.putOff(context)
            return null
        }

        // ─── Collection ───

        /**
         * Starts the collection service in prod mode and the VAD recorder (optional `weight`,
         * `initialCalories`, `initialSpeakingSec`), then pushes onReady. Refused while the account
         * may not collect.
         */
        @JvmStatic
        fun startSpeakerCapture(context: Context, bridge: AudioBridge): Any? {
            if (!AccountStorage.canStartCollection(context)) {
                return mapOf("ok" to false, "reason" to "collection_not_allowed")
            }
            val call = bridge.startCall
            // Consumed by each stop of the recorder, so it is armed at every start.
            AudioRecordingService.onMicReleased = { bridge.main.post(AudioBridgeTask(1, context, bridge)) }
            val pipe = Intent(context, VoicePipeSttService::class.java)
            AccountStorage.tagIntent(context, pipe)
            pipe.action = "pipe_stt_start"
            pipe.putExtra("mode", "prod")
            context.startForegroundService(pipe)
            val recorder = Intent(context, AudioRecordingService::class.java)
            AccountStorage.tagIntent(context, recorder)
            recorder.action = AudioRecordingService.ACTION_START
            for (key in listOf("weight", "initialCalories", "initialSpeakingSec")) {
                call?.argument<Number>(key)?.let { recorder.putExtra(key, it.toDouble()) }
            }
            context.startForegroundService(recorder)
            bridge.main.post(AudioBridgeTask(0, context, bridge))
            return mapOf("ok" to true)
        }

        @JvmStatic
        fun stopSpeakerCapture(context: Context, bridge: AudioBridge): Any? {
            val pipe = Intent(context, VoicePipeSttService::class.java)
            AccountStorage.tagIntent(context, pipe)
            pipe.action = "pipe_stt_stop"
            context.startService(pipe)
            val recorder = Intent(context, AudioRecordingService::class.java)
            AccountStorage.tagIntent(context, recorder)
            recorder.action = AudioRecordingService.ACTION_STOP
            context.startService(recorder)
            return mapOf("ok" to true)
        }

        // ─── Pushes toward Dart: the hooks call post* on their own thread, send* runs on main ───

        @JvmStatic
        fun postPartialText(context: Context, bridge: AudioBridge, text: String): Any? =
            bridge.main.post(MixedArgTask(context, bridge, METHOD_PARTIAL_TEXT, text, bridge.partials.incrementAndGet(), 0))

        @JvmStatic
        fun postFinalText(context: Context, bridge: AudioBridge, text: String): Any? {
            bridge.partials.set(0)
            return bridge.main.post(AudioBridgeContextTask(context, bridge, 0, text))
        }

        @JvmStatic
        fun postRecoveryState(context: Context, bridge: AudioBridge, state: String): Any? =
            bridge.main.post(AudioBridgeContextTask(context, bridge, 1, state))

        @JvmStatic
        fun postState(context: Context, bridge: AudioBridge, state: String): Any? =
            bridge.main.post(AudioBridgeContextTask(context, bridge, 2, state))

        /** A recorder event ({type: vad_update | date_changed, ...}) goes to Dart as JSON text. */
        @JvmStatic
        fun postEventData(context: Context, bridge: AudioBridge, data: Map<*, *>): Any? =
            bridge.main.post(AudioBridgeContextTask(context, bridge, 3, JSONObject(data).toString()))

        /** Pushes {text, count}: count numbers the partials of the current utterance from 1. */
        @JvmStatic
        fun sendProgress(context: Context, bridge: AudioBridge, method: String, text: String, count: Int) {
            bridge.channel.invokeMethod(method, mapOf("text" to text, "count" to count))
        }

        @JvmStatic
        fun sendResult(context: Context, bridge: AudioBridge, text: String) {
            bridge.channel.invokeMethod(METHOD_FINAL_TEXT, text)
        }

        @JvmStatic
        fun sendError(context: Context, bridge: AudioBridge, state: String) {
            bridge.channel.invokeMethod(METHOD_RECOVERY_STATE, state)
        }

        @JvmStatic
        fun sendStatus(context: Context, bridge: AudioBridge, state: String) {
            bridge.channel.invokeMethod(METHOD_STATE, state)
        }

        @JvmStatic
        fun sendEvent(context: Context, bridge: AudioBridge, json: String) {
            bridge.channel.invokeMethod(METHOD_EVENT, json)
        }

        @JvmStatic
        fun notifyReady(context: Context, bridge: AudioBridge) {
            bridge.channel.invokeMethod(METHOD_READY, null)
        }

        /** The recorder released the microphone. */
        @JvmStatic
        fun notifyStopped(context: Context, bridge: AudioBridge) {
            bridge.channel.invokeMethod(METHOD_STOPPED, null)
        }

        // ─── Failure reply and the app-open day close ───

        @JvmStatic
        fun replyProcessingFailed(result: MethodChannel.Result) {
            result.success(mapOf("ok" to false, "reason" to "processing_failed"))
        }

        /** At app open, yesterday's day report is closed if no alarm closed it. */
        @JvmStatic
        fun closeYesterdayReport(bridge: AudioBridge) {
            NightReport.closeDay(bridge.appContext, NightReport.yesterday(), NightReport.CLOSE_APP_OPEN)
        }
    }
}
