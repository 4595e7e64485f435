/*
 * Runs one subtitle-generation job at a time on a background IO coroutine and reports it both as a
 * state flow and as a saved task.json record. start launches runTask, which in order makes sure
 * the recognition model bundle is present, reuses or extracts the audio wav, recognizes it in
 * SLICE_SEC slices into original.srt, waits for any translation worker, then publishes DONE and
 * uploads. The translation worker launched by runTaskMaybeStartMtWorker runs in taskScope. It
 * shares the cue list (under cueLock), the cursor and the done flags with the recognition loop.
 * pause and cancel both set cancelFlag and cancel the job, and pauseRequested decides whether the
 * stop is recorded as PAUSED or CANCELLED. Stage changes go through publish (directly or via
 * runTaskEmit); start writes its initial state straight to the flow.
 */
package com.quatano.android.common.utils.aisubtitle

import android.content.Context
import com.quatano.android.common.utils.FormatUtil
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.common.utils.subtitle.SrtCue
import com.quatano.android.common.utils.subtitle.SrtCues
import com.quatano.android.service.AiSubtitleService
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 应用级 AI 字幕任务：同一时刻只跑一个任务（模型下载 → 抽音频 → 600 秒一片识别，边识别边写
 * original.srt → 英文源在识别同时翻译写 chinese.srt → 完成后上传云端）。
 *
 * 状态经 [state] 发布，同时写入该内容的 task.json（[snapshotFor] 读回）。暂停 / 取消保留已写的
 * 字幕与音频，同一 contentKey 再次 [start] 时接着往后识别。
 */
