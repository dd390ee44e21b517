/*
 * Clusters one day's speech regions into speakers and marks which regions belong to the enrolled
 * owner. Both group and voices keep only regions of at least LONG_SECONDS and pass them to merge.
 * They then turn each cluster into a seconds-weighted, unit-length centroid and drop clusters
 * whose duration falls below a threshold derived from the total kept time. group also appends the
 * enrollment vector as an extra region, so the cluster that absorbs it becomes the owner, and then
 * scores every input region, including short ones, against the centroids. voices skips enrollment
 * and maps clusters back to input indices.
 */
package com.alvabex

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 單日開放式 multi-enrollment / AHC。把同一天 local provisional regions 與 enrollment 聲紋一起凝聚分組，
 * 含 enrollment 的那一組排在最前面作為本人。
 */
object SpeakerDayGrouper {
    class Region(val seconds: Double, val embedding: FloatArray, val identity: SpeakerOwnerDecider.Identity)
    class Person(val seconds: Double, val centroid: FloatArray, val similarity: Double, val regions: Int)
    /**
     * people[0] is always the owner's cluster; the arrays are indexed by position in the full
     * input list, short regions included, and ownerRegions counts real regions in the owner's
     * cluster, excluding the enrollment entry.
     */
    class Result(
        val people: List<Person>,
        val ownerRegions: Int,
        val own: BooleanArray,
        /** 每個 region 最接近的 person index。 */
        val nearest: IntArray,
        val ownerSimilarity: DoubleArray,
        val nearestSimilarity: DoubleArray,
    )
    /** 合併後一個聲音群組的 centroid，以及它包含的原始 region index。 */
    class Voice(val seconds: Double, val centroid: FloatArray, val regions: List<Int>)

    const val LONG_SECONDS = 2.0
    const val PERSON_MIN_SECONDS = 10.0
    const val PERSON_MAX_SECONDS = 60.0
    const val PERSON_SHARE = 0.05
    const val STOP_SIMILARITY = 0.30
    const val OWNER_FLOOR = 0.40
    const val ENROLLMENT_SECONDS = 20.0

    fun group(regions: List<Region>, enrollment: FloatArray): Result {
        val long = regions.indices.filter { regions[it].seconds >= LONG_SECONDS }
        val total = long.sumOf { regions[it].seconds }
        // Threshold is 5% of kept seconds, clamped to 10..60: 100 s gives 10, 400 s gives 20, 2000
        // s gives 60.
        val minimum = min(PERSON_MAX_SECONDS, max(PERSON_MIN_SECONDS, total * PERSON_SHARE))
        // Enrollment enters as the last item with a weight of 20 seconds, so its index is
        // source.lastIndex and it pulls the owner centroid toward it.
        val source = long.map { regions[it] } + Region(ENROLLMENT_SECONDS, enrollment, SpeakerOwnerDecider.Identity.SELF)
        val ownerToken = source.lastIndex
        val groups = merge(source)
        // Exactly one group contains ownerToken, and the filter keeps it whatever its seconds and
        // the sort puts it first, so people is never empty and people[0] is the owner.
        val people = groups.map { group ->
            val sum = FloatArray(enrollment.size)
            var seconds = 0.0
            group.forEach { token ->
                val region = source[token]
                // The enrollment's weight shapes the centroid but is left out of the person's
                // seconds and region count.
                if (token != ownerToken) seconds += region.seconds
                for (j in sum.indices) sum[j] += (region.embedding[j] * region.seconds).toFloat()
            }
            // Dividing by the Euclidean norm makes the centroid unit length, so later dot products
            // compare direction only.
            val norm = sqrt(AsNormScorer.dot(sum, sum)).toFloat()
            for (j in sum.indices) sum[j] /= norm
            (ownerToken in group) to Person(seconds, sum, AsNormScorer.dot(sum, enrollment), group.size - if (group.contains(ownerToken)) 1 else 0)
        }.filter { (owner, person) -> owner || person.seconds >= minimum }
            .sortedWith(compareByDescending<Pair<Boolean, Person>> { it.first }.thenByDescending { it.second.similarity })
            .map { it.second }
        val nearest = IntArray(regions.size); val ownerSimilarity = DoubleArray(regions.size); val nearestSimilarity = DoubleArray(regions.size); val own = BooleanArray(regions.size)
        for (i in regions.indices) {
            var bestIndex = 0; var bestValue = Double.NEGATIVE_INFINITY
            for (j in people.indices) {
                val score = AsNormScorer.dot(regions[i].embedding, people[j].centroid)
                // Column 0 is the owner, so ownerSimilarity always holds the score against the
                // owner even when another person wins.
                if (j == 0) ownerSimilarity[i] = score
                if (score > bestValue) { bestValue = score; bestIndex = j }
            }
            nearest[i] = bestIndex; nearestSimilarity[i] = bestValue
            // A region counts as own only if the owner is its nearest person, that score reaches
            // OWNER_FLOOR, and its own identity is already SELF.
            own[i] = bestIndex == 0 && ownerSimilarity[i] >= OWNER_FLOOR && regions[i].identity == SpeakerOwnerDecider.Identity.SELF
        }
        return Result(people, people[0].regions, own, nearest, ownerSimilarity, nearestSimilarity)
    }

