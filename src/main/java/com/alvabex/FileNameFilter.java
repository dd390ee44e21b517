package com.alvabex;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter bound to a day. Kind 0 accepts old records, and any other kind accepts day
 * directories that can be planned.
 */
public final class FileNameFilter implements FileFilter {
    public final int kind;
    public final String day;

    public FileNameFilter(String day, int kind) {
        this.kind = kind;
        this.day = day;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        switch (this.kind) {
            case 0:
                return VoiceNightBatch.isOldRecord(file, this.day);
            default:
                return VoiceNightBatch.isPlannableDayDir(file, this.day);
        }
    }
}
