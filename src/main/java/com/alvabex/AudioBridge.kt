package com.alvabex

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Declaration only until issue 5 (AudioBridge) lands.
class AudioBridge {
    companion object {
        @JvmStatic
        fun handleMethodCall(bridge: AudioBridge, call: MethodCall, result: MethodChannel.Result): Unit =
            throw NotImplementedError("issue 5: AudioBridge")
    }
}
