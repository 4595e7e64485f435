package com.quatano.android.common.utils.aisubtitle

/**
 * AI 字幕模型资产注册表：按稳定 id 取资产，以及 ASR / MT 档位等级比较。
 */
object ModelRegistry {

    // ── 稳定 id 常量 ───────
    const val ID_ASR_TINY = "asr-tiny"
    const val ID_ASR_VAD = "asr-vad"
    const val ID_MT_0_6B = "mt-0.6b"

    /** ASR 档位短名。 */
    const val ASR_MODEL_TINY = "tiny"

    /** MT 档位短名。 */
    const val MT_MODEL_0_6B = "0.6b"

    /** ASR tiny 模型。 */
    val ASR_TINY = ModelAsset(
        id = ID_ASR_TINY,
        kind = ModelKind.ASR,
        fileName = "whisper-tiny.bin",   // 真实文件名（ggml-tiny.bin → 这里改名）
        sizeBytes = 77_691_713L,
        sha256 = "be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21",
        downloadUrl = "https://hf-mirror.com/ggerganov/whisper.cpp/resolve/main/ggml-tiny.bin",
    )

    /** VAD 模型。 */
    val ASR_VAD = ModelAsset(
        id = ID_ASR_VAD,
        kind = ModelKind.ASR,
        fileName = "silero-vad.bin",
        sizeBytes = 885_098L,
        sha256 = "2aa269b785eeb53a82983a20501ddf7c1d9c48e33ab63a41391ac6c9f7fb6987",
        downloadUrl = "https://hf-mirror.com/ggml-org/whisper-vad/resolve/main/ggml-silero-v6.2.0.bin",
    )

    /** MT 模型（Qwen3 0.6B Q4）。 */
    val MT_0_6B = ModelAsset(
        id = ID_MT_0_6B,
        kind = ModelKind.MT,
        fileName = "qwen3-0.6b-q4.gguf",
        sizeBytes = 484_220_320L,
        sha256 = "9acfc1e001311f34b4252001b626f2e466d592a42065f66571bff3790d4e1b14",
        downloadUrl = "https://hf-mirror.com/bartowski/Qwen_Qwen3-0.6B-GGUF/resolve/main/Qwen_Qwen3-0.6B-Q4_K_M.gguf",
    )

    /**
     * Keys are each asset's own id, so byId(ID_ASR_TINY) returns ASR_TINY; unknown ids give null.
     */
    val assets: MutableMap<String, ModelAsset> = mutableMapOf(
        ASR_TINY.id to ASR_TINY,
        ASR_VAD.id to ASR_VAD,
        MT_0_6B.id to MT_0_6B,
    )

    /** 按稳定 id 取资产。 */
    fun byId(id: String): ModelAsset? = assets[id]

    // ── Android 单档 MT ────────────────────────────────
    /** Android 使用的 MT 模型。 */
    fun mtForAndroid(): ModelAsset = MT_0_6B

    // ── 等级比较（返 Int rank）───────────

    /** ASR 等级 rank：tiny=1 / base=2 / small=3，未识别为 0。 */
    fun asrRank(model: String?): Int = when (normalizeAsr(model)) {
        "tiny" -> 1
        "base" -> 2
        "small" -> 3
        else -> 0
    }

    /** MT 等级 rank：0.6b=2 / 1.7b=3 / 4b=4，未识别为 0。 */
    fun mtRank(model: String?): Int = when (normalizeMt(model)) {
        "0.6b" -> 2
        "1.7b" -> 3
        "4b" -> 4
        else -> 0
    }

    /** 归一化后的 ASR 短名，空白时为 "tiny"。 */
    fun shortAsrName(tier: String?): String = normalizeAsr(tier).ifBlank { "tiny" }

    /**
     * Android 可生成的档位等级。
     * @return (asrRank, mtRank)，即 tiny 与 0.6b 的 rank。
     */
    fun androidGeneratableRanks(): Pair<Int, Int> {
        // Derived from the rank tables rather than hard-coded, so the pair is (1, 2) only while
        // those tables map tiny to 1 and 0.6b to 2.
        return asrRank("tiny") to mtRank("0.6b")
    }

    /**
     * "ASR-Tiny", "asr-whisper-tiny", "whisper-tiny" and "tiny" all become "tiny". Only one
     * leading "asr-" and then one "whisper-" are removed, in that order. Null becomes "", which
     * ranks 0.
     */
    private fun normalizeAsr(model: String?): String =
        (model ?: "").trim().lowercase().removePrefix("asr-").removePrefix("whisper-")

    /**
     * " Mt-0.6B " becomes "0.6b", so ID_MT_0_6B and MT_MODEL_0_6B rank the same; null or blank
     * gives "" and rank 0.
     */
    private fun normalizeMt(model: String?): String =
        (model ?: "").trim().lowercase().removePrefix("mt-")
}
