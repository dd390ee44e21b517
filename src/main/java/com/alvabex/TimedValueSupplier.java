/*
 * Pairs a context with a time value so that invoke() can later ask the service about silence or
 * activity since that time, or save a speaker draft, and returns the result.
 */
package com.alvabex;

import android.content.Context;

public final class TimedValueSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which call invoke() returns.
   public final int kind;


   public final Context context;


   public final long time;


   @Override
   public final Object invoke() {
      if(this.kind != 0) {
         if(this.kind != 1) {
            return AudioBridge.saveSpeakerDraft(this.context, this.time);
         } else {
            // Kinds 0 and 1 cast context to VoicePipeSttService, while only other kinds accept any
            // Context.
            return VoicePipeSttService.hasActivitySince(this.time, (VoicePipeSttService)this.context);
         }
      } else {
         return VoicePipeSttService.hasSilenceSince(this.time, (VoicePipeSttService)this.context);
      }
   }

   public TimedValueSupplier(Context context, long time, int kind) {
      this.kind = kind;
      this.context = context;
      this.time = time;
   }
}
