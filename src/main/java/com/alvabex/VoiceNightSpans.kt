/*
 * Groups recorded segments into runs of contiguous samples, then turns regions inside those runs
 * into padded spans. Regions and spans compare runs by identity. Samples convert to milliseconds
 * at 16,000 per second.
 */
package com.alvabex

// 把录音段连成跑，并把跑内区间裁成 span
object VoiceNightSpans {
    // 相邻段墙钟偏差不超过它就连成一跑
    const val CONTINUOUS_MS = 300L

    // 同一文件上首尾相接、墙钟偏差不超过 CONTINUOUS_MS 的相邻段归为同一跑；
    // 返回的列表与 segments 逐一对应，同一跑的各段共用同一个 Run
    fun runs(segments: List<Segment>): List<Run> {
        val runs = mutableListOf<Run>()
        var prev: Segment? = null
        for (s in segments) {
            val p = prev
            val run = runs.lastOrNull()
            // Example: the previous segment has wallMs 10000 and 8000 samples, so it ends at 10500
            // ms. A follow-on segment at wallMs 10700 joins the run (gap 200), while one at 10900
            // does not.
            val same = p != null
                    && p.file == s.file
                    && p.start + p.samples == s.start
                    && s.wallMs - (p.wallMs + p.samples * 1000L / 16_000L) in
                    -CONTINUOUS_MS..CONTINUOUS_MS
            val r = if (!same) {
                Run(s.file, s.start)
            } else {
                run!!
            }
            // Each joined segment pushes the shared run's end forward.
            r.end = s.start + s.samples
            runs.add(r)
            prev = s
        }
        return runs
    }

    // 每个 own 区间向两侧各扩 pad，但不越出所在跑，也不越进相邻的非 own 区间；
    // 起点落在上一个同跑 span 内时并入它
    fun spans(regions: List<Region>, pad: Int): List<Span> {
        val out = mutableListOf<Span>()
        for ((i, r) in regions.withIndex()) {
            if (!r.own) continue
            var start = maxOf(r.run.start, r.start - pad)
            var end = minOf(r.run.end, r.end + pad)
            var j = i - 1
            // Scanning back stops at another run or at a region ending at or before start. A
            // non-own neighbour pulls start forward, but never past r.start.
            while (j >= 0 && regions[j].run === r.run && regions[j].end > start) {
                if (!regions[j].own) start = maxOf(start, minOf(regions[j].end, r.start))
                j--
            }
            j = i + 1
            while (j < regions.size && regions[j].run === r.run && regions[j].start < end) {
                if (!regions[j].own) end = minOf(end, maxOf(regions[j].start, r.end))
                j++
            }
            val merged = out.lastOrNull()
            if (merged != null
                && merged.run === r.run
                && start <= merged.end && merged.start <= start
            ) {
                merged.end = maxOf(merged.end, end)
            } else {
                // The wall time moves back by the padding actually applied: 1600 samples shift it
                // 100 ms earlier.
                out += Span(r.run, start, r.wallMs - (r.start - start) * 1000L / 16_000L)
                    .also { it.end = end }
            }
        }
        return out
    }

    // 同一文件上连续的一段采样
    class Run(val file: Int, val start: Int) {
        var end = start
            internal set
    }

    // 跑内的一个区间；own 为 false 的区间不出 span，只限制相邻 own 区间的扩展
    class Region(val run: Run, val start: Int, val end: Int, val wallMs: Long, val own: Boolean = true)

    class Span(val run: Run, val start: Int, val wallMs: Long) {
        val file: Int
            get() = run.file
        var end = start
            internal set
    }

    class Segment(val file: Int, val start: Int, val samples: Int, val wallMs: Long)
}
