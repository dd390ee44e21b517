/*
 * Drives the account storage method channel of a real MainActivity's Flutter engine, the way Dart
 * code would call it. Every call is checked against an epoch that counts sign-ins and sign-outs. A
 * handle holding an account id and epoch must match the current ones, or the call is answered with
 * ACCOUNT_CHANGED. The first test covers sign-in, a preference write and sign-out, which also
 * clears posted notifications and set alarms. The second seeds the account registry directly, then
 * checks paths, reports, runtime preferences and effect leases for that account.
 */
package com.alvabex.collectioncontrol

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.alvabex.MainActivity
import com.alvabex.start.AppHost
import com.alvabex.start.DartSide
import dev.fluttercommunity.plus.androidalarmmanager.AlarmBroadcastReceiver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountStorageChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Calls go through the channel handlers the activity registers on its engine. value() gives
     * the success result, and call() gives an error list whose second element is the code.
     */
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)

    @Test
    fun signInWriteAndSignOutSuspendTheAccountsWork() {
        AppHost.device()
        // Starting signed out sets the epoch to 1, with no active account.
        assertEquals(mapOf("ready" to true, "accountId" to null, "epoch" to 1L), dart.value(STORAGE, "initializeSignedOut", mapOf("legacyPreferences" to mapOf("remember_email" to true))))
        val signedIn = dart.value(STORAGE, "activate", mapOf("accountId" to "42", "token" to "t")) as Map<*, *>
        // Signing in raises the epoch to 2 and exposes the token as the auth_token preference.
        assertEquals(listOf("42", 2L, "t"), listOf(signedIn["accountId"], signedIn["epoch"], (signedIn["preferences"] as Map<*, *>)["auth_token"]))
        // The epoch is given as an Int here, and the handler still accepts it as matching the Long
        // epoch 2.
        val handle = mapOf("accountId" to "42", "epoch" to 2)
        val written = dart.value(STORAGE, "mutate", handle + mapOf("operation" to "set", "key" to "goal", "value" to 3)) as Map<*, *>
        // The Int written comes back as a Long.
        assertEquals(3L, (written["preferences"] as Map<*, *>)["goal"])

        val notices = app.getSystemService(NotificationManager::class.java)!!
        notices.notify(1, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_btn_speak_now).build())
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        // A notification and an alarm are set up so the test can see that sign-out removes both.
        alarms.set(AlarmManager.RTC_WAKEUP, 1L, PendingIntent.getBroadcast(app, 20_260_811, Intent(app, AlarmBroadcastReceiver::class.java), PendingIntent.FLAG_IMMUTABLE))
        // Sign-out raises the epoch to 3 and clears the active account.
        assertEquals(mapOf("ready" to true, "accountId" to null, "epoch" to 3L), dart.value(STORAGE, "deactivate", handle))
        assertTrue(notices.activeNotifications.isEmpty())
        assertNull(shadowOf(alarms).nextScheduledAlarm)
        // The handle still carries epoch 2, so it is now stale.
        assertEquals("ACCOUNT_CHANGED", (dart.call(STORAGE, "assertCurrent", handle) as List<*>)[1])
    }

    @Test
    fun dataCallsServeTheCurrentAccountAndRefuseBadInput() {
        // Writing the registry preferences directly makes "7" the active account at epoch 4
        // without going through activate.
        app.getSharedPreferences("AlvabexAccountRegistry", Context.MODE_PRIVATE).edit()
            .putBoolean("ready", true).putString("active", "7").putLong("epoch", 4).commit()
        // Runtime preferences for account 7 live in a file named after the account.
        app.getSharedPreferences("Alvabex_7__AlvabexRuntimePreferences", Context.MODE_PRIVATE).edit().putInt("voice_sec_2026-12-16", 90).commit()
        val handle = mapOf("accountId" to "7", "epoch" to 4)
        val files = File((dart.value(STORAGE, "paths", handle) as Map<*, *>)["files"] as String)
        assertEquals(File(app.filesDir, "accounts/7"), files)
        // A day report is stored under reports/day_<key>.json in the account's files folder.
        assertEquals(emptyMap<String, Any>(), dart.value(STORAGE, "writeReport", handle + mapOf("scope" to "day", "key" to "2026-12-16", "json" to "{\"n\":1}")))
        assertEquals("{\"n\":1}", File(files, "reports/day_2026-12-16.json").readText())
        // Stored as an Int, the value is read back as a Long.
        assertEquals(mapOf("value" to 90L), dart.value(STORAGE, "runtimeInt", handle + mapOf("key" to "voice_sec_2026-12-16")))
        val lease = (dart.value(STORAGE, "acquireEffect", handle) as Map<*, *>)["lease"]
        // The lease returned by acquireEffect is all that releaseEffect needs.
        assertEquals(emptyMap<String, Any>(), dart.value(STORAGE, "releaseEffect", mapOf("lease" to lease)))
        // Epoch 3 is older than the current 4, so the handle is refused.
        assertEquals("ACCOUNT_CHANGED", (dart.call(STORAGE, "assertCurrent", mapOf("accountId" to "7", "epoch" to 3)) as List<*>)[1])
        // The year scope is refused as an ACCOUNT_STORAGE error rather than written.
        assertEquals("ACCOUNT_STORAGE", (dart.call(STORAGE, "writeReport", handle + mapOf("scope" to "year", "key" to "2026", "json" to "{}")) as List<*>)[1])
    }

    private companion object {
        const val STORAGE = "com.alvabex/account_storage"
    }
}
