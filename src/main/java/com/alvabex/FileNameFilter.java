package com.alvabex;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter bound to a name. Kind 0 accepts old records, and any other kind accepts day
 * directories that can be planned.
 */
public final class FileNameFilter implements FileFilter {
    public final int kind;
    public final String name;

    public FileNameFilter(String str, int i) {
        this.kind = i;
        this.name = str;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        int i = this.kind;
        String str = this.name;
        switch (i) {
            case 0:
                return VoiceNightBatch.isOldRecord(file, str);
            default:
                return VoiceNightBatch.isPlannableDayDir(file, str);
        }
    }
}
