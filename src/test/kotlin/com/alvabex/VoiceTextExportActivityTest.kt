package com.alvabex

import android.content.Intent
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceTextExportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = AccountStorage.activate(app, "101", "token", null)

    /** `am start -n com.alvabex/.VoiceTextExportActivity` with string extras (and a boolean "enabled"). */
    private fun am(vararg extras: Pair<String, Any>) {
        val intent = Intent(app, VoiceTextExportActivity::class.java)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        assertTrue(Robolectric.buildActivity(VoiceTextExportActivity::class.java, intent).setup().get().isFinishing)
    }

    private fun reference(root: File, account: String) = WeSpeakerReferenceStore(root).save(
        WeSpeakerReference(account, UUID.randomUUID().toString(), 1L, 3, FloatArray(256) { 0.0625f }), null)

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
