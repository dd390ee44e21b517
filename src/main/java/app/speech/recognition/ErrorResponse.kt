/*
 * Wraps a RecognitionException as the error case of the speech responses.
 */
package app.speech.recognition

import errors.RecognitionException

data class ErrorResponse(val e: RecognitionException) : SpeechResponse()
