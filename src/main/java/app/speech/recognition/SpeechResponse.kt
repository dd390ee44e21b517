package app.speech.recognition

/**
 * One response of a recognition stream: partial or final text, an error, or the completion.
 */
sealed class SpeechResponse
