/*
 * Defers one of two recording actions as a no-argument Kotlin function: an audit result for a
 * verified sample range, or a diagnostic event with its payload. Both uses share the untyped
 * subject, detail and extra fields. The constructor chosen sets kind, and invoke uses kind to cast
 * those fields back.
 */
package com.alvabex;

import java.util.Map;

public final class SpeakerAuditTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final long first;
    public final Object subject;
    public final Object detail;
    public final Object extra;
    public final long last;

    /**
     * For kind 0, subject holds the sample array, detail the recorder and extra the verifier
     * result.
     */
    public SpeakerAuditTask(long first, short[] samples, SpeakerParallelAudit.Recorder recorder, SpeakerConversationVerifier.Result result, long last) {
        this.kind = 0;
        this.first = first;
        this.subject = samples;
        this.detail = recorder;
        this.extra = result;
        this.last = last;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // These casts rely on the constructor pairing. Kind is final and is set only by
                // the two constructors, so each kind always sees the types its own constructor
                // stored.
                return SpeakerParallelAudit.Recorder.recordResult(this.first, (short[]) this.subject, (SpeakerParallelAudit.Recorder) this.detail, (SpeakerConversationVerifier.Result) this.extra, this.last);
            default:
                return SttDiagnostics.recordEvent((SttDiagnostics) this.subject, this.first, this.last, (SttDiagnosticEvent) this.detail, (Map) this.extra);
        }
    }

    /**
     * For kind 1, subject holds the diagnostics, detail the event and extra the payload map. First
     * and last keep the same slots as in kind 0.
     */
    public SpeakerAuditTask(SttDiagnostics diagnostics, long first, long last, SttDiagnosticEvent event, Map payload) {
        this.kind = 1;
        this.subject = diagnostics;
        this.first = first;
        this.last = last;
        this.detail = event;
        this.extra = payload;
    }
}
