/*
 * Holds at most one pending voiceprint behind a numbered token. stage replaces and zero-fills any
 * earlier vector, accept releases it once for the matching token, and clear discards it.
 */
package com.alvabex

/**
 * 單一待確認聲紋的提交閘門。只有目前 stage 回傳的 token 能取回 vector，且只能取回一次。
 */
class SpeakerEnrollmentDraft {
    private var nextToken = 0L
    private var activeToken = 0L
    private var vector: FloatArray? = null

    /** 以新 vector 取代尚未提交的舊 draft；舊 token 之後無法再取回任何 vector。 */
    fun stage(value: FloatArray): Long {
        clear()
        nextToken++
        activeToken = nextToken
        vector = value
        return activeToken
    }

    fun accept(expected: Long): FloatArray? {
        // Tokens start at 1, so 0 marks that nothing is staged and can never match.
        if (expected <= 0L || expected != activeToken) return null
        val value = vector ?: return null
        vector = null
        activeToken = 0L
        return value
    }

    fun clear() {
        vector?.fill(0f)
        vector = null
        activeToken = 0L
    }
}
