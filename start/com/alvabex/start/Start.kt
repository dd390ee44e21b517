/*
 * Runs a scripted session against the app under Robolectric and prints what it did. main packs the
 * command-line words into a system property and runs StartSession as a JUnit test, because JUnit
 * builds the test instance itself and passes it nothing. StartSession.run unpacks the words,
 * splits them into steps at `then`, and puts earlier answers in place of `$N`. It hands each step
 * to run(), which sends the Dart calls, `am` intents, permission changes and the rest. When the
 * steps are done it reports what changed, using a file snapshot taken before launch, and the
 * activities map lets a later `am start` reach an activity that is already open.
 */
package com.alvabex.start

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import com.alvabex.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

/**
 * The start: brings MainActivity up under Robolectric with the stand-in Flutter engine and plays
 * the Dart side or `am`. Steps are separated by `then`:
 *   call CHANNEL METHOD [JSON]
 *   am start|startservice|startforegroundservice|broadcast -n com.alvabex/.Name [-a ACTION]
 *      [--es K V] [--ei K N] [--el K N] [--ez K B] [--ef K F] [--ed K D]
 *   pm grant|revoke com.alvabex PERMISSION
 *   battery PCT [charging]
 *   wait MS
 *   heard TEXT                          (the speech service answers TEXT to each recognizer fed from a pipe)
 *   signin ID                           (an account signed in, as Dart's sign-in leaves it)
 *   speak TEXT                          (the microphone hears espeak-ng speaking TEXT)
 *   stt partial|final|error ARG         (the speech service answers the latest recognizer)
 *   push LOCAL-FILE DEVICE-PATH   (/sdcard/Android/data/com.alvabex/files/... or /data/data/com.alvabex/...)
 * `$N` in a step stands for the value step N answered. It prints each reply, and while it waits
 * alarms fire when their time comes; at the end it prints the notifications posted, the alarms
 * set and the files written.
 */
object Start {
    const val ARGS = "alvabex.start.args"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.setProperty(ARGS, args.joinToString("\u0001"))
        // A failed step is caught inside the test, so only a failure during setup or reporting
        // makes the exit code 1.
        val result = JUnitCore().run(StartSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // If the property is missing the list is empty, so the app is still launched and the
        // report is still printed.
        val args = System.getProperty(Start.ARGS).orEmpty().split("\u0001").filter { it.isNotEmpty() }
        // The snapshot is taken before launch, so files written while MainActivity starts also
        // count as written.
        val before = files()
        // The microphone permission is granted from the start; `pm revoke` can take it away later.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        AppHost.device()
        // The launch controller is stored under the class name, so `am start` of MainActivity can
        // deliver its intent through onNewIntent when the activity is singleTop.
        val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
        activities[MainActivity::class.java.name] = launch
        val dart = DartSide(launch.get().flutterEngine)
        println("channels: " + dart.engine.dartExecutor.channels.joinToString(", "))
        // Step N's answer sits at index N-1; a failed step appends null, so later `$N` numbers
        // still line up.
        val answered = mutableListOf<Any?>()
        steps(args).forEach { words ->
            val step = words.map { w -> Regex("""\$(\d+)""").replace(w) { answered.getOrNull(it.groupValues[1].toInt() - 1)?.toString() ?: "null" } }
            println("> " + step.joinToString(" "))
            answered += try {
                // For `call` only element 1 of the reply list is kept for `$N`, although the whole
                // reply is printed; a reply that is not a list throws here and the step counts as
                // failed.
                run(step, dart).also { println(describe(it)) }.let { if (step[0] == "call") (it as List<*>?)?.getOrNull(1) else it }
            } catch (e: Exception) {
                println("failed: $e")
                null
            }
        }
        // The condition is never true, so pending work runs for the full 200 ms before the report.
        DartSide.idleUntil(200) { false }
        dart.engine.dartExecutor.sentToDart.forEach { println("to dart: ${it[0]} ${describe(it[1])}") }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        manager.activeNotifications.forEach {
            val extras = it.notification.extras
            println("notification ${it.id} [${it.notification.channelId}]: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}")
        }
        alarms.scheduledAlarms.forEach {
            val intent = it.operation?.let { op -> shadowOf(op).savedIntent }
            println("alarm at ${at(it)}: ${intent?.component?.shortClassName} ${intent?.action} ${describe(intent?.extras?.let { e -> e.keySet().associateWith { k -> e.get(k) } })}")
        }
        val after = files()
        // A path counts as written when it is new or its fingerprint changed; deleted files are
        // not reported, because only `after` is walked.
        after.filter { before[it.key] != it.value }.keys.sorted().forEach {
            println("file written: $it (${File(it).length()} bytes)")
            // Only files of at most 16 KiB with a text-like extension are echoed line by line.
            if (File(it).length() <= 16_384 && Regex("""\.(jsonl?|xml|txt|tsv|csv|log)$""").containsMatchIn(it)) File(it).forEachLine { l -> println("  | $l") }
        }
    }

