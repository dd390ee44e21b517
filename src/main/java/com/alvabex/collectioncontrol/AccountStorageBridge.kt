/*
 * Exposes AccountStorage to Flutter over a method channel. Every call except releaseEffect
 * captures the current handle, then runs on one of two shared single-thread executors: lifecycle
 * methods on one and storage methods on the other, so calls of each kind run one at a time. A
 * lifecycle call that needs a transition begins it, waits for running effects to drain, stops
 * collection, cancels notifications, re-checks the account and only then executes. Failures are
 * reported as ACCOUNT_* errors, and finally ends the transition only if this call began it.
 */
package com.alvabex.collectioncontrol

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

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
import kotlin.jvm.internal.Ref

class AccountStorageBridge(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val context: Context = binding.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(binding.binaryMessenger, "com.alvabex/account_storage")
    /**
     * Cleared by close(); runTransition checks it before starting and again before executing, and
     * returns without replying once it is false.
     */
    @Volatile private var attached = true

    init { channel.setMethodCallHandler { c, r -> handleMethodCall(c, r) } }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Handled inline instead of being queued on an executor; it requires a lease and replies
        // with an empty map.
        if (call.method == "releaseEffect") { AccountStorage.releaseEffect(requireNotNull(call.argument<String>("lease")), this); result.success(mapOf<String, Any?>()); return }
        // Captured when the call arrives, so the transition later checks against the account as it
        // was at that moment.
        val accountHandle = AccountStorage.current(context)
        (if (call.method in lifecycleMethods) lifecycle else storage).execute {
            runTransition(call, accountHandle, result)
        }
    }

    /**
     * Blocks the executor thread for up to 5 s while the main thread runs the cancel. If the
     * plugin is missing, or the plugin reports an error, the latch opens but the flag stays false,
     * so the call throws AccountBusyException.
     */
    private fun cancelNotifications() {
        val latch = CountDownLatch(1)
        val cancelled = Ref.BooleanRef()
        main.post(AccountStorageTask(this, latch, cancelled, 1))
        if (!latch.await(5, TimeUnit.SECONDS) || !cancelled.element) throw AccountBusyException()
    }

    /**
     * Runs on the main looper. The latch is counted down once on every path, and the flag is set
     * only on success, before the countdown.
     */
    internal fun cancelNotificationsTask(latch: CountDownLatch, cancelled: Ref.BooleanRef) {
        try {
            val plugin = binding.flutterEngine.plugins.get(FlutterLocalNotificationsPlugin::class.java) as? FlutterLocalNotificationsPlugin
            if (plugin == null) { latch.countDown(); return }
            plugin.onMethodCall(MethodCall("cancelAll", null), object : MethodChannel.Result {
                override fun success(value: Any?) { cancelled.element = true; latch.countDown() }
                override fun error(code: String, message: String?, details: Any?) = latch.countDown()
                override fun notImplemented() = latch.countDown()
            })
        } catch (e: Exception) { latch.countDown() }
    }

    /**
     * Each branch's value becomes the success reply. An unknown method returns from the whole
     * function through notImplemented, so success is never called. For read, an epoch argument
     * selects a handle-checked snapshot; without one, no handle is passed.
     */
    private fun execute(call: MethodCall, result: MethodChannel.Result) { result.success(when (call.method) {
        "read" -> AccountStorage.snapshot(context, if (call.hasArgument("epoch")) handle(call) else null)
        "mutate" -> AccountStorage.mutate(context, handle(call), requireNotNull(call.argument<String>("operation")), call.argument("key"), call.argument("value"))
        "acquireEffect" -> mapOf("lease" to AccountStorage.acquireEffect(context, handle(call), this))
        "assertCurrent" -> { AccountStorage.assertCurrent(context, handle(call)); mapOf<String, Any?>() }
        "paths" -> AccountStorage.paths(context, handle(call))
        "writeReport" -> { AccountStorage.writeReport(context, handle(call), requireNotNull(call.argument<String>("scope")), requireNotNull(call.argument<String>("key")), requireNotNull(call.argument<String>("json"))); mapOf<String, Any?>() }
        "runtimeInt" -> mapOf("value" to AccountStorage.runtimeInt(context, handle(call), requireNotNull(call.argument<String>("key"))))
        "initializeSignedOut" -> {
            AccountStorage.initializeSignedOut(context, requireNotNull(call.argument<Map<String, Any?>>("legacyPreferences")))
            AccountStorage.registrySnapshot(context)
        }
        "activate" -> synchronized(AccountStorage) {
            // Holds the AccountStorage monitor across both activation and the snapshot that
            // follows it.
            AccountStorage.activate(
                context,
                requireNotNull(call.argument<String>("accountId")),
                requireNotNull(call.argument<String>("token")),
                call.argument<Map<String, Any?>>("legacyPreferences")
            )
            AccountStorage.snapshot(context)
        }
        "deactivate" -> {
            // A missing or null expired argument counts as false.
            AccountStorage.deactivate(context, handle(call), call.argument<Boolean?>("expired") == true)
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
     * accountId may be null, but epoch is required; any numeric type is narrowed to Long.
     */
    private fun handle(call: MethodCall) = AccountHandle(call.argument("accountId"), requireNotNull(call.argument<Number>("epoch")).toLong())

    private fun runTransition(call: MethodCall, current: AccountHandle, result: MethodChannel.Result) {
        var ownsTransition = false
        try {
            if (!attached) return
            if (needsTransition(call)) {
                if (call.method == "deactivate" || call.method == "deleteAccount") {
                    // A stale handle fails here, before any transition starts.
                    AccountStorage.assertCurrent(context, handle(call))
                }
                // Only a switch between two real accounts is rejected. For example, current "a"
                // with a request for "b" throws, and the generic catch reports it as
                // ACCOUNT_STORAGE. A null current id, "legacy" or the same id passes.
                if (call.method == "activate" && current.id != null && current.id != "legacy" && current.id != call.argument<String>("accountId")) throw IllegalStateException("Sign out before switching accounts")
                AccountStorage.beginTransition(context, current)
                // Set only after beginTransition returns, so a failed begin is never ended by this
                // call.
                ownsTransition = true
                // Wait for running effects to finish before stopping collection.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
                // Polls every 10 ms and gives up as busy after 8 s.
                while (!AccountStorage.effectsFinished()) {
                    if (System.nanoTime() >= deadline) throw AccountBusyException()
                    Thread.sleep(10)
                }
                // Collection is stopped before notifications are cancelled. Either step throws
                // busy on timeout or failure, which skips execution.
                stopCollection(); cancelNotifications()
                // Re-checks the handle captured at arrival after the blocking steps.
                AccountStorage.assertCurrent(context, current)
            }
            // close() may have run during the waits.
            if (attached) execute(call, result)
        } catch (e: AccountChangedException) { result.error("ACCOUNT_CHANGED", "계정이 변경되었습니다.", null) }
        catch (e: AccountBusyException) { result.error("ACCOUNT_BUSY", "말모으기를 정리 중입니다. 잠시 후 다시 시도해주세요.", null) }
        catch (e: Exception) { result.error("ACCOUNT_STORAGE", "계정 저장소를 준비하지 못했습니다.", null) }
        finally { if (ownsTransition) AccountStorage.endTransition() }
    }

    private fun needsTransition(call: MethodCall): Boolean {
        // Reads the current account afresh rather than using the handle captured on arrival. For
        // activate, passing legacyPreferences skips the transition unless the current id is
        // "legacy". deleteAccount needs a transition only when it deletes the current account,
        // while deactivate always needs one.
        val current = AccountStorage.current(context)
        return when (call.method) {
            "activate" -> !call.hasArgument("legacyPreferences") || current.id == "legacy"
            "deactivate", "deleteAccount" -> if (call.method == "deleteAccount") current.id == handle(call).id else true
            "initializeSignedOut" -> current.id == "legacy"
            "retryPendingDeletion" -> AccountStorage.hasActivePendingDeletion(context)
            else -> false
        }
    }

    private fun stopCollection() {
        val latch = CountDownLatch(1)
        val stopped = Ref.BooleanRef()
        main.post(AccountStorageTask(this, latch, stopped, 0))
        // Waits up to 7 s. A timeout, or any result other than OK, counts as busy.
        if (!latch.await(7, TimeUnit.SECONDS) || !stopped.element) throw AccountBusyException()
    }

    /**
     * Sends an ordered broadcast to one explicit receiver class. The final receiver sees the last
     * result code, and because the initial code is 0 rather than RESULT_OK (-1), stopped becomes
     * true only if a receiver sets OK.
     */
    internal fun stopCollectionTask(latch: CountDownLatch, stopped: Ref.BooleanRef) {
        try {
            val intent = Intent("com.alvabex.action.SUSPEND_ACCOUNT_WORK")
            AccountStorage.tagIntent(context, intent)
            intent.setClassName(context.packageName, "com.alvabex.AccountLifecycleReceiver")
            context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, i: Intent) { stopped.element = resultCode == Activity.RESULT_OK; latch.countDown() }
            }, main, 0, null, null)
        } catch (e: Exception) { latch.countDown() }
    }

    /**
     * attached is cleared first so that queued transitions stop, and only then is the handler
     * removed and the engine released.
     */
    fun close() { attached = false; channel.setMethodCallHandler(null); AccountStorage.releaseEngine(this) }
    companion object {
        /**
         * Kept in the companion, so every bridge instance shares these two queues.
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
