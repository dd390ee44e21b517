package com.alvabex

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import app.speech.recognition.CompletedResponse
import app.speech.recognition.ErrorResponse
import app.speech.recognition.FinalTextResponse
import app.speech.recognition.PartialTextResponse
import app.speech.recognition.SpeechResponse

/**
 * ML Kit 스트림 구독 — 부분·확정·에러 수신.
 * 활성 스트림과 불일치하거나 서비스가 멈춰 있으면 드롭.
 * 에러·정상 종료 사유는 endReason 에 기록한다.
 */
internal class MlkitSessionCollector(
    private val seq: Int,
    private val service: VoicePipeSttService,
    private val endReason: Ref.ObjectRef<String>,
) : FlowCollector<SpeechResponse> {
    override suspend fun emit(response: SpeechResponse) {
        // Responses from a superseded stream (seq no longer equals mlkitStreamSeq) or that arrive
        // after the service stops are dropped, so a late callback cannot touch the current
        // session.
        if (seq != service.mlkitStreamSeq || !service.running) return
        when (response) {
            is PartialTextResponse -> service.onMlkitPartial(response.text)
            is FinalTextResponse -> service.onMlkitFinal(response.text)
            is ErrorResponse -> {
                // 에러 코드 28 은 9 로 보고한다.
                val code = if (response.e.errorCode == 28) 9
                           else response.e.errorCode
                service.diagnostic(SttDiagnosticEvent.ENGINE_ERROR,
                    "error_code" to code.toLong(),
                    "stream" to seq.toLong())
                // The "error:" prefix is what the completion branch checks, so a later completion
                // keeps this error reason.
                endReason.element = "error:$code"
            }
            // 정상 종료 — 앞서 기록된 에러 사유는 덮어쓰지 않는다.
            is CompletedResponse ->
                if (!endReason.element.startsWith("error:")) endReason.element = "completed"
        }
    }
}
