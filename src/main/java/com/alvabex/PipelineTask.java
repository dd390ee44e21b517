package com.alvabex;

/**
 * Runnable posted against a text pipeline. Kind 0 flushes now, kind 1 finishes closing, and any
 * value above 1 runs flushSoonNow.
 */
public final class PipelineTask implements Runnable {
    public final int kind;
    public final SpeakerParallelTextPipeline pipeline;

    public PipelineTask(SpeakerParallelTextPipeline speakerParallelTextPipeline, int i) {
        this.kind = i;
        this.pipeline = speakerParallelTextPipeline;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        SpeakerParallelTextPipeline speakerParallelTextPipeline = this.pipeline;
        switch (i) {
            case 0:
                SpeakerParallelTextPipeline.flushNow(speakerParallelTextPipeline);
                break;
            case 1:
                SpeakerParallelTextPipeline.finishClose(speakerParallelTextPipeline);
                break;
            default:
                SpeakerParallelTextPipeline.flushSoonNow(speakerParallelTextPipeline);
                break;
        }
    }
}
