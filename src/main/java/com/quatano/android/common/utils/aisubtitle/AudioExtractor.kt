package com.quatano.android.common.utils.aisubtitle

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AudioExtractor — local audio → WAV extraction for the AI subtitle feature,
 * with an mpv-based fallback.
 *
 * Pipeline:
 *   1. [MediaExtractor] + [MediaCodec] decode the chosen audio track.
 *   2. Stereo → mono by averaging; arbitrary source rate → linear resample to 16 kHz
 *      via a streaming [StreamResampler] (keeps carry across decoder chunks).
 *   3. Output PCM s16 mono 16 kHz 16-bit WAV.
 */
object AudioExtractor {

    private const val TAG = "AiSubExtract"
    private const val TARGET_RATE = 16_000
    private const val EMIT_BUFFER = 16_384
    /** WAV header size — we reserve space for it, write samples after, then patch it. */
    private const val WAV_HEADER_BYTES = 44

    data class Result(
        val ok: Boolean,
        val wavFile: File? = null,
        val audioTotalSec: Double = 0.0,
        /**
         * One of: `open_failed` / `no_audio_stream` / `no_audio_decoded` / `decoder_failed` /
         * `write_failed` / `cancelled` / null on success.
         */
        val error: String? = null,
    )

    /**
     * @param context Android app context.
     * @param videoUrl The playing URL the user is watching. Could be `http(s)://`,
     *   a `content://` URI, a `file://` URI or a local file path.
     * @param headers HTTP headers to send when accessing `http(s)` URLs
     *   (e.g. `User-Agent` / `Referer` / `Authorization`). Passed to MediaExtractor
     *   for `content://` / `http` URLs and to the mpv fallback.
     * @param outWav Where to write the PCM WAV output.
     * @param audioTrackIndex User's selected audio track (0-based, or -1 for auto).
     * @param shouldCancel Polled in the decode loop. Return true to abort.
     * @param onProgress Reports audio decoded so far in seconds + total. On the
     *   MediaExtractor path throttled to ~300 ms intervals.
     */
    suspend fun extract(
        context: Context,
        videoUrl: String,
        headers: Map<String, String>?,
        outWav: File,
        audioTrackIndex: Int = -1,
        shouldCancel: () -> Boolean = { false },
        onProgress: (extractedSec: Double, totalSec: Double) -> Unit = { _, _ -> },
    ): Result = withContext(Dispatchers.IO) {
        // The blocking decode runs on the IO dispatcher instead of the caller's thread.
        extractBlocking(context, videoUrl, headers, outWav, audioTrackIndex, shouldCancel, onProgress)
    }

    /**
     * Synchronous extraction for callers already off the main thread. Tries
     * [MediaExtractor] first; if it fails with an error code that means "this
     * decoder/format can't handle this stream", falls back to the mpv audio-only
     * extractor via [MpvAudioExtractor].
     *
     * The fallback path is **opt-in** by failure mode: `cancelled` /
     * `write_failed` / `open_failed` are NOT retried because they'd repeat
     * regardless of decoder.
     */
    fun extractBlocking(
        context: Context,
        videoUrl: String,
        headers: Map<String, String>?,
        outWav: File,
        audioTrackIndex: Int = -1,
        shouldCancel: () -> Boolean = { false },
        onProgress: (extractedSec: Double, totalSec: Double) -> Unit = { _, _ -> },
    ): Result {
        val mediaResult = mediaExtractorBlocking(
            context, videoUrl, headers, outWav, audioTrackIndex, shouldCancel, onProgress,
        )
        if (mediaResult.ok) return mediaResult
        val errCode = mediaResult.error
        // Only these codes can come out differently with another decoder. Every other code is
        // returned unchanged.
        if (errCode == "no_audio_stream" || errCode == "no_audio_decoded" || errCode == "decoder_failed") {
            Log.w(TAG, "mediaextractor failed ($errCode), falling back to mpv extract")
        } else {
            return mediaResult
        }
        return mpvFallback(videoUrl, headers, outWav, audioTrackIndex, shouldCancel, onProgress)
    }

