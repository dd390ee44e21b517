/*
 * Turns one of three parallel text pipeline steps into a Runnable that can be posted to a thread
 * or executor. The steps are an immediate flush, finishing a close, or a soon-flush.
 */
package com.alvabex;

public final class PipelineTask implements Runnable {
    public final int kind;
    public final SpeakerParallelTextPipeline pipeline;

    public PipelineTask(SpeakerParallelTextPipeline pipeline, int kind) {
        this.kind = kind;
        this.pipeline = pipeline;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SpeakerParallelTextPipeline.flushNow(this.pipeline);
                break;
            case 1:
                SpeakerParallelTextPipeline.finishClose(this.pipeline);
                break;
            default:
                // Kind 2 and any unknown value run flushSoonNow.
                SpeakerParallelTextPipeline.flushSoonNow(this.pipeline);
                break;
        }
    }
}
