/*
 * Stands in for the OS's AAC decoder behind Robolectric's MediaCodec. install registers this
 * object as the AAC decoder. Each configuration opens a fresh FFmpeg context in the single shared
 * field. Each process call then sends one input frame, drains every decoded frame and writes its
 * samples as 16-bit little-endian PCM into the output buffer.
 */
package com.alvabex.start

import android.media.MediaFormat
import android.view.Surface
import android.media.MediaCrypto
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.FloatPointer
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Plays the OS's AAC decoder behind MediaCodec: each input is one ADTS frame (as
 * [OsMediaExtractor] reads it), decoded by FFmpeg into 16-bit PCM. Decoders run one at a time.
 */
object OsAacDecoder : ShadowMediaCodec.CodecConfig.Codec {
    /**
     * There is one context for the whole object, so a second configured decoder replaces the first
     * one's.
     */
    private var context: AVCodecContext? = null

    /**
     * Input and output buffers are 8192 bytes each.
     */
    fun install() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192, this))

    /**
     * Any earlier context is freed first; the check throws if FFmpeg cannot open the AAC decoder.
     */
    override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        context?.let { avcodec.avcodec_free_context(it) }
        val codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_AAC)
        context = avcodec.avcodec_alloc_context3(codec).also { check(avcodec.avcodec_open2(it, codec, null as AVDictionary?) == 0) }
    }

    /**
     * Before configuration, or on an empty input, nothing is written to the output.
     */
    override fun process(input: ByteBuffer, output: ByteBuffer) {
        val ctx = context ?: return
        if (!input.hasRemaining()) return
        val packet = avcodec.av_packet_alloc()
        val frame = avutil.av_frame_alloc()
        try {
            val bytes = ByteArray(input.remaining()).also { input.get(it) }
            avcodec.av_new_packet(packet, bytes.size)
            packet.data().put(*bytes)
            // A rejected packet writes nothing, and the finally block still frees the packet and
            // frame.
            if (avcodec.avcodec_send_packet(ctx, packet) != 0) return
            val out = output.order(ByteOrder.LITTLE_ENDIAN)
            while (avcodec.avcodec_receive_frame(ctx, frame) == 0) {
                // Only the first plane, data(0), is read, as nb_samples floats.
                val pcm = FloatArray(frame.nb_samples()).also { FloatPointer(frame.data(0)).get(it) }
                // Samples are clamped to [-1, 1] and then scaled, so 0.5 becomes 16383 and 2.0
                // becomes 32767.
                for (v in pcm) out.putShort((v.coerceIn(-1f, 1f) * 32767).toInt().toShort())
            }
        } finally {
            avcodec.av_packet_free(packet)
            avutil.av_frame_free(frame)
        }
    }
}
