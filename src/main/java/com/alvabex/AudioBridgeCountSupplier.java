/*
 * Wraps a context and a count as a no-argument Kotlin function. Its invoke() runs one speaker
 * capture or verification call chosen by kind and returns that call's result as Object.
 */
package com.alvabex;

import android.content.Context;

public final class AudioBridgeCountSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which call invoke() returns.
   public final int kind;


   public final int count;


   public final Context context;


   @Override
   public final Object invoke() {
      if(this.kind != 0) {
         switch(this.kind) {
         case 1:
            return AudioBridge.captureSpeaker(this.context, this.count);
         case 2:
            return AudioBridge.captureSpeakerDraft(this.context, this.count);
         default:
            // Any kind besides 0, 1 and 2 lands here and casts context to VoicePipeSttService.
            // Such a kind therefore needs that service as its context, or the cast throws
            // ClassCastException.
            return VoicePipeSttService.verifyOwnerSamples((VoicePipeSttService)this.context, this.count);
         }
      } else {
         return AudioBridge.verifySpeakerOnce(this.context, this.count);
      }
   }

   public AudioBridgeCountSupplier(Context context, int count, int kind) {
      this.kind = kind;
      this.context = context;
      this.count = count;
   }
}
