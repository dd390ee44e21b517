package com.alvabex

import android.content.Context
import java.io.File

// Declaration only until issue 11 (the developer screens) lands.
object SttFileBenchmark {
    fun start(context: Context, engine: String, file: File, dir: File, pace: Double): Unit =
        throw NotImplementedError("issue 11: SttFileBenchmark")
}
