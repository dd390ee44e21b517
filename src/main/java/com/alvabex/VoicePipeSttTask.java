/*
 * Binds a service and a kind so that run() later performs one of twenty static actions on that
 * service. The actions cover starting, stopping and restarting the session, listening control,
 * recognizer and pipe upkeep, screen-state handling, and resuming capture on screen-on or
 * user-present. Kinds 0 to 14 call VoicePipeSttService directly, kind 15 calls
 * SilenceWatchCallback, and kinds 16 to 19 call UserActivityReceiver. Each call takes the service
 * as its only argument.
 */
package com.alvabex;

public final class VoicePipeSttTask implements Runnable {

   // Selects which service action run() performs.
   public final int kind;


   public final VoicePipeSttService service;


   @Override
   public final void run() {
      // Read once into a local so that every case passes the same reference.
      VoicePipeSttService service = this.service;
      switch(this.kind) {
      case 0:
         VoicePipeSttService.startPipeSession(service);
         break;
      case 1:
         VoicePipeSttService.stopPipeSession(service);
         break;
      case 2:
         VoicePipeSttService.restartPipeSession(service);
         break;
      case 3:
         VoicePipeSttService.resumeListening(service);
         break;
      case 4:
         VoicePipeSttService.pauseListening(service);
         break;
      case 5:
         VoicePipeSttService.flushPendingText(service);
         break;
      case 6:
         VoicePipeSttService.releaseRecognizer(service);
         break;
      case 7:
         VoicePipeSttService.reconnectPipe(service);
         break;
      case 8:
         VoicePipeSttService.refreshNotification(service);
         break;
      case 9:
         VoicePipeSttService.checkWatchdog(service);
         break;
      case 10:
         VoicePipeSttService.scheduleRetry(service);
         break;
      case 11:
         VoicePipeSttService.finishSession(service);
         break;
      case 12:
         VoicePipeSttService.resetSilenceTimer(service);
         break;
      case 13:
         VoicePipeSttService.handleScreenOff(service);
         break;
      case 14:
         VoicePipeSttService.handleScreenOn(service);
         break;
      case 15:
         // From kind 15 on, the calls leave VoicePipeSttService for helper classes, but they still
         // take only the service.
         SilenceWatchCallback.cancelRecorderGuidance(service);
         break;
      case 16:
         UserActivityReceiver.resumeFromAutoPauseOnScreenOn(service);
         break;
      case 17:
         UserActivityReceiver.resumeCaptureOnScreenOn(service);
         break;
      case 18:
         UserActivityReceiver.resumeFromAutoPauseOnUserPresent(service);
         break;
      // Kind 19 and every out-of-range kind land here alike, so a wrong kind silently runs
      // resumeCaptureOnUserPresent.
      default:
         UserActivityReceiver.resumeCaptureOnUserPresent(service);
      }
   }

   public VoicePipeSttTask(VoicePipeSttService service, int kind) {
      this.kind = kind;
      this.service = service;
   }
}
