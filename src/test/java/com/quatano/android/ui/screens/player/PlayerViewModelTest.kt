package com.quatano.android.ui.screens.player

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.Player
import com.quatano.android.AVPlayerApplication
import com.quatano.android.awaitAppStart
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.toEntity
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.player.Media3PlayerEngine
import com.quatano.android.player.MpvPlayerEngine
import com.quatano.android.player.until
import com.quatano.android.server.ServerConfig
import com.quatano.android.server.impl.EmbyService
import `is`.xyz.mpv.MPVLib
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.mediaserver.EmbyServer

/**
 * PlayerViewModel on the app's container, with the engines as PlayerController builds them from the
 * playerEngine setting, on the 2.128 s test clip (H.264, AAC "eng"/"jpn", SubRip "chi").
 */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    private val clip = File(javaClass.getResource("/player/clip.mkv")!!.toURI()).path

    private val viewModels = ViewModelStore()
    private var opened = 0

    /** Opens the player's view model on a video id as the screen does; cleared after the test. */
    private fun open(id: Long) = ViewModelProvider(viewModels, PlayerViewModel.Factory(app, id))["${opened++}", PlayerViewModel::class.java]

    @After
    fun tearDown() {
        viewModels.clear()
        // A settings write runs its change in the writer's context: those the view models began on the main looper
        // end (cancelled) before this test's looper goes, or they would hold every later write.
        val probe = CoroutineScope(Dispatchers.IO).async { app.dataStore.edit { } }
        until { probe.isCompleted }
        app.container.playerController.releaseAll()
    }

    /** Sets the engine setting on fresh settings and stores the rows; their ids. */
    private fun store(engine: String, vararg rows: VideoEntity): List<Long> {
        // The source manager's start migrates the stored sources with writes on the main looper: they end first.
        awaitAppStart()
        app.container.sourceManager
        until { runBlocking { app.container.preferences.isSourcesV2Migrated() } }
        return runBlocking { storeRows(engine, rows) }
    }

    private suspend fun storeRows(engine: String, rows: Array<out VideoEntity>): List<Long> {
        app.dataStore.edit { it.clear() }
        app.container.preferences.setPlayerEngine(engine)
        return rows.map { app.container.videoRepository.upsert(it) }
    }

    private fun row(id: Long) = runBlocking { app.container.videoRepository.getById(id)!! }

    @Test
    fun media3PlaysByIdSavesProgressAndResumesThere() {
        val (id) = store("Media3", VideoEntity(title = "Clip", videoSrc = clip))
        val vm = open(id)
        val exo = (vm.engine as Media3PlayerEngine).exoPlayer
        until { exo.playbackState == Player.STATE_READY && vm.state.value.isPlaying }
        assertEquals(2_128_000L, vm.state.value.durationUs)
        vm.togglePlayPause()
        vm.seekTo(1_000_000)
        until { !vm.state.value.isPlaying && exo.currentPosition == 1_000L && vm.state.value.positionUs == 1_000_000L }
        vm.flushProgress()
        until { row(id).progress == 1_000L }
        assertEquals("Media3", row(id).playerEngine)
        assertTrue(row(id).lastWatchedAt > 0)

        open(id)
        until { exo.playbackState == Player.STATE_READY && exo.isPlaying }
        assertTrue(exo.currentPosition >= 1_000L)
    }

    @Test
    fun mpvPlaysByIdAndRemembersTracksPerVideo() {
        val (a, b) = store("MPV", VideoEntity(title = "A", videoSrc = clip, doubanId = "tt1"),
            VideoEntity(title = "B", videoSrc = clip, doubanId = "tt2"))
        val vmA = open(a)
        assertTrue(vmA.engine is MpvPlayerEngine)
        until { vmA.audioTracks.value.size == 2 && vmA.subtitleTracks.value.size == 1 && vmA.state.value.durationUs == 2_128_000L }
        vmA.selectAudio(1)
        vmA.selectSubtitle(0)
        until { runBlocking { app.container.preferences.getLastAudioTrack("imdb:tt1") == 1 && app.container.preferences.getLastSubtitleTrack("imdb:tt1") == 0 } }

        // Another video keeps its own (default) tracks ...
        val vmB = open(b)
        until { vmB.audioTracks.value.size == 2 && vmB.state.value.selectedAudioIndex == 0 }
        assertEquals(-1, vmB.state.value.selectedSubtitleIndex)
        // ... and the first one gets its choice back.
        val vmA2 = open(a)
        until { vmA2.state.value.selectedAudioIndex == 1 && vmA2.state.value.selectedSubtitleIndex == 0 }
        until { MPVLib.getPropertyInt("aid") == 2 && MPVLib.getPropertyInt("sid") == 1 }
    }

    @Test
    fun switchingEngineMidPlayKeepsThePositionWithFreshStateAndTheAspect() {
        val (id) = store("Media3", VideoEntity(title = "Clip", videoSrc = clip))
        val vm = open(id)
        val media3 = vm.engine as Media3PlayerEngine
        until { media3.exoPlayer.playbackState == Player.STATE_READY && vm.state.value.isPlaying }
        vm.togglePlayPause()
        vm.seekTo(1_000_000)
        until { media3.exoPlayer.currentPosition == 1_000L && vm.state.value.positionUs == 1_000_000L }
        vm.setAspectRatio("4:3")
        vm.switchEngine("Media3") // the engine already playing: nothing happens
        assertSame(media3, vm.engine)

        vm.switchEngine("MPV")
        val mpv = vm.engine as MpvPlayerEngine
        assertEquals(Player.STATE_IDLE, media3.exoPlayer.playbackState)
        until { vm.state.value.engine == "MPV" && vm.audioTracks.value.map { it.title } == listOf("ENG / AAC / 1.0", "JPN / AAC / 1.0") }
        until { MPVLib.getPropertyDouble("time-pos") != null }
        assertTrue(MPVLib.getPropertyDouble("time-pos") >= 1.0)
        until { !vm.state.value.isPlaying } // it was paused, and ends paused
        until { runBlocking { app.container.preferences.playerEngine.first() } == "MPV" }
        // The stored aspect reached the new engine; a custom scale goes to it at once.
        assertEquals("4/3", MPVLib.getPropertyString("video-aspect"))
        vm.setScaleCustom(200)
        assertEquals(1.0, MPVLib.getPropertyDouble("video-zoom"), 1e-6)
        assertSame(mpv, app.container.playerController.currentEngine)
    }

    @Test
    fun aMediaServerRowPlaysItsStream() {
        File(tmp.root, "Movies/clip.mkv").apply { parentFile.mkdirs() }.writeBytes(File(clip).readBytes())
        EmbyServer(tmp.root, "demo", "secret").use { server ->
            val cfg = ServerConfig(server.baseUrl, "demo", "secret")
            val emby = EmbyService(app.container.httpClient)
            val movie = runBlocking {
                emby.connect(cfg)
                emby.getMovies(cfg, emby.getLibraryViews(cfg).getOrThrow()[0].id).single()
            }
            val (id) = store("Media3", movie.toEntity().copy(sourceId = "emby-1", isServer = true))
            val vm = open(id)
            until { vm.state.value.durationUs == 2_128_000L && vm.state.value.isPlaying }
            assertTrue((vm.engine as Media3PlayerEngine).exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString()
                .startsWith(server.baseUrl))
        }
    }
}
