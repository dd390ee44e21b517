/*
 * Runs a day-bound step of the voice day speech store as a Runnable. Kind 0 reports the day
 * closed, and other kinds call the companion's finishIfBeforeDay.
 */
package com.alvabex;

public final class VoiceStoreTask implements Runnable {
    public final int kind;
    public final VoiceDaySpeechStore store;
    public final String day;

    public VoiceStoreTask(VoiceDaySpeechStore store, String day, int kind) {
        this.kind = kind;
        this.store = store;
        this.day = day;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceDaySpeechStore.reportDayClosed(this.store, this.day);
                return;
            default:
                // This branch goes through the companion object, so the store is passed to it
                // explicitly along with the day.
                VoiceDaySpeechStore.Companion.finishIfBeforeDay(this.store, this.day);
                return;
        }
    }
}
