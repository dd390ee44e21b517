package com.alvabex;

/**
 * Unboxes the segment arguments and forwards them to afterSpeakerADecision.
 */
public final class VoicePipeSegmentProcessor implements l4.q_2 {

   public final VoicePipeSttService service;


   /**
    * samples must be a short[]. None of the boxed arguments may be null, or unboxing throws.
    */
   public final X3.q_2 b(Long startTime, Long endTime, Object samples, SpeakerConversationVerifier.Result result, Boolean flag) {
      long start = startTime.longValue();
      long end = endTime.longValue();
      return VoicePipeSttService.afterSpeakerADecision(this.service, start, end, (short[])samples, result, flag.booleanValue());
   }

   public VoicePipeSegmentProcessor(VoicePipeSttService service) {
      this.service = service;
   }
}
