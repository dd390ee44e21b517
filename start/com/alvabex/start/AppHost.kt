package com.alvabex.start

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.BatteryManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Plays the OS's part for services: the services the app starts or stops (and those started with
 * `am`) are created, handed their start commands and destroyed, one instance per class.
 */
object AppHost {
    private val byApp = LinkedHashMap<String, ServiceController<out Service>>()
    private var owner: Application? = null
    private var startId = 0
    private var realAt = 0L

    val app: Application get() = RuntimeEnvironment.getApplication()

    // Robolectric keeps this object between tests, each with a new application.
    private val services: LinkedHashMap<String, ServiceController<out Service>>
        get() {
            if (owner !== app) {
                byApp.clear()
                owner = app
                realAt = 0L
            }
            return byApp
        }

    /** The running instance of a service class, if any. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get() as T?

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Service {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
        return controller.get()
    }

    fun stop(name: String) {
        services.remove(name)?.destroy()
    }

    /**
     * The phone as the app finds it: its battery, free storage ([diskSpace]), the on-device recognizer
     * (played by [OsSpeech]), the AAC encoder ([OsAacEncoder]) and decoder ([OsAacDecoder], for the
     * frames [OsMediaExtractor] reads; robolectric.properties adds those shadows) and WorkManager
     * (run by its test driver).
     */
    fun device(batteryPct: Int = 80, charging: Boolean = false) {
        battery(batteryPct, charging)
        diskSpace()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        OsAacEncoder.install()
        OsAacDecoder.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** The battery the app reads; charging meets the charging constraint of the work that waits for it. */
    fun battery(pct: Int, charging: Boolean) {
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct)
        battery.setIsCharging(charging)
        if (!charging) return
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: return
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.constraints.requiresCharging() }.forEach { driver.setAllConstraintsMet(it.id) }
    }

    /** Runs what the app asked of the OS since the last call; true if anything was done. */
    fun pump(): Boolean {
        val shadow = shadowOf(app)
        // Time passes as on a phone: the app's clock follows the real one while the OS runs.
        services.size // a new application starts its own count
        val now = System.nanoTime()
        if (realAt != 0L) ShadowSystemClock.advanceBy(Duration.ofNanos(now - realAt))
        realAt = now
        var did = OsSpeech.serve()
        while (true) {
            val started = shadow.nextStartedService ?: break
            if (started.component != null) start(started)
            did = true
        }
        while (true) {
            val stopped = shadow.nextStoppedService ?: break
            stopped.component?.let { stop(it.className) }
            did = true
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) {
                stop(name)
                did = true
            }
        }
        return did
    }

    /** StatFs under Robolectric reports no space unless told: report the real disk's for the app's data. */
    fun diskSpace() {
        val dir = app.dataDir
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(dir, blocks(dir.totalSpace), blocks(dir.freeSpace), blocks(dir.usableSpace))
    }

    fun reset() {
        services.values.toList().forEach { runCatching { it.destroy() } }
        services.clear()
    }
}
