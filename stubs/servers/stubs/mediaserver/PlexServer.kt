/*
 * Stand-in Plex: a small media server over a MediaFolder, plus a plain stand-in for the plex.tv account calls and a
 * GDM responder, on one port. No real Plex or plex.tv runs here; the app reaches this through the `hostOverrides`
 * setting ("plex.tv" -> this server's URL, "255.255.255.255" -> 127.0.0.1).
 * - plex.tv: PINs (POST /api/v2/pins, GET /api/v2/pins/{id}), the account (/api/v2/user) and its servers
 *   (/api/v2/resources). A PIN is linked to the one plain account at /link (a form: code, login, password), which
 *   stands for the sign-in page; linking hands the PIN a token.
 * - Media server (token in the X-Plex-Token query parameter or header): /identity, /library/sections,
 *   /library/sections/{id}/all (optionally type=1 with actor.id= or actor=), /library/metadata/{key}/children,
 *   /library/parts/{id}/file; pictures need no token (/library/metadata/{id}/thumb). Movies are Video elements; a
 *   series is a show Directory with season Directories below it.
 * - GDM: answers any datagram on UDP [gdmPort] with a <Server .../> element naming this server.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.mediaserver.PlexServerKt \
 *   -Dexec.args="<folder> 32400 demo secret"
 */
