/*
 * Maps a seek time to the byte offset of a video chunk by parsing the MP4/QuickTime box tree held
 * in an in-memory prefix of a file. querySeekOffset hands the bytes to parse, which finds moov and
 * walks its trak boxes. parseTrak collects the handler type, media timescale and sample tables
 * (stts, stsc and stco or co64) of each track. queryIndex turns those tables into a start time for
 * each chunk and binary-searches them for the seek time. Out-of-range reads give 0, an empty
 * string or null, and every failure path ends in -1.
 */
package com.quatano.android.data.scan

import kotlin.math.min

object MovSeekIndexParser {

    /**
     * Returns -1 if the parse fails or throws, so callers only need to test for a negative result.
     */
    fun querySeekOffset(firstBlock: ByteArray, seekMs: Long): Long {
        return try {
            parse(firstBlock, seekMs)
        } catch (e: Exception) {
            -1L
        }
    }

    private fun parse(data: ByteArray, seekMs: Long): Long {
        // readBox rejects boxes that run past the array, so a moov that is not wholly inside
        // firstBlock gives -1.
        val moov = findBox(data, 0, "moov", data.size.toLong()) ?: return -1L
        val moovEnd = moov.off + moov.size

        // Child boxes start after the 8-byte size and type header.
        var pos = moov.off + 8
        while (pos + 8 <= moovEnd) {
            // findBox skips siblings of other types, and the loop stops once no further trak is
            // found.
            val trak = findBox(data, pos, "trak", moovEnd - pos) ?: break
            // pos advances before the track is parsed, so each continue below moves on to the next
            // trak.
            pos = trak.off + trak.size

            val video = parseTrak(data, trak) ?: continue
            if (video.chunkOffsets.isEmpty()) continue
            val offset = queryIndex(video, seekMs)
            // The first track that yields a positive offset wins, and an offset of 0 is treated as
            // no result.
            if (offset > 0) return offset
        }
        return -1L
    }

