/*
 * Stores an AutoCloseable and, on invoke(), reads either a verifier's engine or a text queue's
 * active state. It casts the stored object to the type that the kind calls for.
 */
package com.alvabex;

public final class CloseableSupplier implements kotlin.jvm.functions.Function0<Object> {

   // Selects which call invoke() returns and how closeable is cast.
   public final int kind;


   public final AutoCloseable closeable;


   @Override
   public final Object invoke() {
      if(this.kind == 0) {
         return SpeakerConversationVerifier.getEngine((SpeakerConversationVerifier)this.closeable);
      } else {
         return SpeakerSerialTextQueue.isQueueActive((SpeakerSerialTextQueue)this.closeable);
      }
   }

   public CloseableSupplier(AutoCloseable closeable, int kind) {
      this.kind = kind;
      this.closeable = closeable;
   }
}