    /**
     * For example, [call, A, B, then, wait, 5, then, then] gives [[call, A, B], [wait, 5]]; the
     * empty groups left by a leading, trailing or doubled `then` are dropped.
     */
    private fun steps(args: List<String>): List<List<String>> {
        val out = mutableListOf(mutableListOf<String>())
        args.forEach { if (it == "then") out.add(mutableListOf()) else out.last().add(it) }
        return out.filter { it.isNotEmpty() }
    }

    /**
     * A step that is missing a word fails with an index exception, which the loop in run()
     * catches. `call` wraps its JSON as {"v":...}, so a bare number, string or array parses too.
     */
    private fun run(step: List<String>, dart: DartSide): Any? = when (step[0]) {
        "call" -> dart.call(step[1], step[2], step.getOrNull(3)?.let { fromJson(JSONObject("{\"v\":$it}").get("v")) })
        "wait" -> {
            // The phone fires the alarms whose time has come.
            DartSide.idleUntil(step[1].toLong()) {
                // at() turns elapsed-realtime alarms into epoch ms: a trigger time of 10_000 with
                // elapsedRealtime 4_000 and a clock of 1_000_000 gives 1_006_000. Returning false
                // keeps the wait going for the whole time given.
                alarms.scheduledAlarms.filter { at(it) <= System.currentTimeMillis() }.forEach { alarms.fireAlarm(it) }
                false
            }
            "waited ${step[1]} ms"
        }
        "am" -> am(step.drop(1))
        "pm" -> when (step[1]) {
            "grant" -> { shadowOf(app).grantPermissions(step[3]); "granted ${step[3]}" }
            "revoke" -> { shadowOf(app).denyPermissions(step[3]); "revoked ${step[3]}" }
            else -> error("unknown pm command ${step[1]}")
        }
        "battery" -> {
            // The second word must be `charging` exactly; any other word counts as not charging.
            AppHost.battery(step[1].toInt(), step.getOrNull(2) == "charging")
            "battery ${step[1]} %${if (step.getOrNull(2) == "charging") ", charging" else ""}"
        }
        "heard" -> step.drop(1).joinToString(" ").let { text -> OsSpeech.answer = { text }; "the speech service hears: $text" }
        "speak" -> { Speech.play(Speech.spoken(step.drop(1).joinToString(" "))); "microphone hears: ${step.drop(1).joinToString(" ")}" }
        "stt" -> { Speech.answer(step[1], step.drop(2).joinToString(" ")); DartSide.idleUntil(300) { false }; "recognizer answered ${step[1]}" }
        "signin" -> { com.alvabex.collectioncontrol.AccountStorage.initializeSignedOut(app, emptyMap<String, Any>()); com.alvabex.collectioncontrol.AccountStorage.activate(app, step[1], "start", null); "signed in ${step[1]}" }
        "dartalarms" -> {
            // Plays the Dart side of android_alarm_manager_plus: its dispatcher registered under a
            // callback handle, answering each alarm it is handed.
            val channel = "dev.fluttercommunity.plus/android_alarm_manager_background"
            // Handle 1 and the name alarmDispatcher tie these three calls together: the handle
            // names the entrypoint, the plugin is given the same handle, and the entrypoint is
            // registered under the same name.
            io.flutter.view.FlutterCallbackInformation.register(1L, "alarmDispatcher", "main.dart")
            dev.fluttercommunity.plus.androidalarmmanager.FlutterBackgroundExecutor.setCallbackDispatcher(app, 1L)
            io.flutter.embedding.engine.dart.DartExecutor.registerDartEntrypoint("alarmDispatcher") { dart ->
                dart.setDartMessageHandler(channel) { message, reply ->
                    println("dart alarm callback: ${describe(message)}")
                    // Every alarm the dispatcher is handed gets the reply ["success", null].
                    reply.reply(listOf("success", null))
                }
                // AlarmService.initialized is sent from the Dart side once the entrypoint runs.
                dart.dispatchFromDart(channel, io.flutter.plugin.common.MethodCall("AlarmService.initialized", null)) {
                    println("AlarmService.initialized answered ${describe(it)}")
                }
            }
            "the Dart alarm dispatcher is registered (handle 1)"
        }
        "push" -> {
            // For example, /sdcard/Android/data/com.alvabex/files/a/b.json goes to
            // getExternalFilesDir(null)/a/b.json, and /data/data/com.alvabex/x goes to dataDir/x.
            val external = "/sdcard/Android/data/com.alvabex/files/"
            val data = "/data/data/com.alvabex/"
            val target = when {
                step[2].startsWith(external) -> File(app.getExternalFilesDir(null), step[2].removePrefix(external))
                step[2].startsWith(data) -> File(app.dataDir, step[2].removePrefix(data))
                else -> error("push goes to $external... or $data...")
            }
            // Kotlin's copyTo creates missing parent folders, and overwrite replaces a file that
            // is already there.
            File(step[1]).copyTo(target, overwrite = true)
            "pushed ${target.length()} bytes to $target"
        }
        else -> error("unknown step ${step[0]}")
    }

