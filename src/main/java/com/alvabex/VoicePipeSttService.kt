package com.alvabex

import android.content.Context

// Declaration only until issue 6 (VoicePipeSttService) lands.
class VoicePipeSttService {
    companion object {
        @JvmStatic
        fun requestNightCatchUp(context: Context): Unit =
            throw NotImplementedError("issue 6: VoicePipeSttService")
    }
}
