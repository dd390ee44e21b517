/*
 * Reads one of seven service values on invoke(), with the kind choosing among them. The values are
 * resync speed, screen-off pause trigger, pipe state, recognizer state, pending segments, summary
 * state and last transcript.
 */
package com.alvabex;

public final class VoicePipeSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which service call invoke() returns.
   public final int kind;


   public final VoicePipeSttService service;


   @Override
   public final Object invoke() {
      int kind = this.kind;
      // The nested conditionals test kind 0 to 5 in turn, so 6 and any out-of-range value return
      // lastTranscript.
      return kind != 0?(kind != 1?(kind != 2?(kind != 3?(kind != 4?(kind != 5?VoicePipeSttService.lastTranscript(this.service):VoicePipeSttService.summaryState(this.service)):VoicePipeSttService.pendingSegments(this.service)):VoicePipeSttService.recognizerState(this.service)):VoicePipeSttService.pipeState(this.service)):VoicePipeSttService.screenOffPauseTrigger(this.service)):VoicePipeSttService.resyncSpeed(this.service);
   }

   public VoicePipeSupplier(VoicePipeSttService service, int kind) {
      this.kind = kind;
      this.service = service;
   }
}
