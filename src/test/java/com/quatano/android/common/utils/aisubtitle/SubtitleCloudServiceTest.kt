/*
 * Tests SubtitleCloudService.fetchBetterFor against a SubtitleCloud server reading its folder,
 * which is seeded with one translation entry (1.json metadata plus 1.srt) for tmdbId 603. Each
 * fetch points prefs at the current server port, and the outcomes, cached tracks, cache source and
 * toasts are checked.
 */
package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.prefs.AppPreferences
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.SubtitleCloud

/** The detail page's cloud subtitle fetch (fetchBetterFor) against the stand-in subtitle cloud (stubs.backend). */
@RunWith(RobolectricTestRunner::class)
class SubtitleCloudServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = Files.createTempDirectory("cloud").toFile()
    private val prefs = AppPreferences(app)
    private val cache = SubtitleCacheStore(app)
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build()
    private val service = SubtitleCloudService(http = http, cache = cache, prefs = prefs)
    private val video = VideoEntity(title = "Clip", filePath = "/movies/clip.mkv", duration = 5_400_000, tmdbId = "603", year = "1999")
    private val key = AiSubtitleUi.contentKeyOf(video)
    private var server = SubtitleCloud(folder).serve()

    init {
        // The entry's durationSec is 5410, against the video's 5,400,000 ms = 5400 s.
        File(folder, "1.json").writeText(
            """{"identity":{"tmdbId":"603"},"durationSec":5410,"kind":"translation","asrLang":"en","asrModel":"tiny","mtModel":"0.6b","cueCount":1}""",
        )
        File(folder, "1.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\n你好\n\n")
        runBlocking { prefs.setAccessToken("token") }
        // Clears any cache entry for this key left by an earlier test, since the cache lives in
        // app storage.
        cache.deleteEntry(key)
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * The base URL is set on every fetch because usedUpQuotaIsToldOnce replaces the server, and
     * with it the port.
     */
    private fun fetch() = runBlocking {
        prefs.setServerBaseUrl("http://127.0.0.1:${server.address.port}")
        service.fetchBetterFor(video)
    }

    @Test
    fun looksUpAndDownloadsABetterTranslation() {
        val outcome = fetch()
        assertTrue(outcome.applied)
        assertEquals(1 to 2, outcome.cloudRanks)
        assertEquals("${I18n.t("云端字幕已获取")} · ${I18n.t("本月剩余")} 9 ${I18n.t("次")}", outcome.toast)
        // Line index 2 of an SRT file is the first cue's text.
        assertEquals("你好", AiSubtitleUi.tracksFor(cache, key, AiSubtitleTaskManager.AiSubtitleTaskState(key)).single().file.readText().lines()[2])
        assertEquals(SubtitleCacheStore.SOURCE_CLOUD, cache.sourceOf(key))
        // Nothing better is left in the cloud, so a second fetch downloads nothing.
        assertFalse(fetch().applied)
    }

    @Test
    fun usedUpQuotaIsToldOnce() {
        server.stop(0)
        // The same folder served with a quota of 0.
        server = SubtitleCloud(folder, quota = 0).serve()
        val outcome = fetch()
        assertFalse(outcome.applied)
        assertEquals(I18n.t("本月免费额度已用完，开通会员继续获取云端字幕"), outcome.toast)
        assertFalse(cache.chineseSrt(key).exists())
        // The quota message appears on the first fetch only. A second fetch returns no toast.
        assertNull(fetch().toast)
    }
}
