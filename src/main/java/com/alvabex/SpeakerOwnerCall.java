/*
 * Hands a sample buffer to one speaker owner engine as a one-argument Kotlin function. Kind 0
 * processes the samples and other kinds evaluate them.
 */
package com.alvabex;

import kotlin.jvm.functions.Function1;

public final class SpeakerOwnerCall implements Function1 {
    public final int kind;
    public final SpeakerOwnerEngine engine;

    public SpeakerOwnerCall(SpeakerOwnerEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object samples) {
        switch (this.kind) {
            case 0:
                // The argument must be a short array; anything else throws ClassCastException.
                return SpeakerOwnerEngine.processSamples(this.engine, (short[]) samples);
            default:
                return SpeakerOwnerEngine.evaluateSamples(this.engine, (short[]) samples);
        }
    }
}
