/*
 * Adapts a two-argument Kotlin function to one of three static calls. The kind chooses both the
 * call and how the target and both arguments are cast.
 */
package com.alvabex;

import java.util.HashMap;

public final class MultiTargetFunction implements kotlin.jvm.functions.Function2<Object, Object, Object> {

   // Selects which call invoke() returns and how target is cast.
   public final int kind;


   public final Object target;


   @Override
   public final Object invoke(Object first, Object second) {
      if(this.kind != 0) {
         if(this.kind != 1) {
            // Kinds other than 0 and 1 expect a HashMap target, a Region and a float array; other
            // types throw ClassCastException.
            return VoiceNightBatch.collectEmbedding((HashMap)this.target, (SpeakerOwnerDecider.Region)first, (float[])second);
         } else {
            return SpeakerParallelTextPipeline.recordChunk((SpeakerParallelAudit.Recorder)this.target, (Long)first, (byte[])second);
         }
      } else {
         // Kind 0 expects the activity as target, a String first and a Boolean second.
         return PipeSttTestActivity.handlePartial((PipeSttTestActivity)this.target, (String)first, (Boolean)second);
      }
   }

   public MultiTargetFunction(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }
}
