/*
 * Serves files from SMB, FTP, WebDAV, NFS, the Huawei drive and cloud-drive adapters through a
 * loopback HTTP server, so a player can read them by byte range. register stores a Route under a
 * new integer handle. buildStreamUrl starts the server on first use and puts the handle, the
 * encoded path and the size into the URL. Each accepted connection runs serve on a pooled thread,
 * which parses the request line and Range header and calls open to get a stream from the start
 * offset plus the total size. It then writes a 200 or 206 head and copies the body. SMB files are
 * cached per handle and path, NFS mounts per handle, and unregister and stop drop them.
 */
package com.quatano.android.protocol

import android.net.Uri
import android.util.Log
import com.emc.ecs.nfsclient.nfs.io.Nfs3File
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3
import com.emc.ecs.nfsclient.rpc.CredentialUnix
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.protocol.clouddrive.CloudDriveAdapter
import com.quatano.android.protocol.clouddrive.CloudDriveFailure
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.impl.FtpService
import com.quatano.android.protocol.impl.HwDriveService
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 本地流代理：把远程协议源与网盘的文件按 HTTP Range 交给播放器。
 * 地址 http://127.0.0.1:<port>/proxy/<handle>/<path>?size=N；首次使用时在 127.0.0.1 的空闲端口启动。
 * 有 Range 回 206 + Content-Range，无 Range 回 200 全文。
 */
class RemoteProxyServer(private val http: OkHttpClient) {

    /** 一个源的连接参数；FTP 的 path 已含 rootPath，其余协议的 path 相对 rootPath。 */
    data class Route(
        val mediaType: MediaSourceType,
        val host: String,
        val port: Int,
        val user: String,
        val pass: String,
        val rootPath: String,
        val clientId: String = "",
        val clientSecret: String = "",
        val redirectUri: String = "",
        val accessToken: String = "",
        val refreshToken: String = "",
        val expiresAt: Long = 0L,
        val cloudProtocol: String = "",
        val cloudAdapter: CloudDriveAdapter? = null,
        val cloudSession: CloudDriveSession? = null,
    )

    /** 打开着的 SMB 文件（含其连接），按 handle/path 复用；超过上限时最久未用的先关。 */
    class SmbFileStream(private val client: SMBClient, val file: File) : Closeable {
        /**
         * Updated on every read through the proxied stream.
         */
        @Volatile var lastUsedAt: Long = System.currentTimeMillis()
        override fun close() {
            // Each close is guarded on its own, so a failure closing the file still closes the
            // client.
            runCatching { file.close() }
            runCatching { client.close() }
        }
    }

    /**
     * serve turns this into an error response with the same status, if no head has been sent yet.
     */
    private class HttpStatus(val code: Int) : Exception("HTTP $code")

