/*
 * Adapts SpeakerSerialTextQueue.handleResponse to a three-argument Kotlin function, casting the
 * two flags and the JSON response in that call's order.
 */
package com.alvabex;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public final class SerialTextQueueCall implements Function3 {
    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object other, Object response, Object late) {
        // The flags stay boxed, so a null argument reaches the handler as null.
        return SpeakerSerialTextQueue.handleResponse((Boolean) other, (JSONObject) response, (Boolean) late);
    }
}
