package com.quatano.android

import android.graphics.Bitmap
import android.os.Looper
import androidx.datastore.preferences.core.edit
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.quatano.android.common.utils.aisubtitle.SubtitleCacheStore
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.data.source.AppParts
import com.quatano.android.ui.screens.settings.freshViewModelFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.mediaserver.FeiNiuServer

/**
 * Waits for the work that the app's start launched (the one-time migrations, the stale-work cleanup), running the main
 * looper meanwhile: DataStore runs an edit's change in its caller's context, and an earlier caller may be on it.
 */
fun awaitAppStart() {
    val start = (RuntimeEnvironment.getApplication() as AVPlayerApplication).container.appScope.coroutineContext.job.children.toList()
    while (start.any { !it.isCompleted }) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
}

/** Starts the container's source manager and runs the main looper until its first start has migrated the stored sources. */
fun awaitSourceManagerStart() {
    val container = (RuntimeEnvironment.getApplication() as AVPlayerApplication).container
    container.sourceManager
    while (!runBlocking { container.preferences.isSourcesV2Migrated() }) shadowOf(Looper.getMainLooper()).idle()
}

/** A screen test's fresh start: Chinese labels, view models on this test's application, the start's work done, no
 * settings, an empty library. */
fun freshApp() {
    I18n.lang = AppLanguage.ZH
    freshViewModelFactory()
    awaitAppStart()
    val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    runBlocking { app.dataStore.edit { it.clear() }; withContext(Dispatchers.IO) { app.container.database.clearAllTables() } }
}

/** The app starts as its manifest names it: AVPlayerApplication builds the container over the stored settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication

    /** Answers every request with its own path, so a test sees which server a request reached. */
    private fun echoServer() = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.requestURI.path.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        start()
    }

    private fun get(url: String) = app.container.httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    /** A start over stored settings: the language, legacy favourites and ASR tier migrated, stale AI work cleaned, host overrides applied. */
    @Test
    fun startReadsTheSettingsAndRunsTheStartWork() {
        awaitAppStart()
        val server = echoServer()
        val id = runBlocking {
            app.dataStore.edit { it.clear() }
            app.container.videoRepository.upsert(VideoEntity(title = "Fav", videoSrc = "http://srv/fav.mkv", sourceId = "emby-1", isServer = true))
        }
        runBlocking {
            app.dataStore.edit {
                it[AppPreferences.KEY_FAVORITES] = "[$id]"; it[AppPreferences.KEY_AI_ASR_TIER] = "asr-base"
            }
            AppPreferences(app).apply { setLanguage("en"); setHostOverrides(mapOf("plex.tv" to "http://127.0.0.1:${server.address.port}")) }
        }
        val cache = SubtitleCacheStore(app)
        cache.workDir("0000000000000002").mkdirs()
        cache.writeTaskJson("0000000000000002", JSONObject().put("stage", "done"))
        I18n.lang = AppLanguage.ZH
        HostOverrides.map = emptyMap()

        app.onCreate() // the start again, over what is stored, as a new process would
        awaitAppStart()
        assertEquals(AppLanguage.EN, I18n.lang)
        val prefs = app.container.preferences
        assertEquals(setOf("http://srv/fav.mkv"), runBlocking { prefs.favoriteKeys.first() })
        assertEquals("asr-tiny", runBlocking { prefs.aiAsrTier.first() })
        assertFalse(cache.workDir("0000000000000002").exists())
        assertEquals("/web/index.html", get("https://plex.tv/web/index.html"))
        server.stop(0)
    }

    /** A written `hostOverrides` setting points the shared client at this machine at once. */
    @Test
    fun writingHostOverridesRedirectsTheSharedClient() {
        val server = echoServer()
        runBlocking { app.container.preferences.setHostOverrides(mapOf("image.tmdb.org" to "http://127.0.0.1:${server.address.port}")) }
        assertEquals("/t/p/w500/a.jpg", get("https://image.tmdb.org/t/p/w500/a.jpg"))
        server.stop(0)
    }

    /** The app's image loader signs FeiNiu image requests with the saved source's sign-in (the server refuses unsigned ones) and draws a JPEG poster. */
    @Test
    fun posterLoaderSignsFeiNiuImages() {
        val dir = Files.createTempDirectory("feiniu").toFile()
        File(dir, "poster.jpg").outputStream().use { Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        AppParts().use { parts ->
            FeiNiuServer(dir, "demo", "secret").use { feiNiu ->
                val sm = app.container.sourceManager
                parts.await({ runBlocking { parts.prefs.isSourcesV2Migrated() } }) { it }
                sm.saveServer(ServerSourceConfig("NAS", "FEINIU", feiNiu.baseUrl, "demo", "secret"))
                val result = CoroutineScope(Dispatchers.IO).async {
                    Coil.imageLoader(app).execute(ImageRequest.Builder(app).data("${feiNiu.baseUrl}/v/api/v1/sys/img/poster.jpg").allowHardware(false).build())
                }
                parts.await({ result.isCompleted }) { it }
                val image = runBlocking { result.await() }
                assertTrue("$image", image is SuccessResult)
                assertEquals(12, (image as SuccessResult).drawable.intrinsicHeight)
            }
        }
    }
}
