/*
 * Reads a RIFF/WAVE file and reduces its audio to one energy value per 100 ms window: the sum of
 * squared normalized samples falling in that window. parse wraps parseStream and turns any thrown
 * exception, including end of stream inside readFully, into null. parseStream walks the chunks in
 * order, remembering the fmt values it needs. It then streams the data chunk through a buffer,
 * decoding samples with sampleValue. The fmt chunk must come before the data chunk, or the zero
 * sample rate makes the parse fail.
 */
package com.quatano.android.common.utils.aisubtitle

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Parses a WAV file (PCM int 8/16/24/32-bit or IEEE float 32/64) and returns per-hop-window
 * sums of squared sample values, or null if the file cannot be parsed.
 */
object WavEnergyBins {
    const val HOP_MS = 100

    fun parse(file: File): DoubleArray? {
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(file), 64 * 1024)).use { ins ->
                parseStream(ins, file.length())
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun parseStream(ins: DataInputStream, fileLen: Long): DoubleArray? {
        val hdr = ByteArray(12)
        if (!readFully(ins, hdr)) return null
        val riff = String(hdr, 0, 4, Charsets.US_ASCII)
        val wave = String(hdr, 8, 4, Charsets.US_ASCII)
        if (riff != "RIFF" || wave != "WAVE") return null

        var pos = 12L
        var formatCode = 0
        var sampleRate = 0
        var bitsPerSample = 0

        val chunkHdr = ByteArray(8)
        while (true) {
            if (!readFully(ins, chunkHdr)) return null
            val chunkId = String(chunkHdr, 0, 4, Charsets.US_ASCII)
            // Chunk sizes are unsigned 32-bit, so the int is masked into a non-negative Long.
            val chunkSize = (readIntLE(chunkHdr, 4).toLong() and 0xffffffffL)
            val chunkStart = pos + 8

            when (chunkId) {
                "fmt " -> {
                    if (chunkSize < 16) return null
                    // At most 40 bytes are kept, enough for the extensible layout; any larger
                    // remainder is skipped so the stream stays aligned with pos.
                    val fmt = ByteArray(minOf(chunkSize, 40L).toInt())
                    if (!readFully(ins, fmt)) return null
                    if (!skipFully(ins, chunkSize - fmt.size)) return null
                    pos = chunkStart + chunkSize
                    formatCode = readShortLE(fmt, 0).toInt() and 0xffff
                    sampleRate = readIntLE(fmt, 4)
                    bitsPerSample = readShortLE(fmt, 14).toInt() and 0xffff
                    // WAVE_FORMAT_EXTENSIBLE: the real format code is in the sub-format GUID
                    if (formatCode == 0xFFFE && fmt.size >= 26) {
                        // Offset 24 holds the first two bytes of the sub-format GUID, which carry
                        // the ordinary format code, such as 1 or 3.
                        formatCode = readShortLE(fmt, 24).toInt() and 0xffff
                    }
                }
                "data" -> {
                    if (sampleRate <= 0 || bitsPerSample <= 0 || chunkSize <= 0) return null
                    val bytesPerSample = bitsPerSample / 8
                    if (bytesPerSample <= 0) return null
                    val remainingInFile = fileLen - chunkStart
                    // The declared size is clamped to the bytes actually left in the file, so an
                    // oversized header value cannot inflate the bin count.
                    val dataBytes = minOf(chunkSize, remainingInFile)
                    if (dataBytes <= 0) return null

                    // Kept as a Double so fractional hops work; for example, 44100 Hz gives 4410.0
                    // samples per bin.
                    val hopSamples = (sampleRate * HOP_MS / 1000.0)
                    if (hopSamples <= 0) return null
                    // For 16000 Hz, 16-bit and 32000 data bytes: 16000 samples / 1600.0 = 10, plus
                    // one spare bin, giving 11.
                    val nBins = ((dataBytes / bytesPerSample / hopSamples).toInt() + 1).coerceAtLeast(1)
                    val bins = DoubleArray(nBins)

                    val buf = ByteArray(64 * 1024)
                    var carry = 0
                    var leftToRead = dataBytes
                    var sampleIndex = 0L

                    while (leftToRead > 0) {
                        val toRead = minOf((buf.size - carry).toLong(), leftToRead).toInt()
                        val n = ins.read(buf, carry, toRead)
                        if (n < 0) break
                        val filled = carry + n
                        // Only whole samples are decoded; for 24-bit data with 100 bytes filled,
                        // usable is 99 and 1 byte carries over.
                        val usable = filled / bytesPerSample * bytesPerSample
                        leftToRead -= n
                        var off = 0
                        while (off < usable) {
                            val v = sampleValue(buf, off, formatCode, bitsPerSample)
                            // Clamped so rounding at the very end can never index past the last
                            // bin.
                            val binIdx = (sampleIndex / hopSamples).toInt().coerceAtMost(nBins - 1)
                            bins[binIdx] += v * v
                            sampleIndex++
                            off += bytesPerSample
                        }
                        carry = filled - usable
                        // The partial sample is moved to the front, and the next read appends
                        // after it.
                        if (carry > 0) System.arraycopy(buf, usable, buf, 0, carry)
                    }
                    // A data chunk that yielded no whole sample is treated as unparseable.
                    if (sampleIndex <= 0) return null
                    return bins
                }
                else -> {
                    if (!skipFully(ins, chunkSize)) return null
                    pos = chunkStart + chunkSize
                }
            }

            // Chunks are padded to an even size
            if ((chunkSize and 1L) != 0L) {
                // The pad byte is not counted in chunkSize, so it is skipped separately to reach
                // the next chunk header.
                if (!skipFully(ins, 1)) return null
                pos += 1
            }
        }
    }

    private fun sampleValue(b: ByteArray, off: Int, formatCode: Int, bits: Int): Double {
        // Format code 3 is IEEE float, read as raw bits; those values are used as stored, with no
        // scaling.
        if (formatCode == 3) {
            return if (bits == 64) {
                java.lang.Double.longBitsToDouble(readLongLE(b, off))
            } else {
                java.lang.Float.intBitsToFloat(readIntLE(b, off)).toDouble()
            }
        }
        return when (bits) {
            // 8-bit PCM is unsigned, centered on 128; all integer widths are scaled into roughly
            // -1 to 1.
            8 -> ((b[off].toInt() and 0xff) - 128) / 128.0
            16 -> readShortLE(b, off) / 32768.0
            24 -> readInt24(b, off) / 8388608.0
            32 -> readIntLE(b, off) / 2147483648.0
            else -> 0.0
        }
    }

    private fun readFully(ins: DataInputStream, buf: ByteArray): Boolean {
        ins.readFully(buf)
        return true
    }

    private fun readFully(ins: DataInputStream, buf: ByteArray, len: Int): Boolean {
        ins.readFully(buf, 0, len)
        return true
    }

    private fun skipFully(ins: DataInputStream, n0: Long): Boolean {
        var n = n0
        while (n > 0) {
            // skip may return 0 without being at end of stream, so one byte is read to tell
            // whether data really remains.
            val s = ins.skip(n)
            if (s <= 0) {
                if (ins.read() < 0) return false
                n -= 1
            } else n -= s
        }
        return true
    }

    private fun readShortLE(b: ByteArray, off: Int): Short =
        ((b[off].toInt() and 0xff) or (b[off + 1].toInt() shl 8)).toShort()

    private fun readIntLE(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or
            ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or
            (b[off + 3].toInt() shl 24)

    private fun readLongLE(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 7 downTo 0) v = (v shl 8) or (b[off + i].toLong() and 0xff)
        return v
    }

    private fun readInt24(b: ByteArray, off: Int): Int {
        val v = (b[off].toInt() and 0xff) or
            ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16)
        return if ((v and 0x800000) != 0) v - 0x1000000 else v
    }
}
