/*
 * Defers one of six context-only AudioBridge calls, chosen by kind, until invoke() is called, then
 * hands back that call's result as Object.
 */
package com.alvabex;

import android.content.Context;

public final class AudioBridgeSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which bridge call invoke() returns.
   public final int kind;


   public final Context context;


   @Override
   public final Object invoke() {
      Context context = this.context;
      switch(this.kind) {
      case 0:
         return AudioBridge.putOffVoice(context);
      case 1:
         return AudioBridge.resetSpeakerEnrollment(context);
      case 2:
         return AudioBridge.speakerEnrollmentStatus(context);
      case 3:
         return AudioBridge.finalizeSpeakerEnrollment(context);
      case 4:
         return AudioBridge.clearSpeakerEnrollment(context);
      // Kind 5 reaches voiceCandidates, and so does every kind outside 0 to 4, such as -1 or 9.
      default:
         return AudioBridge.voiceCandidates(context);
      }
   }

   public AudioBridgeSupplier(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }
}
