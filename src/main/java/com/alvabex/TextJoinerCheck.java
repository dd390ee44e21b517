/*
 * Presents a text joiner's position tests as a Boolean-returning one-argument Kotlin function.
 * Kinds 0 and 2 test a long array against the commit and the output, and kind 1 tests whether a
 * span lies within the output.
 */
package com.alvabex;

import kotlin.jvm.functions.Function1;

public final class TextJoinerCheck implements Function1 {
    public final int kind;
    public final SpeakerTextJoiner joiner;

    public TextJoinerCheck(SpeakerTextJoiner joiner, int kind) {
        this.kind = kind;
        this.joiner = joiner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        boolean result;
        switch (this.kind) {
            case 0:
                // Kind 0 and the default take a long array, while kind 1 takes a span. The element
                // handed in must match the kind or the cast throws.
                result = SpeakerTextJoiner.isBehindCommit(this.joiner, (long[]) obj);
                break;
            case 1:
                result = SpeakerTextJoiner.isWithinOutput(this.joiner, (SpeakerWordTextRouter.Span) obj);
                break;
            default:
                result = SpeakerTextJoiner.isBehindOutput(this.joiner, (long[]) obj);
                break;
        }
        // The result is boxed because Function1 returns Object.
        return Boolean.valueOf(result);
    }
}