    private fun mediaExtractorBlocking(
        context: Context,
        videoUrl: String,
        headers: Map<String, String>?,
        outWav: File,
        audioTrackIndex: Int,
        shouldCancel: () -> Boolean,
        onProgress: (extractedSec: Double, totalSec: Double) -> Unit,
    ): Result {
        val extractor = MediaExtractor()
        return try {
            val opened = runCatching {
                when {
                    videoUrl.startsWith("content://") ->
                        extractor.setDataSource(context, Uri.parse(videoUrl), headers)
                    // This prefix also matches https.
                    videoUrl.startsWith("http") ->
                        extractor.setDataSource(context, Uri.parse(videoUrl), headers)
                    videoUrl.startsWith("file://") ->
                        extractor.setDataSource(context, Uri.parse(videoUrl), null)
                    else -> extractor.setDataSource(videoUrl)
                }
            }
            // Returning here still runs the finally block, so the extractor is released.
            if (opened.isFailure) return Result(false, error = "open_failed")

            // Pick the Nth audio track. audioTrackIndex counts audio streams only
            // (0-based, -1 for auto); MediaExtractor counts ALL streams, so index
            // into the audio-only list and fall back to the first audio track.
            val audioTracks = ArrayList<Int>(2)
            // The cap only limits the initial capacity. The list still grows for more tracks.
            val mimes = ArrayList<String>(extractor.trackCount.coerceAtMost(16))
            val trackCount: Int = extractor.trackCount
            for (t in 0 until trackCount) {
                val f = extractor.getTrackFormat(t)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: "?"
                mimes += mime
                if (mime.startsWith("audio/")) audioTracks += t
            }
            Log.i(
                TAG,
                "extract tracks=$trackCount mimes=$mimes audioIdx=$audioTracks pickOrdinal=$audioTrackIndex url=${videoUrl.substringBefore('?').takeLast(60)}",
            )
            // This code makes extractBlocking retry with mpv.
            if (audioTracks.isEmpty()) return Result(false, error = "no_audio_stream")
            // getOrNull turns -1 and any out-of-range ordinal into null, so both cases pick the
            // first audio track.
            val chosenAudio = audioTracks.getOrNull(audioTrackIndex) ?: audioTracks.first()

            val format = extractor.getTrackFormat(chosenAudio)
            extractor.selectTrack(chosenAudio)
            // A missing duration gives totalSec 0, which is passed through to onProgress.
            val durationUs = runCatching { format.getLong(MediaFormat.KEY_DURATION) }
                .getOrDefault(0L)
            val totalSec = durationUs / 1_000_000.0

            return decode(extractor, format, outWav, totalSec, shouldCancel, onProgress)
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * Fallback path: ask libmpv to extract audio-only PCM. Progress and cancel
     * callbacks are piped through unchanged. Blocks the calling thread until done.
     */
    private fun mpvFallback(
        videoUrl: String,
        headers: Map<String, String>?,
        outWav: File,
        audioTrackIndex: Int,
        shouldCancel: () -> Boolean,
        onProgress: (extractedSec: Double, totalSec: Double) -> Unit,
    ): Result {
        runCatching { outWav.parentFile?.mkdirs() }
        // Clear any previous output so a failed native run cannot leave an earlier file behind.
        outWav.delete()
        val hKeys = headers?.keys?.toList().orEmpty()
        val hValues = headers?.values?.toList().orEmpty()
        val code = MpvAudioExtractor.nativeExtract(
            videoUrl,
            hKeys.toTypedArray(),
            hValues.toTypedArray(),
            outWav.absolutePath,
            audioTrackIndex,
            45 * 60 * 1000L,
            object : MpvAudioExtractor.Callbacks {
                override fun onProgress(extractedSec: Double, totalSec: Double) {
                    onProgress(extractedSec, totalSec)
                }
                override fun shouldCancel(): Boolean = shouldCancel()
            },
        )
        if (code == 0) {
            val secs = wavDurationSec(outWav)
            // A zero or unparseable duration is reported as no_audio_decoded even when the native
            // call returned 0.
            if (secs > 0.0) return Result(true, wavFile = outWav, audioTotalSec = secs)
            outWav.delete()
            Log.w(TAG, "mpv extract ok but wav unreadable")
            return Result(false, error = "no_audio_decoded")
        }
        outWav.delete()
        Log.w(TAG, "mpv extract failed code=$code err=${MpvAudioExtractor.nativeLastError()}")
        // Codes 1, 2 and 4 map to specific errors. Any other non-zero code is reported as
        // open_failed.
        return when (code) {
            1 -> Result(false, error = "cancelled")
            2 -> Result(false, error = "decoder_failed")
            4 -> Result(false, error = "no_audio_decoded")
            else -> Result(false, error = "open_failed")
        }
    }

    /**
     * RIFF/WAVE data-length probe so we can report `audioTotalSec` without
     * re-decoding. Minimal: scans chunks for `fmt ` (channels + sample rate + bits)
     * and `data` (length). Returns 0.0 if parse fails (caller treats as "unknown").
     */
    fun wavDurationSec(f: File): Double = runCatching {
        RandomAccessFile(f, "r").use { raf ->
            val hdr = ByteArray(12)
            raf.readFully(hdr)
            if (String(hdr, 0, 4, Charsets.US_ASCII) != "RIFF" ||
                String(hdr, 8, 4, Charsets.US_ASCII) != "WAVE") return 0.0
            var sampleRate = 0; var channels = 0; var bits = 0; var dataLen = 0L
            while (true) {
                val cHdr = ByteArray(8)
                // A short read ends the scan. If no data chunk was found, dataLen stays 0 and the
                // result is 0.0.
                if (raf.read(cHdr) != 8) break
                // size is uint32LE.
                val size: Int = (cHdr[4].toInt() and 0xFF) or
                    ((cHdr[5].toInt() and 0xFF) shl 8) or
                    ((cHdr[6].toInt() and 0xFF) shl 16) or
                    ((cHdr[7].toInt() and 0xFF) shl 24)
                val tag = String(cHdr, 0, 4, Charsets.US_ASCII)
                when (tag) {
                    "fmt " -> {
                        // A fmt chunk shorter than 16 bytes makes the reads below throw, and
                        // runCatching turns that into 0.0.
                        val body = ByteArray(size.coerceAtMost(16))
                        raf.readFully(body)
                        channels = (body[2].toInt() and 0xFF) or ((body[3].toInt() and 0xFF) shl 8)
                        sampleRate = (body[4].toInt() and 0xFF) or ((body[5].toInt() and 0xFF) shl 8) or
                            ((body[6].toInt() and 0xFF) shl 16) or ((body[7].toInt() and 0xFF) shl 24)
                        bits = (body[14].toInt() and 0xFF) or ((body[15].toInt() and 0xFF) shl 8)
                        // Skip any fmt bytes beyond the 16 that were read.
                        if (size > 16) raf.seek(raf.filePointer + (size - 16))
                    }
                    "data" -> { dataLen = size.toLong(); break }
                    else -> raf.seek(raf.filePointer + size + (size and 1))
                }
            }
            // Example: a 16 kHz, mono, 16-bit file with dataLen 320,000 gives 320,000 / (16,000 ×
            // 1 × 2) = 10.0 s. The fmt chunk must come before data, otherwise sampleRate is still
            // 0 and the result is 0.0.
            if (sampleRate <= 0 || channels <= 0 || bits <= 0 || dataLen <= 0) 0.0
            else (dataLen.toDouble() / (sampleRate.toLong() * channels * (bits / 8)))
        }
    }.getOrDefault(0.0)

    /** MediaExtractor + MediaCodec decode path. Decode failures are reported through the returned Result. */
    private fun decode(
        extractor: MediaExtractor,
        format: MediaFormat,
        outWav: File,
        totalSec: Double,
        shouldCancel: () -> Boolean,
        onProgress: (extractedSec: Double, totalSec: Double) -> Unit,
    ): Result {
        runCatching { outWav.parentFile?.mkdirs() }
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return Result(false, error = "decoder_failed")

        val codec = runCatching { MediaCodec.createDecoderByType(mime) }
            .getOrNull() ?: return Result(false, error = "decoder_failed")
        // These are defaults for when the track format lacks the keys. INFO_OUTPUT_FORMAT_CHANGED
        // overwrites them with the decoder's real values.
        var srcRate = runCatching { format.getInteger(MediaFormat.KEY_SAMPLE_RATE) }.getOrDefault(48_000)
        var srcCh = runCatching { format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }.getOrDefault(2)
        var outputIsFloat = false

        val streamResampler = StreamResampler()  // persists across decoder output chunks
        val emitBuf = FloatArray(EMIT_BUFFER)
        var emitIdx = 0
        var totalWritten16 = 0L  // total 16-bit mono samples written so far
        var threw: String? = null
        var cancelled = false
        var outputCount = 0
        var lastEmitTs = 0L

        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputEos = false
            var outputEos = false

            // Write WAV header placeholder first; we patch sizes at the end.
            outWav.delete()
            // FileOutputStream(raf.fd) shares this descriptor's file offset, so PCM bytes land
            // right after the 44 zero bytes written here.
            RandomAccessFile(outWav, "rw").use { raf ->
                raf.setLength(0)
                raf.write(ByteArray(WAV_HEADER_BYTES))
                // 256 KB internal buffer keeps per-sample `write()` calls off syscall cost.
                BufferedOutputStream(
                    FileOutputStream(raf.fd), 256 * 1024,
                ).use { bytesOut ->

                    fun flushEmit() {
                        if (emitIdx <= 0) return
                        // float → s16 LE. Clamp to [-1, 1] before scaling.
                        for (i in 0 until emitIdx) {
                            var v = emitBuf[i]
                            if (v > 1f) v = 1f else if (v < -1f) v = -1f
                            // Example: 0.5 becomes 16383.5, which rounds to 16384 and is written
                            // as 0x00, 0x40. -1.0 becomes -32767, written as 0x01, 0x80.
                            val s = (v * 32767f).roundToLong().toInt()
                            bytesOut.write(s and 0xFF)
                            bytesOut.write((s ushr 8) and 0xFF)
                        }
                        totalWritten16 += emitIdx
                        emitIdx = 0
                    }

                    while (!outputEos) {
                        if (shouldCancel()) { cancelled = true; break }
                        if (!inputEos) {
                            // Both dequeue calls wait at most 10 ms, so shouldCancel is polled
                            // often even when the codec is stalled.
                            val inIdx = codec.dequeueInputBuffer(10_000L)
                            if (inIdx >= 0) {
                                val inBuf = codec.getInputBuffer(inIdx)!!
                                val n = extractor.readSampleData(inBuf, 0)
                                if (n < 0) {
                                    // Once end of stream is queued, later iterations only drain
                                    // output until the EOS flag comes back.
                                    codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputEos = true
                                } else {
                                    codec.queueInputBuffer(inIdx, 0, n, extractor.sampleTime, 0)
                                    extractor.advance()
                                }
                            }
                        }
                        val outIdx = codec.dequeueOutputBuffer(info, 10_000L)
                        when {
                            outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val f = codec.outputFormat
                                srcRate = runCatching { f.getInteger(MediaFormat.KEY_SAMPLE_RATE) }.getOrDefault(srcRate)
                                srcCh = runCatching { f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }.getOrDefault(srcCh)
                                // PCM_FLOAT=4, otherwise treat as PCM_16BIT.
                                outputIsFloat = runCatching {
                                    // A missing key reads as 0, which is treated as PCM_16BIT.
                                    f.getInteger(MediaFormat.KEY_PCM_ENCODING, 0) ==
                                        AudioFormat.ENCODING_PCM_FLOAT
                                }.getOrDefault(false)
                            }
                            outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> { /* pre-API-21 noop */ }
                            outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> { /* nothing */ }
                            outIdx >= 0 -> {
                                val outBuf = codec.getOutputBuffer(outIdx)
                                if (outBuf != null && info.size > 0) {
                                    outputCount++
                                    val mono = decodeFrames(outBuf, info, outputIsFloat, srcCh)
                                    // This is set before every chunk so a rate change from
                                    // INFO_OUTPUT_FORMAT_CHANGED takes effect at once. ratio is
                                    // recomputed on each step.
                                    streamResampler.srcRate = srcRate
                                    streamResampler.process(mono) { f ->
                                        if (emitIdx == EMIT_BUFFER) flushEmit()
                                        emitBuf[emitIdx++] = f
                                    }
                                }
                                codec.releaseOutputBuffer(outIdx, false)
                                // info still holds this buffer's flags after release.
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEos = true
                                // throttled progress
                                val now = System.currentTimeMillis()
                                if (now - lastEmitTs >= 300) {
                                    // Flushing first makes totalWritten16 include buffered
                                    // samples, so the reported seconds match what is in the file.
                                    // Progress is only checked when an output buffer arrives.
                                    flushEmit()
                                    onProgress(totalWritten16 / TARGET_RATE.toDouble(), totalSec)
                                    lastEmitTs = now
                                }
                            }
                        }
                    }

                    // On cancel, buffered samples are not flushed and the header is never patched.
                    if (!cancelled) {
                        flushEmit()
                        bytesOut.flush()
                    }
                }
            }
        } catch (e: Exception) {
            // Any output before the exception means decoding worked, so the failure is reported as
            // write_failed. extractBlocking only falls back to mpv on decoder_failed, so this
            // split decides whether a retry happens.
            threw = if (outputCount > 0) "write_failed" else "decoder_failed"
        }

        // stop can throw if configure or start never succeeded. Wrapping it keeps release
        // reachable.
        runCatching { codec.stop() }
        runCatching { codec.release() }

        if (threw != null) return Result(false, error = threw)
        if (cancelled) return Result(false, error = "cancelled")
        // Either check alone could pass, for example when output buffers arrived but resampling
        // produced no samples.
        if (outputCount == 0 || totalWritten16 <= 0L) {
            // Decoder produced nothing usable.
            runCatching { outWav.delete() }
            return Result(false, error = "no_audio_decoded")
        }
        // Example: 10 s at 16 kHz is 160,000 samples, which is 320,000 data bytes.
        val dataBytes = totalWritten16 * 2  // s16 mono = 2 B per sample

        // Patch WAV header with the real sizes we just produced.
        try {
            // The buffered stream is closed by this point, so the header is rewritten through a
            // fresh handle at offset 0.
            RandomAccessFile(outWav, "rw").use { raf ->
                raf.seek(0)
                raf.write(wavHeader(dataBytes))
            }
        } catch (e: Throwable) {
            return Result(false, error = "write_failed")
        }

        val actualSec = totalWritten16.toDouble() / TARGET_RATE
        return Result(true, wavFile = outWav, audioTotalSec = actualSec)
    }

