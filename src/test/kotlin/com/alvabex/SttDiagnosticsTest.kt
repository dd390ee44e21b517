package com.alvabex

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SttDiagnosticsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val done = JSONObject("""{"end":"done","totalMs":5000}""")

    @Before
    fun signIn() {
        AccountStorage.initializeSignedOut(app, emptyMap<String, Any>())
        AccountStorage.activate(app, "42", "token", null)
    }

    private fun pendingRows(): List<JSONObject> =
        File(AccountStorage.noBackupDir(app), "stt_diagnostics/pending.tsv").readLines()
            .map { JSONObject(it.split('\t', limit = 3)[2]) }

    @Test
    fun nightReportEventLeavesARowInThePendingFile() {
        NightReport.end(app, "2025-03-01", "alarm_0005", done, "", 1)
        assertTrue(SttDiagnostics.drain(4_000))
        val row = pendingRows().single()
        assertEquals("NIGHT_BATCH", row.getString("event"))
        assertEquals(listOf(20250301L, 1L, 5000L, 1L), listOf("night_day", "night_result", "duration_ms", "attempts").map(row::getLong))
    }

    @Test
    fun offTheMainThreadTheEventReturnsOnceItsRowIsWritten() {
        thread { NightReport.end(app, "2025-03-01", "alarm_0005", done, "", 1) }.join()
        assertEquals(1, pendingRows().size)
    }

    @Test
    fun aRepeatInsideTheWindowLeavesOneRowUntilItsSignatureChanges() {
        val diagnostics = SttDiagnostics(app) { mapOf("stream" to 3L) }
        diagnostics.event(SttDiagnosticEvent.ENGINE_ERROR, mapOf("error_code" to 9L))
        diagnostics.event(SttDiagnosticEvent.ENGINE_ERROR, mapOf("error_code" to 9L))
        diagnostics.event(SttDiagnosticEvent.ENGINE_ERROR, mapOf("error_code" to 7L))
        diagnostics.close()
        assertTrue(SttDiagnostics.drain(4_000))
        assertEquals(
            listOf(listOf(3L, 9L, 0L), listOf(3L, 7L, 1L)),
            pendingRows().map { row -> listOf("stream", "error_code", "omitted_events").map(row::getLong) },
        )
    }

    @Test
    fun rowsCarryHowTheLastProcessEnded() {
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(app.packageName, 1234, ApplicationExitInfo.REASON_LOW_MEMORY, 0)
        SttDiagnostics(app) { emptyMap() }.event(SttDiagnosticEvent.START)
        assertTrue(SttDiagnostics.drain(4_000))
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY.toLong(), pendingRows().single().getLong("previous_exit_reason"))
    }

    @Test
    fun aSignedOutOrSwitchedAccountWritesNothing() {
        val boundBefore = SttDiagnostics(app) { emptyMap() }
        AccountStorage.deactivate(app, AccountStorage.current(app))
        NightReport.end(app, "2025-03-01", "alarm_0005", done, "", 1)
        boundBefore.event(SttDiagnosticEvent.STOP)
        SttDiagnostics(app) { emptyMap() }.event(SttDiagnosticEvent.START)
        assertTrue(SttDiagnostics.drain(4_000))
        assertEquals(emptyList<File>(), app.noBackupFilesDir.walk().filter { it.isFile }.toList())
    }
}
