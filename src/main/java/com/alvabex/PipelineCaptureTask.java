/*
 * Defers submitting a sample range to a capture pipeline as a no-argument Kotlin function. It
 * carries the pipeline, the samples and the first and last positions until invoke runs.
 */
package com.alvabex;

public final class PipelineCaptureTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final SpeakerCapturePipeline pipeline;
    public final short[] samples;
    public final long first;
    public final long last;

    public PipelineCaptureTask(SpeakerCapturePipeline pipeline, short[] samples, long first, long last, int kind) {
        this.kind = kind;
        this.pipeline = pipeline;
        // The array reference is stored as given, so changes made to its contents before invoke
        // are seen by the submit.
        this.samples = samples;
        this.first = first;
        this.last = last;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 downcasts the pipeline to SpeakerParallelTextPipeline and other kinds
                // downcast it to SpeakerSinglePassPipeline. The instance must actually be the
                // subtype that matches the kind.
                return SpeakerParallelTextPipeline.submitTask((SpeakerParallelTextPipeline) this.pipeline, this.samples, this.first, this.last);
            default:
                return SpeakerSinglePassPipeline.runSubmitTask((SpeakerSinglePassPipeline) this.pipeline, this.samples, this.first, this.last);
        }
    }
}
