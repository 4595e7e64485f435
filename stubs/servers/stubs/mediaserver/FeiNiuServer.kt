/*
 * Stand-in FeiNiu media server: a small server over a MediaFolder, with one plain account. Answers come in the
 * envelope {code, msg, data} (code 0 = success). It answers the calls that FeiNiuService makes: sign-in with the
 * password's SHA-256 (POST /v/api/v2/user/loginByPassword), the libraries (/v/api/v1/mediadb/list), a library's
 * items (/v/api/v1/play/list?ancestor_guid=), an item's detail, persons and streams (/v/api/v1/item/{guid},
 * /v/api/v1/person/list/{guid}, /v/api/v1/stream/list/{guid}), a person's items (/v/api/v1/person/item/list), the
 * media (/v/api/v1/media/range/{media guid}) and images (/v/api/v1/sys/img/<path under the folder>). Every call but
 * sign-in needs the token in the Authorization header (else 401); the authx signature is not checked.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.mediaserver.FeiNiuServerKt \
 *   -Dexec.args="<folder> 5666 demo secret"
 */
package stubs.mediaserver

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Routes each path after /v/api/ to an answer built from the MediaFolder, and keeps the tokens
 * issued by signIn in memory until close. An item's guid is the folder's video id, and its media
 * guid is that same id with an m in front, which media/range strips off again.
 */
class FeiNiuServer(folder: File, val user: String, val password: String, port: Int = 0) : AutoCloseable {
    private val media = MediaFolder(folder)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val server = serve(port, ::handle)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/v/api/")
        if (path == "v2/user/loginByPassword") return signIn(ex)
        if (ex.requestHeaders.getFirst("Authorization").orEmpty() !in tokens) return ex.reply(401, "unauthorized")
        val last = path.substringAfterLast('/')
        when {
            path == "v1/mediadb/list" -> ok(ex, list("list", media.libraries.map { obj("guid" to it.id, "name" to it.name) }))
            path == "v1/play/list" -> ok(ex, list("play_list", media.videos
                .filter { ex.query()["ancestor_guid"].let { g -> g == null || g == it.library.id } }
                .map { playItem(it) }))
            path.startsWith("v1/item/") -> media.video(last)?.let { v ->
                ok(ex, obj("title" to v.title, "overview" to v.overview, "release_date" to v.year))
            } ?: fail(ex, "no such item")
            path.startsWith("v1/person/list/") -> ok(ex, list("list", media.video(last)?.roles.orEmpty().map { r ->
                obj("person_guid" to r.person.id, "name" to r.person.name, "job" to r.person.type, "role" to r.role,
                    "profile_path" to r.person.image?.let { media.pathOf(it) }.orEmpty())
            }))
            path == "v1/person/item/list" -> {
                val person = ex.jsonBody()["person_guid"]?.jsonPrimitive?.content.orEmpty()
                ok(ex, list("list", media.videosOf(person).map {
                    obj("guid" to it.id, "title" to it.title, "poster" to posterOf(it), "year" to it.year)
                }))
            }
            path.startsWith("v1/stream/list/") -> ok(ex, list("files", listOfNotNull(media.video(last)?.let { obj("guid" to "m${it.id}") })))
            path.startsWith("v1/media/range/") -> ex.replyFile(media.video(last.removePrefix("m"))?.file)
            path.startsWith("v1/sys/img/") -> ex.replyFile(media.file(path.removePrefix("v1/sys/img/")))
            else -> ex.reply(404, "not found")
        }
    }

    private fun signIn(ex: HttpExchange) {
        val body = ex.jsonBody()
        if (body["username"]?.jsonPrimitive?.content != user ||
            body["password"]?.jsonPrimitive?.content != sha256Hex(password)) return fail(ex, "wrong username or password")
        ok(ex, obj("token" to UUID.randomUUID().toString().also { tokens += it }))
    }

    private fun playItem(v: MediaFolder.Video) = obj(
        "media_guid" to "m${v.id}", "guid" to v.id, "title" to v.title, "poster" to posterOf(v),
        "watched" to "0", "year" to v.year, "runtime" to "", "type" to if (v.series.isBlank()) "movie" else "episode",
    )

    private fun posterOf(v: MediaFolder.Video) = v.poster?.let { media.pathOf(it) }.orEmpty()

    private fun obj(vararg pairs: Pair<String, String>) = buildJsonObject { pairs.forEach { (k, v) -> put(k, v) } }
    private fun list(key: String, items: List<JsonElement>) = JsonObject(mapOf(key to JsonArray(items)))
    private fun ok(ex: HttpExchange, data: JsonElement) =
        ex.replyJson(buildJsonObject { put("code", 0); put("msg", ""); put("data", data) })
    private fun fail(ex: HttpExchange, msg: String) = ex.replyJson(buildJsonObject { put("code", 1); put("msg", msg) })

    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = FeiNiuServer(File(args[0]), args.getOrElse(2) { "demo" }, args.getOrElse(3) { "secret" },
        args.getOrNull(1)?.toInt() ?: 5666)
    println("FeiNiu stand-in at ${server.baseUrl} (user ${server.user})")
}
