/*
 * Appends one JSON line per server-request event to day-stamped files, under external app storage
 * or internal files if that is unavailable. Each line copies the allowed fields from the caller
 * and adds clock readings, process id, app version and a power and network snapshot. A file rolls
 * over on a new day or at 2 MiB. Pruning runs on each rollover and every 32nd write, deleting old
 * or excess files. append and observeNetwork are synchronized on the object. The blocked fields
 * are volatile because connectivity callbacks write them from another thread.
 */
package com.alvabex.collectioncontrol

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object ServerRequestJournal {
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes per file before a new one is started.
     */
    private const val MAX_FILE_BYTES = 2L * 1024L * 1024L
    /**
     * 20 MiB = 20,971,520 bytes across all matching journal files.
     */
    private const val MAX_TOTAL_BYTES = 20L * 1024L * 1024L
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, or seven days.
     */
    private const val RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * prune counts and deletes only files whose names match this pattern, leaving other files in
     * the directory alone.
     */
    private val filename =
        Regex("""requests-\d{4}-\d{2}-\d{2}-\d+\.jsonl""")
    /**
     * Held only in memory, so the first append after a process start always opens a new file.
     */
    private var activeFile: File? = null
    private var activeDay = ""
    /**
     * Never reset on rollover, so the every-32nd-write prune counts appends across all files.
     */
    private var writes = 0
    private var networkObserver: ConnectivityManager.NetworkCallback? = null
    /**
     * Null means no blocked status has been reported since the last available or lost event.
     */
    @Volatile private var blocked: Boolean? = null
    @Volatile private var blockedAt: Long? = null

    @Synchronized
    fun append(context: Context, input: Map<*, *>) {
        val now = System.currentTimeMillis()
        val event = JSONObject()
        // Only these keys are copied. Strings are cut to 180 characters, and values of any other
        // type, or null, are dropped.
        setOf(
            "request_id",
            "phase",
            "method",
            "route",
            "task",
            "connect_timeout_ms",
            "receive_timeout_ms",
            "send_timeout_ms",
            "elapsed_ms",
            "status",
            "error_type",
            "os_error_code",
            "cause",
            "job_id",
            "attempt_id",
            "stage",
        ).forEach { key ->
            when (val value = input[key]) {
                is String -> event.put(
                    key,
                    value.take(180),
                )
                is Number -> event.put(key, value)
                is Boolean -> event.put(key, value)
            }
        }
        // Formatted in the device's default time zone with its offset, for example ending in
        // +02:00.
        event.put(
            "time",
            SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                Locale.US,
            ).format(Date(now)),
        )
        event.put("wall_time_ms", now)
        event.put("uptime_ms", SystemClock.elapsedRealtime())
        event.put("pid", Process.myPid())
        event.put("state", state(context))
        // A failure here propagates to the caller, and the event is not written.
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            0,
        )
        event.put("version_code", packageInfo.longVersionCode)
        event.put("app_updated_ms", packageInfo.lastUpdateTime)
        val directory = File(
            context.getExternalFilesDir(null) ?: context.filesDir,
            "server_requests",
        )
        // Throws IllegalStateException when the directory cannot be created, so the event is lost.
        check(directory.isDirectory || directory.mkdirs())
        val day = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.US,
        ).format(Date(now))
        // Start a new file on a new day or once the current one is full.
        val swapping =
            activeFile?.let {
                // For example, a file opened at 23:59 has a different day from an append at 00:01,
                // so a new file starts. No active file at all also forces a new one.
                activeDay != day || it.length() >= MAX_FILE_BYTES
            } ?: true
        val file = if (swapping) {
            // The millisecond timestamp in the name keeps several files from the same day apart.
            File(directory, "requests-$day-$now.jsonl").also {
                activeFile = it
                activeDay = day
            }
        } else {
            activeFile!!
        }
        file.appendText(
            "$event\n",
            Charsets.UTF_8,
        )
        // Pruning only on rollover and every 32nd write limits how often the directory listing is
        // scanned.
        if (swapping || ++writes % 32 == 0) {
            prune(directory, now)
        }
    }

    // Deletes the oldest journal files past retention or over the total size budget.
    private fun prune(directory: File, now: Long) {
        // If the directory cannot be listed, nothing is pruned.
        val files = directory
            .listFiles()
            ?.filter { it.isFile && filename.matches(it.name) }
            ?: return
        var total = files.sumOf { it.length() }
        // Deleting oldest first makes the size budget drop the oldest files. With 22 MiB in total,
        // deleting a 3 MiB oldest file leaves 19 MiB, so newer files are then removed only if they
        // are past retention. The total drops only when a delete succeeds, and the active file is
        // never deleted.
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (
                file != activeFile &&
                (file.lastModified() < now - RETENTION_MS ||
                    total > MAX_TOTAL_BYTES)
            ) {
                val bytes = file.length()
                if (file.delete()) {
                    total -= bytes
                }
            }
        }
    }

    @Synchronized
    fun observeNetwork(context: Context) {
        // Registers at most once per process. If registration throws, networkObserver stays null
        // so a later call tries again.
        if (networkObserver != null) return
        val manager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as ConnectivityManager
        // Callbacks follow the default network only and run on a ConnectivityManager thread, not
        // the caller's.
        val observer = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A newly available or lost network resets the blocked status to unknown.
                blocked = null
                blockedAt = null
            }

            override fun onBlockedStatusChanged(
                network: Network,
                isBlocked: Boolean,
            ) {
                blocked = isBlocked
                blockedAt = SystemClock.elapsedRealtime()
            }

            override fun onLost(network: Network) {
                blocked = null
                blockedAt = null
            }
        }
        try {
            manager.registerDefaultNetworkCallback(observer)
            networkObserver = observer
        } catch (error: Exception) {
        }
    }

    /**
     * Power and network are read in separate try blocks, so a failure in one only adds its own
     * unavailable flag and keeps the other's fields.
     */
    private fun state(context: Context): JSONObject = JSONObject().apply {
        try {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            put("device_idle", power.isDeviceIdleMode)
            put("power_save", power.isPowerSaveMode)
            put("interactive", power.isInteractive)
            put(
                "battery_optimization_exempt",
                power.isIgnoringBatteryOptimizations(context.packageName),
            )
            put("light_device_idle", power.isDeviceLightIdleMode)
            put(
                "process_importance",
                ActivityManager.RunningAppProcessInfo().also {
                    // getMyMemoryState fills the info object in place, and only its importance is
                    // kept.
                    ActivityManager.getMyMemoryState(it)
                }.importance,
            )
            put(
                "background_restricted",
                (context.getSystemService(
                    Context.ACTIVITY_SERVICE,
                ) as ActivityManager).isBackgroundRestricted,
            )
        } catch (error: Exception) {
            put("power_state_unavailable", true)
        }
        try {
            val manager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE,
            ) as ConnectivityManager
            val active = manager.activeNetwork
            val capabilities = active?.let(manager::getNetworkCapabilities)
            put("default_network_present", active != null)
            put(
                "network_validated",
                capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                ) ?: false,
            )
            put(
                "network_internet",
                capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET,
                ) ?: false,
            )
            put(
                "network_metered",
                manager.isActiveNetworkMetered,
            )
            put(
                "data_saver_status",
                manager.restrictBackgroundStatus,
            )
            put(
                "transport",
                when {
                    // Checks run in this order, so a VPN running over Wi-Fi reports "vpn".
                    capabilities == null -> "none"
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN,
                    ) -> "vpn"
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI,
                    ) -> "wifi"
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                    ) -> "cellular"
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_ETHERNET,
                    ) -> "ethernet"
                    else -> "other"
                },
            )
            // JSONObject.NULL writes an explicit null instead of omitting the key, so "unknown"
            // stays visible in each record.
            put(
                "network_blocked",
                blocked ?: JSONObject.NULL,
            )
            put(
                "network_blocked_observed_uptime_ms",
                blockedAt ?: JSONObject.NULL,
            )
        } catch (error: Exception) {
            put("network_state_unavailable", true)
        }
    }
}
