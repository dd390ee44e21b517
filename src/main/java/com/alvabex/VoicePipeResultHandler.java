/*
 * Turns a three-argument callback into a call to onPipeResult, adding the service and a time
 * captured at construction.
 */
package com.alvabex;

import kotlin.jvm.functions.Function3;

public final class VoicePipeResultHandler implements Function3 {

   public final VoicePipeSttService service;


   public final long timeMillis;


   @Override
   public final Object invoke(Object other, Object text, Object complete) {
      // The first and third arguments are unboxed, so a null in either place throws
      // NullPointerException.
      return VoicePipeSttService.onPipeResult(this.service, this.timeMillis, ((Boolean)other).booleanValue(), (String)text, ((Boolean)complete).booleanValue());
   }

   public VoicePipeResultHandler(long timeMillis, VoicePipeSttService service) {
      this.service = service;
      this.timeMillis = timeMillis;
   }
}
