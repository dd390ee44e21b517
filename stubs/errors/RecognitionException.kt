package errors

/**
 * The recognizer's failure with its error code: 8 when the speech service is unavailable, 0 for
 * a stream failure; other codes come from the service.
 */
class RecognitionException(cause: Throwable?, val errorCode: Int) :
    Exception("speech recognition error $errorCode", cause)
