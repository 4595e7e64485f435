/*
 * Converts SRT subtitle text to and from SrtCue lists and shifts cue timings. parse splits blocks
 * on blank lines and keeps only timed blocks with text. serialize renumbers the cues from 1, so
 * original numbering is not kept.
 */
package com.quatano.android.common.utils.subtitle

import java.util.Locale

object SrtCues {

    /** "HH:MM:SS,mmm --> HH:MM:SS,mmm" */
    private val TIME_LINE = Regex("""(\d{2}):(\d{2}):(\d{2})[,.](\d{3})\s*-->\s*(\d{2}):(\d{2}):(\d{2})[,.](\d{3})""")

    fun parse(content: String): List<SrtCue> {
        val blocks = content.split(Regex("\r?\n\r?\n"))
        val out = mutableListOf<SrtCue>()
        for (block in blocks) {
            val trimmed = block.trim()
            if (trimmed.isEmpty()) continue
            val lines = trimmed.split(Regex("\r?\n"))
            if (lines.size < 2) continue
            // The first line with an arrow is the time line, so an index line above it is skipped
            // and all lines after it form the text.
            val timeIdx = lines.indexOfFirst { it.contains("-->") }
            if (timeIdx < 0) continue
            val m = TIME_LINE.find(lines[timeIdx]) ?: continue
            val g = m.groupValues
            // Example: 01:02:03,004 gives 3600000 + 120000 + 3000 + 4 = 3723004 ms.
            val startMs = g[1].toLong() * 3600_000 + g[2].toLong() * 60_000 + g[3].toLong() * 1000 + g[4].toLong()
            val endMs = g[5].toLong() * 3600_000 + g[6].toLong() * 60_000 + g[7].toLong() * 1000 + g[8].toLong()
            val text = lines.subList(timeIdx + 1, lines.size).joinToString("\n").trim()
            if (text.isNotEmpty()) out.add(SrtCue(startMs, endMs, text))
        }
        return out
    }

    fun serialize(cues: List<SrtCue>): String {
        val sb = StringBuilder()
        cues.forEachIndexed { i, cue ->
            if (i > 0) sb.append("\n")
            sb.append(i + 1).append('\n')
            sb.append(formatTime(cue.startMs)).append(" --> ").append(formatTime(cue.endMs)).append('\n')
            sb.append(cue.text).append('\n')
        }
        return sb.toString()
    }

    fun shift(cues: List<SrtCue>, offsetMs: Int): List<SrtCue> =
        cues.map {
            SrtCue(
                (it.startMs + offsetMs).coerceAtLeast(0),
                (it.endMs + offsetMs).coerceAtLeast(0),
                it.text
            )
        }

    private fun formatTime(ms: Long): String {
        val h = ms / 3_600_000
        val m = (ms % 3_600_000) / 60_000
        val s = (ms % 60_000) / 1000
        val mm = ms % 1000
        return "%02d:%02d:%02d,%03d".format(Locale.ROOT, h, m, s, mm)
    }
}
