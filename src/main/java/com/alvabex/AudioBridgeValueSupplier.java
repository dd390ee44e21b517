/*
 * Defers starting or stopping speaker capture through AudioBridge until invoke() runs, and returns
 * that call's result as Object.
 */
package com.alvabex;

import android.content.Context;

public final class AudioBridgeValueSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which bridge call invoke() returns.
   public final int kind;


   public final AudioBridge bridge;


   public final Context context;


   @Override
   public final Object invoke() {
      if(this.kind == 0) {
         return AudioBridge.startSpeakerCapture(this.context, this.bridge);
      } else {
         return AudioBridge.stopSpeakerCapture(this.context, this.bridge);
      }
   }

   public AudioBridgeValueSupplier(int kind, Context context, AudioBridge bridge) {
      this.kind = kind;
      this.bridge = bridge;
      this.context = context;
   }
}
