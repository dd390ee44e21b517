/*
 * Lets one handler class serve two method channels. Kind 0 forwards each call and its result to
 * AudioBridge, and other kinds forward them to MainActivity.
 */
package com.alvabex;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Routes platform method calls to the bridge or the activity, chosen by kind.
 */
public final class MethodCallHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    /**
     * The target is cast on every call. It must be an AudioBridge for kind 0 and a MainActivity
     * otherwise, or each incoming call throws.
     */
    public final Object target;

    public MethodCallHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                // Nothing here replies on result; answering the call is left to the handler it is
                // forwarded to.
                AudioBridge.handleMethodCall((AudioBridge) this.target, call, result);
                break;
            default:
                MainActivity.handleMethodCall((MainActivity) this.target, call, result);
                break;
        }
    }
}
