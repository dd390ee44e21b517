/*
 * Routes the single argument of a Kotlin callback to a service handler picked by kind. A String
 * goes to onSpeakerPipelineIssue, a startup outcome to onMlkitStartupOutcome, and a map entry to
 * summarizeEntry.
 */
package com.alvabex;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class VoicePipeCallback implements Function1 {

   // Selects which handler invoke() calls.
   public final int kind;


   public final VoicePipeSttService service;


   @Override
   public final Object invoke(Object arg) {
      if(this.kind != 0) {
         // Kind 1 casts the argument to the outcome type; kind 2 and above, or any negative kind,
         // cast it to Map.Entry.
         return this.kind != 1?SummaryRunnable.summarizeEntry(this.service, (Map.Entry)arg):VoicePipeSttService.onMlkitStartupOutcome(this.service, (MlkitStartupCheck.Outcome)arg);
      } else {
         return VoicePipeSttService.onSpeakerPipelineIssue(this.service, (String)arg);
      }
   }

   public VoicePipeCallback(VoicePipeSttService service, int kind) {
      this.kind = kind;
      this.service = service;
   }
}
