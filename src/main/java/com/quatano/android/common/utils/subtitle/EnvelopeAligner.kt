/*
 * Estimates a subtitle timing offset by turning the first audio track's decoded PCM into a
 * per-100-ms energy series and sliding the cue mask against it. align only moves alignBlocking
 * onto the IO dispatcher. alignBlocking opens the MediaExtractor, picks the track and owns its
 * release. decodeAudioEnergy runs the codec loop and hands each output buffer to
 * accumulateFrameEnergy, which adds energy to a growing bucket list. correlate then scores every
 * bin shift and converts the best one to milliseconds; each failure stage returns ok=false with
 * its own error string.
 */
package com.quatano.android.common.utils.subtitle

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Estimates a subtitle timing offset on-device. The audio track is decoded once with
 * MediaExtractor + MediaCodec into a coarse per-bucket energy envelope (100 ms buckets),
 * which is then cross-correlated against the subtitle's cue coverage mask to find the
 * time shift with the best match.
 *
 * Both the audio envelope and the cue coverage mask are mean/std-normalized before the
 * dot product, so the score is a Pearson-style correlation rather than raw overlap.
 * The best correlation is reported in [Result.correlation] and the resulting shift,
 * rounded to 10 ms, in [Result.offsetMs].
 */
object EnvelopeAligner {

    /**
     * Bucket width in ms, used both for audio buckets and for mapping cue times to bins, so both
     * series share one time axis.
     */
    private const val HOP_MS = 100

    data class Result(
        val ok: Boolean,
        val offsetMs: Int = 0,
        val correlation: Double = 0.0,
        val audioBins: Int = 0,
        val error: String? = null,
    )

    /**
     * Suspending wrapper; all work, including blocking decoder waits, runs on Dispatchers.IO.
     */
    suspend fun align(
        context: Context,
        videoUrl: String,
        cuesMs: LongArray,           // [start, end, start, end, ...] in ms
        maxOffsetMs: Int = 10_000,
        windowMs: Int = 300_000,
    ): Result = withContext(Dispatchers.IO) {
        alignBlocking(context, videoUrl, cuesMs, maxOffsetMs, windowMs)
    }

    fun alignBlocking(
        context: Context,
        videoUrl: String,
        cuesMs: LongArray,
        maxOffsetMs: Int = 10_000,
        windowMs: Int = 300_000,
    ): Result {
        // Cues must be start/end pairs: an empty or odd-length array, such as three values, is
        // rejected before any media is opened.
        if (cuesMs.size < 2 || cuesMs.size % 2 != 0) return Result(false, error = "bad_cues")

        val extractor = MediaExtractor()
        // The outer try/finally makes every return below, early errors included, release the
        // extractor.
        try {
            try {
                when {
                    videoUrl.startsWith("content://") -> extractor.setDataSource(context, Uri.parse(videoUrl), null)
                    // This prefix also matches https URLs; these three schemes go through the Uri
                    // overload, and anything else is passed as a raw path.
                    videoUrl.startsWith("http") -> extractor.setDataSource(context, Uri.parse(videoUrl), null)
                    videoUrl.startsWith("file://") -> extractor.setDataSource(context, Uri.parse(videoUrl), null)
                    else -> extractor.setDataSource(videoUrl)
                }
            } catch (t: Throwable) {
                return Result(false, error = "open_failed")
            }

            var audioFormat: MediaFormat? = null
            var audioTrackIndex = -1
            // Only the first track whose MIME starts with audio/ is used; tracks without a MIME
            // are skipped.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i
                    audioFormat = fmt
                    break
                }
            }
            if (audioTrackIndex < 0 || audioFormat == null) return Result(false, error = "no_audio_stream")
            // Selecting the track makes readSampleData in the decode loop return only this track's
            // samples.
            extractor.selectTrack(audioTrackIndex)

            // Decode → energy envelope per HOP_MS bucket (summed squared amplitude).
            val energy = decodeAudioEnergy(extractor, audioFormat, windowMs)
                ?: return Result(false, error = "no_audio_decoded")
            if (energy.isEmpty()) return Result(false, error = "no_audio_decoded")

