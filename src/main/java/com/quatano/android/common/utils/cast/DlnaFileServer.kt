/*
 * Runs a small HTTP server on a port chosen by the system, which streams one video source to a TV
 * player. The source is either a local file, served with single-range byte support, or a loopback
 * HTTP URL whose response is relayed byte for byte. start() records the source and, on the first
 * call, spawns a daemon accept thread that hands each connection to a cached thread pool. Each
 * worker reads the request head, picks a branch from the volatile sourceUrl at request time, and
 * closes the socket. stop() closes the socket, ends the loop and shuts the pool down; a later
 * start() rebuilds the pool.
 */
package com.quatano.android.common.utils.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 局域网视频投屏的本地 HTTP 服务。
 * - http://<手机IP>:port/dlna/stream → TV 拉流的地址，按来源分流：
 *   1) 本地文件：直接返回文件内容，支持 Range
 *   2) http://127.0.0.1:... 的本地 HTTP 服务：代理转发
 */
class DlnaFileServer {
    /**
     * Shared by the caller and the accept thread; it is set true only after the socket exists, and
     * the loop re-checks it on every pass.
     */
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null

    @Volatile
    private var port: Int = 0

    // 当前视频源：本地文件绝对路径，或 HTTP URL
    @Volatile
    private var sourceUrl: String = ""

    /**
     * Not final, because start() swaps in a fresh pool after stop() has shut this one down.
     */
    private var executor: ExecutorService = Executors.newCachedThreadPool()

    /** 服务是否处于运行态。 */
    val isRunning: Boolean get() = running.get()

    /**
     * 启动服务。videoSrc 既可是本地文件绝对路径（/storage/...），也可是 HTTP URL。
     */
    fun start(videoSrc: String): Boolean {
        sourceUrl = videoSrc
        // A start while already running keeps the server and its port; the next request gets the new source.
        if (running.get()) return true

        // ServerSocket(0) binds any free port; on failure start returns false with running still
        // false, though sourceUrl has already been replaced.
        val ss = try {
            ServerSocket(0).apply { reuseAddress = true }
        } catch (e: Exception) {
            return false
        }
        // stop 后线程池已关闭，重新 start 时需重建
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()
        // Port is published before running turns true, so getStreamUrl reflects the new socket
        // once start returns.
        port = ss.localPort
        running.set(true)
        serverSocket = ss

        acceptThread = Thread {
            while (running.get()) {
                try {
                    val c: Socket = ss.accept()
                    // 派发失败（线程池已被 stop 关闭）时主动关闭连接
                    try {
                        // submit throws RejectedExecutionException once stop() has called
                        // shutdownNow, which the inner catch handles.
                        executor.submit { handleClient(c) }
                    } catch (e: Exception) {
                        Log.e(TAG, "dispatch rejected, closing client", e)
                        try { c.close() } catch (_: Exception) {}
                    }
                } catch (e: Exception) {
                    // stop() closes the socket, which makes accept throw. With running false or this
                    // socket closed, the loop ends instead of retrying.
                    if (running.get() && !ss.isClosed) {
                        Log.e(TAG, "accept error, retry in 1s", e)
                        // An interrupt during the back-off ends the loop rather than retrying.
                        try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
                    }
                    else break
                }
            }
        }.apply {
            // As a daemon, the accept thread does not keep the process alive.
            isDaemon = true
            name = "dlna-http"
            start()
        }
        return true
    }

