package com.quatano.android.common.utils.aisubtitle

import java.util.concurrent.atomic.AtomicBoolean

/**
 * llama.cpp 推理的 JNI 门面。
 *
 * 装卸：[open] → 多次 [translateBatch] → [close]。
 */
class LlamaEngine {

    companion object {
        /** 0 OK / 1 ARGS / 3 MODEL / 4 ENGINE / 5 CANCEL / 6 CALLBACK / 7 JNI。 */
        const val ERR_OK = 0
        const val ERR_ARGS = 1
        const val ERR_MODEL = 3
        const val ERR_ENGINE = 4
        const val ERR_CANCEL = 5
        const val ERR_CALLBACK = 6
        const val ERR_JNI = 7

        /**
         * Runs when the companion is first touched, so the library is loaded before any external
         * call; loading the same name again from MpvAudioExtractor does nothing.
         */
        init {
            // 与 [MpvAudioExtractor] 共享同一个 native 库。
            System.loadLibrary("aisubtitle")
        }
    }

    /** native 引擎句柄。0 表示未打开。 */
    private var handle: Long = 0L
    /** 跨线程取消标志。 */
    val cancelFlag = AtomicBoolean(false)

    val isOpen: Boolean get() = handle != 0L

    /**
     * 加载 GGUF。已打开时先 [close] 旧句柄。返 true 成功。
     */
    fun open(modelPath: String, useGpu: Boolean = true): Boolean {
        // Reopening releases the previous native handle first so it is not leaked.
        if (handle != 0L) close()
        // A zero return means the load failed; handle stays 0 and isOpen is false.
        handle = nativeMtOpen(modelPath, useGpu)
        return handle != 0L
    }

    /**
     * 翻译 [lines]，经 [callbacks] 回报结果，返回 ERR_* 码。未打开时抛 [IllegalStateException]。
     */
    fun translateBatch(lines: Array<String>, systemPrompt: String, callbacks: MtCallbacks): Int {
        // Keeps a zero handle from ever reaching native code.
        check(handle != 0L) { "LlamaEngine not opened" }
        return nativeMtTranslateBatch(handle, lines, systemPrompt, callbacks)
    }

    fun close() {
        // Resetting to 0 makes a second close, or close after a failed open, skip the native call.
        if (handle != 0L) { nativeMtClose(handle); handle = 0L }
    }

    /** 最近一次 native 错误的文本。 */
    fun lastError(): String = nativeLastError()

    /**
     * 翻译回调，在 [translateBatch] 执行期间由 native 代码调用。
     */
    interface MtCallbacks {
        /** 第 [index] 行译文完成。 */
        fun onLine(index: Int, text: String)
        /** 进度百分比。 */
        fun onProgress(percent: Int)
        /** 返 true 请求取消。 */
        fun shouldCancel(): Boolean
    }

    // ─── JNI ───────────────────────────────────────────────────────────────────

    private external fun nativeMtOpen(modelPath: String, useGpu: Boolean): Long
    private external fun nativeMtTranslateBatch(
        handle: Long,
        lines: Array<String>,
        systemPrompt: String,
        callbacks: Any,
    ): Int
    private external fun nativeMtClose(handle: Long)
    private external fun nativeLastError(): String
}
