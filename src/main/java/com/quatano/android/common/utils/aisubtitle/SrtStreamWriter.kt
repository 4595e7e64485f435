/*
 * Writes SRT subtitles to a UTF-8 file one cue at a time, flushing each cue as soon as it is
 * appended. The constructor picks between a fresh file and a resume. If the file already has
 * content, it opens it for appending, and scanExisting supplies the cue count and last end time
 * that seed index and lastEndMs, so numbering continues. append then cleans the text, advances
 * index and writes a block whose times come from formatTime. Call close when finished.
 */
package com.quatano.android.common.utils.aisubtitle

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * 流式 SRT 写盘：每条字幕 [append] 立刻写盘 + 可查询已覆盖时长 [lastEndMs]。
 *
 * 格式：`idx\nHH:MM:SS,mmm --> HH:MM:SS,mmm\n文本\n\n`，
 * 编号从 1 起，**无 BOM**，UTF-8。
 *
 * 续跑模式：构造时若目标文件已存在且非空，则以追加方式打开，
 * 并扫描已有条目数与末条结束时间写入 [cueCount] / [lastEndMs]。
 */
class SrtStreamWriter(file: File) : Closeable {

    private val writer: BufferedWriter
    private var index: Int = 0
    private var lastEndMs: Long = 0L

    init {
        file.parentFile?.let { runCatching { it.mkdirs() } }
        // Resume only when the file exists and has content; an existing empty file is opened
        // without append and written from number 1.
        val append = file.exists() && file.length() > 0
        // 续跑：append=true 时允许 OutputStream 追加。
        val out = FileOutputStream(file, /*append*/ append)
        writer = BufferedWriter(OutputStreamWriter(out, StandardCharsets.UTF_8))
        // 续跑：扫描已存在文件的条目数与末条结束时间，编号接着往后写。
        if (append) {
            val (count, end) = scanExisting(file)
            // index holds the last number written, so after 12 existing cues the next append
            // writes 13.
            index = count
            lastEndMs = end
        }
    }

    fun lastEndMs(): Long = lastEndMs
    fun cueCount(): Int = index

    /** 追加一条字幕并立刻落盘（flush）。空白文本忽略。 */
    @Synchronized
    fun append(startMs: Long, endMs: Long, text: String) {
        if (text.isBlank()) return
        // SRT 中空行表示条目结束，故把含空行的连续换行压成单个 \n。
        val cleanText = text.replace(Regex("""[\r\n]+\s*[\r\n]+"""), "\n").trim()
        if (cleanText.isEmpty()) return
        index++
        lastEndMs = endMs
        // SRT 字段：idx / 时间 / 文本 / 空行。
        writer.write(index.toString()); writer.write('\n'.code)
        writer.write(formatTime(startMs)); writer.write(" --> "); writer.write(formatTime(endMs)); writer.write('\n'.code)
        writer.write(cleanText); writer.write('\n'.code)
        writer.write('\n'.code)
        // Flushing per cue puts each complete block in the file before the next one, which a later
        // resume scan relies on.
        writer.flush()
    }

    override fun close() {
        runCatching { writer.close() }
    }

    companion object {
        /** ms → "HH:MM:SS,mmm"。 */
        internal fun formatTime(ms: Long): String {
            // Negative times clamp to zero and hours are not capped; 3_723_045 ms gives
            // "01:02:03,045".
            val safe = ms.coerceAtLeast(0L)
            val h = safe / 3_600_000L
            val m = (safe % 3_600_000L) / 60_000L
            val s = (safe % 60_000L) / 1000L
            val milli = safe % 1000L
            return "%02d:%02d:%02d,%03d".format(Locale.ROOT, h, m, s, milli)
        }

        /**
         * 扫描已存在的 SRT 文件，返回 (条目数, 末条 endMs)。
         * 续跑用——让 [SrtStreamWriter] 累加在旧内容后面。
         */
        private fun scanExisting(file: File): Pair<Int, Long> {
            // An unreadable file yields (0, 0), so numbering restarts at 1 even though output is
            // appended.
            val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
            var count = 0
            var endMs = 0L
            val re = Regex("""(\d{2}):(\d{2}):(\d{2})[,.](\d{3})\s*-->\s*(\d{2}):(\d{2}):(\d{2})[,.](\d{3})""")
            for (line in lines) {
                // Each line with a start --> end timing counts as one cue, with a comma or dot
                // before the milliseconds; the last match sets endMs.
                val m = re.find(line) ?: continue
                count++
                val h2 = m.groupValues[5].toLong(); val m2 = m.groupValues[6].toLong()
                val s2 = m.groupValues[7].toLong(); val ms2 = m.groupValues[8].toLong()
                // Groups 5 to 8 are the end time; 00:01:02,500 gives 62_500 ms.
                endMs = h2 * 3_600_000L + m2 * 60_000L + s2 * 1000L + ms2
            }
            return count to endMs
        }
    }
}
