package com.alvabex;

import android.content.Context;

/**
 * The four Object fields are cast differently for each kind. Callers must pass the matching types
 * or run() throws ClassCastException.
 */
public final class MixedArgTask implements Runnable {

   // Selects which action run() performs and how the arguments are cast.
   public final int kind;


   public final Object context;


   public final Object bridge;


   public final Object method;


   public final Object text;


   public final int count;


   public MixedArgTask(Object context, Object bridge, Object method, Object text, int count, int kind) {
      this.kind = kind;
      this.context = context;
      this.bridge = bridge;
      this.method = method;
      this.text = text;
      this.count = count;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         // Kind 0 needs a Context, an AudioBridge and two Strings, with count as the trailing
         // int.
         AudioBridge.sendProgress((Context)this.context, (AudioBridge)this.bridge, (String)this.method, (String)this.text, this.count);
         break;
      }

   }
}
