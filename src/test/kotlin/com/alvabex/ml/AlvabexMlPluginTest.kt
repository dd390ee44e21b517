/*
 * Drives AlvabexMlPlugin through its method channel as Dart would, using DartSide to dispatch a
 * MethodCall and run the main looper until the reply arrives. Most tests unwrap the ["success",
 * value] envelope into a map with answer. The tests cover the per-line reasons from
 * screenMorphology, concurrent screens, and releasing and rebuilding the static MorphologyService
 * instance. They also check sentiment counts and probabilities, the model_load_fail answer when
 * the model assets are absent, and the replies before attach, without lines, or for an unknown
 * method.
 */
package com.alvabex.ml

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import com.alvabex.MainActivity
import com.alvabex.start.DartSide
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlvabexMlPluginTest {
    private val ml = AlvabexMlPlugin.CHANNEL

    /**
     * Each call builds and sets up a new MainActivity, so each call gets its own engine; a test
     * that calls it once shares one engine across all its requests.
     */
    private fun dart() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine)

    /**
     * The plugin reads its input from the "lines" key, so every request argument takes this map
     * shape.
     */
    private fun lines(vararg lines: String) = mapOf("lines" to lines.toList())

    /**
     * DartSide.value throws unless the envelope starts with "success", so a failing plugin answer
     * here stops the test before the cast to a map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun DartSide.answer(method: String, arguments: Any?) = value(ml, method, arguments) as Map<String, Any?>

    @Test
    fun screenMorphologyDropsTrimsAndKeeps() {
        // There is one row per input, in order: the first is dropped as nnb_start, the second is
        // kept but trimmed, the blank " " gives "empty", and the last is ok.
        val reply = dart().answer("screenMorphology", lines("거 같아", "그래서 갔어 어", " ", "오늘은 날씨가 좋다"))
        assertEquals(true, reply["ok"])
        val rows = (reply["results"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("nnb_start", "tail_dropped", "empty", "ok"), rows.map { it["reason"] })
        assertEquals(listOf(false, true, false, true), rows.map { it["keep"] })
        // For a tail_dropped row the kept phrase is the input minus its last token and the space
        // before it.
        assertEquals("그래서 갔어", rows[1]["phrase"])
    }

    @Test
    fun screensRunAtOnceAndReleaseBuildsTheAnalyzerAgain() {
        val dart = dart()
        // The raw envelopes are collected by index; all four calls are dispatched before any reply
        // is waited for, so the screens run at once.
        val replies = arrayOfNulls<Any>(4)
        for (i in replies.indices) {
            dart.engine.dartExecutor.dispatchFromDart(ml, MethodCall("screenMorphology", lines("좋아요 ㅠ", "수 있어"))) {
                replies[i] = it
            }
        }
        // This pumps the main looper and the AppHost services until every slot is filled, up to 30
        // seconds.
        DartSide.idleUntil(30_000) { replies.all { it != null } }
        // Each reply is the raw ["success", map] list, so its value is at index 1.
        val results = replies.map { ((it as List<*>)[1] as Map<*, *>)["results"] as List<*> }
        assertEquals(listOf("tail_dropped", "nnb_start"), results[0].map { (it as Map<*, *>)["reason"] })
        // Running concurrently must not change the outcome: all four result lists equal the first.
        assertTrue(results.all { it == results[0] })

        // The private static field is read by reflection; get(null) works because the field is
        // static.
        val analyzer = MorphologyService::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val built = analyzer.get(null)
        assertNotNull(built)
        assertEquals(mapOf("ok" to true), dart.answer("releaseMorphology", null))
        // Release answers {ok: true} and clears the field to null.
        assertNull(analyzer.get(null))
        dart.answer("screenMorphology", lines("오늘은 날씨가 좋다"))
        // The next screen builds a new analyzer object instead of reviving the released one.
        assertNotSame(built, analyzer.get(null))
        assertNotNull(analyzer.get(null))
    }

    @Test
    fun sentimentCountsAndScoresLines() {
        val dart = dart()
        val counts = dart.answer("analyzeSentiment", lines("오늘 정말 행복했어", "너무 힘들고 우울해", "그냥 밥 먹었어", "a"))
        assertEquals(listOf(2, 1, 1, 1), listOf("total", "positive", "negative", "neutral").map { counts[it] })
        assertEquals(listOf("오늘 정말 행복했어"), counts["topPositiveLines"])
        assertEquals(listOf("너무 힘들고 우울해"), counts["topNegativeLines"])
        assertEquals("너무 힘들고 우울해", (counts["negativeCandidateLines"] as List<*>)[0])

        val scores = (dart.answer("scoreSentimentLines", lines("오늘 정말 행복했어", "그냥 밥 먹었어", "너무 힘들어"))["scores"] as List<*>)
            .map { it as Map<*, *> }
        // For each line, this picks the key of the largest of the three probabilities; the
        // expected order follows the three inputs.
        val best = scores.map { s -> listOf("negProb", "neuProb", "posProb").maxBy { s[it] as Double } }
        assertEquals(listOf("posProb", "neuProb", "negProb"), best)
        assertEquals(listOf(true, false, false), scores.map { it["posStrong"] })
    }

    @Test
    fun sentimentWithoutTheModelFilesFailsToLoad() {
        // A fresh start (nothing loaded yet) of an app whose assets lack the model and vocabulary.
        SentimentService::class.java.getDeclaredField("ready").apply { isAccessible = true }.set(null, false)
        // This wrapper hands out the system's assets, which lack the app's model and vocabulary;
        // getApplicationContext returns the wrapper itself, so lookups through it stay on these
        // assets.
        val app = RuntimeEnvironment.getApplication()
        val noModel = object : ContextWrapper(app) {
            override fun getAssets() = Resources.getSystem().assets
            override fun getApplicationContext(): Context = this
        }
        val dart = DartSide(FlutterEngine(noModel).apply { plugins.add(AlvabexMlPlugin()) })
        // The failure still arrives as a success envelope whose map carries ok false and the
        // reason.
        val fail = mapOf("ok" to false, "reason" to "model_load_fail")
        assertEquals(fail, dart.answer("analyzeSentiment", lines("오늘 정말 행복했어")))
        assertEquals(fail, dart.answer("scoreSentimentLines", lines("오늘 정말 행복했어")))
    }

    @Test
    fun callsBeforeAttachOrWithoutLines() {
        var reply: Any? = null
        // This plugin was never attached to an engine; every Result path is captured, but the
        // expected answer is a success carrying no_context.
        AlvabexMlPlugin().onMethodCall(MethodCall("screenMorphology", lines("거 같아")), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() { reply = "notImplemented" }
        })
        assertEquals(mapOf("ok" to false, "reason" to "no_context"), reply)

        val dart = dart()
        // Null arguments give an empty results list rather than an error.
        assertEquals(emptyList<Any>(), dart.answer("screenMorphology", null)["results"])
        assertEquals(mapOf("ok" to true, "scores" to emptyList<Any>()), dart.answer("scoreSentimentLines", emptyMap<String, Any>()))
        // With no lines, the answer holds only ok and a zero total.
        assertEquals(mapOf("ok" to true, "total" to 0), dart.answer("analyzeSentiment", null))
        // An unhandled method yields a null envelope instead of a success or error list.
        assertNull(dart.call(ml, "unknown"))
    }
}
