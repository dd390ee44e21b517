/*
 * Loads an ONNX three-class sentiment model and a WordPiece vocabulary from app assets, then turns
 * text lines into token id arrays and scores them one line at a time. Text flows through
 * normalize, preTokenize, wordpiece and encode, and then runOne applies softmax to the model's
 * logits. ensureLoaded must succeed before any inference, because it fills the shared env,
 * session, vocab and special-id fields that every later step reads. analyze returns class counts
 * and quote candidates for a whole sample, while scoreLines returns per-line probabilities indexed
 * negative 0, neutral 1 and positive 2.
 */
package com.alvabex.ml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.LongBuffer

/**
 * KoELECTRA 감정 분석 서비스 (ONNX Runtime)
 * 최대 800줄, max_len 128
 */
object SentimentService {
    private const val TAG = "SentimentService"
    private const val MODEL_ASSET = "koelectra_sentiment_v2_int8.onnx"
    private const val VOCAB_ASSET = "koelectra_vocab.txt"
    private const val MAX_TOKENS = 128
    private const val MAX_LINES = 800
    /**
     * A strong-keyword line must reach at least this probability for its predicted class to be
     * listed in topNegativeLines or topPositiveLines.
     */
    private const val QUOTE_CONF = 0.60f
    /**
     * A line can be a quote only when [UNK] ids make up less than this share of its content
     * tokens; for example, 3 of 10 gives 0.3, which passes.
     */
    private const val QUOTE_MAX_UNK = 0.40f

    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var vocab = HashMap<String, Int>()
    /**
     * These defaults apply only when the vocabulary file lacks [UNK], [CLS] or [SEP]; ensureLoaded
     * overwrites them with the real ids.
     */
    private var unkId = 1
    private var clsId = 2
    private var sepId = 3

    /**
     * Assigned last inside ensureLoaded, after session and vocab are set, so a true value means
     * every loaded field is populated.
     */
    @Volatile private var ready = false

    // ── 감정 키워드 사전 ──
    private val POS_STRONG = listOf(
        "행복", "사랑", "고마", "감사", "기뻐", "기쁘", "기쁨", "최고", "신나",
        "설레", "감동", "뿌듯", "즐거", "즐겁", "황홀", "벅차", "든든",
        "흐뭇", "뭉클", "행복해"
    )
    /**
     * Both lists are matched with String.contains on the trimmed line, so spelling variants such
     * as the spaced and unspaced forms are listed separately.
     */
    private val NEG_STRONG = listOf(
        "죽고싶", "죽고 싶", "최악", "끔찍", "절망", "비참", "짜증", "힘들",
        "우울", "슬퍼", "슬프", "외로", "화나", "분노", "미치겠", "속상",
        "답답", "서럽", "괴로", "지옥", "막막", "억울", "한심", "원망", "비관"
    )

    // ── WordPiece 토크나이저 ──
    private fun isCjk(cp: Int): Boolean =
        (cp in 0x4E00..0x9FFF) || (cp in 0x3400..0x4DBF) ||
        (cp in 0xF900..0xFAFF) || (cp in 0x3300..0x33FF) ||
        (cp in 0x2E80..0x2EFF)

    /**
     * Above ASCII, only Unicode punctuation categories count. The ASCII ranges also treat symbols
     * such as '$', '^' and '`' as punctuation.
     */
    private fun isPunct(ch: Char): Boolean {
        val cp = ch.code
        if (cp in 33..47 || cp in 58..64 || cp in 91..96 || cp in 123..126) return true
        val t = Character.getType(ch)
        return t == Character.DASH_PUNCTUATION.toInt() ||
               t == Character.START_PUNCTUATION.toInt() ||
               t == Character.END_PUNCTUATION.toInt() ||
               t == Character.CONNECTOR_PUNCTUATION.toInt() ||
               t == Character.OTHER_PUNCTUATION.toInt() ||
               t == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
               t == Character.FINAL_QUOTE_PUNCTUATION.toInt()
    }

    /**
     * Each whitespace character becomes one space, and runs are not collapsed. CJK ideographs are
     * padded with spaces so that each one becomes its own token.
     */
    private fun normalize(text: String): String {
        val sb = StringBuilder(text.length + 8)
        for (ch in text) {
            val cp = ch.code
            if (cp == 0 || cp == 0xFFFD) continue
            // This check runs before isISOControl; otherwise tabs and newlines, which are control
            // characters, would be dropped instead of separating words.
            if (ch == '\t' || ch == '\n' || ch == '\r' || ch.isWhitespace()) { sb.append(' '); continue }
            if (ch.isISOControl()) continue
            if (isCjk(cp)) { sb.append(' ').append(ch).append(' ') } else sb.append(ch)
        }
        return sb.toString()
    }