package stubs.mediaserver

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PlexServer(folder: File, val user: String, val password: String, httpPort: Int = 0, gdmPort: Int = 32414) : AutoCloseable {
    private val media = MediaFolder(folder)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private class Pin(val id: String, val code: String, @Volatile var token: String = "")
    private val pins = ConcurrentHashMap<String, Pin>()
    private val server = serve(httpPort, ::handle)
    val port = server.address.port
    val baseUrl = "http://127.0.0.1:$port"
    val machineIdentifier = "stand-in-$port"
    private val gdm = DatagramSocket(InetSocketAddress(gdmPort))

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(1024)
            while (!gdm.isClosed) runCatching {
                val packet = DatagramPacket(buf, buf.size).also { gdm.receive(it) }
                val reply = "HTTP/1.0 200 OK\r\nContent-Type: plex/media-server\r\n\r\n<Server host=\"127.0.0.1\" " +
                    "port=\"$port\" name=\"Stand-in Plex\" machineIdentifier=\"$machineIdentifier\" protocol=\"http\"/>"
                gdm.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = ex.query()
        when {
            path == "/api/v2/pins" -> Pin("${pins.size + 1}", UUID.randomUUID().toString().take(8).uppercase())
                .also { pins[it.id] = it }.let { ex.replyJson(pinJson(it), 201) }
            path.startsWith("/api/v2/pins/") -> pins[path.substringAfterLast('/')]?.takeIf { it.code == q["code"] }
                ?.let { ex.replyJson(pinJson(it)) } ?: ex.reply(404, "no such pin")
            path == "/link" -> link(ex)
            path.matches(Regex("/library/metadata/[^/]+/thumb")) -> path.split('/')[3].let { id ->
                ex.replyFile(media.video(id)?.poster ?: media.person(id)?.image)
            }
            (ex.requestHeaders.getFirst("X-Plex-Token") ?: q["X-Plex-Token"].orEmpty()) !in tokens -> ex.reply(401, "unauthorized")
            path == "/api/v2/user" -> ex.replyJson(buildJsonObject { put("username", user); put("title", user) })
            path == "/api/v2/resources" -> ex.replyJson(buildJsonArray {
                addJsonObject {
                    put("name", "Stand-in Plex"); put("clientIdentifier", machineIdentifier); put("provides", "server")
                    putJsonArray("connections") {
                        addJsonObject { put("address", "127.0.0.1"); put("port", port); put("protocol", "http"); put("local", true) }
                    }
                }
            })
            path == "/identity" -> ex.replyJson(buildJsonObject {
                putJsonObject("MediaContainer") { put("machineIdentifier", machineIdentifier) }
            })
            path == "/library/sections" -> xml(ex, media.libraries.joinToString("") {
                "<Directory key=\"${it.id}\" title=\"${esc(it.name)}\" type=\"movie\"/>"
            })
            path.matches(Regex("/library/sections/[^/]+/all")) -> sectionAll(ex, path.split('/')[3], q)
            path.matches(Regex("/library/metadata/[^/]+/children")) -> children(ex, path.split('/')[3])
            path.matches(Regex("/library/parts/[^/]+/file")) -> ex.replyFile(media.video(path.split('/')[3])?.file)
            else -> ex.reply(404, "not found")
        }
    }

    /** The sign-in page's stand-in: GET shows a form, POST links the PIN [code] when login and password match. */
    private fun link(ex: HttpExchange) {
        if (ex.requestMethod == "GET") return ex.reply(200, "<form method=post>Code <input name=code> Login " +
            "<input name=login> Password <input name=password type=password> <button>Link</button></form>", "text/html")
        val form = ex.requestBody.readBytes().decodeToString().split('&').associate {
            it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val pin = pins.values.firstOrNull { it.code == form["code"] } ?: return ex.reply(404, "no such code")
        if (form["login"] != user || form["password"] != password) return ex.reply(401, "wrong login or password")
        pin.token = UUID.randomUUID().toString().also { tokens += it }
        ex.reply(200, "linked")
    }

    private fun pinJson(p: Pin): JsonObject = buildJsonObject {
        put("id", p.id.toInt()); put("code", p.code)
        put("authToken", p.token.ifEmpty { null }) // null until the sign-in links the pin, as plex.tv answers
    }

    private fun sectionAll(ex: HttpExchange, section: String, q: Map<String, String>) {
        val inSection = media.videos.filter { it.library.id == section }
        val byActor = q["actor.id"]?.let { id -> media.videosOf(id) } ?: q["actor"]?.let { name ->
            media.videos.filter { v -> v.roles.any { it.person.name == name } }
        }
        if (byActor != null) return xml(ex, inSection.filter { it in byActor }.joinToString("") { video(ex, it) })
        val shows = inSection.filter { it.series.isNotBlank() }.map { it.series }.distinct()
        xml(ex, inSection.filter { it.series.isBlank() }.joinToString("") { video(ex, it) } + shows.joinToString("") {
            "<Directory ratingKey=\"${showKey(it)}\" type=\"show\" title=\"${esc(it)}\"/>"
        })
    }

    private fun children(ex: HttpExchange, key: String) {
        val show = media.series().firstOrNull { showKey(it) == key }
        val episodes = media.videos.filter { it.series.isNotBlank() }
        if (show != null) return xml(ex, episodes.filter { it.series == show }.map { it.season ?: 0 }.distinct().joinToString("") {
            "<Directory ratingKey=\"$key.$it\" type=\"season\" title=\"Season $it\" index=\"$it\"/>"
        })
        xml(ex, episodes.filter { "${showKey(it.series)}.${it.season ?: 0}" == key }.joinToString("") { video(ex, it) })
    }

    private fun showKey(series: String) = "${500 + media.series().indexOf(series)}"

    private fun video(ex: HttpExchange, v: MediaFolder.Video): String = buildString {
        append("<Video ratingKey=\"${v.id}\" type=\"${if (v.series.isBlank()) "movie" else "episode"}\" ")
        append("title=\"${esc(v.title)}\" year=\"${v.year}\" summary=\"${esc(v.overview)}\"")
        if (v.poster != null) append(" thumb=\"/library/metadata/${v.id}/thumb\"")
        if (v.series.isNotBlank()) append(" grandparentTitle=\"${esc(v.series)}\" parentIndex=\"${v.season}\" index=\"${v.episode}\"")
        append("><Media><Part id=\"${v.id}\" size=\"${v.file.length()}\" file=\"${esc(v.file.name)}\"/></Media>")
        v.roles.forEach { r ->
            val thumb = r.person.image?.let { " thumb=\"http://${ex.requestHeaders.getFirst("Host")}/library/metadata/${r.person.id}/thumb\"" }
            append("<Role tag=\"${esc(r.person.name)}\" key=\"/library/metadata/${r.person.id}\" role=\"${esc(r.role)}\"${thumb.orEmpty()}/>")
        }
        append("</Video>")
    }

    private fun xml(ex: HttpExchange, inner: String) =
        ex.reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MediaContainer>$inner</MediaContainer>", "text/xml")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    override fun close() {
        gdm.close()
        server.stop(0)
    }
}

fun main(args: Array<String>) {
    val server = PlexServer(File(args[0]), args.getOrElse(2) { "demo" }, args.getOrElse(3) { "secret" },
        args.getOrNull(1)?.toInt() ?: 32400)
    println("Plex stand-in at ${server.baseUrl} (user ${server.user}); link PINs at ${server.baseUrl}/link")
}
