/*
 * Carries partial, not yet final, transcript text as a speech response.
 */
package app.speech.recognition

data class PartialTextResponse(val text: String) : SpeechResponse()
