/*
 * Runs either startRecording or stopRecording on the held AudioRecordingService when run() is
 * called.
 */
package com.alvabex;

public final class AudioRecordingTask implements Runnable {

   // Selects which recording action run() performs.
   public final int kind;


   public final AudioRecordingService service;


   @Override
   public final void run() {
      // Only kind 0 starts recording; every nonzero kind stops it.
      if(this.kind != 0) {
         AudioRecordingService.stopRecording(this.service);
      } else {
         AudioRecordingService.startRecording(this.service);
      }

   }

   public AudioRecordingTask(AudioRecordingService service, int kind) {
      this.kind = kind;
      this.service = service;
   }
}
