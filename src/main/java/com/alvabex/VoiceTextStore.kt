package com.alvabex

import android.content.Context
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File

/**
 * Disk layout for kept transcripts: one `.txt` per day under
 * `no_backup/voice_analysis/`.
 */
internal object VoiceTextStore {
    /**
     * Directory name under no_backup; renaming it leaves transcripts already kept under the old
     * name unread.
     */
    const val KEEP_DIR = "voice_analysis"

    /** `<no_backup>/voice_analysis/` — constructing it does not create it. */
    fun keepDir(ctx: Context): File = File(AccountStorage.noBackupDir(ctx), KEEP_DIR)

    /** The day's transcript file for a `yyyy-MM-dd` date string. */
    fun keepFile(ctx: Context, dateStr: String): File = File(keepDir(ctx), "$dateStr.txt")
}
