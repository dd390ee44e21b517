/*
 * Forwards Dart "append" calls to ServerRequestJournal on a background task queue, and starts the
 * journal's network observer when the bridge is created.
 */
package com.alvabex.collectioncontrol

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

class ServerRequestDiagnosticsBridge(binding: FlutterPlugin.FlutterPluginBinding) {
    private val context: Context = binding.applicationContext
    /**
     * The background task queue keeps journal file writes and system-service queries off the
     * platform thread.
     */
    private val channel = MethodChannel(
        binding.binaryMessenger,
        "com.alvabex/server_request_diagnostics",
        StandardMethodCodec.INSTANCE,
        binding.binaryMessenger.makeBackgroundTaskQueue(),
    )

    init {
        ServerRequestJournal.observeNetwork(context)
        channel.setMethodCallHandler(::handleCall)
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "append" ->
                try {
                    ServerRequestJournal.append(
                        context,
                        call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>(),
                    )
                    result.success(null)
                } catch (_: Exception) {
                    result.error(
                        "AUDIT_IO",
                        "Local diagnostics unavailable",
                        null,
                    )
                }
            else -> result.notImplemented()
        }
    }

    fun close() {
        channel.setMethodCallHandler(null)
    }
}
