package com.alvabex;

import kotlin.jvm.functions.Function1;

/**
 * Wraps an engine call as a one-argument function. The argument must be a short[] sample buffer,
 * or the cast throws.
 */
public final class SpeakerOwnerCall implements Function1 {
    public final int kind;
    public final SpeakerOwnerEngine engine;

    public SpeakerOwnerCall(SpeakerOwnerEngine speakerOwnerEngine, int i) {
        this.kind = i;
        this.engine = speakerOwnerEngine;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        SpeakerOwnerEngine speakerOwnerEngine = this.engine;
        short[] samples = (short[]) obj;
        switch (i) {
            // Kind 0 processes the samples, and every other value evaluates them.
            case 0:
                return SpeakerOwnerEngine.processSamples(speakerOwnerEngine, samples);
            default:
                return SpeakerOwnerEngine.evaluateSamples(speakerOwnerEngine, samples);
        }
    }
}
