/*
 * Holds a context and a bridge so that run() later sends either the ready or the stopped
 * notification through AudioBridge, picked by kind.
 */
package com.alvabex;

import android.content.Context;

public final class AudioBridgeTask implements Runnable {

   // Selects which bridge action run() performs.
   public final int kind;


   public final Context context;


   public final AudioBridge bridge;


   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         AudioBridge.notifyReady(this.context, this.bridge);
         break;
      // Every kind other than 0, such as 1 or 5, sends notifyStopped.
      default:
         AudioBridge.notifyStopped(this.context, this.bridge);
      }

   }

   public AudioBridgeTask(int kind, Context context, AudioBridge bridge) {
      this.kind = kind;
      this.context = context;
      this.bridge = bridge;
   }
}
