/*
 * Stand-in for the scraping part of the app's own backend (TmdbScraper's server, AppPreferences.serverBaseUrl): it
 * answers POST /api/scrape, GET /api/scrape/{taskId}, /api/tmdb/searchList, /api/tmdb/detail and /api/tmdb/person
 * by searching a small catalogue file (catalogue.json beside this file: titles, years, overviews, cast, poster paths),
 * and serves the poster and profile images at /t/p/{size}{path}, the path the image host (image.tmdb.org) is asked
 * for: point that host at this server with the hostOverrides setting. The images are plain placeholders, one solid
 * colour each. A title matches when its words hold all of the query's words (case and punctuation aside), within
 * the year and type asked for. A scrape task is worked out when it is submitted and reports done on its first poll.
 * Each query of a scrape and each search or lookup counts against a quota (the caller's account when the call is
 * signed in, else one count shared by callers without a token); past [Scrape.limit] it answers 429 QUOTA_EXHAUSTED.
 *
 * Backend mounts it; by hand: see Backend.kt.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class Scrape(
    catalogue: File = File("stubs/servers/stubs/backend/catalogue.json"),
    private val signedIn: (String) -> Account? = { null },
) : HttpHandler {
    /** Queries, searches and lookups each caller may make while the server runs. */
    @Volatile var limit = 50
    private var anonymousUsed = 0
    private val titles = Json.parseToJsonElement(catalogue.readText()).jsonArray.map { it.jsonObject }
    private val tasks = ConcurrentHashMap<String, Reply>()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/t/p/")) return image(ex, "/" + path.removePrefix("/t/p/").substringAfter('/'), path.split('/')[3])
        val reply = try {
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.readBytes().decodeToString()
            val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            when {
                path == "/api/scrape" && ex.requestMethod == "POST" ->
                    submit(Json.parseToJsonElement(text).jsonObject["queries"]?.jsonArray.orEmpty().map { it.jsonObject }, bearer)
                path.startsWith("/api/scrape/") -> tasks[path.removePrefix("/api/scrape/")] ?: failure(404, "no such task")
                else -> charge(bearer, 1) ?: when (path) {
                    "/api/tmdb/searchList" -> Reply(200, json("cached" to false, "results" to
                        search(q["q"].orEmpty(), q["y"].orEmpty(), q["type"].orEmpty()).map { candidate(it, null) }))
                    "/api/tmdb/detail" -> titles.find {
                        if (q["imdb"] != null) it.str("imdbId") == q["imdb"]
                        else it.str("tmdbId") == q["tmdb"] && it.str("mediaType") == (q["type"] ?: "movie")
                    }.let { Reply(200, json("cached" to false, "found" to (it != null), "data" to it)) }
                    "/api/tmdb/person" -> Reply(200, json("cached" to false, "results" to titles.mapNotNull { t ->
                        t["cast"]?.jsonArray?.map { it.jsonObject }?.find { it.str("personId") == q["id"] }
                            ?.let { candidate(t, it.str("character")) }
                    }))
                    else -> failure(404, "no such call")
                }
            }
        } catch (e: Exception) {
            failure(400, "bad request: ${e.message}")
        }
        send(ex, reply.code, "application/json; charset=utf-8", reply.body.toString().toByteArray())
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    /** Null when [n] more are allowed to the caller (and counts them), else the quota reply. */
    @Synchronized
    private fun charge(bearer: String, n: Int): Reply? {
        val account = signedIn(bearer)
        val used = account?.scrapeUsed ?: anonymousUsed
        if (used + n > limit) return Reply(429, json("code" to "QUOTA_EXHAUSTED", "error" to "scrape quota used up ($used/$limit)",
            "used" to used, "limit" to limit, "resetAt" to (System.currentTimeMillis() / 86_400_000 + 1) * 86_400_000))
        if (account != null) account.scrapeUsed += n else anonymousUsed += n
        return null
    }

    private fun submit(queries: List<JsonObject>, bearer: String): Reply {
        charge(bearer, queries.size)?.let { return it }
        val results = queries.map { query ->
            val hit = search(query.str("q"), query.str("y"), query.str("type")).firstOrNull()
            json("vid" to query.str("vid"), "found" to (hit != null), "cached" to false, "data" to hit)
        }
        val id = UUID.randomUUID().toString()
        tasks[id] = Reply(200, json("taskId" to id, "status" to "done", "total" to queries.size, "done" to queries.size, "results" to results))
        return Reply(200, json("taskId" to id, "total" to queries.size, "status" to "pending"))
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** The titles holding every word of [q], of [year] and [type] when given, the shortest title first. */
    private fun search(q: String, year: String, type: String): List<JsonObject> {
        val want = words(q).ifEmpty { return emptyList() }
        return titles.filter { t ->
            (year.isBlank() || t.str("year") == year) && (type.isBlank() || t.str("mediaType") == type) &&
                (words(t.str("title")).containsAll(want) || words(t.str("titleEn")).containsAll(want))
        }.sortedBy { words(it.str("title")).size }
    }

    private fun candidate(t: JsonObject, characterOrJob: String?) = json(
        "tmdbId" to t["tmdbId"]?.jsonPrimitive?.longOrNull, "imdbId" to t.str("imdbId"), "mediaType" to t.str("mediaType"),
        "title" to t.str("title"), "year" to t.str("year"), "posterPath" to t.str("posterPath"),
        *listOfNotNull(characterOrJob?.let { "characterOrJob" to it }).toTypedArray(),
    )

    /** A placeholder image for a poster or profile path that the catalogue names: [size] ("w500") wide, one colour. */
    private fun image(ex: HttpExchange, path: String, size: String) {
        val known = titles.any { t ->
            t.str("posterPath") == path || t.str("backdropPath") == path || t["cast"]?.jsonArray?.any { it.jsonObject.str("profilePath") == path } == true
        }
        if (!known) return send(ex, 404, "text/plain", "no such image".toByteArray())
        val width = size.removePrefix("w").toIntOrNull() ?: 500
        val img = BufferedImage(width, width * 3 / 2, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, img.width, img.height); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
