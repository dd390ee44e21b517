package com.alvabex.collectioncontrol

import android.content.Context
import com.alvabex.MainActivity
import com.alvabex.start.DartSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountStorageChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)

    @Test
    fun dataCallsServeTheCurrentAccountAndRefuseBadInput() {
        app.getSharedPreferences("AlvabexAccountRegistry", Context.MODE_PRIVATE).edit()
            .putBoolean("ready", true).putString("active", "7").putLong("epoch", 4).commit()
        app.getSharedPreferences("Alvabex_7__AlvabexRuntimePreferences", Context.MODE_PRIVATE).edit().putInt("voice_sec_2026-12-16", 90).commit()
        val handle = mapOf("accountId" to "7", "epoch" to 4)
        val files = File((dart.value(STORAGE, "paths", handle) as Map<*, *>)["files"] as String)
        assertEquals(File(app.filesDir, "accounts/7"), files)
        assertEquals(emptyMap<String, Any>(), dart.value(STORAGE, "writeReport", handle + mapOf("scope" to "day", "key" to "2026-12-16", "json" to "{\"n\":1}")))
        assertEquals("{\"n\":1}", File(files, "reports/day_2026-12-16.json").readText())
        assertEquals(mapOf("value" to 90L), dart.value(STORAGE, "runtimeInt", handle + mapOf("key" to "voice_sec_2026-12-16")))
        val lease = (dart.value(STORAGE, "acquireEffect", handle) as Map<*, *>)["lease"]
        assertEquals(emptyMap<String, Any>(), dart.value(STORAGE, "releaseEffect", mapOf("lease" to lease)))
        assertEquals("ACCOUNT_CHANGED", (dart.call(STORAGE, "assertCurrent", mapOf("accountId" to "7", "epoch" to 3)) as List<*>)[1])
        assertEquals("ACCOUNT_STORAGE", (dart.call(STORAGE, "writeReport", handle + mapOf("scope" to "year", "key" to "2026", "json" to "{}")) as List<*>)[1])
    }

    private companion object {
        const val STORAGE = "com.alvabex/account_storage"
    }
}
