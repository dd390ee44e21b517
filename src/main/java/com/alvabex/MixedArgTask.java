package com.alvabex;

import android.content.Context;

/**
 * The four Object fields are cast differently for each kind. Callers must pass the matching types
 * or run() throws ClassCastException.
 */
public final class MixedArgTask implements Runnable {

   // Selects which action run() performs and how the arguments are cast.
   public final int kind;


   public final Object value;


   public final Object that;


   public final Object includeSubOuts;


   public final Object other;


   public final int number;


   public MixedArgTask(Object context, Object bridge, Object method, Object text, int count, int kind) {
      this.kind = kind;
      this.value = context;
      this.that = bridge;
      this.includeSubOuts = method;
      this.other = text;
      this.number = count;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         // Kind 0 needs a Context, an AudioBridge and two Strings, with number as the trailing
         // int.
         AudioBridge.sendProgress((Context)this.value, (AudioBridge)this.that, (String)this.includeSubOuts, (String)this.other, this.number);
         break;
      }

   }
}
