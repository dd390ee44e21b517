/*
 * Passes a text to one of five service handlers when run() is called. The kind picks partial text,
 * final text, transcript append, status, or a pipe event log.
 */
package com.alvabex;

public final class VoicePipeSttStringTask implements Runnable {

   // Selects which service action run() performs.
   public final int kind;


   public final VoicePipeSttService service;


   public final String text;


   @Override
   public final void run() {
      // The chain tests kind against 0 to 3 in turn. Whatever fails all four tests, such as 4, 9
      // or -1, is logged as a pipe event.
      int kind = this.kind;
      if(kind != 0) {
         if(kind != 1) {
            if(kind != 2) {
               if(kind != 3) {
                  VoicePipeSttService.logPipeEvent(this.service, this.text);
               } else {
                  VoicePipeSttService.showStatus(this.service, this.text);
               }
            } else {
               VoicePipeSttService.appendTranscript(this.service, this.text);
            }
         } else {
            VoicePipeSttService.onFinalText(this.service, this.text);
         }
      } else {
         VoicePipeSttService.onPartialText(this.service, this.text);
      }

   }

   public VoicePipeSttStringTask(VoicePipeSttService service, int kind, String text) {
      this.kind = kind;
      this.service = service;
      this.text = text;
   }
}
