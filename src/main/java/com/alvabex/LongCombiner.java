/*
 * Supplies a LongBinaryOperator whose result comes from a max helper chosen by kind. Kind 0 uses
 * the parallel text pipeline's helper and other values use the timed stream's.
 */
package com.alvabex;

import java.util.function.LongBinaryOperator;

public final class LongCombiner implements LongBinaryOperator {
    public final int kind;

    public LongCombiner(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.LongBinaryOperator
    public final long applyAsLong(long left, long right) {
        switch (this.kind) {
            case 0:
                return SpeakerParallelTextPipeline.longMax(left, right);
            default:
                return SpeakerTimedStream.max(left, right);
        }
    }
}
