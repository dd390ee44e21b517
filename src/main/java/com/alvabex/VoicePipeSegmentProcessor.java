/*
 * Forwards each five-value segment callback to afterSpeakerADecision on the held service, unboxing
 * the two times and the flag.
 */
package com.alvabex;

public final class VoicePipeSegmentProcessor implements kotlin.jvm.functions.Function5<Long, Long, Object, SpeakerConversationVerifier.Result, Boolean, kotlin.Unit> {

   public final VoicePipeSttService service;


   public final kotlin.Unit invoke(Long startTime, Long endTime, Object samples, SpeakerConversationVerifier.Result result, Boolean flag) {
      // samples is cast to short[], so a buffer of another type throws ClassCastException, and a
      // null time or flag throws on unboxing.
      return VoicePipeSttService.afterSpeakerADecision(this.service, startTime.longValue(), endTime.longValue(), (short[])samples, result, flag.booleanValue());
   }

   public VoicePipeSegmentProcessor(VoicePipeSttService service) {
      this.service = service;
   }
}