    /** 返回本机局域网 IPv4：优先取 WiFi 连接信息，否则遍历网卡。 */
    fun resolveMyIp(): String {
        try {
            // Without bindContext the Wi-Fi lookup is skipped and only the interface scan is
            // tried.
            val wm = context?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val ipInt = wm?.connectionInfo?.ipAddress ?: 0
            // WifiManager reports the address as an int; 0 means no address, so it falls through
            // to the interface scan.
            if (ipInt != 0) return ipv4IntToString(ipInt)
        } catch (_: Exception) {}
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    // Skips loopback and 169.254.x.x link-local addresses; the first remaining
                    // IPv4 address in enumeration order wins.
                    if (addr is Inet4Address && !addr.isLoopbackAddress && !addr.hostAddress.startsWith("169.254.")) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) {}
        // An empty result means no usable address, and callers must check it before building a
        // stream URL.
        return ""
    }

    /** TV 拉流使用的播放地址。 */
    fun getStreamUrl(phoneIp: String): String {
        // The server ignores the request path, so any path on this port returns the current
        // source; port is 0 until start succeeds.
        return "http://$phoneIp:$port/dlna/stream"
    }

    fun stop() {
        // running goes false before the socket closes, so the accept exception that follows is
        // treated as shutdown and the loop breaks.
        running.set(false)
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        acceptThread = null
        executor.shutdownNow()
        port = 0
        sourceUrl = ""
    }

    // ---- 内嵌 HTTP 服务实现 ----

    /** 处理单个连接：读请求，然后按 sourceUrl 的类型分流。 */
    private fun handleClient(client: Socket) {
        try {
            // A 60-second read timeout keeps a stalled client from holding a pool thread forever.
            client.soTimeout = 60_000
            val input = BufferedInputStream(client.getInputStream())
            // End of stream or an oversized header closes the connection without any response.
            val request = readRequestHeader(input) ?: return

            serve(client, request)
        } catch (_: Exception) {
        } finally { try { client.close() } catch (_: Exception) {} }
    }

    /** 读到 \r\n\r\n 结束，请求头大小限制 64KB。 */
    private fun readRequestHeader(input: BufferedInputStream): String? {
        val baos = java.io.ByteArrayOutputStream()
        val maxLen = 65536
        while (true) {
            val b = input.read()
            if (b == -1) return null
            baos.write(b)
            val data = baos.toByteArray()
            // 找到 \r\n\r\n 即请求头结束
            val str = String(data, Charsets.ISO_8859_1)
            val idx = str.indexOf("\r\n\r\n")
            if (idx >= 0) return str.substring(0, idx)
            // More than 65536 bytes without a terminator returns null.
            if (baos.size() > maxLen) return null
        }
    }

    /**
     * 统一服务逻辑：解析 Range → 根据 sourceUrl 类型分流。
     *   本地文件：直接返回
     *   本地 HTTP 服务（127.0.0.1）：代理转发
     *   其他来源：返回 400
     */
    private fun serve(client: Socket, requestHeader: String) {
        // 解析 Range 头 (bytes=start-end)
        val m = Regex(
            """^Range:\s*bytes=(\d+)-(\d*)""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        ).find(requestHeader)
        val start: Long
        val end: Long
        // Examples: "bytes=100-" gives start 100, end -1; "bytes=100-199" gives 100 and 199; no
        // header gives 0 and -1. Suffix forms like "bytes=-500" don't match, and MULTILINE lets ^
        // anchor on each header line.
        if (m != null) {
            start = m.groupValues[1].toLongOrNull() ?: 0L
            end = if (m.groupValues[2].isNotEmpty()) m.groupValues[2].toLongOrNull() ?: -1L else -1L
        } else {
            start = 0L; end = -1L
        }

        // Read once, so a start() during this request cannot switch sources halfway through.
        val src = this@DlnaFileServer.sourceUrl
        try {
            when {
                // 本地文件：直接返回
                !src.startsWith("http://") -> {
                    serveLocalFile(client, src, start, end)
                }
                // 本地 HTTP 服务：代理转发
                src.startsWith("http://127.0.0.1:") -> {
                    proxyFromLocal(client, requestHeader, src)
                }
                else -> {
                    // 其他 HTTP 来源不支持
                    sendHttpResponse(client, 400, "Bad Request", "Unsupported source")
                }
            }
        } catch (_: Exception) {
            // For example, a missing file makes RandomAccessFile throw before any bytes are
            // written, so the client receives a clean 500.
            try { sendHttpResponse(client, 500, "Internal Server Error", "") } catch (_: Exception) {}
        }
    }

    /** 向 TV 输出本地文件，支持 Range。 */
    private fun serveLocalFile(client: Socket, filePath: String, start: Long, end: Long) {
        val raf = java.io.RandomAccessFile(if (filePath.startsWith("file://")) android.net.Uri.parse(filePath).path else filePath, "r")
        val out = BufferedOutputStream(client.getOutputStream())
        try {
            val fileSize = raf.length()
            val actualStart = start
            val actualEnd = if (end >= 0) end else fileSize - 1
            // "bytes=0-" gives start 0 and end -1, so hasRange is false and the client gets a full
            // 200, not a 206.
            val hasRange = start > 0 || end >= 0

            // An empty file also lands here, because start 0 >= size 0, so it always answers 416.
            if (actualStart >= fileSize) {
                sendHttpResponse(client, 416, "Range Not Satisfiable", "")
                return
            }

            // Example: size 1000 and range 900-5000 clamp to 999, giving Content-Length 100 and
            // "bytes 900-999/1000".
            val clampedEnd = if (actualEnd >= fileSize) fileSize - 1 else actualEnd
            val header = if (hasRange) {
                "HTTP/1.1 206 Partial Content\r\n" +
                    "Content-Type: video/mp4\r\n" +
                    "Content-Length: ${clampedEnd - actualStart + 1}\r\n" +
                    "Content-Range: bytes ${actualStart}-${clampedEnd}/$fileSize\r\n" +
                    "Accept-Ranges: bytes\r\nConnection: close\r\n\r\n"
            } else {
                "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: video/mp4\r\n" +
                    "Content-Length: ${fileSize}\r\n" +
                    "Accept-Ranges: bytes\r\nConnection: close\r\n\r\n"
            }

            // 写出过程中的异常（如 TV 断开连接）直接忽略
            try {
                out.write(header.toByteArray(Charsets.ISO_8859_1))
                out.flush()

                raf.seek(actualStart)
                var pos = actualStart
                val buf = ByteArray(65536)
                while (pos <= clampedEnd) {
                    // Never more than the buffer or the bytes left, so toInt cannot overflow.
                    val toRead = minOf(buf.size.toLong(), clampedEnd - pos + 1)
                    val read = raf.read(buf, 0, toRead.toInt())
                    if (read <= 0) break
                    out.write(buf, 0, read)
                    pos += read
                }
                out.flush()
            } catch (_: Exception) {}
        } finally {
            try { raf.close() } catch (_: Exception) {}
        }
    }

    /** 代理转发到本地 HTTP 服务。 */
    private fun proxyFromLocal(client: Socket, requestHeader: String, src: String) {
        var conn: Socket? = null
        try {
            // 去掉 "http://" 前缀，拆出 host:port 与路径
            val rest = src.substring(7)
            val slash = rest.indexOf('/')
            val hostPort = if (slash >= 0) rest.substring(0, slash) else rest
            val path = if (slash >= 0) rest.substring(slash) else "/"
            val parts = hostPort.split(':')
            val host = parts[0]
            // A missing or non-numeric port falls back to 80.
            val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 80 else 80

            conn = Socket()
            conn.connect(java.net.InetSocketAddress(host, port), 5000)

            // The method is the first token of the request line, such as GET or HEAD, and is
            // forwarded unchanged.
            val method = requestHeader.indexOf(' ').let {
                if (it >= 0) requestHeader.substring(0, it) else "GET"
            }
            // Only the client's Range line is passed upstream; every other header is dropped.
            val rangeLine = Regex(
                """^Range:\s*.+""",
                setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
            ).find(requestHeader)?.value

            val upstreamReq = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: $host:$port\r\n")
                if (rangeLine != null) append(rangeLine).append("\r\n")
                // Connection: close makes upstream end with EOF, which is what stops the relay
                // loop below.
                append("Connection: close\r\n\r\n")
            }
            val upOut = BufferedOutputStream(conn.getOutputStream())
            upOut.write(upstreamReq.toByteArray(Charsets.ISO_8859_1))
            upOut.flush()

            val clientOut = BufferedOutputStream(client.getOutputStream())
            var input = BufferedInputStream(conn.getInputStream())
            val buf = ByteArray(65536)
            // Upstream's status line and headers are relayed verbatim along with the body, and
            // each chunk is flushed at once for streaming.
            var read = input.read(buf)
            while (read != -1) {
                if (read > 0) {
                    clientOut.write(buf, 0, read)
                    clientOut.flush()
                }
                read = input.read(buf)
            }
        } catch (_: Exception) {
            // A connect or relay failure tries a 502; write errors on the client socket are
            // swallowed inside sendHttpResponse.
            try { sendHttpResponse(client, 502, "Bad Gateway", "Cannot reach local proxy") } catch (_: Exception) {}
        } finally {
            try { conn?.close() } catch (_: Exception) {}
        }
    }

    /** DlnaFileServer 的 context 引用（用来拿 WifiManager）。 */
    private var context: Context? = null

    /**
     * Only the first call counts, and the application context is stored, so the server keeps no
     * reference to the component that was passed in.
     */
    fun bindContext(ctx: Context) {
        if (context == null) context = ctx.applicationContext
    }

    /** 发送 HTTP 错误响应。 */
    private fun sendHttpResponse(client: Socket, code: Int, status: String, body: String) {
        // Content-Length counts the UTF-8 bytes of the body; the bodies used here are short ASCII
        // texts.
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val response = "HTTP/1.1 $code $status\r\nContent-Type: text/plain\r\n" +
            "Content-Length: ${bodyBytes.size}\r\nConnection: close\r\n\r\n$body"
        try {
            val out = BufferedOutputStream(client.getOutputStream())
            out.write(response.toByteArray(Charsets.ISO_8859_1))
            out.flush()
        } catch (_: Exception) {}
    }

    private fun ipv4IntToString(ip: Int): String =
        "${ip and 0xFF}.${(ip shr 8) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 24) and 0xFF}"

    private companion object { const val TAG = "DlnaFileServer" }
}