    fun voices(regions: List<Region>): List<Voice> {
        val long = regions.indices.filter { regions[it].seconds >= LONG_SECONDS }
        // With no long region, source would be empty and source[0] below would fail, so this
        // returns early.
        if (long.isEmpty()) return emptyList()
        val total = long.sumOf { regions[it].seconds }
        val minimum = min(PERSON_MAX_SECONDS, max(PERSON_MIN_SECONDS, total * PERSON_SHARE))
        val source = long.map { regions[it] }
        return merge(source).map { group ->
            val sum = FloatArray(source[0].embedding.size)
            var seconds = 0.0
            group.forEach { token ->
                val region = source[token]
                seconds += region.seconds
                for (j in sum.indices) sum[j] += (region.embedding[j] * region.seconds).toFloat()
            }
            val norm = sqrt(AsNormScorer.dot(sum, sum)).toFloat()
            for (j in sum.indices) sum[j] /= norm
            // Cluster members are positions in source; long[it] converts them back to indices in
            // the caller's list.
            Voice(seconds, sum, group.map { long[it] })
        }.filter { it.seconds >= minimum }.sortedByDescending { it.seconds }
    }

    /** 以秒數加權平均連結做凝聚分群；最高相似度低於 STOP_SIMILARITY 時停止。 */
    private fun merge(items: List<Region>): List<MutableList<Int>> {
        // The diagonal is negative infinity so an item is never picked as its own best match.
        val similarity = Array(items.size) { a -> FloatArray(items.size) { b -> if (a == b) Float.NEGATIVE_INFINITY else AsNormScorer.dot(items[a].embedding, items[b].embedding).toFloat() } }
        val weight = DoubleArray(items.size) { items[it].seconds }
        val groups = MutableList<MutableList<Int>?>(items.size) { mutableListOf(it) }
        while (true) {
            var left = -1; var right = -1; var best = Float.NEGATIVE_INFINITY
            // Only live rows are scanned; dead columns hold negative infinity, so a removed group
            // is never chosen. Ties keep the first pair found, and left stays -1 when one group
            // remains.
            for (a in groups.indices) if (groups[a] != null) for (b in similarity[a].indices) if (similarity[a][b] > best) { best = similarity[a][b]; left = a; right = b }
            if (left < 0 || best < STOP_SIMILARITY) return groups.filterNotNull()
            val total = weight[left] + weight[right]
            for (i in similarity.indices) {
                // Weighted average linkage: similarities 0.5 and 0.2 with weights 30 and 10 give
                // (15 + 2) / 40 = 0.425 to group i.
                val value = if (i == left || i == right || groups[i] == null) Float.NEGATIVE_INFINITY else ((similarity[left][i] * weight[left] + similarity[right][i] * weight[right]) / total).toFloat()
                similarity[left][i] = value; similarity[i][left] = value
                similarity[right][i] = Float.NEGATIVE_INFINITY; similarity[i][right] = Float.NEGATIVE_INFINITY
            }
            weight[left] = total; groups[left]!!.addAll(groups[right]!!); groups[right] = null
        }
    }
}
