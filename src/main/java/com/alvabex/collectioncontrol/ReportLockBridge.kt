/*
 * Gives Dart named file locks on files under the no-backup directory. "acquire" opens the named
 * file, tries a non-blocking lock and, on success, returns a random token mapped to the open file
 * and its lock. If the lock is taken, it returns null. "release" uses that token to unlock and
 * close the file. close releases every lock still held when the engine detaches.
 */
package com.alvabex.collectioncontrol

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.UUID
import java.util.regex.Pattern

class ReportLockBridge(binding: FlutterPlugin.FlutterPluginBinding) {
    private val channel = MethodChannel(binding.binaryMessenger, "com.alvabex/report_locks")
    private val directory = File(
        binding.applicationContext.noBackupFilesDir,
        "report_locks",
    )
    /**
     * Keyed by token, and each entry owns an open descriptor that must be closed when released.
     */
    private val held = mutableMapOf<String, Pair<RandomAccessFile, FileLock>>()

    init {
        directory.mkdirs()
        channel.setMethodCallHandler(::handleCall)
    }

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "acquire" -> {
                    val name = requireNotNull(call.argument<String>("name"))
                    // Accepts 1 to 180 letters, digits, underscores, dots or hyphens, so a name
                    // can contain no slash.
                    require(Pattern.compile("[A-Za-z0-9_.-]{1,180}").matcher(name).matches())
                    val file = File(directory, name)
                    val descriptor = RandomAccessFile(file, "rw")
                    val lock = try {
                        // tryLock returns null when another process holds the lock. It throws
                        // OverlappingFileLockException when this process already holds it, for
                        // example the same name acquired twice without release. Both cases are
                        // treated as busy.
                        descriptor.channel.tryLock()
                    } catch (error: OverlappingFileLockException) {
                        null
                    }
                    if (lock == null) {
                        descriptor.close()
                        result.success(null)
                        return
                    }
                    val token = UUID.randomUUID().toString()
                    held[token] = Pair(descriptor, lock)
                    result.success(token)
                }
                "release" -> {
                    release(requireNotNull(call.argument<String>("token")))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            // Any failure, including a rejected name, reports only the exception class name.
            result.error("REPORT_LOCK", error.javaClass.simpleName, null)
        }
    }

    private fun release(token: String) {
        // An unknown or already released token is ignored, so releasing twice is harmless.
        val lease = held.remove(token) ?: return
        try {
            lease.second.release()
        } finally {
            lease.first.close()
        }
    }

    fun close() {
        channel.setMethodCallHandler(null)
        // Keys are copied first because release removes entries from the map during the loop.
        held.keys.toList().forEach(::release)
    }
}