    /**
     * Decode the bytes our [MediaCodec] emitted into a mono `FloatArray` at the
     * source sample rate. Caller-resampler will convert to 16 kHz.
     */
    private fun decodeFrames(
        buf: ByteBuffer, info: MediaCodec.BufferInfo, isFloat: Boolean, srcCh: Int,
    ): FloatArray {
        // The limit restricts reads to the valid region that the codec reported for this buffer.
        buf.position(info.offset)
        buf.limit(info.offset + info.size)
        val channels = srcCh.coerceAtLeast(1)
        if (isFloat) {
            val fb: FloatBuffer = buf.asFloatBuffer()
            // Any leftover floats that don't fill a whole frame are ignored.
            val n = fb.remaining() / channels
            val mono = FloatArray(n)
            for (i in 0 until n) {
                var acc = 0f
                for (c in 0 until channels) acc += fb.get(i * channels + c)
                mono[i] = acc / channels
            }
            return mono
        } else {
            val bytes = ByteArray(buf.remaining())
            buf.get(bytes)
            // Interleaved LE s16: low byte first, then high byte.
            val frameCount = bytes.size / 2 / channels
            val mono = FloatArray(frameCount)
            for (i in 0 until frameCount) {
                var acc = 0f
                for (c in 0 until channels) {
                    val byteOff = (i * channels + c) * 2
                    val lo = bytes[byteOff].toInt() and 0xFF
                    val hi = bytes[byteOff + 1].toInt()
                    // hi is not masked, so its sign carries into the result. Bytes 0x00, 0x80 give
                    // -32768, which maps to -1.0f.
                    val sample = (hi shl 8) or lo  // sign-extended s16
                    acc += sample / 32768f
                }
                mono[i] = acc / channels
            }
            return mono
        }
    }

