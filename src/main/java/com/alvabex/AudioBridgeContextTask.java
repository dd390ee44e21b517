/*
 * Packages a context, bridge, kind and text into a Runnable so that one of four static AudioBridge
 * send methods is deferred until run() is called. Every field is fixed at construction.
 */
package com.alvabex;

import android.content.Context;

public final class AudioBridgeContextTask implements Runnable {

   // Selects which bridge action run() performs.
   public final int kind;


   public final Context context;


   public final AudioBridge bridge;


   public final String text;


   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         AudioBridge.sendResult(this.context, this.bridge, this.text);
         break;
      case 1:
         AudioBridge.sendError(this.context, this.bridge, this.text);
         break;
      case 2:
         AudioBridge.sendStatus(this.context, this.bridge, this.text);
         break;
      // Kind 3 and any kind outside 0 to 2 both reach sendEvent, so a kind of 7 sends an event.
      default:
         AudioBridge.sendEvent(this.context, this.bridge, this.text);
      }

   }

   public AudioBridgeContextTask(Context context, AudioBridge bridge, int kind, String text) {
      this.kind = kind;
      this.context = context;
      this.bridge = bridge;
      this.text = text;
   }
}
