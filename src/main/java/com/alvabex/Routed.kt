package com.alvabex

/** 라우팅된 발화와 판정 결과. */
data class Routed(val text: String, val decision: String, val score: Float,
                  val band: String, val speechMs: Int, val utteranceWall: Long,
                  val evidence: SpeakerRouteEvidence)
