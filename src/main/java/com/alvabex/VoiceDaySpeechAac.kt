package com.alvabex

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.io.OutputStream
import java.nio.ByteOrder
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.FloatPointer

/**
 * AAC-LC, mono, 16 kHz, written as ADTS frames of 1024 samples (VoiceAacPriming.FRAME), the format
 * the night pass decodes. The platform's encoder does the work through MediaCodec; where the
 * platform lists no AAC encoder (the JVM host), FFmpeg's AAC-LC encoder does.
 */
internal abstract class VoiceDaySpeechAac(private val out: OutputStream) {
    abstract fun encode(pcm: ShortArray)

    /** Encodes what is left, short last frame included. */
    abstract fun finish()

    abstract fun release()

    protected fun frame(data: ByteArray, size: Int) {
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

    private class Platform(name: String, format: MediaFormat, out: OutputStream) : VoiceDaySpeechAac(out) {
        private val codec = MediaCodec.createByCodecName(name)
        private val info = MediaCodec.BufferInfo()
        private var fed = 0L
        private var bytes = ByteArray(0)

        init {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        override fun encode(pcm: ShortArray) {
            var done = 0
            while (done < pcm.size) {
                val ix = codec.dequeueInputBuffer(WAIT_US)
                if (ix >= 0) {
                    val buffer = codec.getInputBuffer(ix)!!.order(ByteOrder.LITTLE_ENDIAN)
                    val n = minOf(pcm.size - done, buffer.remaining() / 2)
                    buffer.asShortBuffer().put(pcm, done, n)
                    codec.queueInputBuffer(ix, 0, n * 2, fed * 1_000_000L / VoiceDaySpeechStore.SAMPLE_RATE, 0)
                    done += n
                    fed += n
                }
                drain(false)
            }
        }

        override fun finish() {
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
                val oi = codec.dequeueOutputBuffer(info, if (toEnd) WAIT_US else 0)
                if (oi < 0) {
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
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }

        override fun release() {
            runCatching { codec.stop() }
            codec.release()
        }
    }

    private class Ffmpeg(out: OutputStream) : VoiceDaySpeechAac(out) {
        private val context: AVCodecContext
        private val input: AVFrame
        private val packet: AVPacket = avcodec.av_packet_alloc()
        private val samples: FloatPointer
        private val buffer = FloatArray(VoiceAacPriming.FRAME)
        private var filled = 0
        private var pts = 0L
        private var bytes = ByteArray(0)

        init {
            val codec = checkNotNull(avcodec.avcodec_find_encoder(avcodec.AV_CODEC_ID_AAC)) { "no_aac_encoder" }
            context = avcodec.avcodec_alloc_context3(codec)
            context.sample_fmt(avutil.AV_SAMPLE_FMT_FLTP)
            context.sample_rate(VoiceDaySpeechStore.SAMPLE_RATE)
            context.time_base(avutil.av_make_q(1, VoiceDaySpeechStore.SAMPLE_RATE))
            context.bit_rate(BIT_RATE.toLong())
            context.profile(avcodec.AV_PROFILE_AAC_LOW)
            avutil.av_channel_layout_default(context.ch_layout(), 1)
            ok(avcodec.avcodec_open2(context, codec, null as AVDictionary?), "open")
            input = avutil.av_frame_alloc()
            input.nb_samples(VoiceAacPriming.FRAME)
            input.format(avutil.AV_SAMPLE_FMT_FLTP)
            avutil.av_channel_layout_copy(input.ch_layout(), context.ch_layout())
            ok(avutil.av_frame_get_buffer(input, 0), "frame")
            samples = FloatPointer(input.data(0))
        }

        override fun encode(pcm: ShortArray) {
            for (s in pcm) {
                buffer[filled] = s / 32768f
                if (++filled == VoiceAacPriming.FRAME) send()
            }
        }

        override fun finish() {
            if (filled > 0) {
                input.nb_samples(filled)
                send()
            }
            ok(avcodec.avcodec_send_frame(context, null), "flush")
            receive()
        }

        private fun send() {
            samples.put(buffer, 0, filled)
            input.pts(pts)
            pts += filled
            ok(avcodec.avcodec_send_frame(context, input), "send")
            filled = 0
            receive()
        }

        private fun receive() {
            while (avcodec.avcodec_receive_packet(context, packet) == 0) {
                val size = packet.size()
                if (bytes.size < size) bytes = ByteArray(size)
                packet.data().get(bytes, 0, size)
                avcodec.av_packet_unref(packet)
                frame(bytes, size)
            }
        }

        private fun ok(code: Int, what: String) = check(code >= 0) { "ffmpeg_${what}_$code" }

        override fun release() {
            avcodec.avcodec_free_context(context)
            avutil.av_frame_free(input)
            avcodec.av_packet_free(packet)
        }
    }

    companion object {
        private const val BIT_RATE = 32_000
        private const val WAIT_US = 10_000L

        fun open(out: OutputStream): VoiceDaySpeechAac {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, VoiceDaySpeechStore.SAMPLE_RATE, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
            return if (name != null) Platform(name, format, out) else Ffmpeg(out)
        }
    }
}
