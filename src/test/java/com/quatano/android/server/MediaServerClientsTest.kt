/*
 * Checks each MediaServerClient implementation against local stub servers from stubs.mediaserver.
 * The stubs serve a TemporaryFolder of small videos, images and a media.tsv index. EmbyServer
 * backs EmbyService, JellyfinService and ZSpaceService, while FeiNiuServer and PlexServer back
 * their own clients. The shared path is signInAndList: connect, getLibraryViews and getMovies,
 * then a fetch of the video and poster URLs the client returned. Most tests then parse persons
 * from personsJson and call getMoviesByPerson. The PlexService test also covers PIN sign-in and
 * discovery, with HostOverrides remapping public hosts, and resets the map in finally.
 */
package com.quatano.android.server

import com.quatano.android.data.model.ServerSourceConfig
import com.quatano.android.data.model.VideoData
import com.quatano.android.data.network.HostOverrides
import com.quatano.android.server.impl.EmbyService
import com.quatano.android.server.impl.FeiNiuAuthInterceptor
import com.quatano.android.server.impl.FeiNiuService
import com.quatano.android.server.impl.JellyfinService
import com.quatano.android.server.impl.PlexService
import com.quatano.android.server.impl.ZSpaceService
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mediaserver.EmbyServer
import stubs.mediaserver.FeiNiuServer
import stubs.mediaserver.PlexServer

/** Each media-server client against its stand-in in stubs/servers, over a folder of videos that the test writes. */
@RunWith(RobolectricTestRunner::class)
class MediaServerClientsTest {
    /**
     * Each test gets a fresh folder. In the failure test, FeiNiuServer reuses tmp.root after
     * folder() has already filled it.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** Built as AppContainer's shared client will be: with the host overrides' interceptor. */
    private val http = OkHttpClient.Builder().addInterceptor(HostOverrides.interceptor).build()