    /**
     * Splits on spaces and emits every punctuation character as its own token; for example, "좋아!!"
     * becomes ["좋아", "!", "!"].
     */
    private fun preTokenize(text: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (ch in text) {
            if (ch == ' ') {
                if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) }
            } else if (isPunct(ch)) {
                if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) }
                out.add(ch.toString())
            } else cur.append(ch)
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /**
     * Uses greedy longest-match-first matching, and every piece after the first is looked up with
     * a "##" prefix. For example, with the vocab {"ab", "##c"}, "abc" fails, "ab" matches, then
     * "##c" gives [ab, ##c]. If any position has no match, the whole word collapses to a single
     * [UNK].
     */
    private fun wordpiece(word: String): List<Int> {
        if (word.length > 200) return listOf(unkId)
        val out = ArrayList<Int>()
        var start = 0
        while (start < word.length) {
            var end = word.length; var cur: Int? = null
            while (start < end) {
                val sub = word.substring(start, end)
                val cand = if (start > 0) "##$sub" else sub
                val id = vocab[cand]
                if (id != null) { cur = id; break }
                end--
            }
            if (cur == null) return listOf(unkId)
            out.add(cur); start = end
        }
        return out
    }

    /**
     * The result is [CLS], at most 126 ids, then [SEP], so it never exceeds 128 ids, and
     * truncation can cut a word between its pieces. Text with no tokens yields just [CLS, SEP],
     * which callers skip.
     */
    fun encode(text: String): LongArray {
        val out = ArrayList<Long>()
        out.add(clsId.toLong())
        var used = 0
        for (tok in preTokenize(normalize(text))) {
            for (id in wordpiece(tok)) {
                if (used < MAX_TOKENS - 2) { out.add(id.toLong()); used++ } else {
                    out.add(sepId.toLong()); return out.toLongArray()
                }
            }
        }
        out.add(sepId.toLong()); return out.toLongArray()
    }

    /**
     * Synchronized so that concurrent first calls load the model only once. After a failure ready
     * stays false, so the next call tries again.
     */
    @Synchronized
    fun ensureLoaded(context: Context): Boolean {
        if (ready) return true
        return try {
            val e = OrtEnvironment.getEnvironment()
            val modelBytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
            session = e.createSession(modelBytes); env = e
            // Each vocabulary file line's zero-based index becomes that token's id.
            val v = HashMap<String, Int>(40000)
            context.assets.open(VOCAB_ASSET).bufferedReader().useLines { lines ->
                lines.forEachIndexed { idx, tok -> v[tok] = idx }
            }
            vocab = v
            unkId = v["[UNK]"] ?: 1
            clsId = v["[CLS]"] ?: 2
            sepId = v["[SEP]"] ?: 3
            ready = true
            Log.d(TAG, "loaded: vocab=${v.size}")
            true
        } catch (ex: Exception) { Log.e(TAG, "load 실패: ${ex.message}", ex); false }
    }

    /**
     * Runs a batch of one with no padding, so the attention mask is all ones and the token types
     * are all zero for a single segment. Subtracting the max logit keeps exp from overflowing; for
     * example, logits [2, 0, -1] give about [0.844, 0.114, 0.042].
     */
    private fun runOne(e: OrtEnvironment, s: OrtSession, ids: LongArray): FloatArray {
        val shape = longArrayOf(1L, ids.size.toLong())
        val mask = LongArray(ids.size) { 1L }
        val ttypes = LongArray(ids.size) { 0L }
        val inputTensor = OnnxTensor.createTensor(e, LongBuffer.wrap(ids), shape)
        val maskTensor = OnnxTensor.createTensor(e, LongBuffer.wrap(mask), shape)
        val ttypeTensor = OnnxTensor.createTensor(e, LongBuffer.wrap(ttypes), shape)
        try {
            val res = s.run(mapOf(
                "input_ids" to inputTensor,
                "attention_mask" to maskTensor,
                "token_type_ids" to ttypeTensor
            ))
            res.use {
                @Suppress("UNCHECKED_CAST")
                val logits = (res[0].value as Array<FloatArray>)[0]
                val m = maxOf(logits[0], logits[1], logits[2])
                val ex = DoubleArray(3) { k -> kotlin.math.exp((logits[k] - m).toDouble()) }
                val sum = ex[0] + ex[1] + ex[2]
                return FloatArray(3) { (ex[it] / sum).toFloat() }
            }
        } finally {
            // Closes all three tensors even when the run or reading the logits throws; use closes the result.
            inputTensor.close(); maskTensor.close(); ttypeTensor.close()
        }
    }

    fun analyze(context: Context, lines: List<String>): Map<String, Any?> {
        if (!ensureLoaded(context)) return mapOf("ok" to false, "reason" to "model_load_fail")
        val e = env ?: return mapOf("ok" to false)
        val s = session ?: return mapOf("ok" to false)

        // Integer step sampling: with 2000 lines, step is 2 and 1000 indices qualify, and take
        // keeps the first 800 of them. For counts from 801 to 1599, step is 1, so only the first
        // 800 lines remain.
        val slice = if (lines.size > MAX_LINES) {
            val step = lines.size / MAX_LINES
            lines.filterIndexed { i, _ -> i % step == 0 }.take(MAX_LINES)
        } else lines

        var pos = 0; var neg = 0; var neu = 0
        val posStrongCand = ArrayList<Pair<String, Float>>()
        val negStrongCand = ArrayList<Pair<String, Float>>()
        val posCand = ArrayList<Pair<String, Float>>()   // 키워드 매칭 없이 라인 전체에서
        val negCand = ArrayList<Pair<String, Float>>()

        for (line in slice) {
            // Lets a caller cancel a long run by interrupting the worker thread; the exception
            // propagates out of analyze.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val t = line.trim(); if (t.length < 2) continue
            val ids = encode(t); if (ids.size <= 2) continue
            val probs = try { runOne(e, s, ids) } catch (ex: Exception) {
                Log.e(TAG, "infer: ${ex.message}"); continue
            }
            // Ties resolve toward negative first, then positive, so neutral wins only when it is
            // strictly highest.
            val idx = if (probs[0] >= probs[1] && probs[0] >= probs[2]) 0
                      else if (probs[2] >= probs[1]) 2 else 1
            val unkCount = ids.count { it == unkId.toLong() }
            // The denominator excludes [CLS] and [SEP] and is at least 1.
            val ub = unkCount.toFloat() / maxOf(1, ids.size - 2) < QUOTE_MAX_UNK
            val substantive = t.replace(" ", "").length >= 2
            // Counts whitespace-separated words; candidate lines need between 2 and 30 of them.
            val wc = t.split(Regex("\\s+")).count { it.isNotEmpty() }

            // Every qualifying line enters both pools regardless of its predicted class, ranked
            // separately by its positive and negative probability.
            if (ub && substantive && wc in 2..30) {
                posCand.add(t to probs[2]); negCand.add(t to probs[0])
            }

            when (idx) {
                2 -> {
                    pos++
                    if (ub && substantive && POS_STRONG.any { t.contains(it) })
                        posStrongCand.add(t to probs[2])
                }
                0 -> {
                    neg++
                    if (ub && substantive && NEG_STRONG.any { t.contains(it) })
                        negStrongCand.add(t to probs[0])
                }
                else -> neu++
            }
        }

        // Neutral lines are left out of total, so 6 positive, 2 negative and 10 neutral give total
        // 8 and positiveRatio 0.75. If every line is neutral, only ok and total 0 are returned.
        val total = pos + neg
        if (total == 0) return mapOf("ok" to true, "total" to 0)

        // Keeps up to five keyword-matched lines at or above QUOTE_CONF, ordered from the most
        // confident down.
        val topNeg = negStrongCand.filter { it.second >= QUOTE_CONF }
            .sortedByDescending { it.second }.take(5).map { it.first }
        val topPos = posStrongCand.filter { it.second >= QUOTE_CONF }
            .sortedByDescending { it.second }.take(5).map { it.first }

        // Keeps the 20 highest-ranked lines from each pool without any confidence floor.
        val canLines = posCand.sortedByDescending { it.second }.take(20).map { it.first }
        val canNegLines = negCand.sortedByDescending { it.second }.take(20).map { it.first }

        return mapOf(
            "ok" to true, "total" to total,
            "positive" to pos, "negative" to neg, "neutral" to neu,
            "positiveRatio" to (pos.toDouble() / total),
            "topNegativeLines" to topNeg, "topPositiveLines" to topPos,
            "positiveCandidateLines" to canLines,
            "negativeCandidateLines" to canNegLines
        )
    }

    /** 라인별 세분화 점수(부정/중립/긍정 + [UNK]비율 + 강키워드 플래그) 반환 */
    fun scoreLines(context: Context, lines: List<String>): Map<String, Any?> {
        // Reads at most the first 400 lines without sampling. unkRatio is reported raw, and the
        // keyword flags are set whatever the predicted class or [UNK] share.
        if (!ensureLoaded(context)) return mapOf("ok" to false, "reason" to "model_load_fail")
        val e = env ?: return mapOf("ok" to false)
        val s = session ?: return mapOf("ok" to false)
        // The capacity is only an initial size hint; the list grows past 64 when needed.
        val out = ArrayList<Map<String, Any>>(minOf(lines.size, 64))
        for (line in lines.take(400)) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val t = line.trim(); if (t.length < 2) continue
            val ids = encode(t); if (ids.size <= 2) continue
            val probs = try { runOne(e, s, ids) } catch (ex: Exception) {
                Log.e(TAG, "scoreLines infer: ${ex.message}"); continue
            }
            val unkCount = ids.count { it == unkId.toLong() }
            val ub = unkCount.toFloat() / maxOf(1, ids.size - 2)
            out.add(mapOf(
                "line" to t, "negProb" to probs[0].toDouble(), "neuProb" to probs[1].toDouble(),
                "posProb" to probs[2].toDouble(), "unkRatio" to ub.toDouble(),
                "negStrong" to (NEG_STRONG.any { t.contains(it) }),
                "posStrong" to (POS_STRONG.any { t.contains(it) })
            ))
        }
        // Skipped and failed lines leave no entry, so scores can be shorter than the input and
        // cannot be matched to it by position.
        return mapOf("ok" to true, "scores" to out)
    }
}
