package com.alvabex;

import G3.p_2;

/**
 * Routes platform method calls to the bridge or the activity, chosen by kind. The result is cast
 * to F3.h_2, so any other result type throws.
 */
public final class MethodCallHandler implements p_2 {
    public final int kind;
    public final Object target;

    public MethodCallHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // G3.p_2
    public final void onMethodCall(G3.o_2 call, G3.q_2 result) {
        switch (this.kind) {
            case 0:
                AudioBridge.handleMethodCall((AudioBridge) this.target, call, (F3.h_2) result);
                break;
            default:
                MainActivity.handleMethodCall((MainActivity) this.target, call, (F3.h_2) result);
                break;
        }
    }
}
