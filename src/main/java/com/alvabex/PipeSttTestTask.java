/*
 * On run(), kind 0 starts the saturation test on the held activity, and any other kind starts
 * listening.
 */
package com.alvabex;

public final class PipeSttTestTask implements Runnable {

   // Selects which activity action run() performs.
   public final int kind;


   public final PipeSttTestActivity activity;


   @Override
   public final void run() {
      if(this.kind != 0) {
         PipeSttTestActivity.startListening(this.activity);
      } else {
         PipeSttTestActivity.runSaturationTest(this.activity);
      }

   }

   public PipeSttTestTask(int kind, PipeSttTestActivity activity) {
      this.kind = kind;
      this.activity = activity;
   }
}
