/*
 * Shared part of the stand-in media servers (EmbyServer, FeiNiuServer, PlexServer): a folder of video files read as
 * libraries, and small HTTP helpers. No real media server runs here; the stand-ins compute every answer from this.
 *
 * Layout: each sub-folder of the root is a library, each video file under it an item; `name.jpg` beside
 * `name.mp4` is its poster; `people/<person name>.jpg` is a person's picture. The optional data file `media.tsv` in
 * the root has one line per video, tab-separated:
 *   path (relative to the root)  title  year  overview  series  season  episode  persons
 * where persons is `name:type:role` joined by `;` (type Actor or Director). Missing columns stay empty; a video
 * without a line is titled after its file name. Ids are numbers in the order of the sorted paths.
 */
package stubs.mediaserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class MediaFolder(val root: File) {
    class Library(val id: String, val name: String)
    class Person(val id: String, val name: String, val type: String, val image: File?)
    class Role(val person: Person, val role: String)
    class Video(
        val id: String, val file: File, val library: Library, val title: String, val year: String,
        val overview: String, val series: String, val season: Int?, val episode: Int?, val roles: List<Role>,
    ) {
        val poster: File? get() = File(file.parentFile, file.nameWithoutExtension + ".jpg").takeIf { it.isFile }
    }

    val libraries: List<Library>
    val videos: List<Video>
    val persons = mutableListOf<Person>()

    init {
        val dirs = root.listFiles { f -> f.isDirectory && f.name != "people" }.orEmpty().sortedBy { it.name }
        libraries = dirs.mapIndexed { i, d -> Library("${i + 1}", d.name) }
        val data = File(root, "media.tsv").takeIf { it.isFile }?.readLines().orEmpty()
            .map { it.split('\t') }.associateBy { it[0] }
        val files = dirs.zip(libraries).flatMap { (dir, lib) ->
            dir.walk().filter { it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS }.map { lib to it }.toList()
        }.sortedBy { it.second.relativeTo(root).path }
        videos = files.mapIndexed { i, (lib, file) ->
            val path = file.relativeTo(root).path
            val row = data[path].orEmpty()
            fun col(n: Int) = row.getOrNull(n)?.trim().orEmpty()
            val roles = col(7).split(';').filter { it.isNotBlank() }.map { spec ->
                val (name, type, role) = (spec.split(':') + listOf("", "")).map { it.trim() }
                Role(person(name, type.ifBlank { "Actor" }), role)
            }
            Video("${101 + i}", file, lib, col(1).ifBlank { file.nameWithoutExtension }, col(2), col(3), col(4),
                col(5).toIntOrNull(), col(6).toIntOrNull(), roles)
        }
    }

    private fun person(name: String, type: String): Person = persons.firstOrNull { it.name == name }
        ?: Person("${901 + persons.size}", name, type, File(root, "people/$name.jpg").takeIf { it.isFile })
            .also { persons += it }

    fun video(id: String) = videos.firstOrNull { it.id == id }
    fun person(id: String) = persons.firstOrNull { it.id == id }
    fun videosOf(personId: String) = videos.filter { v -> v.roles.any { it.person.id == personId } }
    fun series(): List<String> = videos.map { it.series }.filter { it.isNotBlank() }.distinct()

    /** A file under the root named by a relative path, or null. */
    fun file(path: String): File? =
        File(root, path).canonicalFile.takeIf { it.isFile && it.path.startsWith(root.canonicalPath) }

    /** Path of [f] relative to the root, with a leading slash. */
    fun pathOf(f: File) = "/" + f.relativeTo(root).path

    companion object {
        val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "m4v", "ts", "webm")
    }
}

/** An HTTP server on 127.0.0.1:[port] (0 = any free port) that hands every request to [handle]. */
fun serve(port: Int, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                ex.reply(500, e.toString())
            } finally {
                ex.close()
            }
        }
        start()
    }

fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

fun HttpExchange.jsonBody(): JsonObject =
    requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }

fun HttpExchange.reply(code: Int, body: String, type: String = "text/plain; charset=utf-8") =
    reply(code, body.toByteArray(), type)

fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

fun HttpExchange.replyJson(json: JsonElement, code: Int = 200) = reply(code, json.toString(), "application/json")

/** Sends [file] (404 when null or gone from the folder), honouring a single `Range: bytes=a-b` request. */
fun HttpExchange.replyFile(file: File?) {
    if (file == null || !file.isFile) return reply(404, "not found")
    val type = if (file.extension == "jpg") "image/jpeg" else "video/${file.extension}"
    val bytes = file.readBytes()
    val range = Regex("""bytes=(\d+)-(\d*)""").find(requestHeaders.getFirst("Range").orEmpty())
    if (range == null) return reply(200, bytes, type)
    val start = range.groupValues[1].toInt().coerceAtMost(bytes.size)
    val end = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
    responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
    reply(206, bytes.copyOfRange(start, end + 1), type)
}
