/*
 * Posts one of five timed-stream lifecycle steps as a Runnable: closing the recognizer, handling
 * an input timeout, running the writer, starting the stream, or finishing the recognizer.
 */
package com.alvabex;

public final class TimedStreamTask implements Runnable {
    public final int kind;
    public final SpeakerTimedStream stream;

    /**
     * Several tasks of different kinds can share one stream; the order they run in is set by
     * whoever schedules them.
     */
    public TimedStreamTask(SpeakerTimedStream stream, int kind) {
        this.kind = kind;
        this.stream = stream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SpeakerTimedStream.closeRecognizer(this.stream);
                return;
            case 1:
                SpeakerTimedStream.onInputTimeout(this.stream);
                return;
            case 2:
                SpeakerTimedStream.runWriter(this.stream);
                return;
            case 3:
                SpeakerTimedStream.startStream(this.stream);
                return;
            default:
                // Kind 4 and any other value finish the recognizer.
                SpeakerTimedStream.finishRecognizer(this.stream);
                return;
        }
    }
}
