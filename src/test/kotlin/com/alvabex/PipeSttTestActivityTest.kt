package com.alvabex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class PipeSttTestActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(vararg extras: Pair<String, String>): ActivityController<PipeSttTestActivity> {
        val intent = Intent(app, PipeSttTestActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildActivity(PipeSttTestActivity::class.java, intent).setup()
    }

    private fun ActivityController<PipeSttTestActivity>.send(vararg extras: Pair<String, String>) =
        apply { newIntent(Intent().apply { extras.forEach { (k, v) -> putExtra(k, v) } }) }

    /** The text on the screen: the now-line and the log. */
    private fun ActivityController<PipeSttTestActivity>.screen(): String {
        shadowOf(Looper.getMainLooper()).idle()
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(get().findViewById<View>(android.R.id.content)!!).joinToString("\n")
    }

    /** devauth with the code the locked screen shows. */
    private fun unlock() {
        val code = Regex("DEV CODE: (\\w{6})").find(launch().screen())!!.groupValues[1]
        assertTrue("활성화됨" in launch("cmd" to "devauth", "code" to code).screen())
    }

    private fun keep(lines: String) = VoiceTextStore.keepFile(app, "2026-03-04").apply {
        parentFile!!.mkdirs()
        writeText(lines)
    }

    @Test
    fun devauthAndDevoffGateTheOtherCommands() {
        val keep = keep("ab\ncde\n")
        val screen = launch("cmd" to "trimkeep", "date" to "2026-03-04", "lens" to "2")
        val locked = screen.screen()
        assertTrue("개발자 도구 잠김" in locked)
        assertEquals("ab\ncde\n", keep.readText())
        val code = Regex("DEV CODE: (\\w{6})").find(locked)!!.groupValues[1]
        assertTrue("devauth 실패" in screen.send("cmd" to "devauth", "code" to "WRONG1").screen())
        assertTrue("dev tools 활성화됨" in screen.send("cmd" to "devauth", "code" to code).screen())
        screen.send("cmd" to "trimkeep", "date" to "2026-03-04", "lens" to "2")
        assertEquals("cde\n", keep.readText())
        assertEquals("ab\ncde\n", java.io.File(keep.parentFile, "2026-03-04.txt.bak").readText())
        screen.send("cmd" to "devoff").send("cmd" to "trimkeep", "date" to "2026-03-04", "lens" to "3")
        assertEquals("cde\n", keep.readText())
    }

    @Test
    fun trimkeepStopsOnALengthMismatchOrTooFewLines() {
        unlock()
        val keep = keep("ab\ncde\n")
        assertTrue("길이 불일치 idx1:3≠4" in launch("cmd" to "trimkeep", "date" to "2026-03-04", "lens" to "2,4").screen())
        assertTrue("줄수 부족(2<3)" in launch("cmd" to "trimkeep", "date" to "2026-03-04", "lens" to "2,3,1").screen())
        assertEquals("ab\ncde\n", keep.readText())
    }

    @Test
    fun exportdayCopiesTheDaysKeepAndQuarantineFiles() {
        unlock()
        keep("내 말\n")
        VoicePipeSttService.quarantineFile(app, "2026-03-04").apply { parentFile!!.mkdirs(); writeText("{\"text\":\"남의 말\"}\n") }
        assertTrue("(2개 파일)" in launch("cmd" to "exportday", "date" to "2026-03-04").screen())
        val out = java.io.File(com.alvabex.collectioncontrol.AccountStorage.externalDir(app), "spk_export")
        assertEquals("내 말\n", java.io.File(out, "keep_2026-03-04.txt").readText())
        assertEquals("{\"text\":\"남의 말\"}\n", java.io.File(out, "quarantine_2026-03-04.jsonl").readText())
    }

    @Test
    fun livePocSendsTheMicrophoneThroughThePipeAndLogsWhatTheRecognizerHeard() {
        unlock()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone: a ramp of samples, paced at about real time.
        var next = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (next++ % 1000).toShort()
                return sizeInShorts
            }
        })
        val screen = launch()
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val pipe = recognizer.lastRecognizerIntent
            .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!
        val heard = ByteArray(3200)
        // Robolectric's pipe is a file: a read finds nothing until the capture thread has written.
        val input = java.io.FileInputStream(pipe.fileDescriptor)
        var at = 0
        while (at < heard.size) input.read(heard, at, heard.size - at).let { n -> if (n > 0) at += n else Thread.sleep(10) }
        // The pipe carries the ramp unbroken, little-endian.
        val samples = java.nio.ByteBuffer.wrap(heard).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals((1 until 1600).map { 1 }, (1 until 1600).map { (samples[it] - samples[it - 1] + 1000) % 1000 })
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("오늘 스타벅스 갔어"))
        })
        assertTrue("✅ [1] 오늘 스타벅스 갔어" in screen.screen())
        screen.pause().stop().destroy()
    }
}
