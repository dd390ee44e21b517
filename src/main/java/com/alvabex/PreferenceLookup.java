package com.alvabex;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;

/**
 * Reads a per-key value from the stored preferences. The argument must be a String key, and kind
 * picks voice seconds or synced seconds.
 */
public final class PreferenceLookup implements Function1 {
    public final int kind;
    public final SharedPreferences preferences;

    public PreferenceLookup(SharedPreferences sharedPreferences, int i) {
        this.kind = i;
        this.preferences = sharedPreferences;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        SharedPreferences sharedPreferences = this.preferences;
        String str = (String) obj;
        switch (i) {
            case 0:
                return SttDiagnostics.readVoiceSeconds(sharedPreferences, str);
            default:
                return SttDiagnostics.readSyncedSeconds(sharedPreferences, str);
        }
    }
}
