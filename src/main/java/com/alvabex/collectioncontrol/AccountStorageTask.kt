/*
 * Wraps one AccountStorageBridge call as a Runnable so it can run on another thread, handing that
 * call the latch and success flag unchanged.
 */
package com.alvabex.collectioncontrol

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// Runs one of the bridge's background steps, chosen by kind.
class AccountStorageTask(
        private val bridge: AccountStorageBridge,
        private val latch: CountDownLatch,
        private val succeeded: Ref.BooleanRef,
        private val kind: Int,
) : Runnable {
    override fun run() {
        // Kind 0 selects stopCollectionTask, and every other value, negatives included, selects
        // cancelNotificationsTask.
        when (kind) {
            0 -> bridge.stopCollectionTask(latch, succeeded)
            else -> bridge.cancelNotificationsTask(latch, succeeded)
        }
    }
}
