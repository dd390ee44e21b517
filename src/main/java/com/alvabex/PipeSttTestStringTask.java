/*
 * Carries a text for PipeSttTestActivity. On run(), kind 0 appends it to the log, and any other
 * kind sets it as the now text.
 */
package com.alvabex;

public final class PipeSttTestStringTask implements Runnable {

   // Selects which activity action run() performs.
   public final int kind;


   public final PipeSttTestActivity activity;


   public final String text;


   @Override
   public final void run() {
      if(this.kind != 0) {
         PipeSttTestActivity.setNowText(this.activity, this.text);
      } else {
         PipeSttTestActivity.appendLog(this.activity, this.text);
      }

   }

   public PipeSttTestStringTask(PipeSttTestActivity activity, String text, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.text = text;
   }
}
