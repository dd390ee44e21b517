/*
 * Connects Dart calls on the collection_control channel to explicit broadcasts addressed by class
 * name to receivers in the app's own package. Attaching to the engine also creates three other
 * bridges, and each of them registers its own channel. onAttachedToEngine must run before calls
 * can succeed. After onDetachedFromEngine clears the context, any late call gets NO_CONTEXT. Every
 * outgoing intent is passed to AccountStorage.tagIntent before it is sent, and "serviceHealth"
 * replies with CollectionServiceState.snapshot() with no broadcast.
 */
package com.alvabex.collectioncontrol

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class AlvabexCollectionControlPlugin : FlutterPlugin, MethodCallHandler {
    private var channel: MethodChannel? = null
    private var appContext: Context? = null
    private var requestDiagnostics: ServerRequestDiagnosticsBridge? = null
    private var accountStorage: AccountStorageBridge? = null
    private var reportLocks: ReportLockBridge? = null

    /**
     * Builds an intent for the given action, tags it, pins it to RECEIVER in this package, then
     * applies the caller's extras and broadcasts it. Because configure runs last, it can overwrite
     * anything set earlier.
     */
    private fun send(context: Context, action: String, configure: Intent.() -> Unit = {}) {
        Intent(action).apply {
            AccountStorage.tagIntent(context, this)
            setClassName(context.packageName, RECEIVER)
            configure()
        }.let(context::sendBroadcast)
    }

    /**
     * The context and bridges are set before the handler is registered, so a call cannot arrive
     * while appContext is still null.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        requestDiagnostics = ServerRequestDiagnosticsBridge(binding)
        accountStorage = AccountStorageBridge(binding)
        reportLocks = ReportLockBridge(binding)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    /**
     * Closes every bridge, which unregisters their channels and, for report locks, releases held
     * file locks, before this plugin's own handler is removed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        reportLocks?.close()
        reportLocks = null
        requestDiagnostics?.close()
        requestDiagnostics = null
        accountStorage?.close()
        accountStorage = null
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = appContext
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is unavailable", null)
            return
        }
        when (call.method) {
            "showStopped" -> {
                // A missing or null playSound counts as false.
                val sound = call.argument<Boolean>("playSound") == true
                send(context, ACTION_SHOW_STOPPED) {
                    putPlaySound(sound, this)
                }
                result.success(null)
            }
            "cancelStopped" -> {
                send(context, ACTION_CANCEL_STOPPED)
                result.success(null)
            }
            "serviceHealth" -> result.success(CollectionServiceState.snapshot())
            "nightCatchUp" -> {
                // Any kind other than exactly "login", including a missing one, is sent as "push".
                val kind = if (call.argument<String>(EXTRA_KIND) == KIND_LOGIN) KIND_LOGIN else KIND_PUSH
                // Unlike send, this intent carries no action and targets the night catch-up
                // receiver.
                Intent().apply {
                    AccountStorage.tagIntent(context, this)
                    setClassName(context.packageName, NIGHT_CATCH_UP_RECEIVER)
                    putExtra(EXTRA_KIND, kind)
                }.let(context::sendBroadcast)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val CHANNEL = "com.alvabex/collection_control"
        private const val ACTION_SHOW_STOPPED =
            "com.alvabex.action.SHOW_COLLECTION_STOPPED_CONTROL"
        private const val ACTION_CANCEL_STOPPED =
            "com.alvabex.action.CANCEL_COLLECTION_STOPPED_CONTROL"
        private const val EXTRA_PLAY_SOUND = "play_sound"
        private const val EXTRA_KIND = "kind"
        private const val RECEIVER = "com.alvabex.CollectionControlNotificationReceiver"
        private const val NIGHT_CATCH_UP_RECEIVER = "com.alvabex.NightCatchUpReceiver"
        private const val KIND_PUSH = "push"
        private const val KIND_LOGIN = "login"

        /**
         * Returns the same intent so the call can be chained, and is static for Java callers.
         */
        @JvmStatic
        fun putPlaySound(sound: Boolean, intent: Intent): Intent = intent.putExtra(EXTRA_PLAY_SOUND, sound)
    }
}
