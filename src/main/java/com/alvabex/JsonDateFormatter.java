package com.alvabex;

import java.text.SimpleDateFormat;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Formats one JSON record as a line using the shared date format. SimpleDateFormat is not
 * thread-safe, so one instance must not be used concurrently.
 */
public final class JsonDateFormatter implements Function1 {
    public final int kind;
    public final SimpleDateFormat format;

    public JsonDateFormatter(SimpleDateFormat simpleDateFormat, int i) {
        this.kind = i;
        this.format = simpleDateFormat;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        SimpleDateFormat simpleDateFormat = this.format;
        JSONObject json = (JSONObject) obj;
        switch (i) {
            case 0:
                return VoiceNightBatch.formatNightLine(simpleDateFormat, json);
            default:
                return VoiceTextExportActivity.formatTranscriptLine(simpleDateFormat, json);
        }
    }
}
