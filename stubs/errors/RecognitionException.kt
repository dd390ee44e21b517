// Stand-in for ML Kit GenAI's GenAiException, the fragment's missing type: an error and its code.
package errors

/**
 * The recognizer's failure with its error code: 8 when the speech service is unavailable, 0 for
 * a stream failure; other codes come from the service.
 */
class RecognitionException(cause: Throwable?, val errorCode: Int) :
    Exception("speech recognition error $errorCode", cause)
