package com.alvabex;

/**
 * Posts one stream lifecycle step. Each kind maps to exactly one method and returns straight after
 * it.
 */
public final class TimedStreamTask implements Runnable {
    public final int kind;
    public final SpeakerTimedStream stream;

    public TimedStreamTask(SpeakerTimedStream speakerTimedStream, int i) {
        this.kind = i;
        this.stream = speakerTimedStream;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        SpeakerTimedStream speakerTimedStream = this.stream;
        // Kind 3 starts the stream, kind 2 runs the writer, and kinds 4 and up finish the
        // recognizer.
        switch (i) {
            case 0:
                SpeakerTimedStream.closeRecognizer(speakerTimedStream);
                return;
            case 1:
                SpeakerTimedStream.onInputTimeout(speakerTimedStream);
                return;
            case 2:
                SpeakerTimedStream.runWriter(speakerTimedStream);
                return;
            case 3:
                SpeakerTimedStream.startStream(speakerTimedStream);
                return;
            default:
                SpeakerTimedStream.finishRecognizer(speakerTimedStream);
                return;
        }
    }
}
