package com.quatano.android.common.utils.aisubtitle

/** 一个 AI 模型资产：稳定 [id] + 磁盘 [fileName] + 体积/校验/直链。 */
data class ModelAsset(
    val id: String,          // 稳定身份，如 "asr-tiny"
    val kind: ModelKind,
    val fileName: String,    // 磁盘文件名，如 "whisper-tiny.bin" / "qwen3-0.6b-q4.gguf"
    val sizeBytes: Long,
    val sha256: String?,
    val downloadUrl: String,
)
