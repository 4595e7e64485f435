/*
 * Drives AiSubtitleTaskManager end to end on a generated 4.5 s WAV of three tone bursts. Each test
 * first places model files on disk or serves them over HTTP. It then starts a task with request()
 * and waits on the state flow or the running flag. Finally it checks the SRT tracks in
 * SubtitleCacheStore, the JSON uploads read back from cloudDir and what AiSubtitleUi offers. All
 * fields share one wiring: one OkHttpClient with the HostOverrides interceptor feeds both
 * ModelManager and SubtitleCloudService, and prefs point the cloud service at the local
 * SubtitleCloud server. tearDown cancels the task first, then closes ModelFiles and stops the
 * cloud server.
 */
package com.quatano.android.common.utils.aisubtitle

import android.net.Uri
import com.quatano.android.awaitAppStart
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager.Stage
import com.quatano.android.common.utils.aisubtitle.AiSubtitleTaskManager.StartStatus
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.common.utils.subtitle.SrtCues
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.service.AiSubtitleService
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.backend.SubtitleCloud

/**
 * AI subtitle tasks through the manager as AppContainer builds it, on the stand-in native library (stubs/native),
 * the stand-in subtitle cloud and [ModelFiles]. The "video" is a WAV of three tone bursts.
 */
@RunWith(RobolectricTestRunner::class)
class AiSubtitleTaskManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * uploads() reads back the .json files it finds in this directory.
     */
    private val cloudDir = Files.createTempDirectory("cloud").toFile()
    private val cloud = SubtitleCloud(cloudDir).serve()
    /**
     * Constructing ModelFiles sets HostOverrides.map at once, so it is in place before any
     * download the manager starts.
     */
    private val files = ModelFiles()
    /**
     * The HostOverrides interceptor lets asset URLs for the overridden host reach the ModelFiles
     * server on 127.0.0.1.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HostOverrides.interceptor).build()
    private val prefs = AppPreferences(app)
    private val cache = SubtitleCacheStore(app)
    private val models = ModelManager(app, http)
    private val manager = AiSubtitleTaskManager(
        context = app,
        modelManager = models,
        cacheStore = cache,
        cloudService = SubtitleCloudService(http = http, cache = cache, prefs = prefs),
    )
    /**
     * A duration of 4500 ms matches the 4.5 s clip, and request() turns it into 4.5 seconds.
     * tmdbId "603" is the value the upload's identity is checked against.
     */
    private val video = VideoEntity(title = "Clip", filePath = clip().absolutePath, duration = 4500, tmdbId = "603")
    /**
     * The key of the default video. Tests that use another video compute that video's own key.
     */
    private val key = AiSubtitleUi.contentKeyOf(video)

    init {
        // Registers 1 shl 20 = 1,048,576 total, free and available blocks for filesDir, so any
        // free-space check on that path sees room under Robolectric.
        ShadowStatFs.registerStats(app.filesDir.absolutePath, 1 shl 20, 1 shl 20, 1 shl 20)
        // The prefs setters suspend, hence runBlocking. The port is only known once serve() has
        // bound the server.
        runBlocking {
            prefs.setServerBaseUrl("http://127.0.0.1:${cloud.address.port}")
            prefs.setAccessToken("token")
        }
    }

    @After
    fun tearDown() {
        // Cancels before the model host and cloud go away. A task that is already finished makes
        // this call a no-op for the test.
        manager.cancel()
        files.close()
        cloud.stop(0)
    }

    /** 8 kHz PCM: 440 Hz at 0.5–1.5 s, 880 Hz at 2–3 s, 220 Hz at 3.5–4 s, silence elsewhere, 4.5 s in all. */
    private fun clip(): File {
        // 8000 samples per second, 16-bit mono.
        val rate = 8000
        // rate * 9 / 2 = 36,000 samples, which is 4.5 s.
        val pcm = ShortArray(rate * 9 / 2)
        for ((from, to, hz) in listOf(Triple(0.5, 1.5, 440), Triple(2.0, 3.0, 880), Triple(3.5, 4.0, 220))) {
            // Burst bounds become sample indices, e.g. 0.5–1.5 s gives indices 4000 until 12000.
            // Amplitude 8000 stays well inside the Short range.
            for (i in (from * rate).toInt() until (to * rate).toInt()) pcm[i] = (8000 * sin(2 * PI * hz * i / rate)).toInt().toShort()
        }
        // A 44-byte header plus 2 bytes per sample gives 44 + 72,000 = 72,044 bytes. WAV fields
        // are little-endian.
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size is 36 + data bytes. The fmt chunk is 16 bytes long, with format 1 (PCM), 1
        // channel, the rate, a byte rate of rate*2 = 16,000, a block align of 2 and 16 bits per
        // sample.
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        // Every call overwrites the same cacheDir/clip.wav, so repeated calls yield identical
        // content.
        return File(RuntimeEnvironment.getApplication().cacheDir, "clip.wav").apply { writeBytes(b.array()) }
    }

    /** Model files of the registry's sizes (the fast path checks the size only). */
    private fun place(vararg assets: ModelAsset) = assets.forEach {
        // setLength gives a file of exactly the registry size with no real model content. mkdirs
        // covers a models directory that does not exist yet.
        RandomAccessFile(File(models.modelsDir.apply { mkdirs() }, it.fileName), "rw").use { f -> f.setLength(it.sizeBytes) }
    }

    /**
     * The key is recomputed from v, so a copied video with another path or title gets its own key.
     * The duration is converted from milliseconds to seconds.
     */
    private fun request(v: VideoEntity = video, skipTranslation: Boolean = true) = AiSubtitleTaskManager.StartRequest(
        AiSubtitleUi.contentKeyOf(v), v.title, v.filePath, emptyMap(), -1, skipTranslation, "asr-tiny", true, true,
        v.duration / 1000.0, v.tmdbId, v.doubanId, v.year,
    )

    /**
     * first(test) suspends until a state matches. withTimeout turns a hang into a failure after 20
     * s.
     */
    private fun awaitState(test: (AiSubtitleTaskManager.AiSubtitleTaskState) -> Boolean) =
        runBlocking { withTimeout(20_000) { manager.state.first(test) } }

    /**
     * Returns once any bytes of id have arrived, so a pause or cancel that follows lands
     * mid-download.
     */
    private fun awaitBytes(id: String) = runBlocking { withTimeout(20_000) { models.states.first { (it[id]?.downloadedBytes ?: 0) > 0 } } }

    /**
     * Polls isTaskRunning every 20 ms for up to 20 s. It then asserts the task has stopped, so a
     * timeout fails here instead of returning a half-done state.
     */
    private fun awaitEnd(): AiSubtitleTaskManager.AiSubtitleTaskState {
        val until = System.currentTimeMillis() + 20_000
        while (manager.isTaskRunning() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertFalse(manager.isTaskRunning())
        return manager.state.value
    }

    /**
     * One cue per tone burst, with times matching clip()'s bounds. trimMargin strips the leading
     * bars, and the trailing blank line stays.
     */
    private val expectedSrt = """
        |1
        |00:00:00,500 --> 00:00:01,500
        |tone 440 Hz
        |
        |2
        |00:00:02,000 --> 00:00:03,000
        |tone 880 Hz
        |
        |3
        |00:00:03,500 --> 00:00:04,000
        |tone 220 Hz
        |
        |""".trimMargin()

    /**
     * Sorting by file name gives a stable order. The !! fails the test if cloudDir cannot be
     * listed.
     */
    private fun uploads() = cloudDir.listFiles { f -> f.name.endsWith(".json") }!!.sortedBy { it.name }.map { JSONObject(it.readText()) }

    @Test
    fun generatesSubtitlesAndUploadsThem() {
        // Only the recognition models are placed. The default request skips translation, so no
        // translation model is needed.
        place(ModelRegistry.ASR_TINY, ModelRegistry.ASR_VAD)
        assertEquals(StartStatus.STARTED, manager.start(request()))
        // The service start and stop are checked later through Robolectric's recorded intents.
        AiSubtitleService.start(app)
        val end = awaitEnd()
        assertEquals(Stage.DONE, end.stage)
        assertEquals("en", end.detectedLang)
        assertEquals(expectedSrt, cache.originalSrt(key).readText())
        // Translation was skipped, so no Chinese track is written.
        assertFalse(cache.chineseSrt(key).exists())
        assertEquals(Stage.DONE, manager.snapshotFor(key).stage)
        val upload = uploads().single()
        assertEquals(listOf("original", "en", "tiny", "603"), listOf(upload["kind"], upload["asrLang"], upload["asrModel"], upload.getJSONObject("identity")["tmdbId"]))
        assertEquals(AiSubtitleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(AiSubtitleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A video with only a title produces a key the manager refuses with INVALID_KEY.
        assertEquals(StartStatus.INVALID_KEY, manager.start(request(VideoEntity(title = "nothing"))))
    }

    /** A local row's file:// URL (LocalFileScanner's form, a space escaped as %20) opens as its file. */
    @Test
    fun runsOnAnEscapedFileUrl() {
        place(ModelRegistry.ASR_TINY, ModelRegistry.ASR_VAD)
        // A copy of the clip under a name with a space. Uri.fromFile escapes that space as %20.
        val named = File(app.cacheDir, "Harbor Talk.wav").apply { writeBytes(clip().readBytes()) }
        val v = video.copy(title = "Harbor Talk", filePath = Uri.fromFile(named).toString())
        assertEquals(StartStatus.STARTED, manager.start(request(v)))
        assertEquals(Stage.DONE, awaitEnd().stage)
        assertEquals(expectedSrt, cache.originalSrt(AiSubtitleUi.contentKeyOf(v)).readText())
    }

    @Test
    fun translatedRunWritesTheChineseTrack() {
        // The translation model is placed as well, so skipTranslation = false needs no download.
        place(ModelRegistry.ASR_TINY, ModelRegistry.ASR_VAD, ModelRegistry.MT_0_6B)
        manager.start(request(skipTranslation = false))
        assertEquals(Stage.DONE, awaitEnd().stage)
        val chinese = cache.chineseSrt(key).readText()
        // The translated track is expected to hold the full-width form of each English line, with
        // the same cue times.
        assertEquals(expectedSrt.replace("tone 440 Hz", "ｔｏｎｅ　４４０　Ｈｚ").replace("tone 880 Hz", "ｔｏｎｅ　８８０　Ｈｚ")
            .replace("tone 220 Hz", "ｔｏｎｅ　２２０　Ｈｚ"), chinese)
        // The original is uploaded first and the translation second, going by file name order.
        assertEquals(listOf("original", "translation"), uploads().map { it["kind"] })
        // The result offered for selection as subtitle tracks
        val ui = AiSubtitleUi.buildUi(manager, cache, video, null)
        // The three track labels must come in this order, each passed through I18n.
        assertEquals(listOf("中文", "双语", "英文").map(I18n::t), ui.tracks.map { it.label })
        // tracks[1] is the bilingual track: its first cue holds the translated line above the
        // original.
        assertEquals("ｔｏｎｅ　４４０　Ｈｚ\ntone 440 Hz", SrtCues.parse(ui.tracks[1].file.readText())[0].text)
        assertEquals(I18n.t("AI字幕") + " ·极速/轻量", ui.groupHeader)
        // After a finished run the group is visible and not running, and neither generate nor
        // regenerate is offered.
        assertEquals(listOf(true, false, false, false), listOf(ui.visible, ui.running, ui.canGenerate, ui.canRegenerate))
    }

    @Test
    fun cancelStopsTheTaskWhileTheTranslationModelDownloads() {
        place(ModelRegistry.ASR_TINY, ModelRegistry.ASR_VAD)
        // The translation model is served over HTTP rather than placed. The latch makes the server
        // hold each response after its first half.
        files.serve(ModelRegistry.ID_MT_0_6B)
        files.stall = CountDownLatch(1)
        manager.start(request(skipTranslation = false))
        // Waits for the download stage of the translation model, with progress detail already
        // published.
        awaitState { it.stage == Stage.DOWNLOADING_MODEL && it.downloadingMt && it.downloadDetail != null }
        awaitBytes(ModelRegistry.ID_MT_0_6B)
        assertTrue(AiSubtitleUi.buildUi(manager, cache, video, null).stageText.startsWith(I18n.t("下载翻译模型中…（约 1GB）")))
        // Cancel comes before release, so the stalled response only resumes after cancellation is
        // requested.
        manager.cancel()
        files.release()
        assertEquals(Stage.CANCELLED, awaitEnd().stage)
        // The original track written before the model download survives the cancel.
        assertEquals(expectedSrt, cache.originalSrt(key).readText())
        assertFalse(cache.chineseSrt(key).exists())
        // The partly fetched model is left PAUSED rather than removed.
        assertEquals(ModelManager.ModelStatus.PAUSED, models.stateOf(ModelRegistry.ID_MT_0_6B).status)
        // A cancelled task uploads nothing, not even the original.
        assertTrue(uploads().isEmpty())
    }

    @Test
    fun pausedTaskResumesWhereItStopped() {
        // Only VAD is placed, so the run must download the tiny ASR model first.
        place(ModelRegistry.ASR_VAD)
        files.serve(ModelRegistry.ID_ASR_TINY)
        files.stall = CountDownLatch(1)
        manager.start(request())
        awaitState { it.stage == Stage.DOWNLOADING_MODEL && it.downloadDetail != null }
        awaitBytes(ModelRegistry.ID_ASR_TINY)
        // A second start for the same request while the task runs is refused with ALREADY_RUNNING.
        assertEquals(StartStatus.ALREADY_RUNNING, manager.start(request()))
        manager.pause()
        files.release()
        assertEquals(Stage.PAUSED, awaitEnd().stage)
        assertTrue(AiSubtitleUi.buildUi(manager, cache, video, null).canResume)

        // With stall cleared, the next response is sent in full.
        files.stall = null
        assertEquals(StartStatus.STARTED, manager.start(request()))
        assertEquals(Stage.DONE, awaitEnd().stage)
        // ModelFiles records only requests that carry a Range header. Exactly one did, and it
        // starts at a nonzero offset, so the resumed run continued the partial download.
        assertTrue(files.ranges.single().matches(Regex("bytes=[1-9]\\d*-")))
        assertEquals(expectedSrt, cache.originalSrt(key).readText())
    }

    @Test
    fun failedAndInterruptedTasksShowInTheUi() {
        place(ModelRegistry.ASR_TINY, ModelRegistry.ASR_VAD)
        // A path that does not exist makes the task end in FAILED.
        val missing = video.copy(filePath = "/nowhere/clip.mkv")
        manager.start(request(missing))
        assertEquals(Stage.FAILED, awaitEnd().stage)
        val failed = AiSubtitleUi.buildUi(manager, cache, missing, null)
        // A failure shows an error text and an empty stage text.
        assertEquals(listOf(I18n.t("无法打开视频文件"), ""), listOf(failed.errorText, failed.stageText))
        assertFalse(failed.running || failed.canResume)
        assertTrue(failed.canGenerate)
        // A task.json left mid-recognition by a killed process is offered for resuming.
        cache.writeTaskJson(key, JSONObject().put("stage", "recognizing").put("progress", 40))
        assertTrue(AiSubtitleUi.buildUi(manager, cache, video, null).canResume)
        // A video in the IPTV category hides the AI subtitle group.
        assertFalse(AiSubtitleUi.buildUi(manager, cache, video.copy(category = "IPTV"), null).visible)
    }

    @Test
    fun staleWorkIsCleanedAtStart() {
        // Waiting for app start lets the app's own cleanup finish before these entries exist.
        awaitAppStart() // the app's own start cleans first
        // Each entry gets a work subdirectory, plus a task.json only when stage is given.
        fun entry(name: String, stage: String?) = cache.dirFor(name).also { d ->
            File(d, "work").mkdirs()
            if (stage != null) cache.writeTaskJson(name, JSONObject().put("stage", stage))
        }
        val empty = entry("0000000000000001", null)
        val done = entry("0000000000000002", "done")
        val running = entry("0000000000000003", "recognizing")
        // Only the entry without task.json and the done entry are reported. The entry still
        // recognizing is left alone.
        assertEquals(setOf(empty.name, done.name), cache.cleanupStaleWork().toSet())
        assertFalse(empty.exists())
        // A done entry keeps its task.json but loses its work directory.
        assertTrue(File(done, "task.json").exists() && !File(done, "work").exists())
        assertTrue(File(running, "work").exists())
    }
}
