package com.alvabex

/**
 * 샘플링 창의 순수 스케줄링/판정 로직. Android 의존 없음.
 */
class SamplingWindowPolicy(
    private val flowGapMs: Long = 45_000L,          // flow 단절 간격
    private val sampleAfterFlowMs: Long = 40_000L,  // flow 시작 후 이 시간 지나면 샘플링 시작
    private val resampleIntervalMs: Long = 180_000L,// 같은 flow 재샘플 간격
    private val otherWindowTtlMs: Long = 300_000L,  // OTHER 판정 후 창 유지
) {
    // 샘플 판정 결과.
    enum class Verdict { SELF, OTHER, QUIET }
    /**
     * -1 means no final text has been seen yet, and shouldSample stays false until one arrives.
     */
    private var flowStartMs = -1L
    private var lastFinalMs = -1L
    private var lastSampleMs = 0L
    private var otherUntilMs = 0L
    private var sampledThisFlow = false

    fun isOtherWindow(nowMs: Long): Boolean = nowMs < otherUntilMs

    fun onFinalText(nowMs: Long) {
        // A gap longer than flowGapMs starts a new flow and resets the first-sample flag. With
        // finals at 0 and 50 000, a new flow starts at 50 000, and the earliest sample is at 90
        // 000.
        if (lastFinalMs < 0 || nowMs - lastFinalMs > flowGapMs) {
            flowStartMs = nowMs; sampledThisFlow = false
        }
        lastFinalMs = nowMs
    }

    /** 이 시점이 샘플링 윈도인가. flow 가 sampleAfterFlowMs 이상 진행됐고
     *  (미샘플 or resampleIntervalMs 경과), 단절(flowGapMs) 내면 true. */
    fun shouldSample(nowMs: Long): Boolean {
        if (flowStartMs < 0 || lastFinalMs < 0) return false
        if (nowMs - lastFinalMs > flowGapMs) return false               // flow 단절
        if (nowMs - flowStartMs < sampleAfterFlowMs) return false       // 아직 너무 이름
        if (!sampledThisFlow) return true                               // 이번 flow 첫 샘플
        return nowMs - lastSampleMs >= resampleIntervalMs               // 재샘플
    }

    fun onSampleResult(nowMs: Long, verdict: Verdict) {
        // QUIET also counts as a sample, so the resample interval still applies after it.
        lastSampleMs = nowMs; sampledThisFlow = true
        when (verdict) {
            // Each OTHER restarts the window from now rather than adding to the remaining time.
            Verdict.OTHER -> otherUntilMs = nowMs + otherWindowTtlMs   // 창 열기/연장
            Verdict.SELF -> otherUntilMs = 0L                          // 창 즉시 닫기
            Verdict.QUIET -> Unit                                      // 판정 미변, 창/flow 보존
        }
    }

    /** OTHER 창이 닫힐 때까지 남은 시간. 창 밖이면 0. */
    fun otherRemainingMs(nowMs: Long): Long =
        if (nowMs >= otherUntilMs) 0L else otherUntilMs - nowMs
}
