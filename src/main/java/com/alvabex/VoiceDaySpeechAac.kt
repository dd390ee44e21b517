/*
 * Encodes 16 kHz mono PCM16 to AAC-LC with a platform MediaCodec encoder and writes each encoded
 * frame to the caller's stream behind a 7-byte ADTS header. open picks an encoder for the format
 * and starts it; encode queues samples and drains whatever output is ready; finish queues end of
 * stream and drains until the encoder reports it; release stops and frees the codec. The output
 * stream is never closed here; its owner closes it.
 */
package com.alvabex

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.io.OutputStream
import java.nio.ByteOrder

/**
 * AAC-LC, mono, 16 kHz, written as ADTS frames of 1024 samples (VoiceAacPriming.FRAME), the format
 * the night pass decodes, by the platform's encoder through MediaCodec.
 */
internal class VoiceDaySpeechAac private constructor(name: String, format: MediaFormat, private val out: OutputStream) {
    private val codec = MediaCodec.createByCodecName(name)
    private val info = MediaCodec.BufferInfo()
    /**
     * Samples queued so far; each input's timestamp is fed·1,000,000/16000 µs, so 16000 samples in
     * gives 1,000,000 µs.
     */
    private var fed = 0L
    /**
     * Copy buffer for output frames, grown only when a frame is larger than any before it.
     */
    private var bytes = ByteArray(0)

    init {
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
    }

    private fun frame(data: ByteArray, size: Int) {
        // ADTS header without CRC: MPEG-4, AAC-LC (profile 1), rate index 8 (16 kHz), one channel.
        val length = size + 7
        out.write(
            byteArrayOf(
                0xFF.toByte(), 0xF1.toByte(), 0x60, (0x40 or (length shr 11)).toByte(),
                (length shr 3).toByte(), ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte(),
            ),
        )
        out.write(data, 0, size)
    }

    fun encode(pcm: ShortArray) {
        var done = 0
        while (done < pcm.size) {
            val ix = codec.dequeueInputBuffer(WAIT_US)
            if (ix >= 0) {
                val buffer = codec.getInputBuffer(ix)!!.order(ByteOrder.LITTLE_ENDIAN)
                // Takes as many samples as fit in the input buffer, at 2 bytes each; a large array
                // spreads over several buffers in the loop.
                val n = minOf(pcm.size - done, buffer.remaining() / 2)
                buffer.asShortBuffer().put(pcm, done, n)
                codec.queueInputBuffer(ix, 0, n * 2, fed * 1_000_000L / VoiceDaySpeechStore.SAMPLE_RATE, 0)
                done += n
                fed += n
            }
            // Drains without waiting after each input, so encoded frames are written out while
            // input is still being queued.
            drain(false)
        }
    }

    /** Encodes what is left, short last frame included. */
    fun finish() {
        // Waits for a free input buffer, draining in between so the encoder can free one.
        var ix = codec.dequeueInputBuffer(WAIT_US)
        while (ix < 0) {
            drain(false)
            ix = codec.dequeueInputBuffer(WAIT_US)
        }
        codec.queueInputBuffer(ix, 0, 0, fed * 1_000_000L / VoiceDaySpeechStore.SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drain(true)
    }

    private fun drain(toEnd: Boolean) {
        var waits = 0
        while (true) {
            // Blocks up to 10 ms only while draining to the end; otherwise it returns as soon as
            // nothing is ready.
            val oi = codec.dequeueOutputBuffer(info, if (toEnd) WAIT_US else 0)
            if (oi < 0) {
                // Other negative results, such as a format change, are retried at once and are not
                // counted as waits.
                if (oi != MediaCodec.INFO_TRY_AGAIN_LATER) continue
                if (!toEnd) return
                // 500 waits of 10 ms: the encoder gave nothing for 5 s after the end of input.
                check(++waits < 500) { "encoder_stalled" }
                continue
            }
            waits = 0
            // The codec config (AudioSpecificConfig) is not a frame; ADTS headers carry it.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                if (bytes.size < info.size) bytes = ByteArray(info.size)
                val buffer = codec.getOutputBuffer(oi)!!
                buffer.position(info.offset)
                buffer.get(bytes, 0, info.size)
                frame(bytes, info.size)
            }
            codec.releaseOutputBuffer(oi, false)
            // The end-of-stream flag is checked after releasing the buffer, so the last frame is
            // written before finish returns.
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    fun release() {
        // A failed stop is ignored so release still runs.
        runCatching { codec.stop() }
        codec.release()
    }

    companion object {
        private const val BIT_RATE = 32_000
        private const val WAIT_US = 10_000L

        fun open(out: OutputStream): VoiceDaySpeechAac {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, VoiceDaySpeechStore.SAMPLE_RATE, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            // Throws IllegalStateException "no_aac_encoder" when the device has no encoder for
            // this format.
            val name = checkNotNull(MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)) { "no_aac_encoder" }
            return VoiceDaySpeechAac(name, format, out)
        }
    }
}