    /** Streaming linear resampler: srcRate → 16 kHz mono float. */
    private class StreamResampler {
        var srcRate: Int = 48_000
        val ratio: Double get() = srcRate.toDouble() / TARGET_RATE
        /**
         * This is measured from the start of the chunk currently being processed, not from the
         * start of the stream.
         */
        private var pos: Double = 0.0  // fractional position into next chunk

        /** Process a chunk; call [emit] for each 16 kHz float output sample. */
        fun process(mono: FloatArray, emit: (Float) -> Unit) {
            if (mono.isEmpty()) return
            val maxIdx = mono.size
            while (true) {
                val left = pos.toInt()
                val frac = (pos - left).toFloat()
                // The final sample of a chunk has no in-chunk neighbour, so it is emitted as-is
                // instead of being blended with the next chunk's first sample.
                if (left + 1 < maxIdx) {
                    emit(mono[left] + (mono[left + 1] - mono[left]) * frac)
                } else {
                    if (left >= maxIdx) {
                        // The read position is carried over relative to the next chunk. At 48 kHz
                        // the ratio is 3.0, so a 1024-sample chunk emits outputs at positions 0,
                        // 3, …, 1023 (342 samples), and pos 1026 becomes 2 for the next chunk.
                        pos -= maxIdx  // carries into the next chunk for continuity
                        return
                    }
                    emit(mono[left])
                }
                pos += ratio
            }
        }
    }

