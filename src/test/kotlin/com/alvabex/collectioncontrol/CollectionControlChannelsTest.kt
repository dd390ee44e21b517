package com.alvabex.collectioncontrol

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.alvabex.MainActivity
import com.alvabex.R
import com.alvabex.start.DartSide
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollectionControlChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    @Test
    fun showStoppedPostsTheNoticeOnItsChannelAndCancelStoppedRemovesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dart.value(CONTROL, "showStopped", mapOf("playSound" to false))
        val quiet = notifications.single()
        assertEquals(6613, quiet.id)
        assertEquals("alvabex_collection_stopped", quiet.notification.channelId)
        assertEquals(R.layout.notif_stt_alert, quiet.notification.contentView.layoutId)
        dart.value(CONTROL, "showStopped", mapOf("playSound" to true))
        assertEquals("alvabex_collection_stopped_alert", notifications.single().notification.channelId)
        dart.value(CONTROL, "cancelStopped")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun showStoppedWithoutMicrophoneClearsTheCollectIntent() {
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("flutter.collect_intent", true).commit()
        dart.value(CONTROL, "showStopped", mapOf("playSound" to true))
        assertFalse(prefs.getBoolean("flutter.collect_intent", true))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun serviceHealthTellsHowLongSinceTheLastHealthyStamp() {
        CollectionServiceState.clear()
        assertEquals(mapOf("alive" to false, "awakeSinceStampMs" to -1L), dart.value(CONTROL, "serviceHealth"))
        CollectionServiceState.stamp(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(mapOf("alive" to true, "awakeSinceStampMs" to 1500L), dart.value(CONTROL, "serviceHealth"))
        CollectionServiceState.stamp(false)
        assertEquals(mapOf("alive" to false, "awakeSinceStampMs" to 1500L), dart.value(CONTROL, "serviceHealth"))
    }

    @Test
    fun reportLockIsHeldUntilItsTokenIsReleased() {
        val token = dart.value(LOCKS, "acquire", mapOf("name" to "week_2026-12"))
        assertNotNull(token)
        assertNull(dart.value(LOCKS, "acquire", mapOf("name" to "week_2026-12")))
        assertNull(dart.value(LOCKS, "release", mapOf("token" to token)))
        val again = dart.value(LOCKS, "acquire", mapOf("name" to "week_2026-12"))
        assertNotNull(again)
        dart.value(LOCKS, "release", mapOf("token" to again))
    }

    @Test
    fun appendWritesOneFilteredLineAndPrunesOldAndOverBudgetFiles() {
        val dir = File(app.getExternalFilesDir(null), "server_requests").apply { mkdirs() }
        val now = System.currentTimeMillis()
        fun journal(name: String, ageMs: Long, bytes: Long) = File(dir, name).also { f ->
            RandomAccessFile(f, "rw").use { it.setLength(bytes) }
            f.setLastModified(now - ageMs)
        }
        val expired = journal("requests-2026-01-01-1.jsonl", 8 * DAY, 10)
        val overBudget = journal("requests-2026-01-02-2.jsonl", 2 * HOUR, 21L shl 20)
        val recent = journal("requests-2026-01-03-3.jsonl", HOUR, 10)
        val other = journal("notes.txt", 8 * DAY, 10)

        val event = mapOf("request_id" to "r1", "status" to 503, "route" to "x".repeat(200), "token" to "secret", "stage" to listOf("a"))
        assertNull(dart.value(DIAGNOSTICS, "append", event))

        assertFalse(expired.exists())
        assertFalse(overBudget.exists())
        assertTrue(recent.exists() && other.exists())
        val written = dir.listFiles()!!.filter { it !in listOf(recent, other) }.single()
        val line = JSONObject(written.readLines().single())
        assertEquals(
            setOf("request_id", "status", "route", "time", "wall_time_ms", "uptime_ms", "pid", "state", "version_code", "app_updated_ms"),
            line.keys().asSequence().toSet(),
        )
        assertEquals(180, line.getString("route").length)
        assertTrue(line.getJSONObject("state").has("interactive"))
    }

    @Test
    fun wrongCallsAreAnsweredAsTheHandlersSay() {
        listOf(CONTROL, LOCKS, DIAGNOSTICS, STORAGE).forEach { assertNull(dart.call(it, "nope")) }
        assertEquals(listOf("error", "REPORT_LOCK", "IllegalArgumentException", null), dart.call(LOCKS, "acquire", mapOf("name" to "../x")))
        assertEquals(listOf("error", "REPORT_LOCK", "IllegalArgumentException", null), dart.call(LOCKS, "release", emptyMap<String, Any>()))
        assertEquals("ACCOUNT_STORAGE", (dart.call(STORAGE, "mutate", mapOf("accountId" to "42")) as List<*>)[1])
    }

    private companion object {
        const val CONTROL = "com.alvabex/collection_control"
        const val LOCKS = "com.alvabex/report_locks"
        const val DIAGNOSTICS = "com.alvabex/server_request_diagnostics"
        const val STORAGE = "com.alvabex/account_storage"
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
