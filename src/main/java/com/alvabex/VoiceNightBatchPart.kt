package com.alvabex

import java.io.File

/** 分段结果：标签 / 已放置条目 / 音频文件 / 采样数。 */
class VoiceNightBatchPart(
    val label: String,
    val placed: List<VoiceNightBatch.Placed>,
    val file: File,
    val samples: Int,
)
