package com.alvabex;

import kotlin.jvm.functions.Function1;

/**
 * A predicate over joiner state, with the result boxed as Boolean. Kinds 0 and 2 expect a long[],
 * and kind 1 expects a Span.
 */
public final class TextJoinerCheck implements Function1 {
    public final int kind;
    public final SpeakerTextJoiner joiner;

    public TextJoinerCheck(SpeakerTextJoiner speakerTextJoiner, int i) {
        this.kind = i;
        this.joiner = speakerTextJoiner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        SpeakerTextJoiner speakerTextJoiner = this.joiner;
        boolean result;
        // Kind 0 tests against the commit point, and the default tests against the output.
        switch (i) {
            case 0:
                result = SpeakerTextJoiner.isBehindCommit(speakerTextJoiner, (long[]) obj);
                break;
            case 1:
                result = SpeakerTextJoiner.isWithinOutput(speakerTextJoiner, (SpeakerWordTextRouter.Span) obj);
                break;
            default:
                result = SpeakerTextJoiner.isBehindOutput(speakerTextJoiner, (long[]) obj);
                break;
        }
        return Boolean.valueOf(result);
    }
}