    private val routes = ConcurrentHashMap<Int, Route>()
    /**
     * Handles start at 1 and are never reused.
     */
    private val nextHandle = AtomicInteger(1)
    /**
     * Keyed by "handle/path".
     */
    private val smbStreams = ConcurrentHashMap<String, SmbFileStream>()
    private val nfsMounts = ConcurrentHashMap<Int, Nfs3>()
    /**
     * Daemon threads, one per connection in service.
     */
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "remote-proxy-conn").apply { isDaemon = true } }
    private var serverSocket: ServerSocket? = null

    fun register(route: Route): Int = nextHandle.getAndIncrement().also { routes[it] = route }

    /**
     * The "$handle/" prefix keeps handle 1 from matching handle 12's keys, since "12/x" does not
     * start with "1/".
     */
    fun unregister(handle: Int) {
        routes.remove(handle)
        nfsMounts.remove(handle)
        smbStreams.keys.filter { it.startsWith("$handle/") }.forEach { smbStreams.remove(it)?.close() }
    }

    /**
     * Uri.encode keeps "/" so path segments survive: "a b/c.mkv" becomes "a%20b/c.mkv"; serve
     * decodes it back.
     */
    fun buildStreamUrl(handle: Int, remotePath: String, totalSize: Long): String =
        "http://127.0.0.1:${ensureStarted()}/proxy/$handle/${Uri.encode(remotePath, "/")}?size=$totalSize"

    @Synchronized
    fun stop() {
        // Closing the socket makes the accept thread's accept throw, ending that thread; a later
        // buildStreamUrl starts a new server on a new port.
        runCatching { serverSocket?.close() }
        serverSocket = null
        routes.clear()
        nfsMounts.clear()
        smbStreams.values.forEach { it.close() }
        smbStreams.clear()
    }

    @Synchronized
    private fun ensureStarted(): Int {
        // Once started, the same port is returned.
        serverSocket?.let { return it.localPort }
        // Port 0 takes any free port, bound to loopback only.
        val ss = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        serverSocket = ss
        thread(isDaemon = true, name = "remote-proxy") {
            while (!ss.isClosed) {
                // accept throws once stop closes the socket, ending the loop.
                val c = try { ss.accept() } catch (e: Exception) { break }
                executor.execute { serve(c) }
            }
        }
        return ss.localPort
    }

    /**
     * use closes the socket after each response, matching the Connection: close header.
     */
    private fun serve(client: Socket): Unit = client.use { s ->
        val out = BufferedOutputStream(s.getOutputStream())
        // Once the head is out, a failure (mostly the player closing the connection on a seek) only ends the body.
        var sent = false
        try {
            s.soTimeout = 60_000
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            val reader = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            // The request line splits into method, target and version; a closed connection yields
            // no line and nothing is answered.
            val request = reader.readLine()?.split(' ') ?: return
            // Headers are read up to the blank line ending the head.
            val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.toList()
            val target = request.getOrElse(1) { "" }
            val rest = target.substringBefore('?').removePrefix("/proxy/")
            // "/proxy/3/movies/a.mkv?size=100" gives rest "3/movies/a.mkv", handle 3 and path
            // "movies/a.mkv".
            val handle = rest.substringBefore('/').toIntOrNull() ?: -1
            val route = routes[handle]
            if (!target.startsWith("/proxy/") || route == null) throw HttpStatus(404)
            val path = Uri.decode(rest.substringAfter('/', ""))
            // A missing size parameter gives -1.
            val size = Regex("[?&]size=(\\d+)").find(target)?.groupValues?.get(1)?.toLongOrNull() ?: -1L
            // Only "bytes=start-[end]" matches; a suffix range such as "bytes=-500" does not, so
            // it is served as a full 200 response.
            val range = headers.firstNotNullOfOrNull {
                Regex("^Range:\\s*bytes=(\\d+)-(\\d*)", RegexOption.IGNORE_CASE).find(it)
            }
            val start = range?.groupValues?.get(1)?.toLong() ?: 0L
            // An open-ended range gives end -1.
            val end = range?.groupValues?.get(2)?.toLongOrNull() ?: -1L
            // URL 带 size 时起点越界先答 416,不必打开(NFS 流与网盘适配器在越界处会先失败)
            if (range != null && size in 1..start) throw HttpStatus(416)
            val (input, reported) = open(handle, route, path, start, end)
            input.use {
                // The size in the URL wins over the size the source reports.
                val total = if (size > 0) size else reported
                // With total 1000, a start of 1000 is unsatisfiable, and so is any end below
                // start.
                if (range != null && (total in 0..start || end in 0 until start)) throw HttpStatus(416)
                // With total 1000: range 100-199 gives last 199, "100-" gives 999, an end of 5000
                // gives 999; with an unknown total and no end, last is -1.
                val last = if (total < 0) end else if (end in 0 until total) end else total - 1
                val head = StringBuilder(if (range != null) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
                head.append("Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\nConnection: close\r\n")
                // Without a known last byte, no length is sent and the body runs to end of stream.
                if (last >= 0) head.append("Content-Length: ${last - start + 1}\r\n")
                if (range != null) head.append("Content-Range: bytes $start-${if (last >= 0) last else ""}/${if (total >= 0) total else "*"}\r\n")
                out.write(head.append("\r\n").toString().toByteArray(Charsets.ISO_8859_1))
                sent = true
                // A HEAD request gets the head only.
                if (request[0] != "HEAD") copy(input, out, if (last >= 0) last - start + 1 else Long.MAX_VALUE)
                out.flush()
            }
        } catch (e: Exception) {
            // After the head is out, a status can no longer be sent, so the socket is simply
            // closed.
            if (sent) return
            val code = when (e) {
                is HttpStatus -> e.code
                is FileNotFoundException -> 404
                else -> 502
            }
            // Only unexpected failures are logged.
            if (code == 502) Log.w(TAG, "proxy read failed", e)
            runCatching {
                out.write("HTTP/1.1 $code Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
                out.flush()
            }
        }
    }

    private fun copy(input: InputStream, out: BufferedOutputStream, length: Long) {
        val buf = ByteArray(65536)
        var left = length
        while (left > 0) {
            // Reads at most what is left of the requested length, stopping early at end of stream.
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) break
            out.write(buf, 0, n)
            left -= n
        }
    }

    /** 按协议打开 path 从 start 起（到 end，-1 为到尾）的流，并给出文件总大小（不知为 -1）。 */
    private fun open(handle: Int, route: Route, path: String, start: Long, end: Long): Pair<InputStream, Long> =
        when (route.mediaType) {
            // SMB ignores end; serve limits the body to the computed length.
            MediaSourceType.SMB -> openSmb(handle, route, path, start)
            // A fresh FTP connection per request; the path already includes rootPath, so only its
            // leading slash is normalized.
            MediaSourceType.FTP -> FtpService().let { ftp ->
                runBlocking { ftp.connect(route.host, route.port, route.user, route.pass, "", force = true) }.getOrThrow()
                ftp.retrieve("/" + path.trimStart('/'), start)
            }
            MediaSourceType.WEBDAV -> {
                // A host without a scheme is taken as plain http.
                val base = if (route.host.startsWith("http://") || route.host.startsWith("https://")) route.host else "http://${route.host}"
                val url = base.trimEnd('/').toHttpUrl().newBuilder().apply {
                    // Empty segments are dropped: root "/dav/" and path "/a/b.mkv" give
                    // ".../dav/a/b.mkv".
                    listOf(route.rootPath, path).map { it.trim('/') }.filter { it.isNotEmpty() }.forEach { addPathSegments(it) }
                }.build()
                val req = Request.Builder().url(url).header("Range", rangeHeader(start, end))
                // Basic credentials are only sent when a user is set.
                if (route.user.isNotBlank()) req.header("Authorization", Credentials.basic(route.user, route.pass))
                fromHttp(http.newCall(req.build()).execute(), start)
            }
            MediaSourceType.NFS -> {
                // One mount per handle, reused by later requests; an empty rootPath mounts "/".
                val nfs = nfsMounts.getOrPut(handle) {
                    val export = route.rootPath.trim().trim('/')
                    Nfs3(route.host, if (export.isEmpty()) "/" else "/$export", CredentialUnix(1000, 1000, null), 3)
                }
                val f = Nfs3File(nfs, "/" + path.trim('/'))
                // Becomes a 404 in serve.
                if (!f.exists()) throw FileNotFoundException(path)
                // The end is ignored here; serve limits the body.
                NfsFileInputStream(f, start, 1 shl 17) to f.length()
            }
            MediaSourceType.HUAWEI_DRIVE -> fromHttp(openHwDriveRange(route, path, start, end), start)
            else -> {
                // A route without an adapter or session answers 404.
                val adapter = route.cloudAdapter ?: throw HttpStatus(404)
                val session = route.cloudSession ?: throw HttpStatus(404)
                // A null response is mapped to a status from the adapter's last failure.
                val resp = adapter.blockingOpenRange(session, path, start, end)
                    ?: throw HttpStatus(
                        when (adapter.lastFailure) {
                            CloudDriveFailure.AuthExpired -> 401
                            CloudDriveFailure.NotFound -> 404
                            CloudDriveFailure.TooLarge -> 413
                            else -> 502
                        }
                    )
                fromHttp(resp, start)
            }
        }

    /**
     * Created on the first Huawei request only.
     */
    private val hwDrive by lazy { HwDriveService(http) }

    /** 华为云盘的 Range 取流：路由带着 API 基址与 token（过期时 HwDriveService 续期）；上游失败状态照答。 */
    private fun openHwDriveRange(route: Route, fileId: String, start: Long, end: Long): Response? =
        hwDrive.blockingOpenRange(
            HwDriveService.Config(
                clientId = route.clientId, clientSecret = route.clientSecret, redirectUri = route.redirectUri,
                baseUrl = route.host, accessToken = route.accessToken, refreshToken = route.refreshToken,
                expiresAt = route.expiresAt,
            ),
            fileId, start, end,
        )

    /**
     * (100, -1) gives "bytes=100-"; (100, 199) gives "bytes=100-199".
     */
    private fun rangeHeader(start: Long, end: Long) = if (end == -1L) "bytes=$start-" else "bytes=$start-$end"

    /** 上游 HTTP 应答 → 从 start 起的流与总大小；上游不认 Range（200）时自行跳过 start 字节。 */
    private fun fromHttp(resp: Response?, start: Long): Pair<InputStream, Long> {
        // A missing upstream response answers 502.
        if (resp == null) throw HttpStatus(502)
        val body = resp.body
        // A failed upstream status is passed on as it is, after the response is closed.
        if (!resp.isSuccessful || body == null) {
            resp.close()
            throw HttpStatus(resp.code)
        }
        // "bytes 100-199/1000" gives 1000; a 200 uses the body length; a 206 without a total gives
        // -1.
        val total = resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
            ?: body.contentLength().takeIf { resp.code == 200 } ?: -1L
        val source = body.source()
        // A 200 carries the whole file, so the first start bytes are skipped.
        if (resp.code == 200) source.skip(start)
        return source.inputStream() to total
    }

    private fun openSmb(handle: Int, route: Route, path: String, start: Long): Pair<InputStream, Long> {
        // The first rootPath segment names the share and the rest prefix the file path:
        // "\\media\\films" and "x.mkv" give share "media" and "films/x.mkv".
        val parts = route.rootPath.trim('/', '\\').split('/', '\\').filter { it.isNotBlank() }
        val key = "$handle/$path"
        // The file is opened once per key and reused by later range requests.
        val stream = smbStreams.computeIfAbsent(key) {
            val c = SMBClient()
            try {
                // A port outside 1..65535 falls back to the client's default.
                val conn = if (route.port in 1..65535) c.connect(route.host, route.port) else c.connect(route.host)
                // A blank user logs in as "guest".
                val sess = conn.authenticate(AuthenticationContext(route.user.ifBlank { "guest" }, route.pass.toCharArray(), null))
                val share = sess.connectShare(parts.firstOrNull() ?: "share") as DiskShare
                val filePath = (parts.drop(1) + path.trim('/')).filter { it.isNotBlank() }.joinToString("/")
                if (!share.fileExists(filePath)) throw FileNotFoundException(path)
                val file = share.openFile(
                    filePath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN, null
                )
                SmbFileStream(c, file)
            } catch (e: Exception) {
                // The client is closed and the failure passed on.
                c.close()
                throw e
            }
        }
        // Above four cached files, the extras are closed, never the one this request just got.
        if (smbStreams.size > MAX_SMB_STREAMS) {
            smbStreams.entries.sortedWith(EvictIdleSmbStreamsComparator<String>())
                .take(smbStreams.size - MAX_SMB_STREAMS)
                .filter { it.value !== stream }
                .forEach { smbStreams.remove(it.key)?.close() }
        }
        // A stream whose connection has dropped is closed here, so the next request opens it anew.
        val total = try {
            // This call also checks that the connection still works.
            stream.file.fileInformation.standardInformation.endOfFile
        } catch (e: Exception) {
            // Removing the entry means the next request for this key connects again.
            smbStreams.remove(key)?.close()
            throw e
        }
        // The wrapper reads at its own position and has no close of its own, so closing it in
        // serve leaves the cached SMB file open.
        val input = object : InputStream() {
            var pos = start
            // Returns -1 at end of file, otherwise the byte as 0..255.
            override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) <= 0) -1 else it[0].toInt() and 0xff }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                stream.lastUsedAt = System.currentTimeMillis()
                // Reads at offset pos and advances it only by the bytes actually returned.
                return stream.file.read(b, pos, off, len).also { if (it > 0) pos += it }
            }
        }
        return input to total
    }

    private companion object {
        const val TAG = "RemoteProxyServer"
        /**
         * Number of SMB files kept open at once, counting all handles.
         */
        const val MAX_SMB_STREAMS = 4
    }
}
