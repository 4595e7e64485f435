/*
 * Tests subtitle sync on a synthetic PCM track. A random speech pattern of 100 ms blocks is built,
 * with SRT cues 500 ms late over each speech run. EnvelopeAligner must then report an offset of
 * -500, and shift plus serialize must put the cues back on the blocks. The shadow extractor and a
 * pass-through raw decoder feed the PCM bytes to the aligner unchanged.
 */
package com.quatano.android.common.utils.subtitle

import android.media.MediaExtractor
import android.media.MediaFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Robolectric's extractor leaves sample times at 0: here each sample is one 100 ms block of 8 kHz 16-bit PCM. */
@Implements(MediaExtractor::class)
class TimedShadowMediaExtractor : ShadowMediaExtractor() {
    /**
     * Counts successful advances, so sample times grow by 100 ms per sample.
     */
    private var samples = 0L
    override fun advance(): Boolean = super.advance().also { if (it) samples++ }
    @Implementation
    fun getSampleTime(): Long = samples * 100_000
}

/** The player's subtitle sync: SRT cues parse, the aligner finds how late they are against the audio, the shifted cues serialize. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedShadowMediaExtractor::class])
class SubtitleSyncTest {
    @Test
    fun cuesLateByHalfASecondAreShiftedBack() = runBlocking {
        // 300 blocks of 100 ms (30 s). Seed 7 makes each block speech with a fixed 1-in-3 chance.
        val speech = java.util.Random(7).let { r -> BooleanArray(300) { r.nextInt(3) == 0 } }
        // 1600 bytes per block: 800 16-bit samples, which is 100 ms at 8 kHz.
        val pcm = ByteArray(300 * 1600)
        // Sets only the high byte of each little-endian sample, alternating 0x30 and -0x30, for a
        // square wave of about ±12,288. Silent blocks stay zero.
        for (bin in speech.indices) if (speech[bin]) for (i in 0 until 800) pcm[bin * 1600 + i * 2 + 1] = if (i % 2 == 0) 0x30 else -0x30
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/audio.pcm"), MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm)
        // The decoder copies each 1600-byte input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1600, 1600) { input, output -> output.put(input) })

        fun time(ms: Long) = "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
        // Each run is a pair of its first and last speech block indices, inclusive.
        val runs = speech.indices.filter { speech[it] && (it == 0 || !speech[it - 1]) }.map { a -> a to (a until 300).takeWhile { speech[it] }.last() }
        // A run over blocks 3..5 gives 00:00:00,800 --> 00:00:01,050: 500 ms late at the start,
        // and 50 ms into the block after the last at the end.
        val srt = runs.mapIndexed { i, (a, b) -> "${i + 1}\r\n${time(a * 100L + 500)} --> ${time(b * 100L + 550)}\r\nline $i\r\n" }.joinToString("\r\n")
        // A trailing cue with empty text is appended. The parser drops it, so the count matches
        // the runs.
        val cues = SrtCues.parse(srt + "\r\n99\r\n00:00:01,000 --> 00:00:02,000\r\n\r\n")
        assertEquals(runs.size, cues.size)

        // Interleaves start and end times: start0, end0, start1, end1 and so on.
        val pts = LongArray(cues.size * 2) { i -> if (i % 2 == 0) cues[i / 2].startMs else cues[i / 2].endMs }
        val res = EnvelopeAligner.align(RuntimeEnvironment.getApplication(), "/audio.pcm", pts, 10000, 300000)
        assertEquals(true to -500, res.ok to res.offsetMs)
        val (a, b) = runs[0]
        // Shifting by -500 turns 800/1050 back into 300/550, and CRLF is serialized as LF.
        assertEquals("1\n${time(a * 100L)} --> ${time(b * 100L + 50)}\nline 0\n", SrtCues.serialize(SrtCues.shift(cues, res.offsetMs)).substringBefore("\n\n") + "\n")
        // A three-element array of zeros is rejected with bad_cues.
        assertEquals("bad_cues", EnvelopeAligner.alignBlocking(RuntimeEnvironment.getApplication(), "/audio.pcm", LongArray(3)).error)
    }
}
