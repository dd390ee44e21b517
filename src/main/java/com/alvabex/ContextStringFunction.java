/*
 * Takes a day string as its single argument. Depending on kind, it either checks whether that day
 * is done or processes it in the night batch, and returns the result.
 */
package com.alvabex;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class ContextStringFunction implements Function1 {

   // Selects which call invoke() returns.
   public final int kind;


   public final Context context;


   @Override
   public final Object invoke(Object arg) {
      // The argument must be a String or null; any other type throws ClassCastException here.
      String day = (String)arg;
      return this.kind != 0?VoiceNightBatch.processDay(this.context, day):NightChargingWork.isDayDone(this.context, day);
   }

   public ContextStringFunction(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }
}
