/*
 * Carries finished transcript text as a single speech response.
 */
package app.speech.recognition

data class FinalTextResponse(val text: String) : SpeechResponse()
