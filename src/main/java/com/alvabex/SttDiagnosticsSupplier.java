/*
 * Exposes four diagnostics actions as no-argument Kotlin functions bound to one SttDiagnostics
 * instance. They are the previous-exit delegate, the outbox delegate, heartbeat emission and
 * heartbeat cancel.
 */
package com.alvabex;

public final class SttDiagnosticsSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final SttDiagnostics diagnostics;

    public SttDiagnosticsSupplier(SttDiagnostics diagnostics, int kind) {
        this.kind = kind;
        this.diagnostics = diagnostics;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SttDiagnostics.previousExitDelegate(this.diagnostics);
            case 1:
                return SttDiagnostics.outboxDelegate(this.diagnostics);
            case 2:
                return SttDiagnostics.emitHeartbeat(this.diagnostics);
            default:
                // Kind 3 and any value not listed above cancel the heartbeat.
                return SttDiagnostics.cancelHeartbeat(this.diagnostics);
        }
    }
}
