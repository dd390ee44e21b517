/*
 * Reads a per-date seconds figure from SharedPreferences as a one-argument Kotlin function. Kind 0
 * reads voice seconds and other kinds read synced seconds for the given date string.
 */
package com.alvabex;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;

public final class PreferenceLookup implements Function1 {
    public final int kind;
    public final SharedPreferences preferences;

    public PreferenceLookup(SharedPreferences preferences, int kind) {
        this.kind = kind;
        this.preferences = preferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object date) {
        switch (this.kind) {
            case 0:
                // The date is cast to String, so a non-string argument throws before the
                // preferences are read.
                return SttDiagnostics.readVoiceSeconds(this.preferences, (String) date);
            default:
                return SttDiagnostics.readSyncedSeconds(this.preferences, (String) date);
        }
    }
}
