/*
 * Declares a closed set of diagnostic event kinds as plain constants with no fields or behaviour.
 * Renaming or reordering entries changes their name() and ordinal values, which any code that
 * stores or compares events by those values would see.
 */
package com.alvabex

/**
 * 진단 이벤트 타입의 닫힌 어휘집.
 */
enum class SttDiagnosticEvent {
    START,
    STOP,
    DESTROY,
    HEARTBEAT,
    MIC_OPEN,
    MIC_OPENED,
    MIC_ERROR,
    MIC_READ_ERROR,
    READER_EXIT,
    PROBE_START,
    PROBE_RESULT,
    STREAM_START,
    CLIENT_READY,
    STREAM_END,
    ENGINE_ERROR,
    ENGINE_EXCEPTION,
    PARTIAL,
    FINAL,
    RETRY_SCHEDULED,
    RETRY_FIRED,
    MANUAL_RETRY,
    PIPE_STALL,
    EVIDENCE_ROTATE,
    EVIDENCE_RETRY,

    PAUSE,
    RESUME,
    AUTO_PAUSE,
    AUTO_RESUME,
    MEDIA_PAUSE,
    MEDIA_RESUME,
    CAPTURE_RETRY,
    SAVE_KEEP,
    SAVE_QUARANTINE,
    SAVE_ERROR,
    TEXT_FILTERED,
    ROUTE_PENDING,
    UI_TEXT,
    AUDIO_SILENCED,
    SEGMENT_CLOSED,
    START_REJECTED,
    ENGINE_DOWN,
    NIGHT_BATCH,
    NIGHT_DECISION,
    NIGHT_START_REFUSED,
    ALARM_FIRED,
    DAY_CLOSE,
    DAY_SPEECH_FAILED,
}
