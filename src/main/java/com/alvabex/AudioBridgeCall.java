/*
 * Wraps one of five AudioBridge posting routines as a one-argument Kotlin function. The context
 * and bridge are bound at construction, so a caller can later hand over just the update, and the
 * routine's return value passes straight back.
 */
package com.alvabex;

import android.content.Context;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class AudioBridgeCall implements Function1 {
    public final int kind;
    public final AudioBridge bridge;
    public final Context context;

    public AudioBridgeCall(int kind, Context context, AudioBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object update) {
        // Kind 0 posts partial text, 1 an event map, 2 final text and 3 a state. Kind 4 and any
        // other value fall to the recovery-state post. The update is cast to match the kind, so a
        // wrong type throws ClassCastException.
        switch (this.kind) {
            case 0:
                return AudioBridge.postPartialText(this.context, this.bridge, (String) update);
            case 1:
                return AudioBridge.postEventData(this.context, this.bridge, (Map) update);
            case 2:
                return AudioBridge.postFinalText(this.context, this.bridge, (String) update);
            case 3:
                return AudioBridge.postState(this.context, this.bridge, (String) update);
            default:
                return AudioBridge.postRecoveryState(this.context, this.bridge, (String) update);
        }
    }
}
