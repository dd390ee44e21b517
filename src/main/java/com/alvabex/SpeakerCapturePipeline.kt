/*
 * Declares a closable capture stage taking PCM chunks and id-keyed float segments, plus finish,
 * commit and counter stats.
 */
package com.alvabex

interface SpeakerCapturePipeline : AutoCloseable {
    fun append(start: Long, pcm: ByteArray, voiced: Boolean)

    fun reserve(id: Long, start: Long)
    fun submit(
        id: Long,
        start: Long,
        end: Long,
        input: FloatArray,
    )

    fun finishInput()

    fun isFinished(): Boolean = true

    fun commit()

    fun stats(): Map<String, Long>
}
