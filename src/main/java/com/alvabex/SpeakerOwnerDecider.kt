/*
 * Labels each speech region of a chunk of 16-bit audio as SELF, OTHER or UNDECIDED. decide turns
 * per-frame activation rows into a per-sample mask with masks, cuts that mask into regions with
 * regions, embeds the longest non-overlapping regions, and scores each one with the scorer's z
 * value. Where the score settles nothing, it falls back to a nearest-neighbour vote against
 * remembered embeddings. The memory deque is the only state kept between calls. It is read and
 * updated only when chunkStart is non-negative, and decide, forget and rememberedRegions share the
 * instance lock.
 */
package com.alvabex

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Decides for each speech region of a chunk whether the owner (self), someone
 * else, or nobody certain is speaking, using an AS-norm score and a KNN vote
 * against recently decided regions.
 */
class SpeakerOwnerDecider(
    private val embed: (ShortArray) -> FloatArray,
    private val scorer: AsNormScorer,
) {
    enum class Identity { SELF, OTHER, UNDECIDED }

    /**
     * start and end are sample offsets within the chunk, with end exclusive. identity, z and
     * reason are filled in by decide.
     */
    class Region(
        val start: Int,
        val end: Int,
        val slot: Int,
        val overlap: Boolean,
    ) {
        val length: Int get() = end - start
        var z: Double? = null
        var identity: Identity = Identity.UNDECIDED
        var reason: String = "unscored"
    }

    /**
     * start and end are absolute positions (chunkStart plus the region offset). The deque owns the
     * embedding copy and zeroes it when the entry is evicted or forgotten.
     */
    class Memory(
        val start: Long,
        val end: Long,
        val embedding: FloatArray,
        val identity: Identity,
    )

    /**
     * Held oldest first, so pruning and capping both remove entries from the front.
     */
    private val memory = ArrayDeque<Memory>()

    /**
     * Decides one chunk's regions (chunk-local offsets); returns them annotated
     * instead of mutating slot ids.
     */
    @Synchronized
    fun decide(
        pcm: ShortArray,
        rows: Array<FloatArray>,
        offset: Int,
        chunkStart: Long,
        active: () -> Boolean = { true },
        embedded: ((Region, FloatArray) -> Unit)? = null,
        minEmbed: Int = MIN_EMBED,
    ): List<Region> {
        val masks = masks(rows, offset, pcm.size)
        // If nothing is detected but the chunk is at least MIN_EMBED samples long, the whole chunk
        // becomes one region in slot 1, so long unmasked audio still gets scored.
        val detected = regions(pcm, masks).ifEmpty {
            if (pcm.size >= MIN_EMBED) listOf(Region(0, pcm.size, 1, false)) else emptyList()
        }
        // Overlap regions are never embedded or scored. They are returned with identity UNDECIDED.
        val all = detected.filterNot { it.overlap }
        // Keyed by region instance, because Region does not override equals.
        val owned = HashMap<Region, FloatArray>()
        try {
            // Only the longest few regions get embedded.
            val candidates = all
                .filter { it.length >= minEmbed }
                .sortedByDescending { it.length }
                .take(MAX_EMBEDS_PER_CHUNK)
            for (region in candidates) {
                // Checked before each embedding, so cancelling stops the call with an
                // IllegalStateException between embeddings.
                check(active()) { "cancelled" }
                val slice = pcm.copyOfRange(region.start, region.end)
                try {
                    val embedding = embed(slice)
                    embedded?.invoke(region, embedding)
                    owned[region] = embedding
                } finally {
                    slice.fill(0)
                }
            }
            // A negative chunkStart turns off both reading and updating memory for this call.
            if (chunkStart >= 0) {
                // Drop remembered regions that ended more than CONTEXT (60 s) before this chunk.
                val cutoff = chunkStart - CONTEXT
                while (memory.isNotEmpty() && memory.first().end < cutoff) memory.removeFirst()
            }
            // Snapshot of the remembered context; the deque isn't changed until
            // this chunk is decided.
            val base = if (chunkStart >= 0) memory.toList() else emptyList()
            val promoted = ArrayList<Memory>()

            // Long regions are decided first. Those that reach SELF or OTHER are promoted, so
            // shorter regions later in this same chunk can vote against them.
            for (region in all) {
                val embedding = owned[region] ?: continue
                if (region.length < LONG) continue
                val z = scorer.z(embedding)
                region.z = z
                region.identity = identityOf(z)
                region.reason = "long_${region.identity.name.lowercase()}"
                if (region.identity != Identity.UNDECIDED) {
                    promoted.add(
                        Memory(
                            chunkStart + region.start,
                            chunkStart + region.end,
                            embedding.copyOf(),
                            region.identity,
                        ),
                    )
                }
            }
            val context = base + promoted
            for (region in all) {
                val embedding = owned[region] ?: continue
                if (region.length >= LONG) continue
                val z = scorer.z(embedding)
                region.z = z
                region.identity = when {
                    // Medium regions (12800 to 23999 samples) trust their score only when it is
                    // decisive. For example, z=4.0 gives SELF and z=-0.5 gives OTHER, while z=2.0
                    // goes on to the vote.
                    region.length >= MEDIUM && (z >= 3.5 || z <= 0.0) -> {
                        region.reason = "medium_strong"
                        identityOf(z)
                    }
                    // Any short region is taken as OTHER outright when z is -3.0 or lower.
                    z <= SHORT_OTHER_Z -> {
                        region.reason = "short_strong_other"
                        Identity.OTHER
                    }
                    else -> {
                        val vote = vote(embedding, context)
                        when {
                            vote != null -> { region.reason = "knn_inherited"; vote }
                            // A medium region with no winning vote falls back to identityOf. For
                            // example, z=2.0 gives UNDECIDED.
                            region.length >= MEDIUM -> {
                                region.reason = "medium_${identityOf(z).name.lowercase()}"
                                identityOf(z)
                            }
                            else -> { region.reason = "short_no_neighbour"; Identity.UNDECIDED }
                        }
                    }
                }
            }
            // Long regions left undecided by their score fall back to the neighbour vote.
            for (region in all) {
                val embedding = owned[region] ?: continue
                if (region.length < LONG || region.identity != Identity.UNDECIDED) continue
                vote(embedding, base + promoted)?.let {
                    region.identity = it
                    region.reason = "long_knn_inherited"
                }
            }
            // Regions without an embedding inherit from a nearby SAME-SLOT SELF region.
            for (region in all) {
                // Covers both regions too short to embed and regions beyond the
                // MAX_EMBEDS_PER_CHUNK cut.
                if (owned[region] != null) continue
                val nearest = all
                    .filter { it !== region && it.slot == region.slot && it.identity == Identity.SELF && owned[it] != null }
                    .filter { maxOf(it.start - region.end, region.start - it.end) <= 16000 }
                    .minByOrNull { maxOf(it.start - region.end, region.start - it.end) }
                if (nearest != null) {
                    region.identity = nearest.identity
                    region.reason = "adjacent_inherited"
                } else {
                    region.reason = "tiny_no_neighbour"
                }
            }
            for (region in detected) if (region.overlap) region.reason = "overlapping_voices"

            // Promoted entries join memory only after every region is decided, so this chunk never
            // votes against a partly updated deque.
            if (chunkStart >= 0) {
                memory.addAll(promoted)
                while (memory.size > MEMORY_CAP) memory.removeFirst().embedding.fill(0f)
            }
            return detected
        } finally {
            // Zeroes every embedding on every exit path, including cancellation. Promoted memory
            // survives because it holds copies.
            owned.values.forEach { it.fill(0f) }
        }
    }

    /** Discards stored context. */
    @Synchronized
    fun forget() {
        // Zeroes every stored embedding before dropping it.
        memory.forEach { it.embedding.fill(0f) }
        memory.clear()
    }

    /**
     * Splits the chunk into runs of a single positive speaker mask, cutting at
     * quiet stretches of at least GAP samples (energy below QUIET_RATIO of the
     * median speech energy); runs shorter than MIN_REGION are dropped.
     */
    fun regions(pcm: ShortArray, mask: IntArray): List<Region> {
        require(mask.size == pcm.size)
        // Prefix sums of squared normalized samples, so each window's energy costs O(1).
        val prefix = DoubleArray(pcm.size + 1)
        for (i in pcm.indices) {
            val v = pcm[i] / 32768.0
            prefix[i + 1] = prefix[i] + v * v
        }
        val energy = DoubleArray(pcm.size)
        for (i in pcm.indices) {
            val start = max(0, i - 160)
            val end = min(pcm.size, i + 160)
            // RMS over a window of up to 320 samples centred on i. Windows are cut short at the
            // chunk edges but still divided by 320, so energy there reads lower.
            energy[i] = sqrt((prefix[end] - prefix[start]) / 320.0)
        }
        // The median counts only samples whose mask is positive. It becomes 0.01 when no sample
        // has a positive mask.
        val median = energy.indices.filter { mask[it] > 0 }.map { energy[it] }
            .sorted().let { if (it.isEmpty()) 0.01 else it[it.size / 2] }
        val threshold = median * QUIET_RATIO
        val quiet = BooleanArray(pcm.size)
        var i = 0
        while (i < pcm.size) {
            if (energy[i] < threshold) {
                var j = i
                while (j < pcm.size && energy[j] < threshold) j += 1
                // Low-energy runs shorter than GAP are not marked quiet and do not split a region.
                if (j - i >= GAP) quiet.fill(true, i, j)
                i = j
            } else i += 1
        }

        val result = ArrayList<Region>()
        var index = 0
        while (index < pcm.size) {
            // Quiet samples and non-positive mask values both act as separators.
            val slot = if (quiet[index]) -1 else mask[index].takeIf { it > 0 } ?: -1
            if (slot < 0) { index += 1; continue }
            var end = index
            while (end < pcm.size && !quiet[end] && mask[end] == slot) end += 1
            if (end - index >= MIN_REGION) {
                // A mask value with more than one bit set, such as 3, marks the region as
                // overlapping.
                result.add(Region(index, end, slot, Integer.bitCount(slot) > 1))
            }
            index = end
        }
        // Keeps the MAX_REGIONS longest regions, then restores them to time order.
        if (result.size > MAX_REGIONS) {
            return result.sortedByDescending { it.length }.take(MAX_REGIONS).sortedBy { it.start }
        }
        return result
    }

    /**
     * Uses the top KNN stored embeddings by dot product and keeps those scoring at least ATTACH.
     * Returns SELF only when the summed SELF similarity beats the OTHER sum. Otherwise, including
     * when no neighbour is found, it returns null.
     */
    private fun vote(v: FloatArray, candidates: List<Memory>): Identity? {
        val neighbours = candidates
            .map { AsNormScorer.dot(v, it.embedding) to it.identity }
            .sortedByDescending { it.first }
            .take(KNN)
            .filter { it.first >= ATTACH }
        if (neighbours.isNotEmpty()) {
            val selfWeight = neighbours.filter { it.second == Identity.SELF }.sumOf { it.first }
            val otherWeight = neighbours.filter { it.second == Identity.OTHER }.sumOf { it.first }
            if (selfWeight > otherWeight) return Identity.SELF
        }
        return null
    }

    @Synchronized fun rememberedRegions(): Int = memory.size

    companion object {
        const val VERSION = "owner_knn_v5_20260917"
        const val ATTACH = 0.35
        const val T_SELF = 2.5
        const val T_OTHER = 1.0
        const val STRONG = 1.0
        const val SHORT_OTHER_Z = -3.0
        const val KNN = 3
        const val QUIET_RATIO = 0.15
        const val MIN_REGION = 1600
        const val GAP = 3200
        const val MEDIUM = 12800
        const val LONG = 24000
        const val CONTEXT = 960000L
        /** Caps how many regions are embedded per chunk, longest first. */
        const val MAX_EMBEDS_PER_CHUNK = 8
        const val MEMORY_CAP = 60
        const val MIN_EMBED = 6400
        const val MAX_REGIONS = 80
        const val FRAME_SHIFT = 270
        const val FRAME_LEAD = 360
        const val FRAMES = 589
        const val DIM = 256
        const val SR = 16000

        /**
         * For example, z=3.0 gives SELF, z=0.5 gives OTHER and z=1.5 gives UNDECIDED.
         */
        fun identityOf(z: Double): Identity = when {
            z >= T_SELF -> Identity.SELF
            z <= T_OTHER -> Identity.OTHER
            else -> Identity.UNDECIDED
        }

        fun masks(rows: Array<FloatArray>, offset: Int, size: Int): IntArray {
            // Expects exactly FRAMES rows of 7 class activations and a chunk of 1 to 160000
            // samples.
            require(rows.size == FRAMES && rows.all { it.size == 7 })
            require(offset >= 0 && size in 1..160000)
            val frameMasks = IntArray(FRAMES) { frame ->
                val row = rows[frame]
                val best = (0 until 7).maxBy { row[it] }
                // A frame takes the mask of its strongest class only when
                // exp(activation) of that class exceeds 0.5.
                if (exp(row[best].toDouble()) > 0.5) MASKS[best] else -1
            }
            // Each sample reads the frame at (i + offset - FRAME_LEAD) / FRAME_SHIFT, clamped to
            // the frame range. With offset 0, sample 0 gives -1 and is clamped to 0, and sample
            // 1000 gives 2.
            return IntArray(size) { i ->
                frameMasks[((i + offset - FRAME_LEAD) / FRAME_SHIFT).coerceIn(0, FRAMES - 1)]
            }
        }

        /**
         * Indexed by the winning class. A class mapped to 0 yields no region.
         */
        val MASKS = intArrayOf(0, 1, 2, 4, 3, 5, 6)
    }
}
