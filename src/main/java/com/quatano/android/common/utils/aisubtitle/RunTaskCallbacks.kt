/*
 * Handles speech recognition callbacks for one task. Each accepted segment is written to the SRT
 * writer and also added, under cueLock, to the shared cue list that translation reads. Slice
 * progress is scaled to the whole audio. The first detected language is kept, and English triggers
 * an attempt to start the translation worker.
 */
package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.common.utils.subtitle.SrtCue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

class RunTaskCallbacks internal constructor(
    private val srt: SrtStreamWriter,
    private val cueLock: Any,
    private val cueList: ArrayList<SrtCue>,
    private val manager: AiSubtitleTaskManager,
    private val contentKey: String,
    private val req: AiSubtitleTaskManager.StartRequest,
    private val langRef: AtomicReference<String>,
    private val mtStarted: AtomicBoolean,
    private val inTranslationFlow: Ref.BooleanRef,
    private val mtJob: Ref.ObjectRef<Job?>,
    private val mtWorkerFailed: AtomicReference<String?>,
    private val mainDone: AtomicBoolean,
    private val asrDone: AtomicBoolean,
    private val translatedCount: Ref.IntRef,
    private val cursor: Ref.DoubleRef,
    private val audioTotalSec: Ref.DoubleRef,
    private val mtModelReady: Ref.BooleanRef,
) : WhisperEngine.AsrCallbacks {

    override fun onSegment(startSec: Double, endSec: Double, text: String) {
        // Seconds become whole milliseconds by truncation, so 1.2345 s becomes 1234 ms.
        val s = (startSec * 1000.0).toLong()
        val e = (endSec * 1000.0).toLong()
        // 跳过与已写入字幕回退超过 50ms 或时长非正的片段
        if (s < srt.lastEndMs() - 50L || e <= s) return
        val before = srt.cueCount()
        srt.append(s, e, text)
        // Only cues the writer actually accepted are added to cueList, and runs of line breaks are
        // collapsed first, so "a\r\n\r\nb" becomes "a\nb".
        if (srt.cueCount() > before) {
            val clean = text.replace(Regex("[\\r\\n]+\\s*[\\r\\n]+"), "\n").trim()
            if (clean.isNotEmpty()) synchronized(cueLock) { cueList.add(SrtCue(s, e, clean)) }
        }
    }

    /**
     * Example: a slice starting at 1200 s, at 50 percent, in 3600 s of audio gives 1500 / 3600 *
     * 100, which is 41.
     */
    override fun onProgress(percent: Int) {
        // 把当前 600 秒切片内的进度折算为整段音频的百分比
        val raw = (
            (
                manager.currentSliceStartSec +
                    percent / 100.0 * 600.0
                ) / manager.currentAudioTotalSec * 100
            ).toInt().coerceIn(0, 100)
        runTaskEmit(
            manager, contentKey, req, langRef, AiSubtitleTaskManager.Stage.RECOGNIZING,
            raw,
        )
    }

    override fun shouldCancel(): Boolean = manager.cancelFlag.get()

    override fun onLangDetected(lang: String?) {
        // Only the first non-null language is stored, and a later detection never replaces it; the
        // worker start is tried on every callback while the stored language is en.
        langRef.compareAndSet(null, lang)
        if (langRef.get() == "en") {
            runTaskMaybeStartMtWorker(
                req, mtStarted, langRef, inTranslationFlow, mtJob, manager,
                mtWorkerFailed, contentKey, mainDone, asrDone, cueLock, translatedCount,
                cueList, cursor, audioTotalSec, mtModelReady,
            )
        }
    }
}
