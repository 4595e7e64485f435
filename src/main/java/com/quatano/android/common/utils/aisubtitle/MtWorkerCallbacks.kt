/*
 * Receives the llama engine's per-line output and progress for one batch. Cleaned lines fill the
 * shared results array by index, and progress is emitted as the translating stage only once
 * recognition has finished.
 */
package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.common.utils.subtitle.SrtCue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class MtWorkerCallbacks internal constructor(
    private val results: Array<String?>,
    private val asrDone: AtomicBoolean,
    private val cueLock: Any,
    private val batchStartLine: Int,
    private val batch: ArrayList<SrtCue>,
    private val cueList: ArrayList<SrtCue>,
    private val manager: AiSubtitleTaskManager,
    private val contentKey: String,
    private val req: AiSubtitleTaskManager.StartRequest,
    private val langRef: AtomicReference<String>,
) : LlamaEngine.MtCallbacks {

    override fun onLine(index: Int, text: String) {
        val c = AiSubtitleTaskManager.cleanMtLine(text)
        // Indexes outside the array and lines that clean to blank are ignored, so any earlier
        // value at that index stays in place.
        if (index in results.indices && c.isNotBlank()) results[index] = c
    }

    override fun onProgress(percent: Int) {
        // 识别阶段结束后才上报翻译进度
        if (!asrDone.get()) return
        val total = synchronized(cueLock) { cueList.size }.coerceAtLeast(1)
        val translatedNow = batchStartLine + percent * batch.size / 100
        runTaskEmit(
            manager, contentKey, req, langRef, AiSubtitleTaskManager.Stage.TRANSLATING,
            (translatedNow * 100 / total).coerceIn(0, 99),
        )
    }

    override fun shouldCancel(): Boolean = manager.cancelFlag.get()
}
