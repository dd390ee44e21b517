package app.speech.recognition

import errors.ErrorEvent
import errors.RecognitionException
import kotlinx.coroutines.flow.FlowCollector
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.ConstraintsState.ConstraintsMet

/**
 * Variants 0 and 1 turn a caught throwable into an error emission; any other variant emits
 * the first combined state that is not [ConstraintsMet], or [ConstraintsMet] if there is none.
 */
class RecognizeFlow(private val variant: Int) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    /**
     * The payload must be a Throwable for variants 0 and 1 and an Array of ConstraintsState
     * otherwise; anything else fails the cast.
     */
    override suspend fun invoke(
        flowCollector: FlowCollector<Any?>,
        payload: Any?,
    ) {
        when (variant) {
            // Variant 0 emits ErrorEvent with code 8, while variant 1 emits ErrorResponse with
            // code 0.
            0 ->
                flowCollector.emit(
                    ErrorEvent(
                        RecognitionException(payload as Throwable, 8),
                    ),
                )

            1 ->
                flowCollector.emit(
                    ErrorResponse(
                        e = RecognitionException(payload as Throwable, 0),
                    ),
                )

            else -> {
                val results = payload as Array<ConstraintsState>
                val met = ConstraintsMet
                // For example, [Met, X, Y] emits X, and an empty array or one holding only
                // ConstraintsMet emits ConstraintsMet.
                flowCollector.emit(results.firstOrNull { it != met } ?: met)
            }
        }
    }
}
