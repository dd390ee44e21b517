package com.alvabex.start

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.FloatPointer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the OS's AAC-LC encoder behind MediaCodec, listed as `c2.android.aac.encoder`: 16-bit PCM
 * in, one raw AAC frame of 1024 samples per output buffer, encoded by FFmpeg. FFmpeg hands out a
 * frame once the next one is in, so two are left at the end of stream ([OsMediaCodec] hands them
 * out, and gives each codec an encoder of its own).
 */
class OsAacEncoder : ShadowMediaCodec.CodecConfig.Codec {
    private var context: AVCodecContext? = null
    private var input: AVFrame? = null
    private val samples = FloatArray(FRAME)
    private var filled = 0
    private var pts = 0L
    private val packets = ArrayDeque<ByteArray>()

    companion object {
        private const val FRAME = 1024
        private const val NAME = "c2.android.aac.encoder"

        fun install() {
            val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
            val lc = MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).setProfileLevels(arrayOf(lc))
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setCapabilities(caps.build()).build(),
            )
            // Robolectric finds a codec made by name under that name.
            ShadowMediaCodec.addEncoder(NAME, ShadowMediaCodec.CodecConfig(2 * FRAME, 8192, OsAacEncoder()))
        }
    }

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        close()
        val codec = avcodec.avcodec_find_encoder(avcodec.AV_CODEC_ID_AAC)
        val ctx = avcodec.avcodec_alloc_context3(codec)
        ctx.sample_fmt(avutil.AV_SAMPLE_FMT_FLTP)
        ctx.sample_rate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        ctx.time_base(avutil.av_make_q(1, ctx.sample_rate()))
        ctx.bit_rate(format.getInteger(MediaFormat.KEY_BIT_RATE).toLong())
        ctx.profile(avcodec.AV_PROFILE_AAC_LOW)
        avutil.av_channel_layout_default(ctx.ch_layout(), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        check(avcodec.avcodec_open2(ctx, codec, null as AVDictionary?) == 0)
        input = avutil.av_frame_alloc().also {
            it.format(avutil.AV_SAMPLE_FMT_FLTP)
            avutil.av_channel_layout_copy(it.ch_layout(), ctx.ch_layout())
            it.nb_samples(FRAME)
            check(avutil.av_frame_get_buffer(it, 0) == 0)
        }
        context = ctx
        filled = 0
        pts = 0
        packets.clear()
    }

    /** Frees FFmpeg's context and frame: on a new configuration and when the codec is released. */
    fun close() {
        context?.let { avcodec.avcodec_free_context(it) }
        input?.let { avutil.av_frame_free(it) }
        context = null
        input = null
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        val pcm = input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        while (pcm.hasRemaining()) {
            samples[filled++] = pcm.get() / 32768f
            if (filled == FRAME) send()
        }
        packets.removeFirstOrNull()?.let { output.put(it) }
    }

    /** The end of stream: encodes what is left; answers how many frames are still to hand out. */
    fun finish(): Int {
        if (filled > 0) send()
        avcodec.avcodec_send_frame(context, null)
        receive()
        return packets.size
    }

    private fun send() {
        val frame = input!!
        FloatPointer(frame.data(0)).put(samples, 0, filled)
        frame.nb_samples(filled)
        frame.pts(pts)
        pts += filled
        filled = 0
        check(avcodec.avcodec_send_frame(context, frame) == 0)
        receive()
    }

    private fun receive() {
        val packet = avcodec.av_packet_alloc()
        while (avcodec.avcodec_receive_packet(context, packet) == 0) {
            packets += ByteArray(packet.size()).also { packet.data().get(it) }
            avcodec.av_packet_unref(packet)
        }
        avcodec.av_packet_free(packet)
    }
}

/**
 * MediaCodec as the phone runs it, where an encoder hands out what it holds back once the end of
 * stream is queued, a buffer each, the last flagged as the end. Robolectric's gives one output per
 * input.
 */
@Implements(MediaCodec::class)
class OsMediaCodec : ShadowMediaCodec() {
    private var encoder: OsAacEncoder? = null

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        if (ReflectionHelpers.getField<Any>(this, "fakeCodec") is OsAacEncoder) {
            this.encoder = OsAacEncoder().also { ReflectionHelpers.setField(this, "fakeCodec", it) }
        }
    }

    @Implementation
    protected fun native_release() {
        encoder?.close()
    }

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val end = flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM
        val encoder = encoder
        if (end == 0 || encoder == null) return super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags - end)
        val left = maxOf(encoder.finish(), 1)
        for (i in 1..left) {
            super.native_queueInputBuffer(native_dequeueInputBuffer(1_000_000), 0, 0, presentationTimeUs, if (i == left) flags else 0)
        }
    }
}
