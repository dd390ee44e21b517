package com.alvabex;

import K0.D_2;

import android.os.Looper;

import java.util.Arrays;

/**
 * The target type depends on kind. A target that does not match its kind throws ClassCastException
 * in run().
 */
public final class DelayedActionTask implements Runnable {

   // Selects which action run() performs and how target is cast.
   public final int kind;


   public final Object target;


   public final int value;


   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         PipeSttTestActivity.adjustGain(this.value, (PipeSttTestActivity)this.target);
         break;
      case 1:
         // Kind 1 reports system UI visibility as a one-element Boolean list on the platform
         // channel.
         A0.r_2 channel = ((io.flutter.plugin.platform.c_2)this.target).b.b;
         // With the fullscreen flag (4) cleared the system UI counts as visible.
         if((this.value & 4) == 0) {
            ((G3.r_2)channel.s).a("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
         } else {
            ((G3.r_2)channel.s).a("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
         }
         break;
      case 2:
         o0.I_2 player = (o0.I_2)this.target;
         p0.d_2 collector = player.N;
         int rendererState = ((o0.a_2)player.r[this.value].e).s;
         collector.l(collector.k(), 1033, new p0.b_2(8));
         break;
      default:
         o0.w_2 owner = ((D_2)this.target).b;
         String tag = k0.D_2.a_3;
         L4.k_2 listeners = owner.r.D;
         U3.O event = new U3.O(this.value, 3);
         // Compares the current looper with the looper held by listeners before the counter is
         // incremented and the event is queued.
         i0.g_2.y(Looper.myLooper() == ((k0.B_2)listeners.c).a.getLooper());
         listeners.a++;
         listeners.v(new A0.q_2(22, listeners, event));
         Integer current = (Integer)listeners.e;
         listeners.A(this.value);
      }

   }

   /**
    * General constructor, taking value first, then kind, then target.
    */
   public DelayedActionTask(int value, int kind, Object target) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   /**
    * Shortcut for kind 0 with an activity target.
    */
   public DelayedActionTask(int value, PipeSttTestActivity activity) {
      this.kind = 0;
      this.value = value;
      this.target = activity;
   }

   /**
    * Shortcut for kind 2 with a player target.
    */
   public DelayedActionTask(o0.I_2 player, int value, boolean flag) {
      this.kind = 2;
      this.target = player;
      this.value = value;
   }
}
