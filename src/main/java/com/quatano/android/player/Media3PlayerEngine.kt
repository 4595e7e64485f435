/*
 * Adapts an ExoPlayer to the PlayerEngine contract: commands go straight to the player, while a
 * Player.Listener and a main-thread ticker copy position, duration, errors and track metadata into
 * StateFlows. Positions are microseconds at this interface and milliseconds inside ExoPlayer, so
 * each conversion multiplies or divides by 1000. Media is loaded through setMedia, which records
 * the item's headers; subtitle reloads reuse those headers to rebuild the same kind of source.
 * Track selection keeps the requested indices and rebuilds all overrides from them on each change.
 * Top-level helpers turn video Format fields into display labels.
 */
package com.quatano.android.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import com.quatano.android.data.prefs.CaptionStyle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** 长宽比标签：width×height 经 ratio 横向拉伸后约分。 */
internal fun aspectLabel(width: Int, height: Int, ratio: Float): String {
    // Non-positive dimensions, as with unset Format fields, give an empty label.
    if (width <= 0 || height <= 0) return ""
    // The width is scaled by the pixel aspect ratio and truncated, with a floor of 1 so the gcd
    // loop below never starts from zero.
    val stretchedWidth = (width * ratio).toInt().coerceAtLeast(1)
    var gcd = 1
    // Euclid's algorithm: 1920 and 1080 give gcd 120, so ratio 1.0 yields "16:9"; 720×576 with
    // ratio 1.0 yields "5:4".
    run {
        var a = stretchedWidth
        var b = height
        while (b != 0) {
            val t = a % b
            a = b
            b = t
        }
        gcd = a
    }
    val w = stretchedWidth / gcd
    val h = height / gcd
    return "$w:$h"
}

/** 色彩空间常量转为可读标签。 */
internal fun colorSpaceLabel(v: Int): String = when (v) {
    C.COLOR_SPACE_BT709 -> "BT.709"
    C.COLOR_SPACE_BT601 -> "BT.601"
    C.COLOR_SPACE_BT2020 -> "BT.2020"
    else -> "Space($v)"
}

/**
 * An unrecognized transfer constant is shown with its raw value, so every stream still gets a
 * label.
 */
internal fun colorTransferLabel(v: Int): String = when (v) {
    C.COLOR_TRANSFER_SDR -> "SDR"
    C.COLOR_TRANSFER_GAMMA_2_2 -> "gamma 2.2"
    C.COLOR_TRANSFER_ST2084 -> "PQ"
    C.COLOR_TRANSFER_HLG -> "HLG"
    else -> "Transfer($v)"
}

/**
 * Media3 (ExoPlayer) adapter implementing [PlayerEngine].
 *
 * Wraps the given [ExoPlayer] and exposes:
 *  - [PlayerState] StateFlow
 *  - external subtitle import (ExoPlayer: via SubtitleConfiguration on MediaItem)
 *  - prewarm: pause + prepare without play
 *
 * ### Lifecycle
 * Call [release] on tear-down.
 *
 * ### Threading
 * ExoPlayer must be accessed on its application thread. This engine does not enforce that
 * at the Kotlin layer.
 *
 * ### Prewarm flow
 * * [prewarm] sets the media and prepares the player without starting playback.
 * * [play] with the same url and headers calls play() on the already-prepared player
 *   without re-setting media.
 * * Different url or headers -> new media + prepare + play.
 */
