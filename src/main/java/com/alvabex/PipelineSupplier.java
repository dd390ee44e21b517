package com.alvabex;

/**
 * A deferred query on a text pipeline. Kind 0 runs the failure check, and any other value asks
 * whether the late check can start.
 */
public final class PipelineSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final SpeakerParallelTextPipeline pipeline;

    public PipelineSupplier(SpeakerParallelTextPipeline speakerParallelTextPipeline, int i) {
        this.kind = i;
        this.pipeline = speakerParallelTextPipeline;
    }

    @Override // Function0
    public final Object invoke() {
        int i = this.kind;
        SpeakerParallelTextPipeline speakerParallelTextPipeline = this.pipeline;
        switch (i) {
            case 0:
                return SpeakerParallelTextPipeline.runFailureCheck(speakerParallelTextPipeline);
            default:
                return SpeakerParallelTextPipeline.canStartLateCheck(speakerParallelTextPipeline);
        }
    }
}
