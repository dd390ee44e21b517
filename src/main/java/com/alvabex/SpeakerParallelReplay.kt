/*
 * Loads a PCM file named in a request into memory after checking its hash, and parks it as a
 * single pending replay. One later caller takes it and reads samples back at 16,000 samples per
 * second. arm and take share the pending slot under the companion lock. take clears the slot and
 * drops the replay if the bound account is no longer current.
 */
package com.alvabex

import android.content.Context
import android.os.SystemClock
import com.alvabex.collectioncontrol.AccountStorage
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.regex.Pattern

/** Replays a prepared 16-bit PCM recording at real-time pace. */
class SpeakerParallelReplay private constructor(
    private val pcm: ByteArray,
    val directory: File,
) : AutoCloseable {
    private var pos = 0

    fun read(out: ShortArray): Int {
        // Once every byte is consumed, returns -999 instead of a count.
        if (pos == pcm.size) return -999
        val n = minOf(out.size, (pcm.size - pos) / 2)
        // Little-endian: the low byte is masked and the high byte keeps its sign, giving a signed
        // 16-bit sample.
        for (i in 0 until n) out[i] = (
            (pcm[pos + i * 2].toInt() and 255) or
                (pcm[pos + i * 2 + 1].toInt() shl 8)
            ).toShort()
        pos += n * 2
        // Paces reads to real time; for example, 1600 samples sleep for 100 ms.
        SystemClock.sleep(n * 1000L / 16000)
        return n
    }

    override fun close() {
        pcm.fill(0)
    }

    companion object {
        private var pending: Pair<Context, SpeakerParallelReplay>? = null

        @Synchronized
        fun arm(context: Context) {
            check(!VoicePipeSttService.isRunning() && !AudioRecordingService.isRunning && pending == null)
            val ctx = AccountStorage.bind(context)
            val root = File(requireNotNull(ctx.getExternalFilesDir(null)), "speaker_parallel_replay")
            val request = JSONObject(File(root, "request.json").readText())
            val manifestSha = request.getString("pcmSha256")
            require(Pattern.compile("[a-f0-9]{64}").matcher(manifestSha).matches())
            val raw = File(root, "input_$manifestSha.pcm")
            // 32,000 to 3,840,000 bytes is 1 to 120 seconds at the 16,000 samples per second used
            // by read.
            require(raw.length() in 32_000L..3_840_000L)
            val pcm = raw.readBytes()
            require(pcm.size % 2 == 0)
            val actual = MessageDigest.getInstance("SHA-256").digest(pcm)
                .joinToString("", transform = ::toHexByte)
            require(actual == manifestSha && pcm.size / 2 == request.getInt("samples"))
            val run = File(root, "run_${request.getString("runId")}")
            require(Pattern.compile("run_[a-f0-9-]{36}").matcher(run.name).matches())
            // A runId can be armed only once, because an existing run directory fails this check.
            check(!run.exists() && run.mkdirs())
            pending = ctx to SpeakerParallelReplay(pcm, run)
            File(root, "armed.json").writeText(JSONObject()
                .put("runId", request.getString("runId"))
                .put("samples", pcm.size / 2)
                .put("pcmSha256", actual).toString())
        }

        @Synchronized
        fun take(): SpeakerParallelReplay? {
            val (ctx, replay) = pending ?: return null
            pending = null
            return if (AccountStorage.isCurrent(ctx)) replay else { replay.close(); null }
        }

        private fun toHexByte(byte: Byte): CharSequence =
            "%02x".format(byte.toInt() and 255)
    }
}