class AiSubtitleTaskManager(
    private val context: Context,
    modelManager: ModelManager,
    internal val cacheStore: SubtitleCacheStore,
    private val cloudService: SubtitleCloudService,
) {
    /**
     * Public so the top-level worker function can check, fetch and mark the translation model in
     * use.
     */
    val models: ModelManager = modelManager

    /**
     * Names are saved lowercased into task.json and matched ignoring case by snapshotFor; PAUSED,
     * CANCELLED, DONE and FAILED are only written by runTask's ending paths.
     */
    enum class Stage { IDLE, DOWNLOADING_MODEL, EXTRACTING, RECOGNIZING, TRANSLATING, PAUSED, CANCELLED, DONE, FAILED }

    /**
     * publish compares whole instances of this data class to skip duplicate updates; snapshotFor
     * restores every field except downloadingMt and downloadDetail.
     */
    data class AiSubtitleTaskState(
        val contentKey: String = "",
        val stage: Stage = Stage.IDLE,
        val progress: Int = 0,
        /** One of the [AiSubtitleUi.errorText] codes; null unless FAILED. */
        val error: String? = null,
        val detectedLang: String? = null,
        val needsTranslation: Boolean = false,
        val downloadingMt: Boolean = false,
        val downloadDetail: String? = null,
    )

    /**
     * durationSec is the fallback total for extraction progress when the extractor reports none;
     * skipTranslation keeps the translation worker from starting.
     */
    data class StartRequest(
        val contentKey: String,
        val title: String,
        val url: String,
        val headers: Map<String, String>?,
        val audioTrackIndex: Int,
        val skipTranslation: Boolean,
        val asrTier: String,
        val asrGpu: Boolean,
        val mtGpu: Boolean,
        val durationSec: Double,
        val tmdbId: String,
        val imdbId: String,
        val year: String,
    )

    /**
     * INVALID_KEY is returned for a blank contentKey, ALREADY_RUNNING while the previous job has
     * not completed.
     */
    enum class StartStatus { STARTED, ALREADY_RUNNING, INVALID_KEY }

    private val _state = MutableStateFlow(AiSubtitleTaskState())
    val state: StateFlow<AiSubtitleTaskState> = _state

    /** Polled by the native extract / recognition / translation loops. */
    val cancelFlag = AtomicBoolean(false)
    /**
     * Read only in runTask's cancellation handler, to record PAUSED instead of CANCELLED.
     */
    private val pauseRequested = AtomicBoolean(false)

    /** Start of the 600 s slice being recognized and the length of the whole audio, in seconds. */
    @Volatile var currentSliceStartSec = 0.0
    @Volatile var currentAudioTotalSec = 0.0

    /**
     * With a SupervisorJob, a task that fails does not cancel this scope, so later start calls can
     * still launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written under the start lock but read without it by isTaskRunning and stop, hence volatile.
     */
    @Volatile private var job: Job? = null

    /** The running task's scope; the translation worker runs in it beside the recognition. */
    internal lateinit var taskScope: CoroutineScope

    /**
     * Its code becomes the error field of the FAILED state.
     */
    private class TaskFailed(val code: String) : Exception(code)

    /**
     * A job that was never started (null) counts as not running, because null == false is false.
     */
    fun isTaskRunning(): Boolean = job?.isCompleted == false

    @Synchronized
    fun start(req: StartRequest): StartStatus {
        if (req.contentKey.isBlank()) return StartStatus.INVALID_KEY
        if (isTaskRunning()) return StartStatus.ALREADY_RUNNING
        // Flags from a previous stop are cleared before launch, or the new run would see
        // cancelFlag and stop at its first check.
        cancelFlag.set(false)
        pauseRequested.set(false)
        currentSliceStartSec = 0.0
        currentAudioTotalSec = 0.0
        // Written straight to the flow without touching task.json, so observers see activity
        // before runTask publishes.
        _state.value = AiSubtitleTaskState(req.contentKey, Stage.DOWNLOADING_MODEL)
        AiSubtitleService.taskActive = true
        // The job is assigned inside the synchronized method, so two racing start calls cannot
        // both launch.
        job = scope.launch { runTask(req) }
        return StartStatus.STARTED
    }

    fun cancel() = stop(paused = false)

    fun pause() = stop(paused = true)

    private fun stop(paused: Boolean) {
        // Nothing happens when no task is running.
        val j = job?.takeIf { !it.isCompleted } ?: return
        // The flags are set before the cancel, so by the time the cancellation reaches runTask's
        // handler the pause choice is already visible, and native loops that poll cancelFlag stop
        // too.
        pauseRequested.set(paused)
        cancelFlag.set(true)
        j.cancel()
    }

    /** The saved state of [contentKey] (its task.json); IDLE when there is none. */
    fun snapshotFor(contentKey: String): AiSubtitleTaskState {
        // No saved task.json yields an IDLE state for the key.
        val j = cacheStore.readTaskJson(contentKey) ?: return AiSubtitleTaskState(contentKey)
        // Stages that match no entry fall back to IDLE; optString gives "" for a missing key,
        // which ifBlank turns into null.
        return AiSubtitleTaskState(
            contentKey = contentKey,
            stage = Stage.entries.firstOrNull { it.name.equals(j.optString(SubtitleCacheStore.K_STAGE), true) } ?: Stage.IDLE,
            progress = j.optInt(K_PROGRESS),
            error = j.optString(K_ERROR).ifBlank { null },
            detectedLang = j.optString(SubtitleCacheStore.K_DETECTED_LANG).ifBlank { null },
            needsTranslation = j.optBoolean(SubtitleCacheStore.K_NEEDS_TRANSLATION),
        )
    }

    /** "12.0 MB / 74.1 MB · 2.0 MB/s · 还剩 20秒"; parts that are unknown are left out. */
    fun modelDownloadDetail(e: ModelManager.ModelEntry): String = listOf(
        "${FormatUtil.formatSize(e.downloadedBytes)} / ${FormatUtil.formatSize(e.totalBytes)}",
        FormatUtil.formatSpeed(e.speedBytesPerSec),
        FormatUtil.formatEta(e.etaSec, I18n.t("秒"), I18n.t("分"), I18n.t("小时")).let { if (it.isEmpty()) it else I18n.t("还剩") + " " + it },
    ).filter { it.isNotEmpty() }.joinToString(" · ")

    /** Publishes the task state and saves it to task.json. */
    internal fun publish(
        req: StartRequest, lang: String?, stage: Stage, progress: Int,
        error: String? = null, downloadingMt: Boolean = false, detail: String? = null,
    ) {
        // needsTranslation holds for any known language other than "zh": "en" gives true, null
        // gives false.
        val s = AiSubtitleTaskState(req.contentKey, stage, progress, error, lang, lang != null && lang != "zh", downloadingMt, detail)
        // Locked so the recognition loop and the translation worker, publishing concurrently, do
        // not interleave the compare, the flow update and the file write.
        synchronized(_state) {
            // An unchanged state skips the file write, e.g. several slices that round to the same
            // percent.
            if (_state.value == s) return
            _state.value = s
            // Starting from the saved object keeps keys this method does not set.
            val j = cacheStore.readTaskJson(req.contentKey) ?: JSONObject()
            j.put(SubtitleCacheStore.K_CONTENT_KEY, req.contentKey)
                .put(SubtitleCacheStore.K_TITLE, req.title)
                .put(SubtitleCacheStore.K_STAGE, stage.name.lowercase())
                .put(K_PROGRESS, progress)
                .put(K_ERROR, error)
                .put(SubtitleCacheStore.K_DETECTED_LANG, lang)
                .put(SubtitleCacheStore.K_NEEDS_TRANSLATION, s.needsTranslation)
                .put(SubtitleCacheStore.K_ASR_TIER, req.asrTier)
                .put(SubtitleCacheStore.K_ASR_MODEL, ModelRegistry.shortAsrName(req.asrTier))
                .put(SubtitleCacheStore.K_SOURCE, SubtitleCacheStore.SOURCE_LOCAL)
                .put(SubtitleCacheStore.K_UPDATED_AT, System.currentTimeMillis())
            // The translation model key is only added once chinese.srt exists and is non-empty.
            val cn = cacheStore.chineseSrt(req.contentKey)
            if (cn.isFile && cn.length() > 0) j.put(SubtitleCacheStore.K_MT_MODEL, ModelRegistry.MT_MODEL_0_6B)
            // A failed write is ignored; the flow has already been updated.
            runCatching { cacheStore.writeTaskJson(req.contentKey, j) }
        }
    }

    /** Runs [block] while [progress] reports a model download; the reports end before it returns. */
    internal suspend fun <T> watching(progress: suspend () -> Unit, block: suspend () -> T): T = coroutineScope {
        // The reporter runs as a child of this scope so it can be cancelled and awaited here.
        val w = launch { progress() }
        // Joining in finally stops the reporter even when block throws, so a late download report
        // cannot overwrite the stage published next.
        try { block() } finally { w.cancelAndJoin() }
    }

    private suspend fun runTask(req: StartRequest) {
        val key = req.contentKey
        // Seeded from the saved record so a resumed task already knows the language an earlier run
        // detected.
        val langRef = AtomicReference<String>(snapshotFor(key).detectedLang)
        val mtStarted = AtomicBoolean(false)
        // These Ref and atomic holders are passed to the callbacks and the worker, which write
        // values this method reads later.
        val inTranslationFlow = Ref.BooleanRef()
        val mtJob = Ref.ObjectRef<Job?>()
        val mtWorkerFailed = AtomicReference<String?>(null)
        val mainDone = AtomicBoolean(false)
        val asrDone = AtomicBoolean(false)
        val cueLock = Any()
        val translatedCount = Ref.IntRef()
        val cueList = ArrayList<SrtCue>()
        val cursor = Ref.DoubleRef()
        val audioTotalSec = Ref.DoubleRef()
        val mtModelReady = Ref.BooleanRef()
        try {
            // coroutineScope only returns once every child has finished, including a translation
            // worker launched into taskScope.
            coroutineScope {
                // Set before any callback can start the translation worker, which launches into
                // it.
                taskScope = this
                // 1. recognition model (+ VAD)
                val (asrModel, vadModel) = if (models.isReady(req.asrTier)) models.ensureAsrBundle(req.asrTier) else {
                    runTaskEmit(this@AiSubtitleTaskManager, key, req, langRef, Stage.DOWNLOADING_MODEL, 0)
                    watching({
                        downloadBundleProgress(req.asrTier) { p, d -> publish(req, langRef.get(), Stage.DOWNLOADING_MODEL, p, detail = d) }
                    }) { models.ensureAsrBundle(req.asrTier) }
                }
                // Paired with removeInUse in the finally block.
                models.addInUse(req.asrTier)

                // 2. audio, kept in audio.wav so that a resumed task skips this step
                val wav = cacheStore.audioWav(key)
                // A saved wav with a positive duration skips extraction; a missing or unreadable
                // one yields 0 and is extracted again.
                var total = if (wav.isFile) AudioExtractor.wavDurationSec(wav) else 0.0
                if (total <= 0.0) {
                    runTaskEmit(this@AiSubtitleTaskManager, key, req, langRef, Stage.EXTRACTING, 0)
                    // Progress is capped at 99: 300 s of 1200 s gives 25; with no reported total
                    // req.durationSec is used, and with neither nothing is published.
                    val r = AudioExtractor.extract(context, req.url, req.headers, wav, req.audioTrackIndex, { cancelFlag.get() }) { sec, tot ->
                        val t = if (tot > 0) tot else req.durationSec
                        if (t > 0) runTaskEmit(this@AiSubtitleTaskManager, key, req, langRef, Stage.EXTRACTING, (sec / t * 100).toInt().coerceIn(0, 99))
                    }
                    // Checked before r.ok, so a stop during extraction is recorded as a pause or
                    // cancel rather than a failure.
                    if (cancelFlag.get()) throw CancellationException()
                    if (!r.ok) throw TaskFailed(r.error ?: "no_audio_decoded")
                    total = r.audioTotalSec
                    cacheStore.pruneAudioWavs(key)
                }

                // 3. recognition, appended to original.srt from where an earlier run stopped
                currentAudioTotalSec = total
                // The holder gives the worker the same total that the loop uses.
                audioTotalSec.element = total
                val engine = Ref.ObjectRef<WhisperEngine>().apply { element = WhisperEngine() }
                // An engine that fails to open fails the task as model_error.
                if (!engine.element.open(asrModel.absolutePath, req.asrGpu)) throw TaskFailed("model_error")
                val original = cacheStore.originalSrt(key)
                // Earlier cues are loaded first so the worker's cue indexes line up with every
                // line already in original.srt.
                if (original.isFile) cueList += SrtCues.parse(original.readText())
                try {
                    SrtStreamWriter(original).use { srt ->
                        cursor.element = srt.lastEndMs() / 1000.0
                        val callbacks = RunTaskCallbacks(
                            srt, cueLock, cueList, this@AiSubtitleTaskManager, key, req, langRef, mtStarted,
                            inTranslationFlow, mtJob, mtWorkerFailed, mainDone, asrDone, translatedCount, cursor,
                            audioTotalSec, mtModelReady,
                        )
                        // A resumed English task restarts its translation now: no detection comes again.
                        if (langRef.get() == "en") callbacks.onLangDetected("en")
                        // Percent of audio already recognized: 1234.5 s of 5400 s gives 22.
                        runTaskEmit(this@AiSubtitleTaskManager, key, req, langRef, Stage.RECOGNIZING, (cursor.element * 100 / total).toInt())
                        // A 1500 s audio from 0 runs slices at 0 (600 s), 600 (600 s) and 1200
                        // (300 s).
                        while (cursor.element < total) {
                            currentSliceStartSec = cursor.element
                            val len = minOf(SLICE_SEC, total - cursor.element)
                            val rc = WhisperTranscribe(engine, wav, cursor.element, len, langRef.get(), vadModel, callbacks)
                            // Checked before the return code, so a loop ended by a stop is not
                            // reported as an engine error.
                            if (cancelFlag.get()) throw CancellationException()
                            when (rc) {
                                WhisperEngine.ERR_OK -> {}
                                WhisperEngine.ERR_WAV -> throw TaskFailed("wav_error")
                                WhisperEngine.ERR_MODEL -> throw TaskFailed("model_error")
                                else -> throw TaskFailed("engine_error")
                            }
                            // The cursor advances by the whole slice, wherever its last cue ended.
                            cursor.element += len
                        }
                        // Counts every cue in the file, earlier runs included; with none the task
                        // fails as no_speech.
                        if (srt.cueCount() == 0) throw TaskFailed("no_speech")
                    }
                } finally {
                    // The engine is closed on every exit, including failures and cancellation.
                    engine.element.close()
                }
                // This tells the worker to stop waiting for full batches and to start publishing
                // its own progress.
                asrDone.set(true)

                // 4. the translation worker finishes what recognition left it
                if (inTranslationFlow.element) {
                    if (mtModelReady.element) {
                        // For example, 45 of 120 cues translated gives 37; coerceAtLeast keeps an
                        // empty list from dividing by zero.
                        val n = synchronized(cueLock) { cueList.size }.coerceAtLeast(1)
                        runTaskEmit(this@AiSubtitleTaskManager, key, req, langRef, Stage.TRANSLATING, translatedCount.element * 100 / n)
                    } else {
                        // The model is still downloading, so its download is shown; from now on
                        // the worker publishes that progress itself because asrDone is set.
                        val mt = models.stateOf(ModelRegistry.ID_MT_0_6B)
                        val detail = if (mt.totalBytes > 0) modelDownloadDetail(mt) else null
                        publish(req, langRef.get(), Stage.DOWNLOADING_MODEL, mt.percent, downloadingMt = true, detail = detail)
                    }
                    mtJob.element?.join()
                    // A stop wins over a worker failure, so a stopped task is not recorded as
                    // FAILED.
                    if (cancelFlag.get()) throw CancellationException()
                    mtWorkerFailed.get()?.let { throw TaskFailed(it) }
                }
            }
            // Reached only after recognition and any translation have finished.
            publish(req, langRef.get(), Stage.DONE, 100)
            // A stop during the upload lands in the cancellation handler, which leaves DONE in
            // place.
            cloudService.uploadCompletedTask(key, req.title, req.tmdbId, req.imdbId, req.year, req.asrTier, req.durationSec)
        } catch (e: CancellationException) {
            // A stop during the upload leaves the finished task as it is.
            if (_state.value.stage != Stage.DONE) {
                // The progress shown at the moment of the stop is kept.
                publish(req, langRef.get(), if (pauseRequested.get()) Stage.PAUSED else Stage.CANCELLED, _state.value.progress)
            }
        } catch (e: TaskFailed) {
            publish(req, langRef.get(), Stage.FAILED, _state.value.progress, e.code)
        } catch (e: ModelManager.ModelException) {
            // Model download failures carry their own error code.
            publish(req, langRef.get(), Stage.FAILED, _state.value.progress, e.code)
        } catch (e: Exception) {
            // Any other failure is recorded without an error code.
            publish(req, langRef.get(), Stage.FAILED, _state.value.progress)
        } finally {
            // Lets the worker stop waiting for more cues if it is still running.
            mainDone.set(true)
            models.removeInUse(req.asrTier)
            // Reached on every outcome.
            AiSubtitleService.stop(context)
        }
    }

    companion object {
        /**
         * Length in seconds of each recognition call.
         */
        const val SLICE_SEC = 600.0
        /** Cues sent to the translation model at once. */
        const val MT_BATCH = 20
        /**
         * The task.json keys that only this class reads and writes.
         */
        private const val K_PROGRESS = "progress"
        private const val K_ERROR = "error"

        /** One translated line as shown: no thinking block, no "12. " numbering, no padding. */
        fun cleanMtLine(text: String): String = text
            .replace(Regex("<think>[\\s\\S]*?</think>"), "")
            .trim()
            .replace(Regex("^\\d+\\s*[.、．:：)]\\s*"), "")
            .trim()
    }
}

