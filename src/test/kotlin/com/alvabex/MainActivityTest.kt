/*
 * Checks MainActivity's own channel. It is registered on the engine at setup and answers
 * takeOpenVoiceConfirmation and unknown methods. An open_voice_confirmation launch extra becomes
 * one pushed openVoiceConfirmation call plus a flag that the first take returns and clears.
 */
package com.alvabex

import android.content.Intent
import com.alvabex.start.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersChannelsAndAnswersACall() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine)
        assertTrue(MainActivity.CHANNEL in activity.flutterEngine.dartExecutor.channels)
        assertEquals(false, dart.value(MainActivity.CHANNEL, "takeOpenVoiceConfirmation"))
        // An unknown method gives null from call, while value is used only where a reply is
        // expected.
        assertEquals(null, dart.call(MainActivity.CHANNEL, "unknown"))
    }

    @Test
    fun openVoiceConfirmationExtraReachesDart() {
        val launch = Intent().putExtra("alvabex.open_voice_confirmation", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val dart = DartSide(activity.flutterEngine)
        // Exactly one push is expected, so the extra is forwarded once at launch and not again on
        // later calls.
        assertEquals(listOf("openVoiceConfirmation"), dart.sentTo(MainActivity.CHANNEL).map { it.method })
        assertEquals(true, dart.value(MainActivity.CHANNEL, "takeOpenVoiceConfirmation"))
        // The first take consumed the flag, so a second take returns false.
        assertEquals(false, dart.value(MainActivity.CHANNEL, "takeOpenVoiceConfirmation"))
    }
}
