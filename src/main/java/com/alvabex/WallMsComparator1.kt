/*
 * Orders VoiceNightBatch.Piece items by wallMs ascending; other element types fail the cast.
 */
package com.alvabex

class WallMsComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as VoiceNightBatch.Piece).wallMs, (b as VoiceNightBatch.Piece).wallMs)
}
