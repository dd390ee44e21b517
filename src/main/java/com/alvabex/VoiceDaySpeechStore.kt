package com.alvabex

import android.content.Context
import java.io.File
import org.json.JSONObject

// Declaration only until issue 8 (VoiceDaySpeechStore) lands.
class VoiceDaySpeechStore {
    fun isFailed(): Boolean = throw NotImplementedError("issue 8: VoiceDaySpeechStore")

    fun close(): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")

    companion object {
        fun day(ms: Long): String = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun root(ctx: Context): File = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun enabled(ctx: Context): Boolean = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun setEnabled(ctx: Context, on: Boolean): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun setKeepDays(ctx: Context, days: Int): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun expireOld(ctx: Context): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun liveSttOff(ctx: Context): Boolean = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun setLiveSttOff(ctx: Context, on: Boolean): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun import(ctx: Context, day: String): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun export(ctx: Context, day: String): Unit = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun status(ctx: Context): JSONObject = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
        fun open(ctx: Context): VoiceDaySpeechStore? = throw NotImplementedError("issue 8: VoiceDaySpeechStore")
    }
}
