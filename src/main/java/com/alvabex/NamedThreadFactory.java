/*
 * Creates threads for the speech and audio components through one ThreadFactory class. For most
 * kinds it delegates to that component's own thread builder, so executors can be set up from a
 * single factory type.
 */
package com.alvabex;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return SpeakerParallelTextPipeline.newModelThread(runnable);
            case 1:
                return SpeakerParallelTextPipeline.newCoordinatorThread(runnable);
            case 2:
                return SpeakerSinglePassPipeline.newSpeakerThread(runnable);
            case 3:
                return SttDiagnostics.newIoThread(runnable);
            case 4:
                return VoiceDaySpeechStore.newWorkerThread(runnable);
            case 5:
                return VoicePipeSttService.createVerificationThread(runnable);
            default:
                // Kind 6 and any other value build a plain thread with a fixed name. Per Java's
                // Thread constructor, it inherits daemon status and priority from the thread that
                // creates it.
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
