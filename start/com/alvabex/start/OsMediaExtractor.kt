package com.alvabex.start

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the OS's media extractor for the app's stored `.aac` files, which on this host hold the
 * pass-through codec's frames (16 kHz mono PCM, 1024 samples a frame; the codec is registered by
 * [AppHost.device]). Unlike Robolectric's own extractor, which needs each source registered and
 * only moves on when a sample is read, it reads the file itself and steps one frame per advance.
 */
@Implements(MediaExtractor::class)
class OsMediaExtractor {
    private var data = ByteArray(0)
    private var pos = 0

    @Implementation
    protected fun setDataSource(path: String) {
        data = File(path).readBytes()
        pos = 0
    }

    @Implementation
    protected fun getTrackCount(): Int = if (data.isEmpty()) 0 else 1

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)

    @Implementation
    protected fun selectTrack(index: Int) = Unit

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (pos >= data.size) return -1
        val n = minOf(FRAME_BYTES, data.size - pos)
        buffer.duplicate().apply { position(offset) }.put(data, pos, n)
        return n
    }

    @Implementation
    protected fun getSampleTime(): Long = if (pos >= data.size) -1 else pos / 2 * 1_000_000L / 16_000

    @Implementation
    protected fun advance(): Boolean {
        pos += FRAME_BYTES
        return pos < data.size
    }

    @Implementation
    protected fun release() = Unit

    companion object {
        const val FRAME_BYTES = 1024 * 2
    }
}
