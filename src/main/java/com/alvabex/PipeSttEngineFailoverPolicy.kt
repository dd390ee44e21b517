/*
 * Tracks which engine mode is active: it falls back automatically, returns to PRIMARY on demand or
 * after a retry delay, and each mutator returns true only when the mode actually changed.
 */
package com.alvabex

class PipeSttEngineFailoverPolicy(
    requestedMode: String,
    private val primaryRetryAfterMs: Long,
) {
    companion object {
        const val PRIMARY = "tts"
        const val FALLBACK = "aiai"

        /**
         * Every string except FALLBACK, including unknown ones, maps to PRIMARY.
         */
        fun normalizeRequestedMode(mode: String): String =
            if (mode == FALLBACK) FALLBACK else PRIMARY
    }

    var activeMode: String = normalizeRequestedMode(requestedMode)
        private set
    private var automaticFallbackSinceMs: Long? = null

    fun activateAutomaticFallback(nowMs: Long): Boolean {
        if (activeMode == FALLBACK) return false
        activeMode = FALLBACK
        automaticFallbackSinceMs = nowMs
        return true
    }

    fun forcePrimary(): Boolean {
        if (activeMode == PRIMARY) return false
        activeMode = PRIMARY
        automaticFallbackSinceMs = null
        return true
    }

    /**
     * Only automatic fallback sets the timestamp, so a mode that started as FALLBACK never probes
     * back. With a 5000 ms retry and fallback at 1000, a call at 6000 switches to PRIMARY.
     */
    fun maybeProbePrimary(nowMs: Long): Boolean {
        val since = automaticFallbackSinceMs ?: return false
        if (activeMode != FALLBACK || nowMs - since < primaryRetryAfterMs) return false
        activeMode = PRIMARY
        automaticFallbackSinceMs = null
        return true
    }
}
