package com.quatano.android.protocol.impl

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry
import java.io.BufferedReader
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 基于 Socket 的 FTP 客户端（控制连接 + PASV 被动数据连接 + LIST 解析）。
 */
class FtpService : ProtocolService {
    private var control: Socket? = null
    private var reader: BufferedReaderHolder? = null
    private var writer: PrintWriter? = null
    override val type = MediaSourceType.FTP
    /**
     * Used to decode and encode both the control connection and the listing data.
     */
    private var charset: Charset = Charset.forName("UTF-8")

    override suspend fun connect(
        host: String, port: Int, user: String, pass: String,
        path: String, force: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Drops any earlier control connection so a repeated connect starts fresh.
            closeIO()
            val s = Socket()
            // The port is clamped, so 0 becomes 1 and 70000 becomes 65535; the connect timeout is
            // 10 s and reads time out after 15 s.
            s.connect(InetSocketAddress(host, port.coerceIn(1, 65535)), 10_000)
            s.soTimeout = 15_000
            control = s
            reader = BufferedReaderHolder(s.getInputStream(), charset)
            writer = PrintWriter(OutputStreamWriter(s.getOutputStream(), charset), true)

            // A greeting other than 220 throws, and `runCatching` turns that into a failed Result.
            reply(220)
            send("USER", if (user.isBlank()) "anonymous" else user)
            // 230 means the server logged in without a password; 331 asks for one.
            when (val loginCode = code(reply())) {
                230 -> {}
                331 -> { send("PASS", pass); reply(230) }
                else -> error("FTP 登录失败：$loginCode")
            }

            if (!path.isBlank()) {
                send("CWD", escape(path))
                // `reply(250)` already throws on other numeric codes, so the check below only
                // catches a non-numeric reply, which `code` maps to -1.
                val c = code(reply(250))
                if (c != 250) error("FTP 切换扫描目录失败：$c")
            }
        }
    }

    override suspend fun list(path: String): List<RemoteEntry> = withContext(Dispatchers.IO) {
        val w = writer ?: error("FTP 未连接")
        // With no codes given, `reply` accepts any answer to TYPE I.
        w.println("TYPE I"); reply()
        w.println("PASV")
        val pasv = reply(227)
        // Unlike connect, failures here propagate as exceptions.
        val (h, p) = parsePasv(pasv) ?: error("PASV 解析失败: $pasv")

        val data = Socket()
        data.connect(InetSocketAddress(h, p), 10_000)
        data.soTimeout = 15_000

        val text = try {
            w.println(if (path.isBlank()) "LIST" else "LIST ${escape(path)}")
            reply(125, 150)

            // Reads until the server closes the data connection.
            InputStreamReader(data.getInputStream(), charset).readLines().toMutableList()
        } finally {
            data.close()
        }
        // The completion reply is read only after the data socket is closed.
        reply(226, 250)

        parseList(text)
    }

    /**
     * 本地代理取流：SIZE 取大小，PASV 后 REST 到 offset 再 RETR。返回数据流（关闭时一并断开控制连接）与文件大小。
     */
    fun retrieve(path: String, offset: Long): Pair<InputStream, Long> {
        val w = writer ?: error("FTP 未连接")
        w.println("TYPE I"); reply()
        send("SIZE", escape(path))
        val sizeReply = reply()
        // Any answer other than 213 is treated as a missing file, carrying the reply text.
        if (code(sizeReply) != 213) throw FileNotFoundException(sizeReply)
        w.println("PASV")
        val (h, p) = parsePasv(reply(227)) ?: error("PASV 解析失败")
        val data = Socket()
        data.connect(InetSocketAddress(h, p), 10_000)
        data.soTimeout = 15_000
        try {
            // REST is sent even when offset is 0.
            send("REST", offset.toString()); reply(350)
            send("RETR", escape(path)); reply(125, 150)
        } catch (e: Exception) {
            runCatching { data.close() }
            throw e
        }
        val input = object : FilterInputStream(data.getInputStream()) {
            // Closing the stream also closes the control connection and clears the shared fields.
            override fun close() { runCatching { data.close() }; closeIO() }
        }
        // For example, "213 12345" drops its first four characters and gives 12345; unparsable
        // text gives -1.
        return input to (sizeReply.drop(4).trim().toLongOrNull() ?: -1L)
    }

    private fun send(cmd: String, arg: String) {
        writer?.println("$cmd $arg")
    }

    /**
     * "227 Entering…" gives 227; null or a non-numeric prefix gives -1.
     */
    private fun code(r: String?): Int =
        r?.take(3)?.toIntOrNull() ?: -1

    /** 读取一条（可能多行的）应答；传入期望码时，不符合则抛出异常。 */
    private fun reply(vararg ok: Int): String {
        val r = reader ?: error("FTP 未连接")
        val first = r.readLine() ?: error("FTP 连接被关闭")
        val code = first.take(3)
        var resp = first
        // A dash after the code, as in "220-", starts a multi-line reply, which ends at a line
        // with the same code followed by a space. `resp` keeps only that last line.
        if (first.length >= 4 && first[3] == '-') {
            while (true) {
                val l = r.readLine() ?: break
                resp = l
                if (l.startsWith(code) && l.length >= 4 && l[3] == ' ') break
            }
        }
        val c = code.toIntOrNull()
        // A non-numeric code is accepted even when codes are expected.
        if (ok.isEmpty() || c == null || c in ok) return resp
        error("FTP 拒绝：$resp")
    }

    private fun parsePasv(reply: String): Pair<String, Int>? {
        val open = reply.indexOf('('); val close = reply.indexOf(')')
        if (open < 0 || close <= open) return null
        val nums = reply.substring(open + 1, close).split(',')
        if (nums.size < 6) return null
        val host = nums.take(4).joinToString(".")
        val p1 = nums[4].toIntOrNull() ?: return null
        val p2 = nums[5].toIntOrNull() ?: return null
        return host to (p1 shl 8 or p2)
    }

    private fun parseList(lines: List<String>): List<RemoteEntry> {
        val out = mutableListOf<RemoteEntry>()
        val unixLike = Regex("^[dl-][rwxstST+-]{9}")
        lines.forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isBlank()) return@forEach
            val tokens = trimmed.split(Regex("\\s+"))
            // Needs at least nine tokens: token 4 is the size and tokens from 8 on form the name.
            // Runs of spaces inside a name collapse to one space.
            if (unixLike.containsMatchIn(tokens[0]) && tokens.size >= 9) {
                val isDir = tokens[0].startsWith("d")
                val size = if (isDir) 0L else tokens[4].toLongOrNull() ?: 0L
                val nameRaw = tokens.drop(8).joinToString(" ")
                val arrow = nameRaw.indexOf(" -> ")
                // For a symlink such as "a -> b", only "a" is kept.
                val name = if (arrow > 0) nameRaw.substring(0, arrow) else nameRaw
                if (name.isNotBlank() && name != "." && name != "..") {
                    out += RemoteEntry(name, name, isDir, size)
                }
                return@forEach
            }
            // DOS 格式：MM-DD-YYYY  hh:mmAM  SIZE  NAME
            val dos = Regex("^(\\d{2}-\\d{2}-\\d{4})\\s+(\\d{2}:\\d{2}[AP]M)\\s+(\\d+|<DIR>)\\s+(.+)$").find(trimmed)
            if (dos != null) {
                val (_, _, szStr, nm) = dos.destructured
                if (nm.isNotBlank() && nm != "." && nm != "..") {
                    // A <DIR> entry becomes a directory of size 0.
                    out += RemoteEntry(nm, nm, szStr == "<DIR>", szStr.toLongOrNull() ?: 0L)
                }
            }
        }
        return out
    }

    /**
     * Paths are passed to the server unchanged.
     */
    private fun escape(p: String): String = p

    private fun closeIO() {
        runCatching { writer?.close() }
        runCatching { reader?.close() }
        runCatching { control?.close() }
        control = null; reader = null; writer = null
    }

    override suspend fun resolve(url: String): String = url

    private class BufferedReaderHolder(input: InputStream, cs: Charset) : Closeable {
        private val r = BufferedReader(InputStreamReader(input, cs))
        fun readLine(): String? = r.readLine()
        override fun close() = r.close()
    }
}