            return correlate(energy, cuesMs, maxOffsetMs)
        } finally {
            try { extractor.release() } catch (_: Throwable) {}
        }
    }

    private fun decodeAudioEnergy(
        extractor: MediaExtractor,
        format: MediaFormat,
        windowMs: Int,
    ): DoubleArray? {
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (t: Throwable) {
            return null
        }
        // energySum[i] = accumulated squared-sample energy of bucket i; grows as output arrives.
        val energySum = ArrayList<Double>()
        // Set once any output buffer is dequeued, even an empty one; the null return needs buckets
        // as well.
        var producedAny = false

        try {
            try {
                codec.configure(format, null, null, 0)
                codec.start()
            } catch (e: Exception) {
                // Unsupported format: nothing decoded; finally releases the codec.
                return null
            }
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                // A corrupt bitstream can make the codec throw mid-loop; stop decoding then
                // and keep whatever was already accumulated.
                try {
                    if (!inputDone) {
                        // 10_000 µs means each poll waits up to 10 ms; a negative id means no
                        // buffer was free, and the loop retries after draining output.
                        val inId = codec.dequeueInputBuffer(10_000)
                        if (inId >= 0) {
                            val inBuf = codec.getInputBuffer(inId)!!
                            val sampleSize = extractor.readSampleData(inBuf, 0)
                            // A negative size means the extractor is exhausted; an empty buffer
                            // with the end-of-stream flag lets the codec flush its remaining
                            // output.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                val pts = extractor.sampleTime
                                // pts is in microseconds, so windowMs 300_000 becomes 300_000_000
                                // µs; input past the window is cut off with end-of-stream instead
                                // of being queued.
                                if (pts >= 0 && pts > windowMs * 1000L) {
                                    codec.queueInputBuffer(inId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    codec.queueInputBuffer(inId, 0, sampleSize, pts, 0)
                                    extractor.advance()
                                }
                            }
                        }
                    }
                    // Output is polled on every pass, even while input is pending, so filled
                    // output buffers are returned and the codec keeps accepting input.
                    val outId = codec.dequeueOutputBuffer(info, 10_000)
                    if (outId >= 0) {
                        producedAny = true
                        val buf = codec.getOutputBuffer(outId)
                        // Buffers with size 0, such as a bare end-of-stream buffer, add no energy.
                        if (buf != null && info.size > 0) {
                            accumulateFrameEnergy(codec, buf, info, energySum, windowMs)
                        }
                        // Every dequeued output buffer must go back to the codec, or it runs out
                        // of buffers and the loop stalls.
                        codec.releaseOutputBuffer(outId, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputDone = true
                        }
                    }
                } catch (e: Exception) {
                    outputDone = true
                }
            }
        } finally {
            // Always reclaim the native codec; extractor.release() is owned by alignBlocking.
            try { codec.stop() } catch (_: Throwable) {}
            try { codec.release() } catch (_: Throwable) {}
        }

        // Nothing dequeued or no bucket filled gives null, which alignBlocking reports as
        // no_audio_decoded.
        if (!producedAny || energySum.isEmpty()) return null
        return energySum.toDoubleArray()
    }

    private fun accumulateFrameEnergy(
        codec: MediaCodec,
        buf: ByteBuffer,
        info: MediaCodec.BufferInfo,
        energy: ArrayList<Double>,
        windowMs: Int,
    ) {
        // The whole buffer goes into the bucket of its first sample's timestamp; for example
        // 1_234_567 µs is 1234.567 ms and lands in bucket 12.
        val posUs = info.presentationTimeUs
        val ms = posUs / 1000.0
        if (ms < 0) return
        // Output past the window is dropped, as on the input side.
        if (ms > windowMs) return
        val bucketIndex = (ms / HOP_MS).toInt()

        val outFormat = codec.outputFormat
        // A missing key reads as 0, which falls into the 16-bit branch below.
        val pcmEncoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING, 0)
        var sumSq = 0.0
        var n = 0L
        // Restricting position and limit to the valid region keeps stale bytes from earlier use of
        // the buffer out of the sum.
        buf.position(info.offset)
        buf.limit(info.offset + info.size)
        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            val floatBuf = buf.asFloatBuffer()
            val arr = FloatArray(floatBuf.remaining())
            floatBuf.get(arr)
            for (s in arr) {
                sumSq += (s * s).toDouble()
                n++
            }
        } else {
            // 16-bit little-endian PCM
            val arr = ByteArray(buf.remaining())
            buf.get(arr)
            var i = 0
            // Interleaved channels count as separate samples; a trailing odd byte is ignored.
            while (i + 1 < arr.size) {
                // The low byte is masked and the high byte keeps its sign, giving -32768..32767;
                // bytes 0x00 0x40 give 16384, normalized to 0.5.
                val s = ((arr[i].toInt() and 0xFF) or (arr[i + 1].toInt() shl 8)).toDouble()
                val norm = s / 32768.0
                sumSq += norm * norm
                n++
                i += 2
            }
        }
        if (n <= 0) return
        val meanSq = sumSq / n
        // Accumulate, not overwrite: several output buffers can fall into the same bucket.
        while (energy.size <= bucketIndex) energy.add(0.0)
        // meanSq * n equals sumSq, so each bucket holds the summed squared energy of all its
        // samples.
        energy[bucketIndex] += meanSq * n
    }

    private fun correlate(energy: DoubleArray, cuesMs: LongArray, maxOffsetMs: Int): Result {
        val n = energy.size

        // The square root brings summed energy back to amplitude scale before z-scoring.
        val audioRaw = DoubleArray(n) { sqrt(energy[it]) }
        var aMean = 0.0
        for (v in audioRaw) aMean += v
        aMean /= n.toDouble()
        var aVar = 0.0
        for (v in audioRaw) { val d = v - aMean; aVar += d * d }
        val aStd = Math.sqrt(aVar / n)
        // A constant envelope, such as a silent track, has no variance to correlate against.
        if (aStd < 1e-9) return Result(false, error = "no_speech_energy")
        val audioZ = DoubleArray(n) { (audioRaw[it] - aMean) / aStd }

        val subtitle = DoubleArray(n)
        var idx = 0
        while (idx + 1 < cuesMs.size) {
            val s = cuesMs[idx]
            val e = cuesMs[idx + 1]
            idx += 2
            if (e <= s) continue
            // Both ends are truncated to bins and the end bin is inclusive: cue 1250–1830 ms marks
            // bins 12 through 18; cues past the audio length are clipped to n - 1.
            val start = (s / HOP_MS.toDouble()).toInt().coerceAtLeast(0)
            val end = (e / HOP_MS.toDouble()).toInt().coerceAtMost(n - 1)
            var i = start
            while (i <= end && i < n) {
                subtitle[i] = 1.0
                i++
            }
        }

        // Mean/std-normalize the subtitle coverage mask too, so the score is a
        // Pearson-style correlation rather than raw overlap.
        var sMean = 0.0
        for (y in 0 until n) sMean += subtitle[y]
        sMean /= n.toDouble()
        var sVar = 0.0
        for (y in 0 until n) { val d = subtitle[y] - sMean; sVar += d * d }
        val sStd = Math.sqrt(sVar / n)
        // Fails when cues cover every bin or none, such as when all cues start after the decoded
        // window.
        if (sStd < 1e-9) return Result(false, error = "no_subtitle_coverage")

        var audioSq = 0.0
        var subtitleSq = 0.0
        for (y in 0 until n) {
            subtitle[y] = (subtitle[y] - sMean) / sStd
            audioSq += audioZ[y] * audioZ[y]
            subtitleSq += subtitle[y] * subtitle[y]
        }
        // After z-scoring, both squared sums are about n, so norm is about n; shifts with fewer
        // overlapping bins therefore score lower.
        val norm = Math.sqrt(audioSq * subtitleSq)
        if (norm < 1e-9) return Result(false, error = "degenerate_signal")

        // maxOffsetMs 10_000 gives 100 bins and 201 candidate shifts; values under 100 ms still
        // try shifts -1..1.
        val maxShiftBins = (maxOffsetMs / HOP_MS).coerceAtLeast(1)
        var bestShift = 0
        // -2 is below any reachable score, so the first shift is always recorded; the strict
        // comparison keeps the most negative shift on ties.
        var bestCorr = -2.0
        for (shift in -maxShiftBins..maxShiftBins) {
            var dot = 0.0
            val xStart = max(0, -shift)
            // The loop bounds keep x and x + shift inside 0..n-1; a shift of at least n leaves no
            // overlap and a score of 0.
            val xEnd = if (shift > 0) (if (n > shift) n - shift else 0) else n
            var x = xStart
            while (x < xEnd) {
                dot += audioZ[x] * subtitle[x + shift]
                x++
            }
            val corr = dot / norm
            if (corr > bestCorr) {
                bestCorr = corr
                bestShift = shift
            }
        }

        // Convert the best bin shift to milliseconds (negated) and round to the nearest 10 ms.
        val rawOffsetMs = -(bestShift * HOP_MS)
        // A positive shift means the cue coverage sits shift bins after the audio energy, giving a
        // negative offset; shift 3 gives -300, and (-300 - 5) / 10 * 10 stays -300.
        val offsetMs = ((rawOffsetMs + (if (rawOffsetMs >= 0) 5 else -5)) / 10) * 10
        return Result(ok = true, offsetMs = offsetMs, correlation = bestCorr, audioBins = n)
    }
}