    // Builds the start timestamp (µs) of every chunk, then binary-searches the last chunk at or before the target.
    private fun queryIndex(video: VideoTrackInfo, seekMs: Long): Long {
        val targetUs = seekMs * 1000L
        val n = video.chunkOffsets.size
        val chunkTsUs = arrayOfNulls<ChunkEntry>(n)

        // remaining counts the samples still left in the current stts run.
        var remaining = if (video.stts.isNotEmpty()) video.stts[0].count else 0L
        var curSttsIdx = 0
        var tsUs = 0L
        var curStscIdx = 0

        // Each chunk is stamped with the time accumulated over all samples of earlier chunks, so
        // stamps never decrease and the first is 0.
        for (i in 0 until n) {
            chunkTsUs[i] = ChunkEntry(tsUs = tsUs, off = video.chunkOffsets[i])
            // stsc firstChunk is 1-based, hence i + 1. With entries (1,4),(3,2), chunks 1–2 hold 4
            // samples each and chunk 3 onward hold 2.
            while (curStscIdx + 1 < video.stsc.size &&
                video.stsc[curStscIdx + 1].firstChunk <= i + 1
            ) {
                curStscIdx++
            }
            // Without an stsc table, each chunk is counted as one sample.
            val samplesPerChunk = if (video.stsc.isNotEmpty()) video.stsc[curStscIdx].samplesPerChunk else 1L
            var left = samplesPerChunk
            while (left > 0) {
                // When the current run is used up and another run exists, switch to the next run.
                if (remaining <= 0 && curSttsIdx + 1 < video.stts.size) {
                    curSttsIdx++
                    remaining = video.stts[curSttsIdx].count
                }
                val delta = if (video.stts.isNotEmpty()) video.stts[curSttsIdx].delta else 1L
                // The step takes as many samples as this chunk and the current run both allow.
                // Once the last run is exhausted, the rest of the chunk reuses the last delta.
                val step = when {
                    remaining > 0 -> min(left, remaining)
                    curSttsIdx + 1 < video.stts.size -> 1L
                    else -> left
                }
                // The delta is converted to µs and rounded before it is multiplied. With timeScale
                // 30000 and delta 1001, each sample adds 33367 µs, and a step of 4 adds 133468.
                tsUs += step * Math.round(delta * 1_000_000.0 / video.timeScale)
                remaining -= step
                left -= step
            }
        }

        // Finds the last chunk stamped at or before the target. idx stays -1 only when the target
        // precedes chunk 0, which happens only for a negative seekMs.
        var lo = 0
        var hi = n - 1
        var idx = -1
        while (lo <= hi) {
            val mid = (lo + hi) shr 1
            // Every slot was filled by the loop above, so no entry is null here.
            if (chunkTsUs[mid]!!.tsUs <= targetUs) {
                idx = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return if (idx >= 0) chunkTsUs[idx]!!.off else -1L
    }

    private data class VideoTrackInfo(
        val timeScale: Long,
        val stts: List<SttsEntry>,
        val stsc: List<StscEntry>,
        val stszSampleSize: Long,
        val stszTable: List<Long>,
        val chunkOffsets: List<Long>,
    )

    /**
     * count consecutive samples, each lasting delta timescale units.
     */
    private data class SttsEntry(val count: Long, val delta: Long)
    /**
     * From the 1-based chunk firstChunk onward, each chunk holds samplesPerChunk samples until the
     * next entry begins.
     */
    private data class StscEntry(val firstChunk: Long, val samplesPerChunk: Long)
    private data class ChunkEntry(val tsUs: Long, val off: Long)
    private data class StszResult(val sampleSize: Long, val table: List<Long>)

    /**
     * off is where the box header starts, and size covers the header plus its payload.
     */
    private data class Mp4Box(val off: Long, val size: Long, val type: String)

    /**
     * Only mdia children are examined, and a later mdia overwrites earlier values. Returns null
     * unless the handler is "vide", the timescale is positive and both stts and chunk offsets are
     * non-empty.
     */
    private fun parseTrak(data: ByteArray, trak: Mp4Box): VideoTrackInfo? {
        val end = trak.off + trak.size
        var pos = trak.off + 8
        var handler = ""
        var timeScale = 0L
        var stts: List<SttsEntry> = emptyList()
        var stsc: List<StscEntry> = emptyList()
        var stszSampleSize = 0L
        var stszTable: List<Long> = emptyList()
        var chunkOffsets: List<Long> = emptyList()

        while (pos + 8 <= end) {
            val box = readBox(data, pos, end) ?: break
            pos = box.off + box.size
            if (box.type != "mdia") continue

            val mdiaEnd = box.off + box.size
            var p = box.off + 8
            while (p + 8 <= mdiaEnd) {
                val sub = readBox(data, p, mdiaEnd) ?: break
                p = sub.off + sub.size
                // In hdlr, the handler type follows the 8-byte header, the 4 bytes of version and
                // flags and the 4-byte pre_defined field, so it sits at +16.
                when (sub.type) {
                    "hdlr" -> handler = fourCC(data, sub.off + 16)
                    "mdhd" -> {
                        // mdhd version 1 stores 64-bit creation and modification times, which
                        // moves the timescale from +20 to +28.
                        val version = data[(sub.off + 8).toInt()].toInt() and 0xFF
                        timeScale = readUint32BE(data, sub.off + if (version == 1) 28 else 20)
                    }
                    "minf" -> {
                        // This continue resumes the loop over mdia children.
                        val stbl = findBox(data, sub.off + 8, "stbl", sub.size - 8) ?: continue
                        val stblEnd = stbl.off + stbl.size
                        var sp = stbl.off + 8
                        while (sp + 8 <= stblEnd) {
                            val box2 = readBox(data, sp, stblEnd) ?: break
                            sp = box2.off + box2.size
                            when (box2.type) {
                                "stts" -> stts = parseStts(data, box2)
                                "stsc" -> stsc = parseStsc(data, box2)
                                "stsz" -> parseStsz(data, box2).let { 
                                    stszSampleSize = it.sampleSize
                                    stszTable = it.table
                                }
                                "stco" -> chunkOffsets = parseStco(data, box2, false)
                                "co64" -> chunkOffsets = parseStco(data, box2, true)
                            }
                        }
                    }
                }
            }
        }

        if (handler != "vide" || timeScale <= 0 || stts.isEmpty() || chunkOffsets.isEmpty()) return null
        return VideoTrackInfo(timeScale, stts, stsc, stszSampleSize, stszTable, chunkOffsets)
    }

    private fun parseStts(data: ByteArray, box: Mp4Box): List<SttsEntry> {
        // Full boxes carry 4 bytes of version and flags after the header, so the count is at +12
        // and entries begin at +16.
        val entryCount = readUint32BE(data, box.off + 12)
        // capacityFor caps the preallocation at what the box can hold, so an oversized count
        // cannot force a huge allocation.
        val list = ArrayList<SttsEntry>(capacityFor(entryCount, box, 16L, 8L))
        var o = box.off + 16
        repeat(entryCount.toInt()) {
            // The return inside the inline repeat leaves parseStts, handing back only the entries
            // that fit in a truncated box.
            if (o + 8 > box.off + box.size) return list
            list += SttsEntry(
                count = readUint32BE(data, o),
                delta = readUint32BE(data, o + 4),
            )
            o += 8
        }
        return list
    }

    private fun parseStsc(data: ByteArray, box: Mp4Box): List<StscEntry> {
        val entryCount = readUint32BE(data, box.off + 12)
        val list = ArrayList<StscEntry>(capacityFor(entryCount, box, 16L, 12L))
        var o = box.off + 16
        repeat(entryCount.toInt()) {
            if (o + 12 > box.off + box.size) return list
            list += StscEntry(
                firstChunk = readUint32BE(data, o),
                samplesPerChunk = readUint32BE(data, o + 4),
            )
            o += 12
        }
        return list
    }

    private fun parseStsz(data: ByteArray, box: Mp4Box): StszResult {
        // A nonzero sampleSize means every sample shares that size and no per-sample table
        // follows.
        val sampleSize = readUint32BE(data, box.off + 12)
        val sampleCount = readUint32BE(data, box.off + 16)
        if (sampleSize > 0) return StszResult(sampleSize, emptyList())
        val list = ArrayList<Long>(capacityFor(sampleCount, box, 20L, 4L))
        var o = box.off + 20
        repeat(sampleCount.toInt()) {
            if (o + 4 > box.off + box.size) return StszResult(0, list)
            list += readUint32BE(data, o)
            o += 4
        }
        return StszResult(0, list)
    }

    private fun parseStco(data: ByteArray, box: Mp4Box, is64: Boolean): List<Long> {
        val entryCount = readUint32BE(data, box.off + 12)
        // co64 entries are 8 bytes wide, while stco entries are 4.
        val list = ArrayList<Long>(capacityFor(entryCount, box, 16L, if (is64) 8L else 4L))
        var o = box.off + 16
        repeat(entryCount.toInt()) {
            if (is64) {
                if (o + 8 > box.off + box.size) return list
                list += readUint64BE(data, o)
                o += 8
            } else {
                if (o + 4 > box.off + box.size) return list
                list += readUint32BE(data, o)
                o += 4
            }
        }
        return list
    }

    /**
     * With entryCount 1000000, box.size 48, headerSize 16 and entrySize 8, capacity is
     * min(1000000, 4) = 4.
     */
    private fun capacityFor(entryCount: Long, box: Mp4Box, headerSize: Long, entrySize: Long): Int =
        min(entryCount, ((box.size - headerSize) / entrySize).coerceAtLeast(0L)).toInt()

    private fun findBox(data: ByteArray, start: Long, type: String, searchLimit: Long): Mp4Box? {
        var pos = start
        // The search never reads past the array, even if searchLimit is larger.
        val limit = min(start + searchLimit, data.size.toLong())
        while (pos + 8 <= limit) {
            // A malformed box ends the search instead of being skipped, because its size cannot be
            // trusted to reach the next sibling.
            val box = readBox(data, pos, limit) ?: return null
            if (box.type == type) return box
            pos = box.off + box.size
        }
        return null
    }

    // Size 1 means a 64-bit size follows the header; size 0 means the box extends to the limit.
    private fun readBox(data: ByteArray, offset: Long, limit: Long): Mp4Box? {
        if (offset + 8 > data.size) return null
        var boxSize = readUint32BE(data, offset)
        val type = fourCC(data, offset + 4)
        if (boxSize == 1L) {
            if (offset + 16 > data.size) return null
            boxSize = readUint64BE(data, offset + 8)
        } else if (boxSize == 0L) {
            boxSize = limit - offset
        }
        // Sizes under 8 are rejected, so every caller's pos = off + size loop always advances.
        if (boxSize < 8L || offset + boxSize > data.size) return null
        return Mp4Box(offset, boxSize, type)
    }

    private fun fourCC(data: ByteArray, offset: Long): String {
        val i = offset.toInt()
        // An out-of-range read gives an empty string, which matches no box type the parser looks
        // for.
        if (i < 0 || i + 4 > data.size) return ""
        return buildString(4) {
            for (j in i until i + 4) append((data[j].toInt() and 0xFF).toChar())
        }
    }

    private fun readUint32BE(data: ByteArray, offset: Long): Long {
        val i = offset.toInt()
        // An out-of-range read gives 0 instead of throwing.
        if (i < 0 || i + 4 > data.size) return 0
        return ((data[i].toLong() and 0xFF) shl 24) or
            ((data[i + 1].toLong() and 0xFF) shl 16) or
            ((data[i + 2].toLong() and 0xFF) shl 8) or
            (data[i + 3].toLong() and 0xFF)
    }

    private fun readUint64BE(data: ByteArray, offset: Long): Long {
        val i = offset.toInt()
        if (i < 0 || i + 8 > data.size) return 0
        val hi = readUint32BE(data, offset)
        val lo = readUint32BE(data, offset + 4)
        // Joins the two big-endian 32-bit halves: hi * 2^32 + lo.
        return hi * 0x1_0000_0000L + lo
    }
}
