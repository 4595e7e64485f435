/*
 * Checks both playback engines that PlayerController creates, Media3 and mpv, against a short
 * bundled clip, along with the session service. The top-level until function polls a condition
 * while advancing Robolectric's main looper clock in 20 ms steps, because state updates arrive
 * both from the players' own threads and from main-looper posts. Tests play, pause, seek, change
 * speed and pick tracks through the engine interface, then check the result either through the
 * engine's state flows or directly on ExoPlayer and MPVLib properties. tearDown releases every
 * engine that the controller built.
 */
package com.quatano.android.player

import android.os.Bundle
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import com.quatano.android.AVPlayerApplication
import `is`.xyz.mpv.MPVLib
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and with it the fake clock and the view models' scopes) until [done], while the players' threads work. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idleFor moves the paused fake clock forward 20 ms and runs whatever becomes due, such as
        // position updates; the 5 ms sleep gives the players' real threads time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * Both engines as PlayerController builds them (as AppContainer does), on a 2.128 s Matroska clip made
 * here with ffmpeg: 32×32 H.264, AAC tracks "eng" (default) and "jpn", one SubRip track "chi".
 * The mpv engine runs on the MPVLib stand-in (stubs/lib).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerEnginesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An empty engine name gives Media3; the controller test below sees it as the current engine.
     */
    private val controller = PlayerController(app, PlaybackSessionHolder(app), "")
    /**
     * Resolved from the test resources to a plain file path, which both engines accept.
     */
    private val clip = File(javaClass.getResource("/player/clip.mkv")!!.toURI()).path

    @After
    fun tearDown() = controller.releaseAll()

    /** The session service that playing starts hands controllers the app's one media session. */
    @Test
    fun playbackServiceGivesTheAppsSession() {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // A test-only descriptor for a controller that asks the service for a session.
        val controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY)
        val session = (app as AVPlayerApplication).container.playbackSession
        // The service hands back the very session instance that the container owns, not a copy.
        assertSame(session.mediaSession, service.onGetSession(controller))
        session.release() // a session's id stays taken until it is released
    }

    @Test
    fun media3PlaysTheClipToTheEndWithPauseSeekAndSpeed() {
        // The empty name maps to Media3, which is what makes this cast succeed.
        val engine = controller.getEngine("") as Media3PlayerEngine
        engine.play(Playable(clip))
        until { engine.exoPlayer.playbackState == Player.STATE_READY }
        // Background playback: playing starts the session service.
        assertEquals("com.quatano.android.player.PlaybackService", shadowOf(app).nextStartedService.component!!.className)
        // The clip's 2.128 s, expressed in microseconds.
        assertEquals(2_128_000L, engine.state.value.durationUs)
        // Media3 reports two-letter language codes here, while mpv reports "zho" for the subtitle
        // later in this class.
        assertEquals(listOf("en", "ja"), engine.audioTracks.value.map { it.language })
        assertEquals(listOf(true, false), engine.audioTracks.value.map { it.isDefault })
        // Both audio tracks are mono.
        assertEquals(listOf(1, 1), engine.audioTracks.value.map { it.channels })
        assertEquals(listOf("zh"), engine.subtitleTracks.value.map { it.language })
        assertEquals(32, engine.videoTrack.value.width)

        engine.pause()
        until { !engine.state.value.isPlaying }
        // seekTo takes microseconds, so 1,000,000 µs lands on ExoPlayer's 1,000 ms.
        engine.seekTo(1_000_000)
        until { engine.exoPlayer.playbackState == Player.STATE_READY }
        assertEquals(1_000L, engine.exoPlayer.currentPosition)
        engine.setSpeed(2f)
        // The new speed reaches ExoPlayer synchronously, before any looper idling.
        assertEquals(2f, engine.exoPlayer.playbackParameters.speed)
        engine.resume()
        until { engine.state.value.isPlaying }
        until { engine.exoPlayer.playbackState == Player.STATE_ENDED }
        assertFalse(engine.state.value.isPlaying)
        // The speed set earlier is still reported after playback has ended.
        assertEquals(2f, engine.state.value.speed)
    }

    @Test
    fun mpvLoadsTheClipReportsTracksSeeksSelectsAndEnds() {
        val engine = controller.getEngine("MPV") as MpvPlayerEngine
        // The clip starts at 0.5 s.
        engine.play(Playable(clip, startPositionUs = 500_000))
        // Tracks and duration arrive asynchronously and separately, so both are awaited together.
        until { engine.audioTracks.value.size == 2 && engine.state.value.durationUs > 0 }
        assertEquals(2_128_000L, engine.state.value.durationUs)
        assertEquals(listOf("ENG / AAC / 1.0", "JPN / AAC / 1.0"), engine.audioTracks.value.map { it.title })
        assertEquals(listOf("zho"), engine.subtitleTracks.value.map { it.language })
        assertEquals("h264", engine.videoTrack.value.codec)
        assertEquals("1:1", engine.videoTrack.value.aspect)
        // Index 0 is the default "eng" audio track, and -1 means no subtitle is selected.
        assertEquals(0, engine.state.value.selectedAudioIndex)
        assertEquals(-1, engine.state.value.selectedSubtitleIndex)

        engine.pause()
        // List index -> mpv track id: the second audio track and the first subtitle.
        engine.selectAudioTrack(1)
        engine.selectSubtitleTrack(0)
        // mpv numbers its tracks from 1 within each type, so list index 1 becomes aid 2 and list
        // index 0 becomes sid 1.
        until { MPVLib.getPropertyInt("aid") == 2 && MPVLib.getPropertyInt("sid") == 1 }
        engine.seekTo(1_500_000)
        // 1,500,000 µs is exactly 1.5 s, and the property reflects it at once, so the tolerance is
        // zero.
        assertEquals(1.5, MPVLib.getPropertyDouble("time-pos"), 0.0)

        engine.setSpeed(2f)
        engine.resume()
        // Moving past 1.6 s after the resume shows that playback really advanced from the seek
        // point.
        until { engine.state.value.positionUs > 1_600_000 }
        // The seek's restart re-read the tracks; mpv's ids map back to the list indices.
        assertEquals(1, engine.state.value.selectedAudioIndex)
        assertEquals(0, engine.state.value.selectedSubtitleIndex)
        until { !engine.state.value.isPlaying }
        // The engine stopped playing only at or after 2.0 s, which means it ran to the end of the
        // 2.128 s clip.
        assertTrue(engine.state.value.positionUs >= 2_000_000)
    }

    @Test
    fun aFileThatDoesNotOpenIsTheEnginesError() {
        // A lowercase name still resolves to the mpv engine.
        val mpv = controller.getEngine("mpv")
        mpv.play(Playable("/no/such/clip.mkv"))
        // Waiting for mpv's error already proves the mpv case; the Media3 case is asserted
        // explicitly below.
        until { mpv.state.value.error != null }
        val media3 = controller.getEngine("Media3")
        media3.play(Playable("/no/such/clip.mkv"))
        until { media3.state.value.error != null }
        assertNotNull(media3.state.value.error)
    }

    @Test
    fun controllerBuildsEnginesByNameAndSwitchingStopsTheOldOne() {
        assertTrue(controller.currentEngine is Media3PlayerEngine)
        // "mpv" and "MPVNative" both resolve to one cached engine instance.
        assertSame(controller.getEngine("mpv"), controller.getEngine("MPVNative"))
        val media3 = controller.currentEngine as Media3PlayerEngine
        media3.play(Playable(clip))
        until { media3.exoPlayer.playbackState == Player.STATE_READY }
        controller.switchTo("Media3")
        // Switching to the engine that is already current leaves its playback running.
        assertTrue(media3.exoPlayer.playWhenReady)

        val mpv = controller.switchTo("MPV")
        assertSame(controller.getEngine("MPV"), controller.currentEngine)
        assertEquals(Player.STATE_IDLE, media3.exoPlayer.playbackState)
        // Switching away stops Media3 and also clears its items.
        assertEquals(0, media3.exoPlayer.mediaItemCount)
        mpv.play(Playable(clip, startPositionUs = 1_000_000))
        until { mpv.state.value.durationUs > 0 }
        assertTrue(mpv.state.value.positionUs >= 1_000_000)
        // The empty name switches back to Media3, which stops mpv until its idle-active property
        // turns true.
        controller.switchTo("")
        until { !mpv.state.value.isPlaying }
        until { MPVLib.getPropertyBoolean("idle-active") == true }
    }

    @Test
    fun aspectAndCustomScaleReachMpv() {
        val engine = controller.getEngine("MPV")
        engine.play(Playable(clip))
        engine.setAspect("16:9")
        // The colon form is passed to mpv's video-aspect property as a ratio with a slash.
        assertEquals("16/9", MPVLib.getPropertyString("video-aspect"))
        engine.setAspect("自定义比例", 100f)
        // With the custom label, a scale of 100 gives video-zoom 0 and a scale of 200 gives 1.0;
        // mpv's zoom is a base-2 logarithm, so log2(1) = 0 and log2(2) = 1.
        assertEquals(0.0, MPVLib.getPropertyDouble("video-zoom"), 1e-6)
        engine.setAspect("自定义比例", 200f)
        assertEquals(1.0, MPVLib.getPropertyDouble("video-zoom"), 1e-6)
    }
}
