package com.alvabex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceTextExportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ext get() = app.getExternalFilesDir(null)!!
    private val live get() = File(ext, "speaker_conversation_live")

    @Before
    fun signIn() = AccountStorage.activate(app, "101", "token", null)

    /** `am start -n com.alvabex/.VoiceTextExportActivity` with string extras (and a boolean "enabled"). */
    private fun am(vararg extras: Pair<String, Any>) {
        val intent = Intent(app, VoiceTextExportActivity::class.java)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        assertTrue(Robolectric.buildActivity(VoiceTextExportActivity::class.java, intent).setup().get().isFinishing)
    }

    /** Runs the main looper until the file exists (and is newer than since), then reads it as JSON. */
    private fun await(file: File, since: Long = 0): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (!(file.isFile && file.lastModified() >= since) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return JSONObject(file.readText())
    }

    private fun reference(root: File, account: String) = WeSpeakerReferenceStore(root).save(
        WeSpeakerReference(account, UUID.randomUUID().toString(), 1L, 3, FloatArray(256) { 0.0625f }), null)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun voiceConfirmTestSetsTheEnrollmentAsideAndRestoreBringsItBack() {
        reference(AccountStorage.noBackupDir(app), "101")
        am("cmd" to "voiceconfirmtest", "date" to "2026-03-04")
        assertFalse(SpeakerOwnerEngine.ready(app))
        am("cmd" to "voiceconfirmrestore")
        assertTrue(SpeakerOwnerEngine.ready(app))
    }

    @Test
    fun fallbackCheckMakesTheLivePipelineReportAFailure() {
        val issues = mutableListOf<String>()
        val pipeline = SpeakerParallelTextPipeline(app, 0, { true }, { _, _, _ -> }, {}, { issues += it }, {}, { _, _, _, _, _ -> })
        am("cmd" to "speakerparallelfallbackcheck")
        assertTrue("diagnostic_requested_failure" in issues)
        pipeline.close()
    }

}
