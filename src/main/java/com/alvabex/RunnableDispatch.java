/*
 * Wraps an inner Runnable so that running it goes through one of three static helpers chosen by
 * kind: one on the parallel pipeline, one on the single-pass pipeline or one on the pipe service.
 */
package com.alvabex;

public final class RunnableDispatch implements Runnable {
    public final int kind;
    public final Runnable runnable;

    public RunnableDispatch(Runnable runnable, int kind) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SpeakerParallelTextPipeline.runWithPriority(this.runnable);
                break;
            case 1:
                SpeakerSinglePassPipeline.runAtDefaultPriority(this.runnable);
                break;
            default:
                // Kind 2 and any other value go through the verification-runnable helper.
                VoicePipeSttService.runVerificationRunnable(this.runnable);
                break;
        }
    }
}
