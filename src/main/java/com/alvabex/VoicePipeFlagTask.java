/*
 * Delays a boolean setter on the service until run(). Kind 0 sets listening enabled, and any other
 * kind sets the screen-off pause.
 */
package com.alvabex;

public final class VoicePipeFlagTask implements Runnable {

   // Selects which service action run() performs.
   public final int kind;


   /**
    * Passed unchanged to whichever setter the kind picks.
    */
   public final boolean flag;


   public final VoicePipeSttService service;


   @Override
   public final void run() {
      if(this.kind != 0) {
         VoicePipeSttService.setScreenOffPaused(this.service, this.flag);
      } else {
         VoicePipeSttService.setListeningEnabled(this.service, this.flag);
      }

   }

   public VoicePipeFlagTask(VoicePipeSttService service, boolean flag, int kind) {
      this.kind = kind;
      this.service = service;
      this.flag = flag;
   }
}
