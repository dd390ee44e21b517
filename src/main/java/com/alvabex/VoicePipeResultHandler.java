package com.alvabex;

import kotlin.jvm.functions.Function3;

/**
 * Adds a fixed timestamp to three callback arguments and forwards them to onPipeResult.
 */
public final class VoicePipeResultHandler implements Function3 {

   public final VoicePipeSttService service;


   public final long timeMillis;


   @Override
   public final Object invoke(Object first, Object text, Object last) {
      return VoicePipeSttService.onPipeResult(this.service, this.timeMillis, ((Boolean)first).booleanValue(), (String)text, ((Boolean)last).booleanValue());
   }

   public VoicePipeResultHandler(long timeMillis, VoicePipeSttService service) {
      this.service = service;
      this.timeMillis = timeMillis;
   }
}