    /** Build a 44-byte WAV header for `data` of the given PCM s16 mono length. */
    private fun wavHeader(dataBytes: Long): ByteArray {
        val total = WAV_HEADER_BYTES + dataBytes
        // 16,000 samples/s × 2 bytes = 32,000 bytes/s.
        val byteRate = TARGET_RATE * 2  // 16-bit mono = 2 B/sample
        val blockAlign = 2
        val bitsPerSample = 16
        val h = ByteArray(WAV_HEADER_BYTES)
        "RIFF".toByteArray(Charsets.US_ASCII).copyInto(h, 0)
        // The RIFF size excludes its own 8-byte preamble: 36 + dataBytes, so 320,000 data bytes
        // give 320,036.
        h.putLe32(4, total - 8)
        "WAVE".toByteArray(Charsets.US_ASCII).copyInto(h, 8)
        "fmt ".toByteArray(Charsets.US_ASCII).copyInto(h, 12)
        h.putLe32(16, 16)                 // fmt chunk size
        h.putLe16(20, 1)                  // PCM
        h.putLe16(22, 1)                  // mono
        h.putLe32(24, TARGET_RATE.toLong())
        h.putLe32(28, byteRate.toLong())
        h.putLe16(32, blockAlign)
        h.putLe16(34, bitsPerSample)
        "data".toByteArray(Charsets.US_ASCII).copyInto(h, 36)
        h.putLe32(40, dataBytes)
        return h
    }

    /**
     * Only the low 32 bits are stored, so values of 2^32 or more wrap.
     */
    private fun ByteArray.putLe32(offset: Int, value: Long) {
        this[offset] = (value and 0xFF).toByte()
        this[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        this[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        this[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }

    private fun ByteArray.putLe16(offset: Int, value: Int) {
        this[offset] = (value and 0xFF).toByte()
        this[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    }
}
