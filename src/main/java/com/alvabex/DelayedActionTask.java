/*
 * Stores a target and an int so that run() can later pass the value to
 * PipeSttTestActivity.adjustGain.
 */
package com.alvabex;

public final class DelayedActionTask implements Runnable {

   // Selects which action run() performs and how target is cast.
   public final int kind;


   public final Object target;


   public final int value;


   @Override
   public final void run() {
      // Only kind 0 has a case, so any other kind makes run() do nothing.
      switch(this.kind) {
      case 0:
         PipeSttTestActivity.adjustGain(this.value, (PipeSttTestActivity)this.target);
         break;
      }

   }

   public DelayedActionTask(int value, int kind, Object target) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   /**
    * Shortcut constructor that fixes kind at 0, the one kind run() acts on.
    */
   public DelayedActionTask(int value, PipeSttTestActivity activity) {
      this.kind = 0;
      this.value = value;
      this.target = activity;
   }
}