    /**
     * Writes four videos, one poster and one person photo. Each holds distinct text, so a fetched
     * URL can be matched to the exact file.
     */
    private fun folder(): File = tmp.root.also { root ->
        mapOf(
            "Movies/alpha.mp4" to "alpha-video", "Movies/alpha.jpg" to "alpha-poster", "Movies/beta.mkv" to "beta-video",
            "Shows/Sea/e1.mp4" to "e1", "Shows/Sea/e2.mp4" to "e2", "people/Ann Lee.jpg" to "ann-photo",
        ).forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs(); writeText(text) } }
        // Each row holds tab-separated path, title, year, an unchecked text, series, season and
        // episode columns. A persons column follows, as name:type:role entries joined by
        // semicolons. Episode rows stop after seven columns, and Bo Chen's role is empty.
        File(root, "media.tsv").writeText(listOf(
            listOf("Movies/alpha.mp4", "Alpha", "2001", "A heist", "", "", "", "Ann Lee:Actor:Vera;Bo Chen:Director:"),
            listOf("Movies/beta.mkv", "Beta", "2003", "", "", "", "", "Ann Lee:Actor:Mia"),
            listOf("Shows/Sea/e1.mp4", "Sea 1", "2010", "", "Sea", "1", "1"),
            listOf("Shows/Sea/e2.mp4", "Sea 2", "2010", "", "Sea", "1", "2"),
        ).joinToString("\n") { it.joinToString("\t") })
    }

    /**
     * Reads the whole body as text and closes the response. The client parameter lets a test fetch
     * through an extra interceptor.
     */
    private fun fetch(url: String, client: OkHttpClient = http) =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    /**
     * personsJson must be a JSON array of flat objects. Every value is flattened to its string
     * content, so numbers come back as text.
     */
    private fun persons(v: VideoData) = Json.parseToJsonElement(v.personsJson).jsonArray
        .map { p -> p.jsonObject.mapValues { it.value.jsonPrimitive.content } }

    /** The three jobs every client shares: sign in, list the libraries, list a library's videos (poster, stream, year). */
    private suspend fun signInAndList(client: MediaServerClient, cfg: ServerConfig, files: OkHttpClient = http): List<VideoData> {
        assertTrue(client.connect(cfg).isSuccess)
        val libraries = client.getLibraryViews(cfg).getOrThrow()
        // Index 0 must be Movies, because the next line lists it as the movie library.
        assertEquals(listOf("Movies", "Shows"), libraries.map { it.name })
        val movies = client.getMovies(cfg, libraries[0].id).sortedBy { it.title }
        assertEquals(listOf("Alpha", "Beta"), movies.map { it.title })
        assertEquals("2001", movies[0].year)
        // The returned URLs must be directly fetchable with files, so they must carry whatever
        // sign-in the server requires.
        assertEquals("alpha-video", fetch(movies[0].videoSrc, files))
        assertEquals("alpha-poster", fetch(movies[0].poster, files))
        return movies
    }

    /**
     * getValue throws if the person map lacks name or id, which fails the test at once.
     */
    private suspend fun personFilms(client: MediaServerClient, cfg: ServerConfig, person: Map<String, String>) =
        client.getMoviesByPerson(cfg, person.getValue("name"), person.getValue("id")).map { it.title }.sorted()

    @Test
    fun embyMapsPersonsAndSeriesAndFindsAPersonsFilms() = runBlocking {
        EmbyServer(folder(), "demo", "secret").use { s ->
            val emby = EmbyService(http)
            val cfg = ServerConfig(s.baseUrl, "demo", "secret")
            val alpha = signInAndList(emby, cfg)[0]
            val ann = persons(alpha).first { it["name"] == "Ann Lee" }
            // Type and role come from "Ann Lee:Actor:Vera" in alpha's media.tsv row.
            assertEquals(listOf("Actor", "Vera"), listOf(ann["type"], ann["role"]))
            assertEquals("ann-photo", fetch(ann.getValue("imgTag")))
            // alpha's row has exactly one director and one actor, so each field holds a single
            // name.
            assertEquals(listOf("Bo Chen", "Ann Lee"), listOf(alpha.embyDirectors, alpha.embyActors))
            val episodes = emby.getMovies(cfg, emby.getLibraryViews(cfg).getOrThrow()[1].id).sortedBy { it.title }
            // Both episodes belong to series Sea, season 1, and their episode numbers come from
            // the seventh TSV column.
            assertEquals(listOf("Sea" to 1, "Sea" to 1), episodes.map { it.seriesName to it.seasonIndex })
            assertEquals(listOf(1, 2), episodes.map { it.episodeIndex })
            assertEquals(listOf("Alpha", "Beta"), personFilms(emby, cfg, ann))
        }
    }

    @Test
    fun jellyfinMapsPersonsAndSeriesAndFindsAPersonsFilms() = runBlocking {
        EmbyServer(folder(), "demo", "secret").use { s ->
            val jellyfin = JellyfinService(http)
            val cfg = ServerConfig(s.baseUrl, "demo", "secret")
            val alpha = signInAndList(jellyfin, cfg)[0]
            val ann = persons(alpha).first { it["name"] == "Ann Lee" }
            assertEquals("ann-photo", fetch(ann.getValue("imgTag")))
            assertEquals(listOf("Bo Chen", "Ann Lee"), listOf(alpha.embyDirectors, alpha.embyActors))
            // The client is the same but its episode fields are checked as text: series Sea,
            // season 1, episode 2.
            val episode = jellyfin.getMovies(cfg, jellyfin.getLibraryViews(cfg).getOrThrow()[1].id).first { it.title == "Sea 2" }
            assertEquals(listOf("Sea", "1", "2"), listOf(episode.seriesName, "${episode.seasonIndex}", "${episode.episodeIndex}"))
            assertEquals(listOf("Alpha", "Beta"), personFilms(jellyfin, cfg, ann))
        }
    }

    @Test
    fun zSpaceListsVideosWithSizesAndFindsAPersonsFilms() = runBlocking {
        EmbyServer(folder(), "demo", "secret").use { s ->
            val zSpace = ZSpaceService(http)
            val cfg = ServerConfig(s.baseUrl, "demo", "secret")
            // 11 is the byte length of "alpha-video", the text folder() wrote to alpha.mp4.
            assertEquals(11L, signInAndList(zSpace, cfg)[0].size)
            // The person id comes from EmbyService on the same server: library "1", its first
            // movie, its first person.
            val ann = mapOf("name" to "Ann Lee", "id" to persons(EmbyService(http).getMovies(cfg, "1")[0])[0].getValue("id"))
            assertEquals(listOf("Alpha", "Beta"), personFilms(zSpace, cfg, ann))
        }
    }

    @Test
    fun feiNiuListsVideosAndLoadsImagesThroughItsAuthInterceptor() = runBlocking {
        FeiNiuServer(folder(), "demo", "secret").use { s ->
            val feiNiu = FeiNiuService(http)
            val source = ServerSourceConfig("NAS", "FEINIU", s.baseUrl, "demo", "secret")
            // images adds FeiNiuAuthInterceptor on top of the shared client. The interceptor gets
            // the source list and the FeiNiuService through lambdas.
            val images = http.newBuilder().addInterceptor(FeiNiuAuthInterceptor(configs = { listOf(source) }, feiNiu = { feiNiu })).build()
            val cfg = ServerConfig(s.baseUrl, "demo", "secret")
            val alpha = signInAndList(feiNiu, cfg, images)[0]
            // Without that interceptor, the same poster URL is refused with 401.
            assertEquals(401, http.newCall(Request.Builder().url(alpha.poster).build()).execute().use { it.code })
            val ann = persons(alpha).first { it["name"] == "Ann Lee" }
            assertEquals("Actor", ann["type"])
            // Bo Chen's type comes from "Bo Chen:Director:", whose role is empty.
            assertEquals("Director", persons(alpha).first { it["name"] == "Bo Chen" }["type"])
            assertEquals("ann-photo", fetch(ann.getValue("imgTag"), images))
            assertEquals(listOf("Alpha", "Beta"), personFilms(feiNiu, cfg, ann))
        }
    }

    @Test
    fun plexSignsInByPinDiscoversServersAndKeepsTheTokenAfterARestart() = runBlocking {
        PlexServer(folder(), "demo", "secret").use { s ->
            HostOverrides.map = mapOf("plex.tv" to s.baseUrl, "255.255.255.255" to "127.0.0.1")
            try {
                val plex = PlexService(http)
                val pin = plex.createOAuthPin()!!
                assertTrue(plex.buildOAuthUrl(pin.code).contains("code=${pin.code}"))
                // Posts the login form for this PIN to the stub's link page, and closes the
                // response unread.
                fun link(password: String) = http.newCall(Request.Builder().url("${s.baseUrl}/link").post(FormBody.Builder()
                    .add("code", pin.code).add("login", "demo").add("password", password).build()).build()).execute().close()
                link("wrong")
                // Polling must report authed as false while the PIN has only been linked with a
                // wrong password.
                assertFalse(plex.pollOAuthPin(pin.pinId, pin.code)!!.authed)
                link("secret")
                // After the right password, polling yields the token used for everything below.
                val token = plex.pollOAuthPin(pin.pinId, pin.code)!!.authToken
                assertEquals("demo", plex.getAccountName(token))
                val ctx = RuntimeEnvironment.getApplication()
                // Discovery through the account lists the server with https false. Discovery with
                // no token and a Context finds it with local true.
                assertEquals(listOf(s.port to false), plex.discoverServers(token).map { it.port to it.https })
                assertEquals(listOf(s.port to true), plex.discoverServers(null, ctx).map { it.port to it.local })

                // After a restart only the saved token is left: a new client signs in with config.apiKey.
                assertTrue(PlexService(http).connect(ServerConfig(s.baseUrl, "", "")).isFailure)
                val restarted = PlexService(http)
                // Empty user and password with apiKey = token means the new client must sign in
                // from the saved token alone.
                val cfg = ServerConfig(s.baseUrl, "", "", apiKey = token)
                val alpha = signInAndList(restarted, cfg)[0]
                val ann = persons(alpha).first { it["name"] == "Ann Lee" }
                assertEquals("ann-photo", fetch(ann.getValue("imgTag")))
                // Library "2" is Shows, so its two episodes are listed.
                assertEquals(listOf("Sea 1", "Sea 2"), restarted.getMovies(cfg, "2").map { it.title }.sorted())
                assertEquals(listOf("Alpha", "Beta"), personFilms(restarted, cfg, ann))
            } finally {
                HostOverrides.map = emptyMap()
            }
        }
    }

    @Test
    fun wrongPasswordOrUnreachableHostFailsSignIn() = runBlocking {
        // Binds an ephemeral port and closes it at once, leaving a port that nothing listens on.
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        EmbyServer(folder(), "demo", "secret").use { emby ->
            FeiNiuServer(tmp.root, "demo", "secret").use { feiNiu ->
                listOf(EmbyService(http) to emby.baseUrl, JellyfinService(http) to emby.baseUrl,
                    ZSpaceService(http) to emby.baseUrl, FeiNiuService(http) to feiNiu.baseUrl).forEach { (client, url) ->
                    assertTrue(client.type.name, client.connect(ServerConfig(url, "demo", "wrong")).isFailure)
                }
                // Signed in, then a wrong password for the same server: the next call signs in again and fails too.
                listOf(EmbyService(http), JellyfinService(http), ZSpaceService(http)).forEach { client ->
                    val wrong = ServerConfig(emby.baseUrl, "demo", "wrong")
                    assertTrue(client.connect(ServerConfig(emby.baseUrl, "demo", "secret")).isSuccess)
                    // Connecting again with the wrong password must fail, even though this client
                    // already signed in with the right one.
                    assertTrue(client.type.name, client.connect(wrong).isFailure)
                    // getLibraryViews with the wrong config must fail too, so the earlier sign-in
                    // is not reused for it.
                    assertTrue(client.type.name, client.getLibraryViews(wrong).isFailure)
                }
            }
        }
        // Even with a saved apiKey, an unreachable host must end in a failed Result rather than an
        // exception.
        listOf(EmbyService(http), JellyfinService(http), ZSpaceService(http), FeiNiuService(http), PlexService(http)).forEach {
            assertTrue(it.type.name, it.connect(ServerConfig(closed, "demo", "secret", apiKey = "saved")).isFailure)
        }
    }
}
