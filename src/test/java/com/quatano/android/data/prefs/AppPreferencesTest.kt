/*
 * Checks AppPreferences against the app's DataStore. It verifies that setters are read back by a
 * new instance, the defaults and the value rules, the IPTV source list edits and the one-time
 * migrations of favourites and ASR tier. Every test waits for the app start, whose migrations
 * write the store, before clearing it, so the tests see only their own writes. Values are read
 * from the flows with first(). Where a test needs a legacy key, it writes through dataStore.edit
 * directly.
 */
package com.quatano.android.data.prefs

import androidx.datastore.preferences.core.edit
import com.quatano.android.awaitAppStart
import com.quatano.android.data.db.AppDatabase
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.repository.RoomVideoRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()

    // The DataStore is one per process, as in the app: start each test from an empty store, once the app's
    // start has run its migrations.
    @Before
    fun clearStore() = runBlocking<Unit> { awaitAppStart(); context.dataStore.edit { it.clear() } }

    @Test
    fun settersPersistAcrossInstances() = runBlocking<Unit> {
        // All writes go through one instance and all reads through a second, so the values must
        // come from the store and not from any state kept in the first instance.
        AppPreferences(context).apply {
            setThemeMode("dark"); setLanguage("en"); setDownloadDir("/sdcard/dl"); setFastForwardSeconds("30")
            setSubtitleSize("28"); setSubtitlePosition("10"); setSubtitleOffset("-500")
            setCaptionColor(0xFFFF0000.toInt()); setCaptionSize(30); setCaptionPosition(12); setCaptionOffset(250)
            setPlayerEngine("MEDIA3"); setAspectRatio("16:9"); setScaleCustomPct(150)
            toggleFavorite("http://srv/a.mkv"); setEmbyTabSource("PLEX"); setEmbyTabLibrary("PLEX", "lib-1")
            setAccessToken("acc"); setRefreshToken("ref"); addIptvSource("http://tv/a.m3u", "12")
            setAiAsrTier("asr-small"); setAiAsrGpuAccelerated(false); setAiMtGpuAccelerated(false)
            setServerBaseUrl("http://127.0.0.1:8080"); setHostOverrides(mapOf("plex.tv" to "http://127.0.0.1:9"))
        }
        AppPreferences(context).apply {
            assertEquals(listOf("dark", "en", "/sdcard/dl", "30", "28", "10", "-500", "MEDIA3", "16:9"),
                listOf(themeMode, language, downloadDir, fastForwardSeconds, subtitleSize, subtitlePosition,
                    subtitleOffset, playerEngine, aspectRatio).map { it.first() })
            // The four caption setters come back as one CaptionStyle.
            assertEquals(CaptionStyle(0xFFFF0000.toInt(), 30, 12, 250), captionStyle.first())
            assertEquals(150, scaleCustomPct.first())
            assertEquals(setOf("http://srv/a.mkv"), favoriteKeys.first())
            assertEquals(listOf("PLEX", "lib-1", "acc", "ref", "asr-small"),
                listOf(embyTabSource, embyTabLibrary("PLEX"), accessToken, refreshToken, aiAsrTier).map { it.first() })
            assertEquals(listOf(false, false), listOf(aiAsrGpuAccelerated.first(), aiMtGpuAccelerated.first()))
            // iptvSources holds a JSON array string; the slash escapes that org.json may write are
            // removed before comparing.
            assertEquals("""[{"m3uUrls":["http://tv/a.m3u"],"channelCount":"12"}]""", iptvSources.first().replace("\\/", "/"))
            assertEquals("http://127.0.0.1:8080", serverBaseUrl.first())
            assertEquals(mapOf("plex.tv" to "http://127.0.0.1:9"), hostOverrides.first())
        }
    }

    /** The defaults the UI expects, the legacy GPU key, the scale clamp and sign-out. */
    @Test
    fun defaultsAndRules() = runBlocking {
        val prefs = AppPreferences(context)
        // On an empty store the flows give these defaults, with both tokens as empty strings.
        assertEquals(listOf("15", "22", "40", "MPV", "EMBY", "", ""),
            listOf(prefs.fastForwardSeconds, prefs.subtitleSize, prefs.subtitlePosition, prefs.playerEngine,
                prefs.embyTabSource, prefs.accessToken, prefs.refreshToken).map { it.first() })
        assertEquals(CaptionStyle(), prefs.captionStyle.first())
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, prefs.serverBaseUrl.first())
        assertEquals(emptyMap<String, String>(), prefs.hostOverrides.first())
        assertEquals(true, prefs.aiMtGpuAccelerated.first())
        // Only the legacy KEY_AI_GPU_ACCEL is written, and aiAsrGpuAccelerated follows it to
        // false.
        context.dataStore.edit { it[AppPreferences.KEY_AI_GPU_ACCEL] = false }
        assertEquals(false, prefs.aiAsrGpuAccelerated.first())
        // setScaleCustomPct clamps into 10..400: 5 is stored as 10 and 500 as 400.
        prefs.setScaleCustomPct(5)
        assertEquals(10, prefs.scaleCustomPct.first())
        prefs.setScaleCustomPct(500)
        assertEquals(400, prefs.scaleCustomPct.first())
        prefs.setAccessToken("acc"); prefs.setRefreshToken("ref")
        // clearAuthTokens empties the access token set just before it.
        prefs.clearAuthTokens()
        assertEquals("", prefs.accessToken.first())
    }

    /** Add updates a known first URL or appends; the count update and delete match m3uUrls[0]. */
    @Test
    fun iptvSourceEdits() = runBlocking {
        val prefs = AppPreferences(context)
        // a.m3u is added with no count and b.m3u with 3; adding a.m3u again sets its count to 7
        // instead of making a second entry, and b's count is then set to 9.
        prefs.addIptvSource("http://tv/a.m3u")
        prefs.addIptvSource("http://tv/b.m3u", "3")
        prefs.addIptvSource("http://tv/a.m3u", "7")
        prefs.updateIptvChannelCount("http://tv/b.m3u", "9")
        // Reduces the stored JSON to pairs of each entry's first m3u URL and its channel count.
        fun entries(json: String) = JSONArray(json).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getJSONArray("m3uUrls").getString(0) to o.getString("channelCount") } }
        }
        assertEquals(listOf("http://tv/a.m3u" to "7", "http://tv/b.m3u" to "9"), entries(prefs.iptvSources.first()))
        // Deleting by first URL removes a.m3u and leaves b with its count of 9.
        prefs.deleteIptvSource("http://tv/a.m3u")
        assertEquals(listOf("http://tv/b.m3u" to "9"), entries(prefs.iptvSources.first()))
    }

    /** Legacy favourites (video ids) become videoSrc through the library, once; old ASR tiers fold into asr-tiny, once. */
    @Test
    fun migrations() = runBlocking {
        val prefs = AppPreferences(context)
        val repo = RoomVideoRepository(AppDatabase.getInstance(context).videoDao())
        // The upserted row's id is written as a legacy favourite next to 99999, which matches no
        // row.
        val id = repo.upsert(VideoEntity(title = "Fav", videoSrc = "http://srv/fav.mkv", sourceId = "emby-fav", isServer = true))
        context.dataStore.edit { it[AppPreferences.KEY_FAVORITES] = "[$id, 99999]"; it[AppPreferences.KEY_AI_ASR_TIER] = "asr-base" }
        // The lookup maps each id to its row's videoSrc; the unknown id gives null and is dropped,
        // and asr-base folds to asr-tiny.
        prefs.migrateFavoritesToSrc { repo.getById(it)?.videoSrc }
        prefs.migrateAsrTierV2()
        assertEquals(setOf("http://srv/fav.mkv"), prefs.favoriteKeys.first())
        assertEquals("asr-tiny", prefs.aiAsrTier.first())

        // The legacy values are written again; both migrations have already run, so the id stays a
        // raw string and asr-small is kept.
        context.dataStore.edit { it[AppPreferences.KEY_FAVORITES] = "[$id]"; it[AppPreferences.KEY_AI_ASR_TIER] = "asr-small" }
        prefs.migrateFavoritesToSrc { "http://other" }
        prefs.migrateAsrTierV2()
        assertEquals(setOf("$id"), prefs.favoriteKeys.first())
        assertEquals("asr-small", prefs.aiAsrTier.first())
        repo.deleteBySource("emby-fav")

        // A fresh install has no favorites to migrate; one added afterwards survives the next start's migration.
        context.dataStore.edit { it.clear() }
        // Run on an empty store, then after a new favourite is added; the favourite must come
        // through the second run unchanged.
        prefs.migrateFavoritesToSrc { null }
        prefs.toggleFavorite("http://srv/new.mkv")
        prefs.migrateFavoritesToSrc { null }
        assertEquals(setOf("http://srv/new.mkv"), prefs.favoriteKeys.first())
    }
}
