/*
 * Drives AudioBridge's method channel from a simulated Dart side attached to a real MainActivity
 * engine. It covers speaker enrollment, the voice candidate list with confirm and put-off, and the
 * recording service's speaking time, calorie and date-change events. It also covers partial and
 * final text forwarded from the collection service, and refusal when no account is signed in. Each
 * test builds a fresh activity through dart(), plays scripted speech through Speech, and reads
 * both call replies and the messages the bridge pushed to Dart. tearDown resets AppHost and the
 * shadow audio source so that no state carries into the next test.
 */
package com.alvabex

import android.Manifest
import android.app.Application
import com.alvabex.collectioncontrol.AccountStorage
import com.alvabex.start.AppHost
import com.alvabex.start.DartSide
import com.alvabex.start.Speech
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AudioBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val ch = AudioBridge.CHANNEL

    @After
    fun tearDown() {
        AppHost.reset()
        ShadowAudioRecord.clearSource()
    }

    /**
     * AppHost.device() runs before the activity is built. The DartSide wraps that activity's
     * engine, so replies and pushes come from the bridge registered there.
     */
    private fun dart(): DartSide {
        AppHost.device()
        return DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)
    }

    /**
     * Puts the account into a signed-out state and then activates account 7. The capture tests
     * need this, because without it startSpeakerCapture is refused.
     */
    private fun signIn() {
        AccountStorage.initializeSignedOut(app, emptyMap<String, Any>())
        AccountStorage.activate(app, "7", "token", null)
    }

    private fun pushed(dart: DartSide) = dart.sentTo(ch).map { it.method }

    /**
     * Event pushes carry a JSON string argument. Each one is parsed and kept only if its type
     * field matches, in the order the pushes were sent.
     */
    private fun events(dart: DartSide, type: String) = dart.sentTo(ch)
        .filter { it.method == AudioBridge.METHOD_EVENT }
        .map { JSONObject(it.arguments as String) }
        .filter { it.getString("type") == type }

    /**
     * Creates the fixed day's folder under the speech store root. It then saves one candidate
     * voice for that day with 31.5 seconds, the given centroid, the indices 1 and 2, and one
     * 8,000-sample clip.
     */
    private fun saveCandidate(centroid: FloatArray): String {
        val day = "2025-03-04"
        File(VoiceDaySpeechStore.root(app), day).mkdirs()
        val clip = ShortArray(8_000) { (it % 40 * 500).toShort() }
        VoiceOwnerDiscovery.save(app, day, listOf(SpeakerDayGrouper.Voice(31.5, centroid, listOf(1, 2))), listOf(listOf(clip)))
        return day
    }

    @Test
    fun captureSpeakerRecordsEightSecondsAndAnswersTheModelMissingReason() {
        Speech.play(Speech.spoken("안녕하세요. 오늘은 제 목소리를 등록하려고 천천히 또박또박 말하고 있습니다."))
        // An 8-second capture still replies ok. It is marked invalid with reason owner_engine and
        // a count of 0, while the rms above 0.012 shows the played speech reached the recorder.
        val reply = dart().value(ch, "captureSpeaker", mapOf("durationMs" to 8_000)) as Map<*, *>
        assertEquals(true, reply["ok"])
        assertEquals(false, reply["valid"])
        assertEquals("owner_engine", reply["reason"])
        assertEquals(0, reply["count"])
        assertTrue((reply["rms"] as Float) > 0.012f)
    }

    @Test
    fun enrollmentRefusesAWrongDurationAndAnswersFromTheStoredState() {
        val dart = dart()
        // A draft is refused unless it lasts 8,000 ms, and this refusal happens before any
        // recording starts.
        assertEquals(mapOf("ok" to false, "reason" to "registration_requires_eight_seconds"),
            dart.value(ch, "captureSpeakerDraft", mapOf("durationMs" to 5_000)))
        assertEquals(mapOf("enrolled" to false), dart.value(ch, "speakerEnrollmentStatus"))
        val owner = AccountStorage.owner(app).id!!
        // Saving a reference for the current owner is enough to flip the status.
        // resetSpeakerEnrollment returns null and leaves the reference, while
        // clearSpeakerEnrollment returns true and removes it.
        SpeakerOwnerEngine.store(app).save(WeSpeakerReference(owner, UUID.randomUUID().toString(), 1L, 3, FloatArray(256) { 1f / 16 }))
        assertEquals(mapOf("enrolled" to true), dart.value(ch, "speakerEnrollmentStatus"))
        assertNull(dart.value(ch, "resetSpeakerEnrollment"))
        assertEquals(mapOf("enrolled" to true), dart.value(ch, "speakerEnrollmentStatus"))
        assertEquals(true, dart.value(ch, "clearSpeakerEnrollment"))
        assertEquals(mapOf("enrolled" to false), dart.value(ch, "speakerEnrollmentStatus"))
    }

    @Test
    fun voiceCandidatesListConfirmAndPutOff() {
        val dart = dart()
        val day = saveCandidate(FloatArray(256) { if (it == 0) 3f else if (it == 1) 4f else 0f })
        val listed = dart.value(ch, "voiceCandidates") as Map<*, *>
        assertEquals(day, listed["day"])
        val voice = (listed["voices"] as List<*>).single() as Map<*, *>
        assertEquals("v1", voice["id"])
        // The 31.5 seconds stored in saveCandidate is reported as 31, so the value is cut to a
        // whole number.
        assertEquals(31, voice["seconds"])
        assertEquals(1, (voice["clips"] as List<*>).size)
        assertEquals(mapOf("ok" to false, "reason" to "unknown_voice"), dart.value(ch, "confirmVoice", mapOf("id" to "v2")))
        // A foundAt that differs from the listing's value is refused as candidates_changed, so a
        // confirm has to carry the foundAt from the latest listing.
        assertEquals(mapOf("ok" to false, "reason" to "candidates_changed"),
            dart.value(ch, "confirmVoice", mapOf("id" to "v1", "foundAt" to 1L)))
        // putOffVoice replies null and clears the waiting flag. The confirm below still succeeds
        // afterwards, so putting off does not discard the candidates.
        assertNull(dart.value(ch, "putOffVoice"))
        assertFalse(VoiceOwnerDiscovery.waiting(app))
        assertEquals(mapOf("ok" to true, "day" to day),
            dart.value(ch, "confirmVoice", mapOf("id" to "v1", "foundAt" to listed["foundAt"])))
        assertEquals(mapOf("enrolled" to true), dart.value(ch, "speakerEnrollmentStatus"))
    }

    @Test
    fun aFailingDelegateAnswersProcessingFailed() {
        val dart = dart()
        // A stored centroid shorter than 256 values makes confirm throw.
        saveCandidate(FloatArray(3) { 1f })
        // The exception thrown inside confirm becomes a processing_failed reply instead of failing
        // the channel call.
        assertEquals(mapOf("ok" to false, "reason" to "processing_failed"), dart.value(ch, "confirmVoice", mapOf("id" to "v1")))
    }

    @Test
    fun recorderStartedWithAWeightPushesSpeakingTimeAndCaloriesUntilStopped() {
        signIn()
        Speech.play(Speech.spoken("오늘 점심은 친구들과 함께 맛있는 국수를 먹었어요. 내일은 산책을 하고 싶어요."))
        val dart = dart()
        assertEquals(mapOf("ok" to true), dart.value(ch, "startSpeakerCapture", mapOf("weight" to 70)))
        // Waits up to 15 s of idling for a vad_update that reports more than 1 s of speech, so the
        // ratio below is not taken over a near-zero time.
        DartSide.idleUntil(15_000) { events(dart, "vad_update").any { it.getDouble("totalSpeakingSec") > 1.0 } }
        val last = events(dart, "vad_update").last()
        // Calories per speaking second lie in 1.5..1.8 MET for 70 kg: 0.0306..0.0368 kcal.
        val perSecond = last.getDouble("totalCalories") / last.getDouble("totalSpeakingSec")
        assertTrue("$perSecond", perSecond in 0.0306..0.0368)
        assertTrue(AudioRecordingService.isRunning)
        assertTrue(AudioBridge.METHOD_READY in pushed(dart))
        // The stop reply comes at once. The stopped push and the service teardown follow later, so
        // the test waits before asserting them.
        assertEquals(mapOf("ok" to true), dart.value(ch, "stopSpeakerCapture"))
        DartSide.idleUntil(3_000) { AudioBridge.METHOD_STOPPED in pushed(dart) }
        assertTrue(AudioBridge.METHOD_STOPPED in pushed(dart))
        assertFalse(AudioRecordingService.isRunning)
        assertNull(AppHost.service(AudioRecordingService::class.java))
    }

    @Test
    fun aPartialAndAFinalFromTheCollectionServiceReachDart() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Speech.play(Speech.spoken("오늘 회의는 세 시에 시작해요"))
        val dart = dart()
        assertEquals(mapOf("ok" to true), dart.value(ch, "startSpeakerCapture"))
        // Partial and final answers can be fed only after the collection service runs and a shadow
        // recognizer exists.
        DartSide.idleUntil(3_000) { VoicePipeSttService.isRunning() && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        Speech.answer("partial", "오늘 회의는")
        Speech.answer("final", "오늘 회의는 세 시에 시작해요")
        DartSide.idleUntil(2_000) { AudioBridge.METHOD_FINAL_TEXT in pushed(dart) }
        val texts = dart.sentTo(ch).filter { it.method == AudioBridge.METHOD_PARTIAL_TEXT || it.method == AudioBridge.METHOD_FINAL_TEXT }
        // The partial arrives as a map holding the text and a count of 1, while the final arrives
        // as the bare string.
        assertEquals(listOf(mapOf("text" to "오늘 회의는", "count" to 1), "오늘 회의는 세 시에 시작해요"), texts.map { it.arguments })
        dart.value(ch, "stopSpeakerCapture")
        DartSide.idleUntil(2_000) { !VoicePipeSttService.isRunning() }
        assertFalse(VoicePipeSttService.isRunning())
    }

    @Test
    fun recorderStopsItselfAndTellsDartWhenTheDateChanges() {
        // The default time zone is global to the JVM, so the finally block restores it for the
        // other tests.
        val zone = TimeZone.getDefault()
        try {
            signIn()
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
            val dart = dart()
            dart.value(ch, "startSpeakerCapture")
            DartSide.idleUntil(2_000) { events(dart, "vad_update").isNotEmpty() }
            // Moving from GMT+12 to GMT-14 shifts local time forward by 26 hours, so the
            // recorder's next date check always sees a different date.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
            // The recorder compares the date every 10 s.
            DartSide.idleUntil(15_000) { AudioBridge.METHOD_STOPPED in pushed(dart) }
            val changed = events(dart, "date_changed").single()
            assertEquals(true, changed.getBoolean("stopped"))
            assertTrue(changed.getString("newDate").matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
            assertNull(AppHost.service(AudioRecordingService::class.java))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun collectionIsRefusedWithoutASignedInAccount() {
        val dart = dart()
        // With no signIn the bridge refuses with collection_not_allowed, and no recording service
        // is started.
        assertEquals(mapOf("ok" to false, "reason" to "collection_not_allowed"), dart.value(ch, "startSpeakerCapture"))
        assertNull(AppHost.service(AudioRecordingService::class.java))
    }
}
