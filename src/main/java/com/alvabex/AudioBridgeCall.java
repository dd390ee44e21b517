package com.alvabex;

import android.content.Context;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Posts one kind of update through the bridge using the stored context. Kind 1 takes a Map, and
 * every other kind takes a String.
 */
public final class AudioBridgeCall implements Function1 {
    public final int kind;
    public final AudioBridge bridge;
    public final Context context;

    /**
     * The parameter order differs from the field order: kind first, then context, then bridge.
     */
    public AudioBridgeCall(int i, Context context, AudioBridge audioBridge) {
        this.kind = i;
        this.bridge = audioBridge;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                return AudioBridge.postPartialText(this.context, this.bridge, str);
            case 1:
                Map map = (Map) obj;
                return AudioBridge.postEventData(this.context, this.bridge, map);
            case 2:
                String str2 = (String) obj;
                return AudioBridge.postFinalText(this.context, this.bridge, str2);
            case 3:
                String str3 = (String) obj;
                return AudioBridge.postState(this.context, this.bridge, str3);
            default:
                String str4 = (String) obj;
                return AudioBridge.postRecoveryState(this.context, this.bridge, str4);
        }
    }
}
