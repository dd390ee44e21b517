package app.speech.recognition

/**
 * The stream ended normally.
 */
object CompletedResponse : SpeechResponse()
