package com.alvabex;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

/**
 * Adapts handleResponse to a three-argument function. The arguments are cast to Boolean,
 * JSONObject and Boolean in that order.
 */
public final class SerialTextQueueCall implements Function3 {
    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return SpeakerSerialTextQueue.handleResponse((Boolean) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
