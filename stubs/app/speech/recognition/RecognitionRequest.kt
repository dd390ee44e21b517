// Stand-in for ML Kit's SpeechRecognizerRequest: the audio comes from a file descriptor, or the microphone when null.
package app.speech.recognition

import android.os.ParcelFileDescriptor

class RecognitionRequest(val audio: Audio) {
    class Audio(val fileDescriptor: ParcelFileDescriptor?)
}
