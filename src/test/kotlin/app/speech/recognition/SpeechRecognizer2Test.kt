/*
 * Checks under Robolectric that a SpeechRecognizer2 with no speech service behind it reports the
 * service unavailable and a model status of 0. It also checks that each request ends in error code
 * 8, both the single ErrorResponse from recognize and the ErrorEvent from
 * prepareMlkitModelTerminal.
 */
package app.speech.recognition

import com.alvabex.prepareMlkitModelTerminal
import com.google.android.gms.internal.mlkit_genai_speech.zzaeb
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import errors.ErrorEvent
import java.util.Locale
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import options.RecognizerOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeechRecognizer2Test {
    @Test
    fun withoutTheSpeechServiceEveryCallEndsUnavailable() = runBlocking {
        val recognizer = SpeechRecognizer2(RecognizerOptions(Locale.KOREA, zzhk.zzk(0)), zzaeb())
        assertFalse(recognizer.serviceAvailable)
        assertEquals(0, recognizer.getModelStatus())
        // toList collects the whole flow, so this line returns only after recognize completes its
        // flow. single() then fails if more or fewer than one response arrived.
        val responses = recognizer.recognize(RecognitionRequest(RecognitionRequest.Audio(null))).toList()
        assertEquals(8, (responses.single() as ErrorResponse).e.errorCode)
        assertEquals(8, (prepareMlkitModelTerminal(recognizer) as ErrorEvent).e.errorCode)
    }
}
