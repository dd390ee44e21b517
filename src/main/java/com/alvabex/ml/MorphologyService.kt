package com.alvabex.ml

import kr.co.shineware.nlp.komoran.constant.DEFAULT_MODEL
import kr.co.shineware.nlp.komoran.core.Komoran
import kr.co.shineware.nlp.komoran.model.Token

object MorphologyService {

  const val VERSION = 2

  private val initLock = Any()

  // Created lazily on the first screening pass and dropped again by release().
  @Volatile
  private var instance: Komoran? = null

  /**
   * The volatile read skips the lock once the analyzer is built. The second check inside the lock
   * stops two threads from both loading the model.
   */
  private fun analyzer(): Komoran {
    instance?.let { return it }
    synchronized(initLock) {
      if (instance == null) instance = Komoran(DEFAULT_MODEL.LIGHT)
      return instance!!
    }
  }

  private val tailDropPos = setOf("IC", "NA")

  private fun row(
    index: Int,
    keep: Boolean,
    phrase: String,
    reason: String,
  ): Map<String, Any?> =
    mapOf("index" to index, "keep" to keep, "phrase" to phrase, "reason" to reason)

  fun screen(phrases: List<String>): Map<String, Any?> {
    // Wall-clock timing. On the first call it includes loading the model.
    val t0 = System.currentTimeMillis()
    val k = analyzer()
    val results = phrases.mapIndexed { i, raw ->
      val p = raw.trim()
      if (p.isEmpty()) {
        return@mapIndexed row(i, false, p, "empty")
      }
      val tokens: List<Token> = try {
        k.analyze(p).tokenList
      } catch (_: Exception) {
        // The parser failed on this candidate. We can't judge the spacing, so we keep it
        // unchanged.
        return@mapIndexed row(i, true, p, "unparsed")
      }
      // An empty parse: keep the line unchanged.
      if (tokens.isEmpty()) {
        return@mapIndexed row(i, true, p, "unparsed")
      }
      // A lone IC or NA token: keep as-is; never strip the only content of the line.
      if (tokens.size == 1 && tokens[0].pos in tailDropPos) {
        return@mapIndexed row(i, true, p, "ok")
      }
      // A line whose first token is tagged NNB is rejected, not trimmed.
      if (tokens[0].pos == "NNB") {
        return@mapIndexed row(i, false, p, "nnb_start")
      }
      // Trim dangling IC or NA tokens from the TAIL. Single char only; never strip the
      // line's only content.
      var end = tokens.size
      // Only one-character IC or NA tokens are dropped, and a longer one stops the loop. Example:
      // tags [NNG, IC, NA], both one character, move end from 3 to 1.
      while (end > 0 &&
        tokens[end - 1].pos in tailDropPos &&
        tokens[end - 1].morph.length == 1) {
        end--
      }
      // Nothing dangles: keep the caller's trimmed line.
      if (end == tokens.size) {
        return@mapIndexed row(i, true, p, "ok")
      }
      // Map the trim back through the parser's own offsets: endIndex is a character
      // offset into the parsed string, and `p` here is exactly what was parsed, so
      // dropping the dangling tail is a character slice. The tail is only dropped where
      // it begins at whitespace.
      if (end == 0) {
        // Every token was a dangling one-character IC or NA, so dropping them would leave nothing.
        return@mapIndexed row(i, true, p, "ok")
      }
      // Clamped so an offset past the end of p still gives a valid substring.
      val cut = tokens[end - 1].endIndex.coerceAtMost(p.length)
      // If the kept part runs straight into the dropped tail with no whitespace between, the line
      // is kept whole.
      if (cut < p.length && !p[cut].isWhitespace()) {
        return@mapIndexed row(i, true, p, "ok")
      }
      val trimmed = p.substring(0, cut).trim()
      if (trimmed.isEmpty()) {
        return@mapIndexed row(i, true, p, "ok")
      }
      row(i, true, trimmed, "tail_dropped")
    }
    return mapOf(
      "ok" to true,
      "version" to VERSION,
      "engine" to "komoran-3.3.9-light",
      "elapsedMs" to (System.currentTimeMillis() - t0),
      "results" to results,
    )
  }

  fun release() {
    // A screen already running keeps the analyzer it fetched. Only later calls build a new one.
    synchronized(initLock) { instance = null }
  }
}
