/*
 * Holds an opaque native handle and routes transcription requests to the aisubtitle native
 * library. A handle of 0 means closed. open replaces any earlier handle, and transcribe refuses to
 * run until open has succeeded. close releases the handle once and resets it, so a second close
 * does nothing.
 */
package com.quatano.android.common.utils.aisubtitle

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Kotlin wrapper for the libaisubtitle JNI entry points.
 */
class WhisperEngine {

    interface AsrCallbacks {
        fun onLangDetected(lang: String?)
        fun onProgress(percent: Int)
        fun onSegment(startSec: Double, endSec: Double, text: String)
        fun shouldCancel(): Boolean
    }

    private var handle: Long = 0
    val cancelFlag: AtomicBoolean = AtomicBoolean(false)

    val isOpen get() = handle != 0L

    fun open(modelPath: String, useGpu: Boolean = true): Boolean {
        // An existing native instance is released first, so reopening never leaks the previous
        // handle.
        if (handle != 0L) close()
        handle = nativeAsrOpen(modelPath, useGpu)
        return handle != 0L
    }

    fun transcribe(
        wavPath: String, startSec: Double, lenSec: Double, lang: String,
        vadModelPath: String?, callbacks: AsrCallbacks
    ): Int {
        // Throws IllegalStateException rather than passing a zero handle to native code.
        check(handle != 0L) { "WhisperEngine not opened" }
        return nativeAsrTranscribe(handle, wavPath, startSec, lenSec, lang, vadModelPath, callbacks)
    }

    fun close() {
        if (handle != 0L) { nativeAsrClose(handle); handle = 0 }
    }

    fun lastError(): String? = nativeLastError()

    private external fun nativeAsrOpen(modelPath: String, useGpu: Boolean): Long
    private external fun nativeAsrTranscribe(
        handle: Long, wavPath: String, startSec: Double, lenSec: Double, lang: String,
        vadModelPath: String?, callbacks: AsrCallbacks
    ): Int
    private external fun nativeAsrClose(handle: Long)
    private external fun nativeLastError(): String?

    companion object {
        // Runs once, when the companion is first initialized, so the native library is loaded
        // before any external method is called.
        init { System.loadLibrary("aisubtitle") }

        const val ERR_OK = 0
        const val ERR_ARGS = 1
        const val ERR_WAV = 2
        const val ERR_MODEL = 3
        const val ERR_ENGINE = 4
        const val ERR_CANCEL = 5
        const val ERR_CALLBACK = 6
        const val ERR_JNI = 7
    }
}
