/*
 * Turns 589 frames of 7-way powerset log-probabilities into per-track speech spans within a window
 * of `samples` samples starting at `offset`. Each confident frame maps to a bitmask of up to three
 * local speakers and is projected to its sample range. All ranges are cut at every boundary, and
 * each span gets a mask by consensus. Equal neighbouring spans merge into per-track activities,
 * and spans without a mask are returned as uncertain.
 */
package com.alvabex

import kotlin.math.exp

object WeSpeakerSegmentationPolicy {
  /** Identifier of the powerset decoder algorithm. */
  const val VERSION = "powerset_receptive_consensus_v1"
  /**
   * Maps class index to speaker bits: silence, three single speakers, then the three pairs.
   */
  private val masks = intArrayOf(0, 1, 2, 4, 3, 5, 6)

  fun decode(rows: Array<FloatArray>, offset: Int, samples: Int): SpeakerOwnerAnalysis.Segmentation {
    data class Field(val start: Int, val end: Int, val mask: Int)
    data class Region(val start: Int, var end: Int, val mask: Int)

    require(rows.size == 589 && samples in 16_000..128_000 && offset >= 0 && offset + samples <= 160_000)
    val classes = rows.map { row ->
      require(row.size == 7)
      var bestIndex = 0
      /**
       * Rows must be log-probabilities, each at most about zero, whose exponentials sum to 1
       * within 0.001.
       */
      require(row.all { it.isFinite() && it <= 1e-3f })
      val total = row.sumOf { exp(it.toDouble()) }
      require(total in 0.999..1.001)
      var best = row[0]
      for (index in 1 until row.size) if (row[index] > best) {
        best = row[index]
        bestIndex = index
      }
      /**
       * A top log-probability of -0.5 (about 0.61) keeps its mask, while -0.8 (about 0.45) gives
       * -1, meaning no confident class.
       */
      if (exp(row[bestIndex].toDouble()) > 0.5) masks[bestIndex] else -1
    }

    /** Receptive field of each frame: width 991 samples, stride 270. */
    val fields = classes.mapIndexedNotNull { index, mask ->
      val start = (index * 270 - offset).coerceAtLeast(0)
      // With offset 1000, frame 10 covers 1700 until 2691. Frames wholly outside the window are
      // dropped below.
      val end = (index * 270 + 991 - offset).coerceAtMost(samples)
      if (start < end) Field(start, end, mask) else null
    }
    val boundaries = (listOf(0, samples) + fields.flatMap { listOf(it.start, it.end) }).distinct().sorted()
    val regions = ArrayList<Region>()
    for ((start, end) in boundaries.zipWithNext()) {
      val active = fields.filter { it.start < end && start < it.end }.map { it.mask }
      val multiple = active.distinct().filter { it >= 0 && Integer.bitCount(it) > 1 }
      // With masks 3 and 1, mask 3 wins. Masks 3 and 5, masks 1 and 2, or 1 with -1 all give -1. A
      // span no field covers has no masks and also gets -1.
      val mask = when {
        multiple.size == 1 -> multiple.first()
        active.distinct().size == 1 && active.first() >= 0 -> active.first()
        else -> -1
      }
      val previous = regions.lastOrNull()
      if (previous != null && previous.mask == mask) previous.end = end else regions += Region(start, end, mask)
    }
    val activities = mutableListOf<SpeakerOwnerAnalysis.Activity>()
    repeat(3) { track ->
      regions.filter { it.mask >= 0 && it.mask and (1 shl track) != 0 }.forEach { region ->
        val last = activities.lastOrNull()
        // Tracks are handled in order, so joining only the last activity is enough to merge
        // touching spans.
        if (last?.track == "local_$track" && last.end == region.start) activities[activities.lastIndex] = last.copy(end = region.end)
        else activities += SpeakerOwnerAnalysis.Activity(region.start, region.end, "local_$track")
      }
    }
    // More than 80 activities is rejected as too fragmented.
    require(activities.size <= 80) { "excessive_segmentation_fragmentation" }
    return SpeakerOwnerAnalysis.Segmentation(activities, true, true, regions.filter { it.mask < 0 }.map { SpeakerOwnerAnalysis.Uncertain(it.start, it.end) })
  }
}
