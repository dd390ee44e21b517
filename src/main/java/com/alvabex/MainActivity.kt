package com.alvabex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alvabex.collectioncontrol.AlvabexCollectionControlPlugin
import com.alvabex.ml.AlvabexMlPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the Flutter engine: adds the app's own plugins (the generated registrant adds the pub
 * ones), builds the app's own bridges on the engine's messenger, and hands the
 * open-voice-confirmation launch extra to Dart (pushed when it arrives, and kept until Dart takes it).
 */
class MainActivity : FlutterActivity() {
    private var channel: MethodChannel? = null

    @Volatile
    private var openVoiceConfirmation = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AlvabexCollectionControlPlugin())
        flutterEngine.plugins.add(AlvabexMlPlugin())
        AlvabexBatchAlarmBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        AudioBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(MethodCallHandler(this, 1))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeLaunchExtra(intent)
        Thread(ContextActionTask(applicationContext, 0), "NightCatchUpOpen").start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeLaunchExtra(intent)
    }

    private fun takeLaunchExtra(intent: Intent?) {
        if (intent?.getBooleanExtra(VoiceAskNotice.OPEN_CONFIRMATION, false) != true) return
        openVoiceConfirmation = true
        channel?.invokeMethod(METHOD_OPEN_VOICE_CONFIRMATION, null)
    }

    companion object {
        const val CHANNEL = "com.alvabex/main"
        private const val METHOD_OPEN_VOICE_CONFIRMATION = "openVoiceConfirmation"
        private const val METHOD_TAKE_OPEN_VOICE_CONFIRMATION = "takeOpenVoiceConfirmation"

        /** Dart asks whether the app was opened to confirm a voice; the answer is given once. */
        @JvmStatic
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                METHOD_TAKE_OPEN_VOICE_CONFIRMATION -> {
                    val open = activity.openVoiceConfirmation
                    activity.openVoiceConfirmation = false
                    result.success(open)
                }
                else -> result.notImplemented()
            }
        }

        /** Runs on its own thread at open: a missed night is caught up at any hour. */
        @JvmStatic
        fun startNightCatchUp(context: Context) {
            NightCatchUp.request(context, "open")
        }
    }
}
