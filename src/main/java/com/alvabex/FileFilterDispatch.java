/*
 * Implements FileFilter for nine different file tests chosen by kind, so listing calls across the
 * merge, audit, speech-store, night-batch, owner-discovery and text-export code can share one
 * class. Each test judges the File on its own, with no other context.
 */
package com.alvabex;

import java.io.File;
import java.io.FileFilter;

public final class FileFilterDispatch implements FileFilter {
    public final int kind;

    public FileFilterDispatch(int kind) {
        this.kind = kind;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        boolean accepted;
        // The companion is fetched before the switch but is used only by kinds 3 and 4. Those two
        // return directly instead of going through accepted.
        VoiceDaySpeechStore.Companion companion = VoiceDaySpeechStore.Companion;
        switch (this.kind) {
            case 0:
                accepted = AccountVoiceMerge.isDayDirectory(file);
                break;
            case 1:
                accepted = AccountVoiceMerge.isAacFile(file);
                break;
            case 2:
                accepted = SpeakerParallelAudit.isRunDirectory(file);
                break;
            case 3:
                return companion.isDirectoryEntry(file);
            case 4:
                return companion.isDayDirectory(file);
            case 5:
                accepted = VoiceNightBatch.isFileEntry(file);
                break;
            case 6:
                accepted = VoiceOwnerDiscovery.isWavFile(file);
                break;
            case 7:
                accepted = VoiceTextExportActivity.isReportFile(file);
                break;
            // Kind 8 and any other value fall to the regular-file test.
            default:
                accepted = VoiceTextExportActivity.isRegularFile(file);
                break;
        }
        return accepted;
    }
}
