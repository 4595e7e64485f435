/*
 * Plays media through libmpv and publishes playback state, track lists and video metadata as
 * StateFlows for a PlayerEngine caller. ensureInitialized creates and configures the mpv core, and
 * nearly every public method does nothing until it has succeeded. play() resets the per-file flags
 * and queues loadfile on a single command thread, after which mpv events reach the observer, which
 * updates those flags and the state flows. refreshTracks rebuilds the subtitle, audio and video
 * views from mpv's track-list. Several volatile flags are shared by the event observer, the
 * command thread and the caller's thread, and updateBuffering combines them with the network-speed
 * sampler. release() tears the core down on the command thread and waits for it to finish.
 */
package com.quatano.android.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.quatano.android.data.prefs.CaptionStyle
import `is`.xyz.mpv.MPVLib
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * PlayerEngine backed by libmpv, rendering onto a caller-supplied Surface.
 */
class MpvPlayerEngine(
    private val context: Context
) : PlayerEngine {

    /**
     * Holds the playback state; every writer goes through update with copy, so writes from the
     * event observer, the command thread and the caller change only their own fields.
     */
    private val _state = MutableStateFlow(PlayerState("MPV"))
    override val state: StateFlow<PlayerState> = _state

    /**
     * Subtitle tracks in the order they appear in mpv's track-list; each entry's index is its
     * position in this list, not its mpv track id.
     */
    private val _subtitleTracks = MutableStateFlow<List<SubtitleTrackInfo>>(emptyList())
    override val subtitleTracks: StateFlow<List<SubtitleTrackInfo>> = _subtitleTracks

    private val _audioTracks = MutableStateFlow<List<AudioTrackInfo>>(emptyList())
    override val audioTracks: StateFlow<List<AudioTrackInfo>> = _audioTracks

    /** Video track technical metadata, filled in by refreshTracks. */
    private val _videoTrack = MutableStateFlow(VideoTrackDetail())
    override val videoTrack: StateFlow<VideoTrackDetail> = _videoTrack

    /**
     * Kept parallel to the published lists: subIdsInternal[i] is the mpv track id of subtitle list
     * index i, and selectSubtitleTrack and selectAudioTrack use these arrays to turn list indices
     * back into ids.
     */
    @Volatile private var subIdsInternal: IntArray = intArrayOf()
    @Volatile private var audioIdsInternal: IntArray = intArrayOf()
    /**
     * True from a successful ensureInitialized until a SHUTDOWN event or release(); the public
     * methods return early while it is false.
     */
    @Volatile private var initialized = false

    /** Single thread that runs mpv commands issued off the caller's thread, in order. */
    private val commandExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mpv-engine-cmd").apply { isDaemon = true }
    }

    /**
     * Inputs to updateBuffering: a file is open, mpv paused itself to fill its cache, the core is
     * idle, and the user paused.
     */
    @Volatile private var fileActive = false
    @Volatile private var vPausedForCache = false
    @Volatile private var vCoreIdle = false
    @Volatile private var vManualPaused = false

    /**
     * Turns observed mpv property changes and core events into flag changes and state-flow writes;
     * ensureInitialized registers it once, and release() removes it.
     */
    private val observer = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) {}
        override fun eventProperty(property: String, value: Boolean) {
            when (property) {
                "pause-for-cache" -> {
                    vPausedForCache = value
                    updateBuffering()
                }
                "pause" -> {
                    vManualPaused = value
                    // mpv's pause flag is the inverse of isPlaying, and a manual pause also stops
                    // buffering from being shown.
                    _state.update { it.copy(isPlaying = !value) }
                    updateBuffering()
                }
                "core-idle" -> {
                    vCoreIdle = value
                    updateBuffering()
                }
            }
        }

        override fun eventProperty(property: String, value: String) {
            if (property == "hwdec-current") maybeLogColorMatrix()
        }
        override fun eventProperty(property: String, value: Long) {}
        // time-pos and duration arrive in seconds and are stored in microseconds; volume arrives
        // as 0..100 and is scaled to 0..1 and clamped, so 150 becomes 1.0.
        override fun eventProperty(property: String, value: Double) {
            when (property) {
                "time-pos" -> onTimePos(value)
                "duration" -> _state.update { it.copy(durationUs = (value * 1_000_000).toLong()) }
                "speed" -> _state.update { it.copy(speed = value.toFloat()) }
                "volume" -> _state.update { it.copy(volume = (value / 100.0).toFloat().coerceIn(0f, 1f)) }
            }
        }
        override fun event(eventId: Int) {
            when (eventId) {
                // MPV_EVENT_FILE_LOADED
                8 -> {
                    // Recording a successful open lets the END_FILE branch tell a file that played
                    // apart from one that never opened.
                    loadSucceeded = true
                    _state.update { it.copy(error = null) }
                    maybeLogColorMatrix()
                    refreshTracks()
                }
                // MPV_EVENT_START_FILE
                6 -> {
                    fileActive = true
                    // Marking the core idle at file start makes updateBuffering show buffering
                    // until mpv reports core-idle false.
                    vCoreIdle = true
                    updateBuffering()
                }
                // MPV_EVENT_PLAYBACK_RESTART
                21 -> {
                    maybeLogColorMatrix()
                    refreshTracks()
                    // Re-reads mpv's pause flag after a restart so isPlaying matches the core
                    // again, for example after handleEofReload clears pause.
                    runCatching { MPVLib.getPropertyBoolean("pause") }.getOrNull()?.let { p ->
                        vManualPaused = p
                        _state.update { it.copy(isPlaying = !p) }
                    }
                }
                // MPV_EVENT_END_FILE
                7 -> {
                    // The file counts as complete only if the last stored position was within 5 s
                    // of the duration.
                    isPlaybackComplete = posAtEnd()
                    // idle-active means mpv has no file loaded any more
                    val idle = runCatching {
                        MPVLib.getPropertyBoolean("idle-active")
                    }.getOrNull() ?: true
                    if (idle) {
                        fileActive = false
                        vPausedForCache = false
                        vCoreIdle = false
                        stopNetworkSpeedSampler()
                        _state.update { it.copy(isPlaying = false, isBuffering = false, networkSpeedBps = 0L) }
                    }
                    // Sets an error with a fixed message only when no FILE_LOADED event arrived
                    // since the last play().
                    if (!loadSucceeded) {
                        _state.update { it.copy(error = Exception("播放失败")) }
                    }
                }
                // MPV_EVENT_SHUTDOWN
                1 -> {
                    Log.w("playtest", "[MPV] core SHUTDOWN -> will recreate on next play")
                    // Clearing initialized makes the next play() or attachSurface() run
                    // ensureInitialized again, and because everCreated is still true the old core
                    // is destroyed first.
                    initialized = false
                }
            }
        }
    }

    /**
     * Stores time-pos in microseconds unless the step looks like a premature end. With duration
     * 3600 s, a stored position of 100 s and a new time-pos of 3598 s, the jump is over 2 s and
     * ends within 5 s of the duration, so the file is reloaded instead. A step from 100.0 s to
     * 100.5 s is simply stored.
     */
    private fun onTimePos(seconds: Double) {
        val newPos = (seconds * 1_000_000).toLong()
        val cur = _state.value
        val dur = cur.durationUs
        // A jump of more than 2s to within 5s of the end is treated as a premature EOF.
        if (dur > 0L && !isPlaybackComplete && newPos > cur.positionUs + 2_000_000 &&
            kotlin.math.abs(newPos - dur) < 5_000_000) {
            Log.w("playtest", "[MPV] fake-EOF pos=${newPos/1_000_000}s dur=${dur/1_000_000}s cur=${cur.positionUs/1_000_000}s -> reload")
            handleEofReload()
        } else {
            _state.update { it.copy(positionUs = newPos) }
        }
    }

    /**
     * With duration 3600 s, a position of 3597 s gives true and 3500 s gives false; an unknown
     * duration of 0 always gives false.
     */
    private fun posAtEnd(): Boolean {
        val cur = _state.value
        val dur = cur.durationUs
        return dur > 0L && kotlin.math.abs(cur.positionUs - dur) < 5_000_000
    }

    /**
     * Reloads currentUrl with the same headers, unpauses, and seeks back to lastSeekTargetUs.
     * play() resets eofReloadCount, so this runs at most once per play(). When lastSeekTargetUs is
     * 0 the counter still advances but no reload happens.
     */
    private fun handleEofReload() {
        if (!initialized || currentUrl.isBlank()) return
        // At most one reload per play() call.
        if (eofReloadCount >= 1) {
            return
        }
        val pos = lastSeekTargetUs
        eofReloadCount++
        if (lastSeekTargetUs > 0L) {
            isPlaybackComplete = false
            try {
                // Headers are passed as a per-file loadfile option in the same form play() uses.
                val hdr = headerOptions(currentHeaders)
                if (hdr.isEmpty()) {
                    MPVLib.command("loadfile", currentUrl, "replace", "-1")
                } else {
                    MPVLib.command("loadfile", currentUrl, "replace", "-1", hdr)
                }
                MPVLib.setPropertyBoolean("pause", false)
                // The seek target goes to mpv as seconds in decimal text, so 95_500_000 µs becomes
                // "95.5".
                MPVLib.command("seek", (pos / 1_000_000.0).toString(), "absolute")
                Log.i("playtest", "[MPV] EOF reload ok -> seek ${pos/1_000_000}s")
            } catch (th: Throwable) {
                Log.w("playtest", "[MPV] EOF reload failed: ${th.message}", th)
            }
        }
    }

    /**
     * Set once MPVLib.create has run, so ensureInitialized knows a previous core may have to be
     * destroyed; release() clears it.
     */
    private var everCreated = false

    /**
     * Returns at once when a core is already live. Otherwise the options are set with
     * setOptionString before MPVLib.init(), and the properties are observed after it. On any throw
     * the error is put into the state, false is returned, and the callers abort their operation.
     */
    private fun ensureInitialized(): Boolean {
        if (initialized) return true
        try {
            // Tear down a previous core before creating a new one.
            if (everCreated) {
                runCatching { MPVLib.destroy() }
            }
            MPVLib.create(context)
            everCreated = true
            MPVLib.setOptionString("config", "yes")
            MPVLib.setOptionString("idle", "yes")
            MPVLib.setOptionString("hwdec", "auto")
            MPVLib.setOptionString("force-seekable", "yes")
            // Bound the demuxer cache so network streams are not read into memory in full.
            MPVLib.setOptionString("cache", "yes")
            MPVLib.setOptionString("cache-secs", "10")
            // The demuxer keeps at most 400 MB ahead of and 16 MB behind the play position, and
            // reads ahead 5 s.
            MPVLib.setOptionString("demuxer-max-bytes", "400M")
            MPVLib.setOptionString("demuxer-max-back-bytes", "16M")
            MPVLib.setOptionString("demuxer-readahead-secs", "5")
            MPVLib.setOptionString("stream-lavf-o", "seekable=1")
            // mpv writes its own log into the app's private files directory, separate from the
            // mpv-full.log that logFull writes.
            MPVLib.setOptionString("log-file", context.filesDir.absolutePath + "/mpv.log")
            MPVLib.setOptionString("msg-level", "all=warn,demux=v,cplayer=v")

            MPVLib.init()
            // Formats: 5 = double, 3 = flag, 1 = string
            MPVLib.observeProperty("time-pos", 5)
            MPVLib.observeProperty("duration", 5)
            MPVLib.observeProperty("pause", 3)
            MPVLib.observeProperty("speed", 5)
            MPVLib.observeProperty("volume", 5)
            // The string-typed hwdec-current change triggers another attempt at the colour-matrix
            // log.
            MPVLib.observeProperty("hwdec-current", 1)
            MPVLib.observeProperty("pause-for-cache", 3)
            MPVLib.observeProperty("core-idle", 3)
            // Observers are registered only once until release().
            if (!observersRegistered) {
                MPVLib.addObserver(observer)
                MPVLib.addLogObserver(mpvLogObserver)
                observersRegistered = true
            }
            // Start a fresh full log for this core and forward mpv log messages up to level 70.
            runCatching { java.io.File(context.filesDir, "mpv-full.log").delete() }
            runCatching { MPVLib.requestLogMessages(70) }
            // initialized is set only after every step succeeds; if any step throws, it stays
            // false and the next call starts over, destroying the partly built core because
            // everCreated is already true.
            initialized = true
            _state.update { it.copy(error = null) }
            Log.i("playtest", "MPV instance initialized")
            return true
        } catch (th: Throwable) {
            Log.w("playtest", "MPV init failed: ${th.message}", th)
            _state.update { it.copy(error = th) }
            return false
        }
    }

    // Property reads that never throw; missing values come back as "", -1, -1.0 or false.
    private fun propStr(p: String): String = runCatching { MPVLib.getPropertyString(p) }.getOrNull().orEmpty()
    private fun propInt(p: String): Int = runCatching { MPVLib.getPropertyInt(p) }.getOrNull() ?: -1
    private fun propDouble(p: String): Double = runCatching { MPVLib.getPropertyDouble(p) }.getOrNull() ?: -1.0
    private fun propBool(p: String): Boolean = runCatching { MPVLib.getPropertyBoolean(p) }.getOrNull() ?: false

    /** Set once the colour-matrix check has been logged for the current file. */
    @Volatile private var colorMatrixLogged = false

    /** Logs, once per file, the colour matrix and hwdec in use as soon as video params are known. */
    private fun maybeLogColorMatrix() {
        // play() clears colorMatrixLogged, so each new file is logged once.
        if (!initialized || colorMatrixLogged) return
        val cm = runCatching {
            MPVLib.getPropertyString("video-params/colormatrix")
        }.getOrNull().orEmpty()
        if (cm.isBlank()) return   // no video params yet; retried on the next hwdec-current / playback-restart
        colorMatrixLogged = true
        val hw = runCatching { MPVLib.getPropertyString("hwdec-current") }.getOrNull() ?: "?"
        Log.i("playtest", "[MPV] DV check: colormatrix=$cm hwdec=$hw (MCDovi ${if (cm == "dolbyvision") "ACTIVE" else "inactive"})")
    }

    /**
     * Walks track-list/count entries and sorts them by type into parallel lists of infos and mpv
     * ids. It then maps mpv's selected sid and aid back to list indices and picks a video track
     * for the detail view. It runs on FILE_LOADED, on PLAYBACK_RESTART, after loadfile on the
     * command thread and after sub-add. Any throw is only logged.
     */
    private fun refreshTracks() {
        if (!initialized) return
        try {
        val count = propInt("track-list/count")
        // A count of 0, or -1 when the read fails, returns without touching the flows, which keep
        // whatever play() cleared them to.
        if (count <= 0) return
        val subs = mutableListOf<SubtitleTrackInfo>()
        val subIds = mutableListOf<Int>()
        val audios = mutableListOf<AudioTrackInfo>()
        val audioIds = mutableListOf<Int>()
        val videoIndices = mutableListOf<Int>()
        for (i in 0 until count) {
            when (propStr("track-list/$i/type")) {
                "sub" -> {
                    // The list index is subs.size before the add, so for a track-list of video,
                    // audio, sub and sub, entries 2 and 3 become subtitle indices 0 and 1.
                    subs.add(parseSubtitleTrack(i, subs.size))
                    subIds.add(propInt("track-list/$i/id"))
                }
                "audio" -> {
                    audios.add(parseAudioTrack(i, audios.size))
                    audioIds.add(propInt("track-list/$i/id"))
                }
                "video" -> videoIndices.add(i)
            }
        }
        _subtitleTracks.value = applyHarmonySubtitleNaming(subs)
        _audioTracks.value = audios
        subIdsInternal = subIds.toIntArray()
        audioIdsInternal = audioIds.toIntArray()

        // Map mpv's current "sid"/"aid" track ids back to list indices.
        val selectedSubInternal = runCatching { MPVLib.getPropertyInt("sid") }.getOrNull()
        // If sid cannot be read as an int or is not one of the collected ids, the selected
        // subtitle index becomes -1.
        val selectedSubList = selectedSubInternal
            ?.let { subIds.indexOf(it).takeIf { i -> i >= 0 } } ?: -1
        val selectedAudioInternal = runCatching { MPVLib.getPropertyInt("aid") }.getOrNull()
        val selectedAudioList = selectedAudioInternal
            ?.let { audioIds.indexOf(it) }?.takeIf { it >= 0 } ?: -1
        _state.update { it.copy(selectedSubtitleIndex = selectedSubList, selectedAudioIndex = selectedAudioList) }

        // Selected video track, or the first one if none is marked selected.
        val videoTrackIdx = videoIndices.firstOrNull { propBool("track-list/$it/selected") }
            ?: videoIndices.firstOrNull()
        // With no video tracks at all, an empty VideoTrackDetail replaces the old one.
        _videoTrack.value = if (videoTrackIdx != null) readVideoTrackDetail(videoTrackIdx) else VideoTrackDetail()
    } catch (t: Throwable) {
        Log.w("playtest", "refreshTracks failed: ${t.message}", t)
    }
}

    private fun parseSubtitleTrack(trackIdx: Int, listIdx: Int): SubtitleTrackInfo {
        val p = "track-list/$trackIdx"
        val id = propInt("$p/id")
        val title = propStr("$p/title")
        val codec = propStr("$p/codec")
        // A blank language becomes "und", which applyHarmonySubtitleNaming and parseAudioTrack
        // treat as unknown.
        val lang = propStr("$p/lang").ifBlank { "und" }
        val displayName = LanguageConfig.makeSubtitleDisplayName(title, lang, listIdx)
        // demux-bitrate is in bits per second.
        val demuxBitrateBps = propDouble("$p/demux-bitrate")
        // A missing or non-positive bitrate, such as -1.0 from propDouble, is stored as 0.
        val bitrate = if (demuxBitrateBps > 0) demuxBitrateBps.toLong() else 0L
        val isDefault = propBool("$p/default")
        val isForced = propBool("$p/forced")
        return SubtitleTrackInfo(
            index = listIdx,
            name = displayName,
            language = lang,
            codec = codec,
            bitrate = bitrate,
            isDefault = isDefault,
            isForced = isForced,
            id = id  // mpv track id
        )
    }

    /** Numbers subtitles that share a language and marks bitmap subtitles. */
    private fun applyHarmonySubtitleNaming(subs: List<SubtitleTrackInfo>): List<SubtitleTrackInfo> {
        // Counts the tracks per lower-cased language and skips blank and "und". For example, eng,
        // eng and chi give eng=2 and chi=1.
        val languageCounts = subs
            .map { it.language.lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() && it != "und" }
            .groupingBy { it }
            .eachCount()
        val languageOrdinals = mutableMapOf<String, Int>()

        return subs.map { track ->
            var title = track.name
            val language = track.language.lowercase(Locale.ROOT)
            if (language.isNotBlank() && language != "und" && (languageCounts[language] ?: 0) > 1) {
                // Each language keeps its own running ordinal in list order, so the two eng tracks
                // get " 1" and " 2" appended while chi is left as it is.
                title = "$title ${(languageOrdinals[language] ?: 0) + 1}".also {
                    languageOrdinals[language] = (languageOrdinals[language] ?: 0) + 1
                }
            }
            // A track whose codec is in BITMAP_SUB_CODECS gets a fixed suffix after any number.
            if (track.codec in BITMAP_SUB_CODECS) title = "$title (图像字幕)"
            // An unchanged track is returned as the same instance; a renamed one is copied with
            // only the name changed.
            if (title != track.name) track.copy(name = title) else track
        }
    }

    private fun parseAudioTrack(trackIdx: Int, listIdx: Int): AudioTrackInfo {
        val p = "track-list/$trackIdx"
        propInt("$p/id")
        var title = propStr("$p/title")
        val lang = propStr("$p/lang").ifBlank { "und" }
        val codecName = propStr("$p/codec")
        val channels = propInt("$p/demux-channel-count")
        // Without a title, build one from language, codec and channel layout.
        if (title.isBlank()) {
            val parts = buildList {
                if (lang != "und") add(lang.uppercase())
                // For codec "x-ac3" the text becomes "X-AC3", has no slash to cut, and loses "X-",
                // giving "AC3". With language eng the title reads "ENG / AC3" followed by
                // channelCountToName's result for the channel count.
                if (codecName.isNotBlank()) add(codecName.uppercase().substringAfterLast('/').replace("X-", ""))
                if (channels > 0) add(channelCountToName(channels))
            }
            title = parts.joinToString(" / ")
        }
        val bitrateFromDemux = propDouble("$p/demux-bitrate")
        // If the stream has no demux-bitrate, the container-wide demux-lavf-bitrate is used
        // instead, and that value is not per stream.
        val bitrateBps = if (bitrateFromDemux > 0) bitrateFromDemux else propDouble("demux-lavf-bitrate")
        val bitrate = if (bitrateBps > 0) bitrateBps.toLong() else 0L
        val sampleRate = propInt("$p/demux-samplerate")
        val bitDepth = propInt("$p/demux-depth")
        val channelLayout = propStr("$p/demux-channel-layout")
        val isDefault = propBool("$p/default")
        return AudioTrackInfo(
            index = listIdx,
            title = title,
            language = lang,
            codec = codecName,
            channels = channels,
            bitrate = bitrate,
            sampleRate = sampleRate,
            bitDepth = bitDepth,
            channelLayout = channelLayout,
            isDefault = isDefault
        )
    }

    /** Reads the technical details of a video track, falling back across mpv properties. */
    private fun readVideoTrackDetail(trackIdx: Int): VideoTrackDetail {
        val p = "track-list/$trackIdx"
        val codec = propStr("$p/codec").ifBlank {
            propStr("video-format")
        }
        var codecProfile = propStr("video-params/codec-profile")
            .ifBlank { propStr("$p/codec-profile") }
        // HEVC levels are reported as 30×level; divide by 3 to get the 10×level scale.
        val codecLevelRaw = propInt("video-params/codec-level").let { if (it > 0) it else propInt("$p/codec-level") }
        // An HEVC raw level of 153 becomes 51. H.264 values, and HEVC values of 30 or less, are
        // kept as they are.
        val codecLevel = if (codec.contains("hevc", true) && codecLevelRaw > 30)
            codecLevelRaw / 3 else codecLevelRaw
        var width = propInt("$p/demux-w")
        if (width <= 0) width = propInt("video-params/dw")
        var height = propInt("$p/demux-h")
        if (height <= 0) height = propInt("video-params/dh")
        var fps = propDouble("video-params/fps")
        // The negated test also replaces NaN, which fails fps > 0.
        if (!(fps > 0)) fps = propDouble("$p/demux-fps")
        // Aspect: non-square pixel aspect first, then mpv's aspect name, then a reduced W:H.
        val parDouble = propDouble("video-params/par")
        var aspectStr = propStr("video-params/aspect-name")
        // A non-square PAR such as 1.33333 is shown as "1.3333". Failing that, mpv's aspect name
        // is used, and failing that 1920×1080 is reduced to "16:9".
        val aspect = if (parDouble > 0 && kotlin.math.abs(parDouble - 1.0) > 0.0001) {
            String.format(java.util.Locale.US, "%.4f", parDouble)
        } else if (aspectStr.isNotBlank()) {
            aspectStr
        } else if (width > 0 && height > 0) {
            gcdAspectRatio(width, height)
        } else ""
        val fieldOrder = propStr("video-params/field-order")
        // Three states: -1 when the field order is unknown, 0 for progressive, and 1 for any other
        // reported field order.
        val interlaced = if (fieldOrder.isBlank()) -1
            else if (fieldOrder == "progressive") 0 else 1

        // Bitrate: per-stream demux-bitrate first, then container values, then file size over duration.
        var bitrateBps = propDouble("$p/demux-bitrate")
        if (bitrateBps <= 0) bitrateBps = propDouble("video-params/bitrate")
        if (bitrateBps <= 0) bitrateBps = propDouble("demux-lavf-bitrate")
        if (bitrateBps <= 0) {
            val sz = propDouble("file-size")
            val dur = propDouble("duration")
            // The last fallback estimates the bitrate from the file size, so 2e9 bytes over 4000 s
            // gives 2e9 × 8 / 4000 = 4,000,000 bit/s.
            if (sz > 0 && dur > 0) bitrateBps = sz * 8.0 / dur
        }

        val gamma = propStr("video-params/gamma")
        var colorSpace = propStr("video-params/light")
        // When light is blank or "display", a gamma of pq, smpte2084 or hlg gives "HDR", a blank
        // gamma gives "", and any other gamma gives "SDR".
        if (colorSpace.isBlank() || colorSpace == "display") {
            // Derive HDR/SDR from the transfer function.
            colorSpace = when {
                gamma.lowercase().let { it.contains("pq") || it.contains("smpte2084") || it.contains("hlg") } -> "HDR"
                gamma.isBlank() -> ""
                else -> "SDR"
            }
        }
        val bpcRaw = propInt("video-params/bits-per-component")
        var bpc = bpcRaw
        if (bpc <= 0) {
            val hw = propStr("video-params/hw-pixelformat").lowercase()
            // yuv420p10 has to be tested before yuv420p, because "yuv420p10le" also contains
            // "yuv420p" and would otherwise be read as 8-bit.
            bpc = if (hw.contains("p010") || hw.contains("p016") || hw.contains("yuv420p10")) 10
            else if (hw.contains("nv12") || hw.contains("yuv420p")) 8 else 0
        }
        if (bpc <= 0) {
            val pf = codecProfile + " " + propStr("video-params/pixelformat")
            // Substring order matters here: "10" is checked before "12" and "8", so "Main 10
            // yuv420p10le" gives 10, and text with none of them gives 0.
            bpc = when (pf.lowercase().contains("10")) {
                true -> 10
                else -> when (pf.lowercase().contains("12")) {
                    true -> 12
                    else -> when (pf.lowercase().contains("8")) {
                        true -> 8
                        else -> 0
                    }
                }
            }
        }
        var pixelFmt = propStr("video-params/pixelformat")
        // The software pixel format is replaced when it is blank, contains ohcodec, or merely
        // repeats the codec name; hw-pixelformat is tried first and then video-format.
        if (pixelFmt.isBlank() || pixelFmt.contains("ohcodec") || pixelFmt == codec) {
            pixelFmt = propStr("video-params/hw-pixelformat").ifBlank { propStr("video-format") }
        }
        val refFrames = propInt("video-params/ref-frames")

        // Guess a profile from codec, bit depth and level when mpv reports none.
        if (codecProfile.isBlank()) {
            // For H.264 the guess goes by level: 51 or more gives High, 41 gives Main, and
            // anything below 30 gives Baseline, including an unknown level of -1.
            codecProfile = when {
                codec.contains("hevc", true) ->
                    if (bpc >= 10) "Main 10" else "Main"
                codec.contains("h264", true) || codec.equals("avc", true) ->
                    run { if (codecLevel >= 51) "High" else if (codecLevel < 30) "Baseline" else "Main" }
                else -> ""
            }
        }

        // Assume one reference frame for H.264/HEVC when unknown.
        val resolvedRefFrames = if (refFrames < 0 && (codec.contains("h264",true) || codec.contains("hevc",true))) 1 else refFrames

        return VideoTrackDetail(
            codec = codec,
            profile = codecProfile,
            level = codecLevel,
            width = width,
            height = height,
            aspect = aspect,
            interlaced = interlaced,
            fps = fps,
            bitrate = bitrateBps,
            colorSpace = colorSpace,
            colorPrimaries = propStr("video-params/primaries"),
            colorTransfer = gamma,
            bitDepth = bpc,
            pixelFormat = pixelFmt,
            refFrames = resolvedRefFrames
        )
    }

    /**
     * The two sides are reduced by their greatest common divisor, so 1920 and 1080 share 120 and
     * give "16:9". coerceAtLeast keeps the division valid when both sides are 0.
     */
    private fun gcdAspectRatio(w: Int, h: Int): String {
        fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
        val g = gcd(w, h).coerceAtLeast(1)
        return "${w / g}:${h / g}"
    }

    // ── Surface lifecycle ────────────────────
    /** Serializes surface attach and detach. */
    private val surfaceLock = Any()
    /** True while the VO is switched off by detachSurface; attachSurface turns it back on. */
    private var voSuspended = false

    /**
     * Creates the core on first use. An argument that is not a Surface is ignored. The VO is
     * turned back to gpu-next only if detachSurface had switched it to null.
     */
    override fun attachSurface(surface: Any?) {
        synchronized(surfaceLock) {
        if (!ensureInitialized()) return
        val s = surface as? Surface ?: return
        try {
            MPVLib.attachSurface(s)
            MPVLib.setOptionString("force-window", "yes")
            if (voSuspended) {
                MPVLib.setPropertyString("vo", "gpu-next")
                voSuspended = false
            }
            Log.i("playtest", "[MPV] attachSurface ok")
        } catch (th: Throwable) {
            Log.w("playtest", "[MPV] attachSurface failed: ${th.message}", th)
            _state.update { it.copy(error = th) }
        }
        }
    }

    override fun detachSurface() {
        synchronized(surfaceLock) {
        if (!initialized) return
        // While the surface is already detached, repeated calls do nothing, including the call
        // that release() makes.
        if (voSuspended) return           // already detached
        // Switch the VO off before the surface is detached.
        val t0 = android.os.SystemClock.elapsedRealtime()
        // The VO is turned off first, then force-window, then the surface is detached. A failure
        // in any step is swallowed, and voSuspended is still set afterwards.
        runCatching {
            MPVLib.setPropertyString("vo", "null")
            val t1 = android.os.SystemClock.elapsedRealtime()
            MPVLib.setPropertyString("force-window", "no")
            val t2 = android.os.SystemClock.elapsedRealtime()
            MPVLib.detachSurface()
            val t3 = android.os.SystemClock.elapsedRealtime()
            Log.i("playtest", "[PERF] detach voNull=${t1-t0}ms forceWindow=${t2-t1}ms detachJni=${t3-t2}ms")
        }
        voSuspended = true
        }
    }

    override fun setSurfaceSize(width: Int, height: Int) {
        if (!initialized) return
        // The size is sent as "WIDTHxHEIGHT", for example "1920x1080", and errors are ignored.
        runCatching { MPVLib.setPropertyString("android-surface-size", "${width}x${height}") }
    }

    /**
     * Resets all per-file fields and publishes an optimistic state with playing and buffering set,
     * before it queues loadfile on the command thread, so the new file's events see fresh flags
     * and the caller is not blocked. A loadfile failure is reported back into the state from that
     * thread.
     */
    override fun play(playable: Playable) {
        if (!ensureInitialized()) return
        // Strip surrounding whitespace from the URL.
        currentUrl = playable.url.trim()
        currentHeaders = playable.headers
        eofReloadCount = 0
        // Seeding the seek target with the start position lets an EOF reload that comes before any
        // seek resume from where playback started.
        lastSeekTargetUs = playable.startPositionUs

        // Reset per-file flags before events of the new file arrive.
        loadSucceeded = false
        isPlaybackComplete = false
        colorMatrixLogged = false

        // Treat the file as active right away so buffering is shown until playback starts.
        fileActive = true
        vCoreIdle = true
        vManualPaused = false
        // Clear track info left over from the previous file.
        _subtitleTracks.value = emptyList()
        _audioTracks.value = emptyList()
        _videoTrack.value = VideoTrackDetail()
        subIdsInternal = intArrayOf()
        audioIdsInternal = intArrayOf()
        _state.update {
            it.copy(
                selectedAudioIndex = -1,
                selectedSubtitleIndex = -1
            )
        }
        Log.i("playtest", "[MPV] play startUs=${playable.startPositionUs} url=${currentUrl.takeLast(40)} headers=${playable.headers.keys.joinToString(",")}")
        _state.update {
            it.copy(
                isPlaying = true,
                positionUs = playable.startPositionUs,
                error = null,
                isBuffering = true,
                networkSpeedBps = 0
            )
        }
        startNetworkSpeedSampler()

        val url = currentUrl
        // With headers {Referer: x} and a start of 90_000_000 µs, opts becomes
        // http-header-fields="Referer: x",start=90.0; without either one it is empty and the
        // shorter loadfile form is used.
        val opts = buildList {
            if (playable.headers.isNotEmpty()) add(headerOptions(playable.headers))
            if (playable.startPositionUs > 0) add("start=${playable.startPositionUs / 1_000_000.0}")
        }.joinToString(",")
        commandExecutor.execute {
            // Reset hwdec and clear pause before loading the new file.
            val r = runCatching {
                // hwdec is set back to auto and pause is cleared before every load, so settings
                // left by the previous file do not carry over.
                MPVLib.setOptionString("hwdec", "auto")
                runCatching { MPVLib.setPropertyBoolean("pause", false) }
                if (opts.isEmpty()) {
                    MPVLib.command("loadfile", url, "replace", "-1")
                } else {
                    MPVLib.command("loadfile", url, "replace", "-1", opts)
                }
                refreshTracks()
            }
            r.exceptionOrNull()?.let { th ->
                Log.w("playtest", "[MPV] loadfile failed: $url err=${th.message}", th)
                // Undoes the optimistic state: the file is no longer active, sampling stops and
                // buffering is cleared.
                fileActive = false
                stopNetworkSpeedSampler()
                _state.update { it.copy(error = th, isBuffering = false) }
            }
        }
    }

    // Per-file loadfile option that passes the request headers to mpv.
    private fun headerOptions(headers: Map<String, String>): String =
        if (headers.isEmpty()) "" else {
            // {A: 1, B: 2} gives http-header-fields="A: 1,B: 2", and an empty map gives "", which
            // tells callers to leave out the option argument.
            val kv = headers.entries.joinToString(",") { "${it.key}: ${it.value}" }
            "http-header-fields=\"$kv\""
        }

    override fun pause() {
        if (!initialized) return
        runCatching { MPVLib.setPropertyBoolean("pause", true) }
        // isPlaying changes at once, and the observed pause property confirms it later.
        _state.update { it.copy(isPlaying = false) }
    }

    override fun resume() {
        if (!initialized) return
        runCatching { MPVLib.setPropertyBoolean("pause", false) }
        _state.update { it.copy(isPlaying = true) }
    }

    override fun stop() {
        if (!initialized) return
        // Stops the current file only; the core stays alive.
        commandExecutor.execute {
            val t0 = android.os.SystemClock.elapsedRealtime()
            runCatching { MPVLib.command("stop") }
            Log.i("playtest", "[PERF] stop cmd=${android.os.SystemClock.elapsedRealtime()-t0}ms")
        }
        fileActive = false
        vPausedForCache = false
        vCoreIdle = false
        stopNetworkSpeedSampler()
        _state.update { it.copy(isPlaying = false, isBuffering = false, networkSpeedBps = 0L) }
    }

    /** Set at END_FILE when the position was at the end; cleared by play() and seekTo(). */
    @Volatile private var isPlaybackComplete = false
    /**
     * Counts the EOF reloads since the last play(); handleEofReload allows only one.
     */
    @Volatile private var eofReloadCount = 0

    /** Last requested start or seek position in microseconds; handleEofReload seeks back to it. */
    @Volatile private var lastSeekTargetUs: Long = 0L

    /** Set true on FILE_LOADED. If END_FILE arrives before FILE_LOADED,
     *  mpv couldn't open the URL at all. */
    @Volatile private var loadSucceeded = false
    @Volatile private var currentUrl: String = ""
    @Volatile private var currentHeaders: Map<String, String> = emptyMap()

    /**
     * Records the target for a later EOF reload, clears the complete flag and publishes the
     * position before mpv has finished seeking.
     */
    override fun seekTo(positionUs: Long) {
        if (!initialized) return
        lastSeekTargetUs = positionUs
        isPlaybackComplete = false
        _state.update { it.copy(positionUs = positionUs) }
        try {
            MPVLib.command("seek", (positionUs / 1_000_000.0).toString(), "absolute")
            Log.i("playtest", "[MPV] seekTo ${positionUs / 1_000_000L}s")
        } catch (t: Throwable) {
            Log.w("playtest", "[MPV] seekTo ${positionUs / 1_000_000L}s failed: ${t.message}", t)
        }
    }

    override fun setSpeed(speed: Float) {
        if (!initialized) return
        runCatching { MPVLib.setPropertyDouble("speed", speed.toDouble()) }
        _state.update { it.copy(speed = speed) }
    }

    override fun setVolume(volume: Float) {
        if (!initialized) return
        // mpv volume is 0..100
        runCatching { MPVLib.setPropertyDouble("volume", volume * 100.0) }
        _state.update { it.copy(volume = volume) }
    }

    /**
     * The mode strings are compared literally, and an unknown mode falls back to video-aspect
     * "no". For the custom mode, customPct 100 gives video-zoom 0 and 200 gives 1.
     */
    override fun setAspect(mode: String, customPct: Float) {
        if (!initialized) return
        runCatching {
            when (mode) {
                "按宽度全屏" -> {
                    MPVLib.command("set", "video-aspect", "no")
                    MPVLib.command("set", "panscan", "0.0")
                }
                "按高度全屏" -> {
                    MPVLib.command("set", "video-aspect", "no")
                    MPVLib.command("set", "panscan", "0.0")
                }
                "4:3" -> MPVLib.command("set", "video-aspect", "4/3")
                "16:9" -> MPVLib.command("set", "video-aspect", "16/9")
                "原始比例" -> MPVLib.command("set", "video-aspect", "no")
                "拉伸全屏" -> {
                    MPVLib.command("set", "video-aspect", "no")
                    MPVLib.command("set", "panscan", "1.0")
                }
                // video-zoom is a power of two (0 = unscaled, 1 = twice the size), so 150 % is log2(1.5).
                "自定义比例" -> MPVLib.command("set", "video-zoom", kotlin.math.log2(customPct / 100.0f).toString().trim())
                else -> MPVLib.command("set", "video-aspect", "no")
            }
        }
    }

    /**
     * With fill set, keepaspect is turned off so the video stretches to the surface, and aspect,
     * panscan and zoom are reset. Clearing fill restores only keepaspect.
     */
    override fun setFillSurface(fill: Boolean) {
        if (!initialized) return
        runCatching {
            MPVLib.setPropertyString("keepaspect", if (fill) "no" else "yes")
            if (fill) {
                MPVLib.command("set", "video-aspect", "no")
                MPVLib.command("set", "panscan", "0.0")
                MPVLib.command("set", "video-zoom", "0")
            }
        }
    }

    override fun selectSubtitleTrack(index: Int?) {
        if (!initialized) return
        // List index -> mpv track id; 0 turns subtitles off.
        val trackId = index?.takeIf { it >= 0 }?.let { subIdsInternal.getOrNull(it) ?: (it + 1) } ?: 0
        val sid = if (trackId > 0) trackId.toString() else "no"
        commandExecutor.execute {
            // initialized is checked again on the command thread, because the core may have shut
            // down while the command was queued.
            if (!initialized) return@execute
            val t0 = SystemClock.elapsedRealtime()
            runCatching { MPVLib.command("set", "sid", sid) }
            Log.i("playtest", "[PERF] sid=$sid cmd=${SystemClock.elapsedRealtime() - t0}ms")
        }
        // The state is written at once, without waiting for the queued command to run.
        _state.update {
            it.copy(
                subtitleEnabled = trackId > 0,
                selectedSubtitleIndex = if (trackId > 0 && index != null) index else -1
            )
        }
    }

    override fun selectAudioTrack(index: Int?) {
        if (!initialized) return
        // List index -> mpv track id; 0 lets mpv choose.
        val trackId = index?.takeIf { it >= 0 }?.let { audioIdsInternal.getOrNull(it) ?: (it + 1) } ?: 0
        val aid = if (trackId > 0) trackId.toString() else "auto"
        commandExecutor.execute {
            if (!initialized) return@execute
            val t0 = SystemClock.elapsedRealtime()
            runCatching { MPVLib.command("set", "aid", aid) }
            Log.i("playtest", "[PERF] aid=$aid cmd=${SystemClock.elapsedRealtime() - t0}ms")
        }
        _state.update {
            it.copy(selectedAudioIndex = if (trackId > 0 && index != null) index else -1)
        }
    }

    /**
     * Runs sub-add on the caller's thread and selects the new track, then refreshTracks adds it to
     * the list. Any throw makes the result false.
     */
    override fun importExternalSubtitle(uri: Uri): Boolean {
        if (!initialized) return false
        return runCatching {
            MPVLib.command("sub-add", uri.toString(), "select")
            refreshTracks()
            true
        }.getOrDefault(false)
    }

    override fun reloadSubtitleTrack() {
        if (!initialized) return
        // Queued on the command thread so the reload runs in order with other queued commands.
        commandExecutor.execute {
            if (!initialized) return@execute
            runCatching { MPVLib.command("sub-reload") }
        }
    }

    override fun setSubtitleStyle(style: CaptionStyle) {
        if (!initialized) return
        // The offset is sent in seconds, so 1500 ms becomes "1.5".
        runCatching { MPVLib.command("set", "sub-delay", (style.offsetMs / 1000.0).toString()) }
        if (style.size > 0) {
            runCatching { MPVLib.command("set", "sub-font-size", "${style.size}pp") }
            runCatching {
                // The scale is the size clamped to 8..60 and divided by 22, so size 33 gives
                // "1.500" and size 100 gives about 2.727.
                MPVLib.command("set", "sub-scale", String.format(Locale.US, "%.3f", style.size.coerceIn(8, 60) / 22.0))
            }
        }
        runCatching {
            // Only the RGB bits are kept, so 0xFFFF0000 becomes "#FF0000".
            MPVLib.command("set", "sub-color", String.format(Locale.US, "#%06X", style.color and 0xffffff))
        }
        // Position 0..200 maps to sub-pos 100..20.
        val subPos = (100 - style.position.coerceIn(0, 200) * 0.4).toInt()
        runCatching { MPVLib.command("set", "sub-pos", subPos.toString()) }
    }

    /**
     * Non-null while sampling, which makes startNetworkSpeedSampler idempotent. The ticks run on
     * the main looper.
     */
    private var speedSampler: Runnable? = null
    private val speedHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var lastRxBytes = -1L
    private var lastRxTs = 0L

    private fun updateBuffering() {
        // Buffering is shown only for an open file that the user has not paused, while mpv is
        // either paused for cache or idle.
        val buf = !vManualPaused && fileActive && (vPausedForCache || vCoreIdle)
        _state.update { it.copy(isBuffering = buf) }
        if (buf) startNetworkSpeedSampler() else stopNetworkSpeedSampler()
    }

    private fun startNetworkSpeedSampler() {
        if (speedSampler != null) return
        // The baseline is cleared, so the immediate first tick only records counters and reports
        // no speed.
        lastRxBytes = -1L
        lastRxTs = 0L
        val r = object : Runnable {
            override fun run() {
                tickNetworkSpeed()
                speedHandler.postDelayed(this, NETWORK_SPEED_SAMPLE_MS)
            }
        }
        speedSampler = r
        r.run()
    }

    private fun stopNetworkSpeedSampler() {
        speedSampler?.let { speedHandler.removeCallbacks(it) }
        speedSampler = null
        lastRxBytes = -1L
        lastRxTs = 0L
    }

    /**
     * Measures device-wide received bytes, not just mpv's. 300,000 bytes over 300 ms gives
     * 1,000,000 bytes per second. A zero or negative delta leaves the last reported speed in
     * place.
     */
    private fun tickNetworkSpeed() {
        val now = android.net.TrafficStats.getTotalRxBytes()
        val t = android.os.SystemClock.elapsedRealtime()
        if (lastRxBytes >= 0 && lastRxTs > 0 && t > lastRxTs) {
            val deltaMs = t - lastRxTs
            val deltaB = now - lastRxBytes
            if (deltaB > 0) {
                val bps = (deltaB * 1000.0 / deltaMs).toLong()
                if (bps > 0) _state.update { it.copy(networkSpeedBps = bps) }
            }
        }
        lastRxBytes = now
        lastRxTs = t
    }

    private val fullLogLock = Any()
    /**
     * Opens the file in append mode for every line and closes it again. The lock keeps lines from
     * different threads from interleaving, and write errors are dropped. ensureInitialized deletes
     * the file so each core starts a fresh log.
     */
    private fun logFull(prefix: String, level: Int, text: String) {
        try {
            synchronized(fullLogLock) {
                java.io.FileOutputStream(
                    java.io.File(context.filesDir, "mpv-full.log"), true
                ).use { it.write("[$prefix][$level] $text\n".toByteArray(Charsets.UTF_8)) }
            }
        } catch (_: Exception) {}
    }

    private val mpvLogObserver = object : MPVLib.LogObserver {
        override fun logMessage(prefix: String, level: Int, text: String) {
            // Every message goes to mpv-full.log; only a filtered subset reaches logcat.
            logFull(prefix, level, text)
            // Prefix and text are lower-cased once so every substring match below ignores case.
            val p = prefix.lowercase()
            val t = text.lowercase()
            // Skip noisy bitstream warnings.
            if (t.contains("invalid nal") || t.contains("error splitting")
                || t.contains("pps_id") || t.contains("skipping nalu")
                || t.contains("failed to parse header")) return
            // Stream / network modules: forward everything up to level 70.
            val isStream = p.contains("http") || p.contains("stream") ||
                p.contains("avformat")
            // Stream and network prefixes are checked first, so a prefix matching both groups is
            // treated as a stream module.
            if (isStream) {
                if (level <= 70) Log.d("playtest", "[MPVLOG $prefix] $text")
                return
            }
            // Demuxer modules: forward only seek / range / reconnect / error related lines.
            val isLavf = p.contains("lavf") || p.contains("demux") ||
                p.contains("ffmpeg") || p.contains("mp4")
            // Demuxer lines without one of these keywords, and lines from modules in neither
            // group, go only to the full log file.
            if (isLavf && (t.contains("seek") || t.contains("range") ||
                    t.contains("reconnect") || t.contains("seekable") ||
                    t.contains("position") || t.contains("header") ||
                    t.contains("invalid") || t.contains("failed") ||
                    t.contains("error") || t.contains("open") ||
                    t.contains("read"))) {
                Log.d("playtest", "[MPVLOG $prefix] $text")
            }
        }
    }

    /**
     * Acts only if a core exists or once existed. The teardown is submitted to the command thread
     * and get() waits for it, so release() blocks until queued commands and the destroy have
     * finished.
     */
    override fun release() {
        if (initialized || everCreated) {
            fileActive = false
            vPausedForCache = false
            vCoreIdle = false
            stopNetworkSpeedSampler()
            // Tear down on the command thread so it runs after any queued mpv commands.
            val run = commandExecutor.submit<Unit> {
                runCatching { MPVLib.removeObserver(observer) }
                runCatching { MPVLib.removeLogObserver(mpvLogObserver) }
                detachSurface()
                runCatching { MPVLib.destroy() }
            }
            runCatching { run.get() }  // wait for the teardown to finish
            // These fields are cleared only after the teardown, because detachSurface inside it
            // needs initialized still true to switch off the VO.
            observersRegistered = false
            initialized = false
            everCreated = false
            // Reset so the first attachSurface on a new core does not switch the VO back on.
            voSuspended = false
        }
    }

    /**
     * Set by ensureInitialized after adding both observers, and cleared only by release().
     */
    private var observersRegistered = false

    private companion object {
        const val TAG = "playtest"
        /**
         * Interval between network-speed ticks, in milliseconds.
         */
        private const val NETWORK_SPEED_SAMPLE_MS = 300L
        /** mpv codec names of bitmap (image-based) subtitle formats. */
        private val BITMAP_SUB_CODECS = setOf(
            "pgssub", "hdmv_pgs_subtitle", "pgs",         // Blu-ray PGS
            "dvbsub", "dvb_subtitle",                    // DVB
            "vobsub", "dvdsub", "dvd_subtitle",          // DVD
            "sub"
        )

    }
}
