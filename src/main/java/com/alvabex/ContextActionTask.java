package com.alvabex;

import android.content.Context;

/**
 * Kind 0 calls MainActivity.startNightCatchUp. Any other kind calls the summary tick's
 * VoicePipeSttService.requestNightCatchUp instead.
 */
public final class ContextActionTask implements Runnable {

   // Selects which action run() performs.
   public final int kind;


   public final Context context;


   @Override
   public final void run() {
      if(this.kind != 0) {
         VoicePipeSttService.requestNightCatchUp(this.context);
      } else {
         MainActivity.startNightCatchUp(this.context);
      }

   }

   public ContextActionTask(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }
}
