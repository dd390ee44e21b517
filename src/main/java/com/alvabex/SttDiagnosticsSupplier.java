package com.alvabex;

/**
 * Deferred call on diagnostics. Kinds 0 and 1 return delegates, kind 2 flushes the heartbeat, and
 * any higher value runs the close lambda.
 */
public final class SttDiagnosticsSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final SttDiagnostics diagnostics;

    public SttDiagnosticsSupplier(SttDiagnostics sttDiagnostics, int i) {
        this.kind = i;
        this.diagnostics = sttDiagnostics;
    }

    @Override // Function0
    public final Object invoke() {
        int i = this.kind;
        SttDiagnostics sttDiagnostics = this.diagnostics;
        switch (i) {
            case 0:
                return SttDiagnostics.previousExitDelegate(sttDiagnostics);
            case 1:
                return SttDiagnostics.outboxDelegate(sttDiagnostics);
            case 2:
                return SttDiagnostics.heartbeatFlush(sttDiagnostics);
            default:
                return SttDiagnostics.runCloseLambda(sttDiagnostics);
        }
    }
}
