/*
 * Shared part of the cloud-drive stand-in servers in this folder (Pan115StandIn, Pan123StandIn, TianyiStandIn,
 * BaiduStandIn, AliyunStandIn, GuangYaPanStandIn, CmccStandIn, UnicomStandIn, HwDriveStandIn). No real drive
 * runs here: each stand-in is a JDK HttpServer on 127.0.0.1 over a folder of files, which the drive's fixed API
 * hosts reach through the hostOverrides setting (HostOverrides), and it computes every answer from that folder.
 * Sign-in is plain: one account with fixed tokens, its steps answered in order.
 *
 * Ids: every file and folder below the root gets a number ("1", "2", ... in sorted path order); the drive's own
 * root id stands for the root. File bytes are served with Range under /dl/<id>.
 */
package stubs.clouddrive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder

open class DriveStandIn(val root: File, private val rootId: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val entries = root.walkTopDown().drop(1).sortedBy { it.path }.toList()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun id(f: File): String = if (f == root) rootId else "${entries.indexOf(f) + 1}"
    fun file(id: String): File? = if (id == rootId || id.isEmpty()) root else id.toIntOrNull()?.let { entries.getOrNull(it - 1) }
    fun children(dirId: String): List<File>? = file(dirId)?.takeIf { it.isDirectory }?.listFiles()?.sortedBy { it.name }
    fun link(f: File) = "$url/dl/${id(f)}"

    class Call(val ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = params(ex.requestURI.rawQuery)
        val form get() = params(body)
        val json get() = JSONObject(body.ifBlank { "{}" })
        val path: String get() = ex.requestURI.path
        fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
        fun reply(code: Int, body: Any, type: String = "application/json") {
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    /** Answers requests whose path starts with [path]. */
    fun on(path: String, handler: (Call) -> Unit) {
        server.createContext(path) { ex -> ex.use { runCatching { handler(Call(ex)) }.onFailure { it.printStackTrace() } } }
    }

    init {
        on("/dl/") { c -> sendFile(c, file(c.path.removePrefix("/dl/"))) }
    }

    fun sendFile(c: Call, f: File?) {
        if (f == null || !f.isFile) return c.reply(404, "")
        val len = f.length()
        val m = Regex("bytes=(\\d+)-(\\d*)").find(c.header("Range"))
        val start = m?.groupValues?.get(1)?.toLong() ?: 0L
        val end = m?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(len - 1) ?: (len - 1)
        if (start >= len) return c.reply(416, "")
        if (m != null) c.ex.responseHeaders.add("Content-Range", "bytes $start-$end/$len")
        c.ex.sendResponseHeaders(if (m != null) 206 else 200, end - start + 1)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = end - start + 1
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                c.ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    fun start() = apply { server.start() }
    override fun close() = server.stop(0)

    companion object {
        fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        /** For the mains: args = folder [port]. */
        fun run(args: Array<String>, make: (File, Int) -> DriveStandIn) {
            val s = make(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 0).start()
            println("${s.javaClass.simpleName} on ${s.url} over ${s.root.absolutePath}")
        }
    }
}
