package com.quatano.android.common.utils.aisubtitle

/**
 * 音频抽取的 native 桥接。
 *
 * 调用契约：
 * - [nativeExtract] 同步阻塞，调用方须在后台线程跑。
 * - [Callbacks.onProgress] / [Callbacks.shouldCancel] 在抽取过程中由 native 代码回调。
 */
object MpvAudioExtractor {

    /** Native 返回码。 */
    const val OK = 0
    /**
     * These are the values nativeExtract returns; OK alone is the success case.
     */
    const val CANCELLED = 1
    const val TIMEOUT = 2
    const val OPEN_FAILED = 3
    const val NO_AUDIO_DECODED = 4
    const val ARGS_ERROR = 5

    /**
     * 进度 / 取消回调。
     */
    interface Callbacks {
        /** 抽取进度：已抽取秒数 / 总秒数。 */
        fun onProgress(extractedSec: Double, totalSec: Double)
        /** 返 true 表示调用方要求中止。 */
        fun shouldCancel(): Boolean
    }

    /**
     * Object init runs on first access, so the library is loaded before nativeExtract or
     * nativeLastError can be called.
     */
    init {
        // 与 [LlamaEngine] 共享同一个 native 库。
        System.loadLibrary("aisubtitle")
    }

    /**
     * 同步抽取入口：把 [url] 的第 [audioTrackOrdinal] 条音轨写到 [wavPath]，
     * 返回 [OK]/[CANCELLED]/[TIMEOUT]/[OPEN_FAILED]/[NO_AUDIO_DECODED]/[ARGS_ERROR] 之一。
     */
    external fun nativeExtract(
        url: String,
        headerKeys: Array<String>,
        headerValues: Array<String>,
        wavPath: String,
        audioTrackOrdinal: Int,
        timeoutMs: Long,
        callbacks: Callbacks,
    ): Int

    /** 最近一次 native 错误的文本。 */
    external fun nativeLastError(): String
}
