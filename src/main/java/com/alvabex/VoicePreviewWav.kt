/*
 * Writes mono 16-bit little-endian PCM WAV files with a fixed 44-byte header, and splits an
 * existing single WAV into numbered preview files of at most MAX_SECONDS each. splitLegacy checks
 * every header field strictly, copies each slice of samples into a ShortArray and passes it to
 * write as a one-element part list, so both paths produce the same header layout. Byte and sample
 * buffers are zero-filled in finally blocks, including when a check or the file output throws.
 */
package com.alvabex

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 모노 16비트 PCM WAV를 쓰고, 구형 통짜 WAV를 미리보기 조각으로 나눈다. 다 쓴 버퍼는 0으로 지운다. */
object VoicePreviewWav {
    /**
     * Length cap for each preview part; at 16000 Hz this makes perPart 64000 samples.
     */
    const val MAX_SECONDS = 4

    private fun tagMatches(bytes: ByteArray, offset: Int, tag: String): Boolean {
        // Compares each tag character's code as a byte; the size check in splitLegacy runs before
        // any call, so offsets up to 36 plus four bytes stay in range.
        for (i in tag.indices) if (bytes[offset + i] != tag[i].code.toByte()) return false
        return true
    }

    /** 구형 통짜 WAV를 MAX_SECONDS초씩 잘라 "<이름>-preview-N.wav" 파일들로 쓴다. 읽은 바이트와 샘플 버퍼는 0으로 지운다. */
    fun splitLegacy(file: File): List<File> {
        val bytes = file.readBytes()
        try {
            // Needs the 44-byte header plus at least one 16-bit sample before any fixed-offset
            // read.
            require(bytes.size >= 44 + 2)
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(
                tagMatches(bytes, 0, "RIFF") && tagMatches(bytes, 8, "WAVE") &&
                    tagMatches(bytes, 12, "fmt ") && tagMatches(bytes, 36, "data")
            )
            val sampleRate = buf.getInt(24)
            require(sampleRate in 1..192000)
            // The RIFF size must equal the file length minus its first 8 bytes, so trailing or
            // truncated bytes are rejected.
            require(buf.getInt(4) == bytes.size - 8)
            require(buf.getInt(16) == 16)
            require(buf.getShort(20).toInt() == 1 && buf.getShort(22).toInt() == 1)
            // Only mono 16-bit PCM passes: byte rate sampleRate*2 and block align 2, the same
            // values write emits.
            require(buf.getInt(28) == sampleRate * 2 && buf.getShort(32).toInt() == 2 && buf.getShort(34).toInt() == 16)
            val dataSize = buf.getInt(40)
            // Samples must start right at offset 44 and fill the rest of the file in whole 16-bit
            // units, so any extra chunk fails here.
            require(dataSize == bytes.size - 44 && dataSize > 0 && dataSize % 2 == 0)
            val totalSamples = dataSize / 2
            val perPart = sampleRate * MAX_SECONDS
            // Example: 100000 samples at 16000 Hz give starts 0 and 64000, so two files, the
            // second holding 36000 samples, numbered from 1.
            return (0 until totalSamples step perPart).mapIndexed { i, start ->
                val count = minOf(perPart, totalSamples - start)
                val pcm = ShortArray(count) { buf.getShort(44 + (start + it) * 2) }
                try {
                    val partFile = File(file.parentFile, "${file.nameWithoutExtension}-preview-${i + 1}.wav")
                    write(partFile, listOf(pcm), sampleRate)
                    partFile
                } finally {
                    pcm.fill(0)
                }
            }
        } finally {
            bytes.fill(0)
        }
    }

    /** gapSamples만큼 0 무음을 parts 사이사이에 끼운다. */
    fun write(file: File, parts: List<ShortArray>, sampleRate: Int, gapSamples: Int = 0) {
        require(sampleRate > 0 && gapSamples >= 0)
        require(parts.isNotEmpty())
        // Gaps go only between parts, so three parts with gapSamples 100 add 200 silent samples.
        val totalSamples = parts.sumOf { it.size } + gapSamples * (parts.size - 1)
        require(totalSamples > 0)
        val dataSize = totalSamples * 2
        val buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size is 36 header bytes after this field plus data, the whole length minus 8.
        buf.put("RIFF".toByteArray()).putInt(36 + dataSize)
        buf.put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(dataSize)
        parts.forEachIndexed { i, pcm ->
            if (i > 0) repeat(gapSamples) { buf.putShort(0) }
            pcm.forEach { buf.putShort(it) }
        }
        // array() returns the heap buffer's backing array, so zero-filling it clears the bytes
        // just written.
        val writtenBytes = buf.array()
        try {
            FileOutputStream(file).use { it.write(writtenBytes) }
        } finally {
            writtenBytes.fill(0)
        }
    }
}
