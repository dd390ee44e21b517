package com.alvabex.collectioncontrol

import C3.a_2
import C3.b_2

import G3.o_2
import G3.q_2
import G3.r_2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AccountStorageBridge(private val binding: a_2) {
    private val context: Context = binding.a
    private val main = Handler(Looper.getMainLooper())
    private val channel = r_2(binding.c, "com.alvabex/account_storage")
    @Volatile private var attached = true

    init { channel.b { c, r -> handleMethodCall(c, r) } }

    private fun handleMethodCall(call: o_2, result: q_2) {
        // Handled inline, outside both executors, so a release is never queued behind a transition
        // waiting for effects to finish.
        if (call.a == "releaseEffect") { AccountStorage.releaseEffect(requireNotNull(call.a<String>("lease")), this); result.success(mapOf<String, Any?>()); return }
        // Captured before queuing; a transition re-asserts this handle after teardown, so an
        // account change in between fails the call.
        val accountHandle = AccountStorage.current(context)
        (if (call.a in lifecycleMethods) lifecycle else storage).execute {
            runTransition(call, accountHandle, result)
        }
    }

    private fun cancelNotifications() {
        // Must not run on the main thread: the posted block could not run while this thread waits,
        // so it would always time out.
        val latch = CountDownLatch(1)
        var cancelled = false
        main.post {
            try {
                // Null when the plugin is not registered on this engine, which also fails as busy.
                val plugin = (binding.b.d.b as HashMap<*, *>)[FlutterLocalNotificationsPlugin::class.java] as b_2? as? FlutterLocalNotificationsPlugin
                if (plugin == null) { latch.countDown(); return@post }
                plugin.onMethodCall(o_2("cancelAll", null), object : q_2 {
                    override fun success(value: Any?) { cancelled = true; latch.countDown() }
                    override fun error(code: String, message: String?, details: Any?) = latch.countDown()
                    override fun notImplemented() = latch.countDown()
                })
            } catch (e: Exception) { latch.countDown() }
        }
        // Timeout, error, notImplemented or a missing plugin all leave cancelled false.
        if (!latch.await(5, TimeUnit.SECONDS) || !cancelled) throw AccountBusyException()
    }

    /**
     * Unknown methods return notImplemented directly, skipping success.
     */
    private fun execute(call: o_2, result: q_2) { result.success(when (call.a) {
        "read" -> AccountStorage.snapshot(context, if (call.b("epoch")) handle(call) else null)
        "mutate" -> AccountStorage.mutate(context, handle(call), requireNotNull(call.a<String>("operation")), call.a("key"), call.a("value"))
        "acquireEffect" -> mapOf("lease" to AccountStorage.acquireEffect(context, handle(call), this))
        "assertCurrent" -> { AccountStorage.assertCurrent(context, handle(call)); mapOf<String, Any?>() }
        "paths" -> AccountStorage.paths(context, handle(call))
        "writeReport" -> { AccountStorage.writeReport(context, handle(call), requireNotNull(call.a<String>("scope")), requireNotNull(call.a<String>("key")), requireNotNull(call.a<String>("json"))); mapOf<String, Any?>() }
        "runtimeInt" -> mapOf("value" to AccountStorage.runtimeInt(context, handle(call), requireNotNull(call.a<String>("key"))))
        "initializeSignedOut" -> {
            AccountStorage.initializeSignedOut(context, requireNotNull(call.a<Map<String, Any?>>("legacyPreferences")))
            AccountStorage.registrySnapshot(context)
        }
        "activate" -> synchronized(AccountStorage) {
            // Activation and its snapshot run under one lock on AccountStorage.
            AccountStorage.activate(
                context,
                requireNotNull(call.a<String>("accountId")),
                requireNotNull(call.a<String>("token")),
                call.a<Map<String, Any?>>("legacyPreferences")
            )
            AccountStorage.snapshot(context)
        }
        "deactivate" -> {
            // A missing or null "expired" counts as false.
            AccountStorage.deactivate(context, handle(call), call.a<Boolean?>("expired") == true)
            AccountStorage.registrySnapshot(context)
        }
        "deleteAccount" -> {
            AccountStorage.deleteAccount(context, handle(call))
            AccountStorage.registrySnapshot(context)
        }
        "registry" -> AccountStorage.registrySnapshot(context)
        "retryPendingDeletion" -> {
            AccountStorage.retryPendingDeletion(context)
            AccountStorage.registrySnapshot(context)
        }
        else -> return result.notImplemented()
    }) }

    /**
     * A missing epoch throws and is reported as ACCOUNT_STORAGE; any Number is widened to Long.
     */
    private fun handle(call: o_2) = AccountHandle(call.a("accountId"), requireNotNull(call.a<Number>("epoch")).toLong())

    private fun runTransition(call: o_2, current: AccountHandle, result: q_2) {
        // Set only after beginTransition succeeds, so the finally block never ends a transition
        // this call did not begin.
        var ownsTransition = false
        try {
            // After close, queued calls get no reply.
            if (!attached) return
            if (needsTransition(call)) {
                if (call.a == "deactivate" || call.a == "deleteAccount") {
                    AccountStorage.assertCurrent(context, handle(call))
                }
                // Switching between two real accounts needs a sign-out first; a null or "legacy"
                // current id may activate.
                if (call.a == "activate" && current.id != null && current.id != "legacy" && current.id != call.a<String>("accountId")) throw IllegalStateException("Sign out before switching accounts")
                // Worst case the teardown waits 8 + 7 + 5 = 20 seconds.
                AccountStorage.beginTransition(context, current)
                ownsTransition = true
                // Wait for running effects to finish before stopping collection.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
                while (!AccountStorage.effectsFinished()) {
                    if (System.nanoTime() >= deadline) throw AccountBusyException()
                    Thread.sleep(10)
                }
                // Re-assert afterwards because the account may have changed during these waits.
                stopCollection(); cancelNotifications()
                AccountStorage.assertCurrent(context, current)
            }
            // close may have run during teardown.
            if (attached) execute(call, result)
        } catch (e: AccountChangedException) { result.error("ACCOUNT_CHANGED", "계정이 변경되었습니다.", null) }
        catch (e: AccountBusyException) { result.error("ACCOUNT_BUSY", "말모으기를 정리 중입니다. 잠시 후 다시 시도해주세요.", null) }
        catch (e: Exception) { result.error("ACCOUNT_STORAGE", "계정 저장소를 준비하지 못했습니다.", null) }
        finally { if (ownsTransition) AccountStorage.endTransition() }
    }

    /**
     * Reads the current account again, not the handle captured at dispatch.
     */
    private fun needsTransition(call: o_2): Boolean {
        val current = AccountStorage.current(context)
        return when (call.a) {
            "activate" -> !call.b("legacyPreferences") || current.id == "legacy"
            "deactivate", "deleteAccount" -> if (call.a == "deleteAccount") current.id == handle(call).id else true
            "initializeSignedOut" -> current.id == "legacy"
            "retryPendingDeletion" -> AccountStorage.hasActivePendingDeletion(context)
            else -> false
        }
    }

    /**
     * The ordered broadcast starts with code 0 (RESULT_CANCELED), so it counts as stopped only if
     * the lifecycle receiver sets RESULT_OK.
     */
    private fun stopCollection() {
        val latch = CountDownLatch(1)
        var stopped = false
        main.post {
            try {
                val intent = Intent("com.alvabex.action.SUSPEND_ACCOUNT_WORK")
                AccountStorage.tagIntent(context, intent)
                intent.setClassName(context.packageName, "com.alvabex.AccountLifecycleReceiver")
                context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, i: Intent) { stopped = resultCode == Activity.RESULT_OK; latch.countDown() }
                }, main, 0, null, null)
            } catch (e: Exception) { latch.countDown() }
        }
        if (!latch.await(7, TimeUnit.SECONDS) || !stopped) throw AccountBusyException()
    }

    fun close() { attached = false; channel.b(null); AccountStorage.releaseEngine(this) }
    companion object {
        /**
         * Shared by every bridge, so transitions from all engines run one at a time, separately
         * from reads.
         */
        private val storage = Executors.newSingleThreadExecutor()
        private val lifecycle = Executors.newSingleThreadExecutor()
        private val lifecycleMethods = setOf(
            "activate",
            "deactivate",
            "deleteAccount",
            "initializeSignedOut",
            "retryPendingDeletion"
        )
    }
}
