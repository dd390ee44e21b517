/*
 * Defers a text call on the service until invoke(). Kind 0 queues the text, and any other kind
 * asks whether the service has it.
 */
package com.alvabex;

public final class VoicePipeStringSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which service call invoke() returns.
   public final int kind;


   public final VoicePipeSttService service;


   /**
    * Passed as-is to either queueText or hasText.
    */
   public final String text;


   @Override
   public final Object invoke() {
      return this.kind != 0?VoicePipeSttService.hasText(this.service, this.text):VoicePipeSttService.queueText(this.service, this.text);
   }

   public VoicePipeStringSupplier(VoicePipeSttService service, int kind, String text) {
      this.kind = kind;
      this.service = service;
      this.text = text;
   }
}
