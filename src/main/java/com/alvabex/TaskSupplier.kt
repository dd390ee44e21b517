package com.alvabex

import android.content.Context
import com.pravera.flutter_foreground_task.service.ForegroundTask
import java.io.File
import java.io.Serializable
import java.util.UUID

class TaskSupplier(
    private val target: Any,
    private val key: Serializable,
    private val payload: Any?,
    private val kind: Int
) : l4.a_2 {
    /**
     * The kind selects the action. Values 0 to 3 are explicit, and any other value falls through
     * to the progress update.
     */
    override fun invoke(): Any? {
        return when (kind) {
            // The payload may be null.
            0 -> AudioBridge.confirmVoice(target as Context, key as String, payload as Long?)
            1 -> SttDiagnosticOutbox.openWriteStream(
                target as SttDiagnosticOutbox,
                key as kotlin.jvm.internal.v_2,
                payload as File
            )
            2 -> ForegroundTask.b(target as ForegroundTask, key as String, payload)
            3 -> {
                // Updates a uniquely named periodic work request in place, or enqueues it when none is active.
                val workManager = target as l2.u_2
                val name = key as String
                val workRequest = payload as k2.G_2
                val workSpecDao = workManager.c.x()
                val idAndStates = workSpecDao.f(name)
                // More than one entry under a name is a chain, which this update refuses.
                if (idAndStates.size > 1) {
                    throw UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.")
                }
                val current = idAndStates.firstOrNull()
                // When nothing is registered under the name, the request is enqueued with KEEP.
                if (current == null) {
                    t2.c_2.a(l2.n_2(workManager, name, k2.k_2.KEEP, listOf(workRequest), 0))
                } else {
                    val id = current.a
                    val workSpec = workSpecDao.e(id)
                        ?: throw IllegalStateException(
                            "WorkSpec with $id, that matches a name \"$name\", wasn't found"
                        )
                    // The existing spec must report c() true, or the update would change the
                    // worker's type.
                    if (!workSpec.c()) {
                        throw UnsupportedOperationException(
                            "Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type."
                        )
                    }
                    // Cancelled work is not updated. Its entry is removed and the request is
                    // enqueued fresh.
                    if (current.b == k2.I_2.CANCELLED) {
                        workSpecDao.c(id)
                        t2.c_2.a(l2.n_2(workManager, name, k2.k_2.KEEP, listOf(workRequest), 0))
                    } else {
                        // The new spec takes its content from the request but keeps the existing
                        // id.
                        val newWorkSpec = s2.s_2.b(
                            workRequest.b, current.a, null, null, null, 0, 0L, 0, 0, 0L, 0, 33554430
                        )
                        val processor = workManager.f
                        val workDatabase = workManager.c
                        val configuration = workManager.b
                        val schedulers = workManager.e
                        val tags = workRequest.c
                        val workSpecId = newWorkSpec.a
                        val oldWorkSpec = workDatabase.x().e(workSpecId)
                            ?: throw IllegalArgumentException("Worker with $workSpecId doesn't exist")
                        if (!oldWorkSpec.b.a()) {
                            if (oldWorkSpec.c() xor newWorkSpec.c()) {
                                throw UnsupportedOperationException(
                                    "Can't update " + (if (oldWorkSpec.c()) "Periodic" else "OneTime") +
                                        " Worker to " + (if (newWorkSpec.c()) "Periodic" else "OneTime") +
                                        " Worker. Update operation must preserve worker's type."
                                )
                            }
                            // The processor.k lock is held while checking whether the processor
                            // already holds this id.
                            val isEnqueued = synchronized(processor.k) {
                                processor.c(workSpecId) != null
                            }
                            // Work the processor does not hold is dropped from every scheduler
                            // before the rewrite and scheduled again afterward.
                            if (!isEnqueued) {
                                for (scheduler in schedulers) {
                                    scheduler.e(workSpecId)
                                }
                            }
                            workDatabase.p(
                                l2.x_2(workDatabase, oldWorkSpec, newWorkSpec, schedulers, workSpecId, tags, isEnqueued)
                            )
                            if (!isEnqueued) {
                                l2.i_2.b(configuration, workDatabase, schedulers)
                            }
                        }
                    }
                }
                // The update path returns Unit, while the progress path returns null.
                Unit
            }
            else -> {
                // Stores worker progress while its work spec is still running.
                val progressUpdater = target as t2.p_2
                val id = key as UUID
                val progress = payload as k2.f_2
                val workSpecId = id.toString()
                val tag = t2.p_2.c
                k2.v_2.d().a(tag, "Updating progress for $id ($progress)")
                val workDatabase = progressUpdater.a
                workDatabase.b()
                try {
                    // A missing spec means the work already finished, so the update throws.
                    val workSpec = workDatabase.x().e(workSpecId)
                        ?: throw IllegalStateException(
                            "Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result."
                        )
                    // Progress is stored only while the spec is RUNNING. Otherwise a warning is
                    // logged and nothing is written.
                    if (workSpec.b == k2.I_2.RUNNING) {
                        val workProgress = s2.n_2(workSpecId, progress)
                        val progressDao = workDatabase.w()
                        i0.g_2.P(progressDao.a, false, true, P.o0_2(10, progressDao, workProgress))
                    } else {
                        k2.v_2.d().g(
                            tag,
                            "Ignoring setProgressAsync(...). WorkSpec ($workSpecId) is not in a RUNNING state."
                        )
                    }
                    workDatabase.q()
                } catch (error: Throwable) {
                    k2.v_2.d().c(tag, "Error updating Worker progress", error)
                    throw error
                } finally {
                    workDatabase.f()
                }
                null
            }
        }
    }
}