@UnstableApi
class Media3PlayerEngine(
    private val context: Context,
    val exoPlayer: ExoPlayer,
    /**
     * If false, do NOT start [PlaybackService] when playback starts.
     */
    private val startForegroundOnPlay: Boolean = true,
) : PlayerEngine {

    /**
     * Every writer goes through update with copy, so each change replaces only its own fields and
     * keeps the others.
     */
    private val _state = MutableStateFlow(PlayerState(engine = "Media3"))
    override val state: StateFlow<PlayerState> = _state

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * While playing, this republishes position and duration every POSITION_TICK_MS, converting ms
     * to µs. A negative duration, meaning unknown, keeps the previously published value.
     */
    private val positionTicker = object : Runnable {
        override fun run() {
            _state.update { s ->
                s.copy(
                    positionUs = exoPlayer.currentPosition * 1000,
                    durationUs = exoPlayer.duration.let { if (it >= 0) it * 1000 else s.durationUs },
                )
            }
            // The runnable reschedules itself; only removeCallbacks in stopPositionTicker ends the
            // chain.
            mainHandler.postDelayed(this, POSITION_TICK_MS)
        }
    }

    /**
     * The track flows are declared below this block, so they are still unset while it runs. The
     * listener reaches them only from callbacks made after construction.
     */
    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
                // The ticker follows isPlaying, so it stops during pauses, buffering stalls and
                // the ended state.
                if (isPlaying) startPositionTicker() else stopPositionTicker()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Each playback-state change also refreshes position, duration and buffer
                // percentage. This covers seeks and buffering while the ticker is stopped.
                _state.update { s ->
                    s.copy(
                        positionUs = exoPlayer.currentPosition * 1000,
                        durationUs = exoPlayer.duration.let { if (it >= 0) it * 1000 else s.durationUs },
                        bufferedPercent = exoPlayer.bufferedPercentage,
                    )
                }
                when (playbackState) {
                    Player.STATE_READY -> Log.d(TAG, "[Media3] READY pos=${exoPlayer.currentPosition} dur=${exoPlayer.duration} buffered=${exoPlayer.bufferedPercentage}")
                    Player.STATE_BUFFERING -> Log.d(TAG, "[Media3] BUFFERING pos=${exoPlayer.currentPosition} buffered=${exoPlayer.bufferedPercentage}")
                    Player.STATE_ENDED -> Log.d(TAG, "[Media3] ENDED pos=${exoPlayer.currentPosition}")
                    Player.STATE_IDLE -> Log.d(TAG, "[Media3] IDLE")
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error stays in state until the next play call clears it.
                _state.update { it.copy(error = error) }
                Log.e(TAG, "[Media3] ERROR type=${error.errorCodeName} err=${error.errorCode}", error)
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Subtitle tracks — clean display names (embedded + loaded externals)
                _subtitleTracks.value = tracks.groups
                    .filter { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT }
                    .filter { it.length > 0 }
                    .mapIndexed { i, group ->
                        val format = group.getTrackFormat(0)
                        val rawLabel = format.label
                        // A missing language becomes "und", so makeSubtitleDisplayName skips the
                        // language name and falls back to a numbered name.
                        val rawLang = format.language ?: "und"
                        val displayName = LanguageConfig.makeSubtitleDisplayName(rawLabel, rawLang, i)
                        SubtitleTrackInfo(
                            index    = i,
                            name     = displayName,
                            language = format.language ?: "und",
                            codec    = format.sampleMimeType?.substringAfterLast('/') ?: "",
                        )
                    }

                // Audio tracks — detect channel layout + flags
                _audioTracks.value = tracks.groups
                    .filter { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }
                    .filter { it.length > 0 }
                    .mapIndexed { i, group ->
                        val fmt = group.getTrackFormat(0)
                        // Keeps the MIME subtype in upper case, e.g. "audio/ac3" -> "AC3"; a
                        // missing MIME gives "".
                        val codec = fmt.sampleMimeType
                            ?.replaceFirst("audio/", "")?.removePrefix("x-")
                            ?.uppercase() ?: ""

                        val labelParts = mutableListOf<String>()
                        val rawLabel  = fmt.label
                        val rawLang   = fmt.language
                        // Title parts are joined with " / ": the label comes first, else the
                        // upper-cased language, else a number, so the title is never blank. For
                        // example, no label, "eng" and "audio/ac3" give "ENG / AC3" plus the
                        // channel name when a channel count exists.
                        when {
                            !rawLabel.isNullOrBlank() -> labelParts += rawLabel
                            !rawLang.isNullOrBlank()  -> labelParts += rawLang.uppercase()
                            else -> labelParts += "音轨 ${i + 1}"
                        }
                        // A subtype that upper-cases to "NULL" is left out of the title.
                        if (codec.isNotBlank() && codec != "NULL") labelParts += codec
                        if (fmt.channelCount > 0) labelParts += channelCountToName(fmt.channelCount)

                        AudioTrackInfo(
                            index                = i,
                            title                = labelParts.joinToString(" / "),
                            language             = fmt.language ?: "und",
                            codec                = fmt.sampleMimeType ?: "",
                            channels             = fmt.channelCount,
                            bitrate              = fmt.bitrate.toLong(),
                            sampleRate           = fmt.sampleRate,
                            channelLayout        = if (fmt.channelCount > 0) channelCountToName(fmt.channelCount) else "",
                            isDefault            = fmt.selectionFlags and androidx.media3.common.C.SELECTION_FLAG_DEFAULT != 0,
                        )
                    }

                // Video track — codecs, resolution, HDR, color from Format
                val videoGroup = tracks.groups
                    .firstOrNull { it.type == androidx.media3.common.C.TRACK_TYPE_VIDEO }
                // Only the first video group is described; without one the flow resets to a
                // default VideoTrackDetail.
                _videoTrack.value = if (videoGroup != null) {
                    val fmt = videoGroup.getTrackFormat(0)
                    val ci  = fmt.colorInfo
                    // Unknown numbers become -1 (width, height, fps, bitrate, bitDepth), and fps
                    // also rejects NaN. HDR is judged only from the ColorInfo transfer; with no
                    // ColorInfo the track reads SDR and has empty color labels.
                    VideoTrackDetail(
                        codec         = fmt.codecs ?: fmt.sampleMimeType?.substringAfterLast('/') ?: "",
                        width         = fmt.width.takeIf { it > 0 } ?: -1,
                        height        = fmt.height.takeIf { it > 0 } ?: -1,
                        aspect        = aspectLabel(fmt.width, fmt.height, fmt.pixelWidthHeightRatio),
                        fps           = fmt.frameRate.takeIf { it > 0 && !it.isNaN() }?.toDouble() ?: -1.0,
                        bitrate       = fmt.bitrate.takeIf { it > 0 }?.toDouble() ?: -1.0,
                        dynamicRange  = if (ci != null && ColorInfo.isTransferHdr(ci)) "HDR" else "SDR",
                        colorSpace    = ci?.let { colorSpaceLabel(it.colorSpace) } ?: "",
                        colorTransfer = ci?.let { colorTransferLabel(it.colorTransfer) } ?: "",
                        bitDepth      = ci?.lumaBitdepth?.takeIf { it > 0 } ?: -1,
                    )
                } else VideoTrackDetail()
            }
        })

        // Apply default caption style
        setSubtitleStyle(CaptionStyle())
    }

    // ---- StateFlow API ----

    private val _subtitleTracks = kotlinx.coroutines.flow.MutableStateFlow<List<SubtitleTrackInfo>>(emptyList())
    /**
     * Subtitle indices published here are the ones callers pass back to selectSubtitleTrack.
     */
    override val subtitleTracks: StateFlow<List<SubtitleTrackInfo>> = _subtitleTracks

    private val _audioTracks = kotlinx.coroutines.flow.MutableStateFlow<List<AudioTrackInfo>>(emptyList())
    override val audioTracks: StateFlow<List<AudioTrackInfo>> = _audioTracks

    private val _videoTrack = kotlinx.coroutines.flow.MutableStateFlow(VideoTrackDetail())
    override val videoTrack: StateFlow<VideoTrackDetail> = _videoTrack

    /**
     * Holds the trimmed URL stored by prewarm, and every play clears it. A non-null value means
     * the player already holds that item, prepared.
     */
    @Volatile
    private var prewarmedUrl: String? = null
    /** Headers captured at prewarm time — must match at play time, else fall through to setMedia. */
    @Volatile
    private var prewarmedHeaders: Map<String, String> = emptyMap()
    /** Headers of the item most recently passed to setMedia. */
    @Volatile
    private var currentHeaders: Map<String, String> = emptyMap()

    /** Selected track overrides (null = not overridden). Applied by applyTrackSelection. */
    @Volatile
    private var selectedAudioIndex: Int? = null
    /**
     * Holds the requested text track, counted among the player's text groups, or null for no
     * override.
     */
    @Volatile
    private var selectedSubtitleIndex: Int? = null

    override fun attachSurface(surface: Any?) {
        // A non-null object that is not a Surface is ignored; null detaches the video output.
        if (surface == null) exoPlayer.setVideoSurface(null) else (surface as? Surface)?.let { exoPlayer.setVideoSurface(it) }
    }

    override fun play(item: Playable) {
        val targetUrl = item.url.trim()
        // The previous error is cleared before either path, so a fresh attempt starts without one.
        _state.update { it.copy(error = null) }

        // The fast path needs both the trimmed URL and a headers map equal to those stored by
        // prewarm; an empty URL never matches.
        if (targetUrl.isNotEmpty() &&
            targetUrl == prewarmedUrl &&
            item.headers == prewarmedHeaders
        ) {
            // Clearing the markers uses up the prewarm, so a later play of the same URL loads the
            // media again.
            prewarmedUrl = null
            prewarmedHeaders = emptyMap()
            // µs to ms, e.g. 90_000_000 µs seeks to 90_000 ms. A zero start skips the seek and
            // keeps the prepared position.
            if (item.startPositionUs > 0) exoPlayer.seekTo(item.startPositionUs / 1000L)
            exoPlayer.play()
            if (startForegroundOnPlay) startBackgroundService()
            // Published at once so observers see the start position before the first tick.
            _state.update { it.copy(positionUs = item.startPositionUs) }
            return
        }

        // Any mismatch drops the prewarm markers and loads the item from scratch.
        prewarmedUrl = null
        prewarmedHeaders = emptyMap()
        setMedia(item)
        if (item.startPositionUs > 0) exoPlayer.seekTo(item.startPositionUs / 1000L)
        exoPlayer.play()
        if (startForegroundOnPlay) startBackgroundService()
        _state.update { it.copy(positionUs = item.startPositionUs) }
    }

    override fun prewarm(item: Playable) {
        val url = item.url.trim()
        if (url.isEmpty()) return
        // Pausing and clearing first keeps the old item from playing on while the new one is
        // prepared but not started.
        exoPlayer.pause()
        exoPlayer.clearMediaItems()
        setMedia(item)
        // The markers are stored only after setMedia has set and prepared the item.
        prewarmedUrl = url
        prewarmedHeaders = item.headers
    }

    private fun setMedia(item: Playable) {
        val mediaItem = buildMediaItem(item)
        // importExternalSubtitle and reloadSubtitleTrack read these headers to rebuild the same
        // kind of source.
        currentHeaders = item.headers
        // With headers, a DefaultMediaSourceFactory carrying them chooses the source from the URI.
        // Without headers, the player's own source factory chooses from the URI.
        if (item.headers.isEmpty()) {
            exoPlayer.setMediaItem(mediaItem)
        } else {
            // Carry extra headers (Cookie etc.) via DefaultHttpDataSource
            exoPlayer.setMediaSource(headerMediaSource(mediaItem, item.headers))
        }
        // prepare starts loading without playing; play and prewarm decide separately whether to
        // start.
        exoPlayer.prepare()
    }

    private fun buildMediaItem(item: Playable): MediaItem {
        return MediaItem.Builder()
            .setUri(Uri.parse(item.url))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(item.title.ifBlank { null })
                    .setIsBrowsable(false)
                    .build()
            )
            .setSubtitles(emptyList()) // external subtitles are added by importExternalSubtitle
            .build()
    }

    private fun startBackgroundService() {
        try {
            context.startForegroundService(Intent(context, PlaybackService::class.java))
        } catch (_: Throwable) {
            // Failure to start the service is ignored.
        }
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun resume() {
        exoPlayer.play()
    }

    override fun stop() {
        // The ticker stops first. Each player call is wrapped separately, so a failing stop still
        // clears the items.
        stopPositionTicker()
        runCatching { exoPlayer.stop() }
        runCatching { exoPlayer.clearMediaItems() }
    }

    override fun seekTo(positionUs: Long) {
        // Integer division drops the sub-millisecond part: 1_500_999 µs seeks to 1500 ms.
        exoPlayer.seekTo(positionUs / 1000)
    }

    override fun setSpeed(speed: Float) {
        exoPlayer.setPlaybackSpeed(speed)
        // State records the requested speed; it is not read back from the player.
        _state.update { it.copy(speed = speed) }
    }

    override fun setVolume(volume: Float) {
        exoPlayer.setVolume(volume)
        _state.update { it.copy(volume = volume) }
    }

    override fun selectSubtitleTrack(index: Int?) {
        selectedSubtitleIndex = index
        applyTrackSelection()
        // A null index is published as disabled with selectedSubtitleIndex -1.
        _state.update { it.copy(subtitleEnabled = index != null, selectedSubtitleIndex = index ?: -1) }
    }

    override fun selectAudioTrack(index: Int?) {
        selectedAudioIndex = index
        applyTrackSelection()
        // A null index is published as -1, and no audio override is kept.
        _state.update { it.copy(selectedAudioIndex = index ?: -1) }
    }

    override fun setAspect(mode: String, customPct: Float) {
        // No-op for this engine.
    }

    override fun setSubtitleStyle(style: CaptionStyle) {
        // No-op for this engine.
    }

    private fun applyTrackSelection() {
        // clearOverrides drops every override; both stored indices are then applied again, so
        // changing one type keeps the other's choice.
        val builder = exoPlayer.trackSelectionParameters.buildUpon().clearOverrides()
        val audioGroups = exoPlayer.currentTracks.groups
            .filter { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }
        // The index counts all audio groups of the current tracks, and the override picks track 0
        // of the chosen group. An out-of-range index adds no override, which leaves that type to
        // the player's default selection.
        selectedAudioIndex?.takeIf { it in 0 until audioGroups.size }?.let { idx ->
            builder.setOverrideForType(
                TrackSelectionOverride(audioGroups[idx].mediaTrackGroup, 0)
            )
        }
        val subGroups = exoPlayer.currentTracks.groups
            .filter { it.type == androidx.media3.common.C.TRACK_TYPE_TEXT }
        selectedSubtitleIndex?.takeIf { it in 0 until subGroups.size }?.let { idx ->
            builder.setOverrideForType(
                TrackSelectionOverride(subGroups[idx].mediaTrackGroup, 0)
            )
        }
        // Assigning the new parameters makes the player redo its track selection.
        exoPlayer.trackSelectionParameters = builder.build()
    }

    override fun importExternalSubtitle(uri: Uri): Boolean {
        // Reload current MediaItem with added SubtitleConfiguration + selectionFlags=DEFAULT.
        val current = exoPlayer.currentMediaItem ?: return false
        val positionMs = exoPlayer.currentPosition
        val wasPlaying = exoPlayer.isPlaying

        val subMime = guessSubtitleMime(uri.toString())
        val subConfig = MediaItem.SubtitleConfiguration.Builder(uri)
            .setMimeType(subMime)
            .setLanguage("und")
            .setSelectionFlags(androidx.media3.common.C.SELECTION_FLAG_DEFAULT)
            .build()

        val updated = current.buildUpon()
            .setSubtitleConfigurations(
                (current.localConfiguration?.subtitleConfigurations ?: emptyList()) + subConfig
            )
            .build()

        // Reloads by the same header rule as setMedia at the saved position, then resumes only if
        // it was playing before.
        if (currentHeaders.isEmpty()) exoPlayer.setMediaItem(updated, positionMs)
        else exoPlayer.setMediaSource(headerMediaSource(updated, currentHeaders), positionMs)
        exoPlayer.prepare()
        if (wasPlaying) exoPlayer.play()
        return true
    }

    override fun reloadSubtitleTrack() {
        // Sets the current item again at the same position and with the same headers rule, so the
        // player loads its tracks and subtitle configurations anew.
        val current = exoPlayer.currentMediaItem ?: return
        val pos     = exoPlayer.currentPosition
        val playing = exoPlayer.isPlaying
        if (currentHeaders.isEmpty()) exoPlayer.setMediaItem(current, pos)
        else exoPlayer.setMediaSource(headerMediaSource(current, currentHeaders), pos)
        exoPlayer.prepare()
        if (playing) exoPlayer.play()
    }

    override fun release() {
        // The ticker stops before release so no later tick reads the released player.
        stopPositionTicker()
        exoPlayer.release()
    }

    private fun startPositionTicker() {
        // Removing before posting keeps a single tick chain when start is called twice.
        mainHandler.removeCallbacks(positionTicker)
        mainHandler.post(positionTicker)
    }

    private fun stopPositionTicker() {
        mainHandler.removeCallbacks(positionTicker)
    }

    private fun headerMediaSource(mediaItem: MediaItem, headers: Map<String, String>): MediaSource {
        // The headers go on every HTTP request this source makes. DefaultDataSource still serves
        // non-HTTP URIs such as file or content.
        val httpFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
        return DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
            .createMediaSource(mediaItem)
    }

    companion object {
        /**
         * Interval of the position ticker, so published positions lag by up to half a second while
         * playing.
         */
        private const val POSITION_TICK_MS = 500L
        private const val TAG = "playtest"
    }
}