/** Publishes one stage / progress step of the task for [contentKey]. */
internal fun runTaskEmit(
    manager: AiSubtitleTaskManager,
    contentKey: String,
    req: AiSubtitleTaskManager.StartRequest,
    langRef: AtomicReference<String>,
    stage: AiSubtitleTaskManager.Stage,
    progress: Int,
) {
    // Passes the current language, so every emit recomputes needsTranslation.
    manager.publish(req, langRef.get(), stage, progress)
}

/**
 * Starts the translation worker once, on the first English detection, unless translation is
 * skipped. It fetches the MT model, then translates the recognized cues in batches of
 * [AiSubtitleTaskManager.MT_BATCH] into chinese.srt while recognition goes on, and ends when
 * recognition is done and every cue is translated. Failures go to [mtWorkerFailed].
 */
internal fun runTaskMaybeStartMtWorker(
    req: AiSubtitleTaskManager.StartRequest,
    mtStarted: AtomicBoolean,
    langRef: AtomicReference<String>,
    inTranslationFlow: Ref.BooleanRef,
    mtJob: Ref.ObjectRef<Job?>,
    manager: AiSubtitleTaskManager,
    mtWorkerFailed: AtomicReference<String?>,
    contentKey: String,
    mainDone: AtomicBoolean,
    asrDone: AtomicBoolean,
    cueLock: Any,
    translatedCount: Ref.IntRef,
    cueList: ArrayList<SrtCue>,
    cursor: Ref.DoubleRef,
    audioTotalSec: Ref.DoubleRef,
    mtModelReady: Ref.BooleanRef,
) {
    // compareAndSet makes the worker start at most once per task, however often this is called; a
    // fresh flag is created by each runTask.
    if (req.skipTranslation || langRef.get() != "en" || !mtStarted.compareAndSet(false, true)) return
    // Tells runTask to wait for the worker after recognition.
    inTranslationFlow.element = true
    val models = manager.models
    val mtId = ModelRegistry.mtForAndroid().id
    // Launched in the task's scope, so runTask's coroutineScope waits for it and cancelling the
    // job cancels it.
    mtJob.element = manager.taskScope.launch {
        models.addInUse(mtId)
        val engine = LlamaEngine()
        try {
            // Download progress is only published once recognition is done, so until then the
            // state keeps showing recognition.
            val file = if (models.isReady(mtId)) models.ensureDownloaded(mtId) else manager.watching({
                manager.downloadMtModelProgress { p, d ->
                    if (asrDone.get()) manager.publish(req, langRef.get(), AiSubtitleTaskManager.Stage.DOWNLOADING_MODEL, p, downloadingMt = true, detail = d)
                }
            }) { models.ensureDownloaded(mtId) }
            // Set before the engine opens; runTask uses it to show TRANSLATING instead of the
            // download.
            mtModelReady.element = true
            // Returning here still runs the finally block that closes the engine and releases the
            // model.
            if (!engine.open(file.absolutePath, req.mtGpu)) { mtWorkerFailed.set("model_error"); return@launch }
            // chinese.srt holds one line per cue, so an earlier run's lines are the cues already done.
            SrtStreamWriter(manager.cacheStore.chineseSrt(contentKey)).use { out ->
                translatedCount.element = out.cueCount()
                while (!manager.cancelFlag.get()) {
                    val from = translatedCount.element
                    // The batch is copied under the lock so cues appended meanwhile cannot change
                    // it: from 40 with 55 cues gives cues 40 to 54; a from past the end gives an
                    // empty batch.
                    val batch = synchronized(cueLock) {
                        ArrayList(cueList.subList(minOf(from, cueList.size), minOf(cueList.size, from + AiSubtitleTaskManager.MT_BATCH)))
                    }
                    // While recognition still has audio ahead, wait for a full batch.
                    val asrAhead = !asrDone.get() && !mainDone.get() && cursor.element < audioTotalSec.element
                    // Nothing left and no more coming: the worker is done.
                    if (batch.isEmpty() && !asrAhead) break
                    // While recognition is still ahead, a partial batch is polled every 200 ms;
                    // once it is done, the last partial batch is translated as it is.
                    if (batch.size < AiSubtitleTaskManager.MT_BATCH && asrAhead) { delay(200); continue }
                    // Translation progress is only published after recognition ends, e.g. 40 of
                    // 120 gives 33.
                    if (asrDone.get()) {
                        val n = synchronized(cueLock) { cueList.size }.coerceAtLeast(1)
                        runTaskEmit(manager, contentKey, req, langRef, AiSubtitleTaskManager.Stage.TRANSLATING, from * 100 / n)
                    }
                    // One slot per cue in the batch, filled through the callbacks.
                    val results = arrayOfNulls<String>(batch.size)
                    val rc = MtTranslateBatch(
                        engine, batch,
                        MtWorkerCallbacks(results, asrDone, cueLock, from, batch, cueList, manager, contentKey, req, langRef),
                    )
                    // A cancelled batch ends the loop without marking a failure.
                    if (rc == LlamaEngine.ERR_CANCEL) break
                    if (rc != LlamaEngine.ERR_OK) { mtWorkerFailed.set("engine_error"); break }
                    // A line the model left out keeps its original text, so the lines stay paired by index.
                    batch.forEachIndexed { i, c -> out.append(c.startMs, c.endMs, results[i] ?: c.text) }
                    // Advanced only after the lines are written, so a stop mid-batch leaves the
                    // count matching chinese.srt.
                    translatedCount.element = from + batch.size
                }
            }
        } catch (e: ModelManager.ModelException) {
            // Other exceptions are not caught here and propagate out of the worker.
            mtWorkerFailed.set(e.code)
        } finally {
            engine.close()
            models.removeInUse(mtId)
        }
    }
}
