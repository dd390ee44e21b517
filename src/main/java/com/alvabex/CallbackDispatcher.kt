/*
 * Routes one Function1 to seven different callbacks: the constructor fixes an owner and an integer
 * kind, and invoke casts the owner and argument to the types the chosen target needs before
 * forwarding. Any kind outside 0 to 5 takes the VoiceSameDayAsk branch. A kind paired with the
 * wrong owner or argument type throws ClassCastException when invoked.
 */
package com.alvabex

import android.content.SharedPreferences
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class CallbackDispatcher(
    private val owner: Any,
    private val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> PipeSttTestActivity.showNowText(owner as PipeSttTestActivity, p1 as String)
            1 -> SpeakerParallelSettings.writeFailureEdit(
                owner as String,
                p1 as SharedPreferences.Editor
            )
            2 -> SpeakerParallelTextPipeline.onLastPartial(owner as SpeakerParallelTextPipeline, p1 as String)
            3 -> SpeakerParallelTextPipeline.recordJoin(
                owner as SpeakerParallelAudit.Recorder,
                p1 as SpeakerTextJoiner.Trace
            )
            4 -> SttDiagnosticOutbox.parseRow(owner as SttDiagnosticOutbox, p1 as String)
            // Only the Function0 type of the argument is checked here, since the generic return
            // type is erased at runtime.
            5 -> SttDiagnostics.outboxAction(owner as SttDiagnostics, p1 as () -> Any?)
            else -> VoiceSameDayAsk.addSamplesFromLine(owner as Ref.LongRef, p1 as String)
        }
    }
}
