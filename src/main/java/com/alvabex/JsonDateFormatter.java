/*
 * Turns a JSON row into one line of text as a one-argument Kotlin function, using a
 * SimpleDateFormat bound at construction. Kind 0 produces a night-batch line and other kinds
 * produce a transcript line.
 */
package com.alvabex;

import java.text.SimpleDateFormat;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class JsonDateFormatter implements Function1 {
    public final int kind;
    public final SimpleDateFormat format;

    public JsonDateFormatter(SimpleDateFormat format, int kind) {
        this.kind = kind;
        this.format = format;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object row) {
        switch (this.kind) {
            case 0:
                // SimpleDateFormat is not thread-safe, so one bound instance should not be driven
                // from several threads at once.
                return VoiceNightBatch.formatNightLine(this.format, (JSONObject) row);
            default:
                return VoiceTextExportActivity.formatTranscriptLine(this.format, (JSONObject) row);
        }
    }
}
