// Stand-in for ML Kit's SpeechRecognizerOptions: the locale and the modes (0 basic, 1 advanced).
package options

import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import java.util.Locale

class RecognizerOptions(val locale: Locale, val modes: zzhk)