    /**
     * words[0] is the command and options start at index 1. Each value is consumed with ++i and
     * the i++ below steps past it: in `--ei n 3`, i moves from --ei to n to 3 and then to the next
     * option. A value that is missing throws.
     */
    private fun am(words: List<String>): String {
        val intent = Intent()
        var i = 1
        while (i < words.size) {
            val w = words[i]
            when (w) {
                "-n" -> intent.component = ComponentName.unflattenFromString(words[++i])
                "-a" -> intent.action = words[++i]
                "--es" -> intent.putExtra(words[++i], words[++i])
                "--ei" -> intent.putExtra(words[++i], words[++i].toInt())
                "--el" -> intent.putExtra(words[++i], words[++i].toLong())
                "--ez" -> intent.putExtra(words[++i], words[++i].toBoolean())
                "--ef" -> intent.putExtra(words[++i], words[++i].toFloat())
                "--ed" -> intent.putExtra(words[++i], words[++i].toDouble())
                else -> error("unknown am option $w")
            }
            // `--ez` uses toBoolean, so any word other than "true" (in any letter case) gives
            // false.
            i++
        }
        // Without -n the name is empty: `start` then fails in Class.forName, while `broadcast`
        // reports its action instead.
        val name = intent.component?.className ?: ""
        @Suppress("UNCHECKED_CAST")
        return when (words[0]) {
            "start" -> {
                // A singleTop activity still on screen gets the intent through onNewIntent.
                val live = activities[name]?.takeIf { !it.get().isFinishing && singleTop(intent) }
                // An open singleTop activity keeps its controller; otherwise a new activity is
                // built, fully set up, and replaces the old controller in the map.
                val activity = live?.apply { newIntent(intent) }
                    ?: Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                activities[name] = activity
                // Waits up to 2 s, or less if the activity finishes earlier.
                DartSide.idleUntil(2_000) { activity.get().isFinishing }
                "activity ${activity.get().javaClass.simpleName} finishing=${activity.get().isFinishing}" +
                    screen(activity.get().window.decorView).joinToString("") { "\n  | $it" }
            }
            "startservice", "startforegroundservice" -> {
                val service = AppHost.start(intent)
                DartSide.idleUntil(1_000) { false }
                "service ${service.javaClass.simpleName} started"
            }
            "broadcast" -> {
                // Delivered as the OS would (goAsync works), to the manifest's receivers too.
                app.sendBroadcast(intent)
                DartSide.idleUntil(1_000) { false }
                "broadcast ${intent.action ?: name} sent"
            }
            else -> error("unknown am command ${words[0]}")
        }
    }

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** An alarm's trigger time as epoch ms. */
    private fun at(alarm: ShadowAlarmManager.ScheduledAlarm) =
        if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) alarm.triggerAtTime
        else alarm.triggerAtTime - SystemClock.elapsedRealtime() + System.currentTimeMillis()

    /**
     * One controller per activity class name, and the latest one wins.
     */
    private val activities = HashMap<String, ActivityController<out Activity>>()

    /**
     * The component must be set: a null component throws here.
     */
    private fun singleTop(intent: Intent) =
        app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP

    /** The text an activity shows, line by line. */
    private fun screen(view: View): List<String> = when (view) {
        is TextView -> view.text.toString().lines().filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Covers the data folder and the parent of the external files folder; listOfNotNull drops the
     * external root when there is none.
     */
    private fun files(): Map<String, Long> {
        val roots = listOfNotNull(app.dataDir, app.getExternalFilesDir(null)?.parentFile)
        return roots.flatMap { root -> root.walkTopDown().filter { it.isFile }.toList() }
            .associate { it.path to it.lastModified() * 31 + it.length() }
    }

    companion object {
        /**
         * Turns org.json values into mutable Kotlin maps and lists, at any depth.
         */
        fun fromJson(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }.toMutableMap()
            is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }.toMutableList()
            // JSON null becomes Kotlin null.
            JSONObject.NULL -> null
            else -> v
        }

        /**
         * A MethodCall prints as its method and then its arguments; maps and lists print as JSON.
         */
        fun describe(v: Any?): String = when (v) {
            is io.flutter.plugin.common.MethodCall -> "${v.method} ${describe(v.arguments)}"
            // When JSONObject.wrap gives null, toString is used instead.
            null -> "null"
            else -> JSONObject.wrap(v)?.toString() ?: v.toString()
        }
    }
}
