/*
 * Packs one of several deferred actions into a Runnable that holds a single untyped target. When
 * it runs, it casts the target to the type the chosen kind needs and calls a static helper on one
 * of these classes: AudioBridge, the pipe test classes, the speaker pipelines or queue, the
 * diagnostics, the speech store or the night batch.
 */
package com.alvabex;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.functions.Function1;

public final class CleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * Arguments come in the order target, then kind, which is the reverse of AudioBridgeCall's
     * constructor.
     */
    public CleanupTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kind 0 expects a MethodChannel.Result target, kind 7 expects a Function0, and kinds 9
            // and up expect a Function1.
            case 0:
                // The target's type is not checked when the task is built. A target that does not
                // match the kind only fails when run executes, as a ClassCastException on this
                // cast.
                AudioBridge.replyProcessingFailed((io.flutter.plugin.common.MethodChannel.Result) this.target);
                return;
            case 1:
                AudioBridge.closeYesterdayReport((AudioBridge) this.target);
                return;
            case 2:
                PipeSttTestActivity.drainPipe((ParcelFileDescriptor[]) this.target);
                return;
            case 3:
                PipeSttWriter.runWriter((PipeSttWriter) this.target);
                return;
            case 4:
                SpeakerSerialTextQueue.processQueue((SpeakerSerialTextQueue) this.target);
                return;
            case 5:
                SpeakerSinglePassPipeline.clearVerifier((SpeakerSinglePassPipeline) this.target);
                return;
            case 6:
                SttDiagnostics.heartbeatTick((SttDiagnostics) this.target);
                return;
            case 7:
                SttDiagnostics.Companion.runSubmitted((kotlin.jvm.functions.Function0) this.target);
                return;
            case 8:
                VoiceDaySpeechStore.finishEncoder((VoiceDaySpeechStore) this.target);
                return;
            default:
                // Kind 9 and any number not listed above land here, and the target is cast to
                // Function1.
                VoiceNightBatch.notifyYielded((Function1) this.target);
                return;
        }
    }
}
