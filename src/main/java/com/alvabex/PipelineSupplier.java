/*
 * Wraps one of two checks on a parallel text pipeline as a no-argument Kotlin function. Kind 0
 * runs the failure check and any other kind asks whether a late check can start.
 */
package com.alvabex;

public final class PipelineSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final SpeakerParallelTextPipeline pipeline;

    public PipelineSupplier(SpeakerParallelTextPipeline pipeline, int kind) {
        this.kind = kind;
        this.pipeline = pipeline;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Whatever the helper returns is passed back unchanged as an Object.
                return SpeakerParallelTextPipeline.runFailureCheck(this.pipeline);
            default:
                return SpeakerParallelTextPipeline.canStartLateCheck(this.pipeline);
        }
    }
}
