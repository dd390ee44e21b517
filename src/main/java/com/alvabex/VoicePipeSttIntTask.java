/*
 * Carries an int to one of three service handlers, picked by kind, when run() is called. The
 * handlers are recognizer error, RMS level and segment count.
 */
package com.alvabex;

public final class VoicePipeSttIntTask implements Runnable {

   // Selects which service action run() performs.
   public final int kind;


   public final VoicePipeSttService service;


   public final int value;


   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         VoicePipeSttService.onRecognizerError(this.service, this.value);
         break;
      case 1:
         VoicePipeSttService.onRmsLevel(this.service, this.value);
         break;
      // Kind 2 and any kind outside 0 and 1 report a segment count.
      default:
         VoicePipeSttService.onSegmentCount(this.service, this.value);
      }

   }

   public VoicePipeSttIntTask(VoicePipeSttService service, int value, int kind) {
      this.kind = kind;
      this.service = service;
      this.value = value;
   }
}
