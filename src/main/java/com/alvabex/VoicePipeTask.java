/*
 * Schedules a pipe speech-to-text service step that takes a long value as a Runnable. The steps
 * are restarting faulted capture, the reader loop, relaying a reader-thread beat, or
 * startMlkitSessionFromPcm.
 */
package com.alvabex;

public final class VoicePipeTask implements Runnable {
    public final int kind;
    public final VoicePipeSttService service;
    public final long value;

    public VoicePipeTask(int kind, VoicePipeSttService service, long value) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    /**
     * This two-argument form fixes kind at 2, the beat relay. It takes value before service, the
     * reverse of the three-argument constructor's order.
     */
    public VoicePipeTask(long value, VoicePipeSttService service) {
        this.kind = 2;
        this.value = value;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Every helper receives value first and service second.
                VoicePipeSttService.restartFaultedCapture(this.value, this.service);
                break;
            case 1:
                VoicePipeSttService.runReaderLoop(this.value, this.service);
                break;
            case 2:
                VoicePipeSttService.relayReaderThreadBeat(this.value, this.service);
                break;
            default:
                // Kind 3 and any other value start the session.
                VoicePipeSttService.startMlkitSessionFromPcm(this.value, this.service);
                break;
        }
    }
}
