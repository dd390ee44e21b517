package com.alvabex

/** 서비스의 diagnosticState 를 돌려주는 제공자. */
internal class DiagnosticStateProvider(
    private val service: VoicePipeSttService,
) : () -> Map<String, Long> {
    /**
     * Calls the service on every invocation; this provider holds no copy.
     */
    override fun invoke(): Map<String, Long> = service.diagnosticState()
}
