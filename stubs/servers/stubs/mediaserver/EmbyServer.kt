/*
 * Stand-in Emby-API media server (the API that the Emby, Jellyfin and ZSpace clients speak): a small server over a
 * MediaFolder, with one plain account. It answers the calls those clients make: sign-in by name
 * (POST /emby/Users/AuthenticateByName), the libraries (/emby/Users/{user}/Views), items filtered by library, person
 * and type (/emby/Users/{user}/Items, /emby/Items), images (/emby/Items/{id}/Images/Primary) and streams
 * (/emby/Videos/{id}/stream, /Videos/{id}/stream). The token goes in X-Emby-Token or the api_key query parameter.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.mediaserver.EmbyServerKt \
 *   -Dexec.args="<folder> 8096 demo secret"
 */
package stubs.mediaserver

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers from the MediaFolder it wraps and from the tokens that signIn hands out, which stay
 * valid until close; the {user} path segment is never checked, so any user id is accepted.
 */
class EmbyServer(folder: File, val user: String, val password: String, port: Int = 0) : AutoCloseable {
    private val media = MediaFolder(folder)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val server = serve(port, ::handle)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/emby")
        if (path == "/Users/AuthenticateByName") return signIn(ex)
        // Emby also takes the token from an X-Emby-Authorization header, but this stub reads only
        // X-Emby-Token and api_key.
        val token = ex.requestHeaders.getFirst("X-Emby-Token") ?: ex.query()["api_key"].orEmpty()
        if (token !in tokens) return ex.reply(401, "unauthorized")
        val parts = path.trim('/').split('/')
        when {
            path.matches(Regex("/Users/[^/]+/Views")) -> ex.replyJson(buildJsonObject {
                putJsonArray("Items") {
                    media.libraries.forEach { addJsonObject { put("Id", it.id); put("Name", it.name); put("Type", "CollectionFolder") } }
                }
            })
            path.matches(Regex("/Users/[^/]+/Items|/Items")) -> items(ex)
            path.matches(Regex("/Items/[^/]+/Images/Primary")) ->
                ex.replyFile(media.video(parts[1])?.poster ?: media.person(parts[1])?.image)
            path.matches(Regex("/Videos/[^/]+/stream")) -> ex.replyFile(media.video(parts[1])?.file)
            else -> ex.reply(404, "not found")
        }
    }

    private fun signIn(ex: HttpExchange) {
        val body = ex.jsonBody()
        if (body["Username"]?.jsonPrimitive?.content != user || body["Pw"]?.jsonPrimitive?.content != password) {
            return ex.reply(401, "Invalid username or password")
        }
        val token = UUID.randomUUID().toString().also { tokens += it }
        ex.replyJson(buildJsonObject { put("AccessToken", token); putJsonObject("User") { put("Id", "u1"); put("Name", user) } })
    }

    private fun items(ex: HttpExchange) {
        val q = ex.query()
        val types = q["IncludeItemTypes"]?.split(',')
        // StartIndex and Limit are ignored, so every match is returned; PersonIds is compared as a
        // single id, while Emby accepts a comma-separated list.
        val list = media.videos.filter { v ->
            (q["ParentId"] == null || v.library.id == q["ParentId"]) &&
                (q["PersonIds"] == null || v.roles.any { it.person.id == q["PersonIds"] }) &&
                (types == null || typeOf(v) in types)
        }
        ex.replyJson(buildJsonObject {
            putJsonArray("Items") { list.forEach { add(item(it)) } }
            put("TotalRecordCount", list.size)
        })
    }

    private fun typeOf(v: MediaFolder.Video) = if (v.series.isBlank()) "Movie" else "Episode"

    private fun item(v: MediaFolder.Video): JsonObject = buildJsonObject {
        put("Id", v.id)
        put("Name", v.title)
        put("Type", typeOf(v))
        put("Overview", v.overview)
        v.year.toIntOrNull()?.let { put("ProductionYear", it) }
        putJsonArray("MediaSources") { addJsonObject { put("Size", v.file.length()) } }
        putJsonArray("Persons") {
            v.roles.forEach { r ->
                addJsonObject {
                    put("Id", r.person.id); put("Name", r.person.name); put("Type", r.person.type); put("Role", r.role)
                    if (r.person.image != null) put("PrimaryImageTag", "t${r.person.id}")
                }
            }
        }
        if (v.series.isNotBlank()) {
            put("SeriesName", v.series)
            put("SeriesId", "s${media.series().indexOf(v.series) + 1}")
            v.season?.let { put("ParentIndexNumber", it) }
            v.episode?.let { put("IndexNumber", it) }
        }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = EmbyServer(File(args[0]), args.getOrElse(2) { "demo" }, args.getOrElse(3) { "secret" },
        args.getOrNull(1)?.toInt() ?: 8096)
    println("Emby-API stand-in at ${server.baseUrl} (user ${server.user})")
}
