package com.alvabex

import java.io.File

// 把听到的文本记入日志文件
internal class VoiceNightBatchHeard(private val log: File) : (String) -> Unit {
    /**
     * Each recognized text is appended to log through VoiceNightBatch.note.
     */
    override fun invoke(text: String) {
        VoiceNightBatch.note(log, text)
    }
}
