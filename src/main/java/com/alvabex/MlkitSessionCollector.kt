package com.alvabex

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import app.speech.recognition.c_2
import app.speech.recognition.d_2
import app.speech.recognition.e_2
import app.speech.recognition.f_2
import app.speech.recognition.g_2

/**
 * ML Kit 스트림 구독 — 부분·확정·에러 수신.
 * 활성 스트림과 불일치하거나 서비스가 멈춰 있으면 드롭.
 * 에러·정상 종료 사유는 endReason 에 기록한다.
 */
internal class MlkitSessionCollector(
    private val seq: Int,
    private val service: VoicePipeSttService,
    private val endReason: Ref.ObjectRef<String>,
) : FlowCollector<g_2> {
    override suspend fun emit(response: g_2) {
        // Responses from a superseded stream (seq no longer equals mlkitStreamSeq) or that arrive
        // after the service stops are dropped, so a late callback cannot touch the current
        // session.
        if (seq != service.mlkitStreamSeq || !service.running) return
        when (response) {
            is f_2 -> service.onMlkitPartial(response.a)
            is e_2 -> service.onMlkitFinal(response.a)
            is d_2 -> {
                // 에러 코드 28 은 9 로 보고한다.
                val code = if (response.a.r == 28) 9
                           else response.a.r
                service.diagnostic(SttDiagnosticEvent.ENGINE_ERROR,
                    "error_code" to code.toLong(),
                    "stream" to seq.toLong())
                // The "error:" prefix is what the completion branch checks, so a later completion
                // keeps this error reason.
                endReason.element = "error:$code"
            }
            // 정상 종료 — 앞서 기록된 에러 사유는 덮어쓰지 않는다.
            is c_2 ->
                if (!endReason.element.startsWith("error:")) endReason.element = "completed"
        }
    }
}
