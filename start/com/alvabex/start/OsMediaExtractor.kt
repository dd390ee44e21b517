package com.alvabex.start

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the OS's media extractor for the app's ADTS `.aac` files (AAC-LC, 16 kHz mono): one
 * sample per ADTS frame, header included, which [OsAacDecoder] decodes. Robolectric's own
 * extractor needs each source registered and only moves on when a sample is read.
 */
@Implements(MediaExtractor::class)
class OsMediaExtractor {
    private var data = ByteArray(0)
    private val frames = ArrayList<Int>()
    private var index = 0

    @Implementation
    protected fun setDataSource(path: String) {
        data = File(path).readBytes()
        frames.clear()
        index = 0
        var at = 0
        // The frame length is 13 bits across header bytes 3 to 5.
        while (at + 7 <= data.size && data[at].toInt() and 0xff == 0xff && data[at + 1].toInt() and 0xf0 == 0xf0) {
            frames += at
            at += (data[at + 3].toInt() and 3 shl 11) or (data[at + 4].toInt() and 0xff shl 3) or (data[at + 5].toInt() and 0xff shr 5)
        }
        frames += at
    }

    @Implementation
    protected fun getTrackCount(): Int = if (frames.size > 1) 1 else 0

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)

    @Implementation
    protected fun selectTrack(index: Int) = Unit

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (index >= frames.size - 1) return -1
        val n = frames[index + 1] - frames[index]
        buffer.duplicate().apply { position(offset) }.put(data, frames[index], n)
        return n
    }

    @Implementation
    protected fun getSampleTime(): Long = if (index >= frames.size - 1) -1 else index * 1024 * 1_000_000L / 16_000

    @Implementation
    protected fun advance(): Boolean = ++index < frames.size - 1

    @Implementation
    protected fun release() = Unit
}
