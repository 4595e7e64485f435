/*
 * Stand-in for the subtitle cloud of the app's own backend (the server that AppPreferences.serverBaseUrl names):
 * /api/subtitles/lookup, /download and /upload over a folder. A record is <id>.json (identity, durationSec, kind,
 * asrLang, asrModel, mtModel, cueCount) beside <id>.srt. An upload adds a record; a lookup returns the records whose
 * identity (tmdbId, imdbId, or title with year) and duration (within 3 %) match; a download counts against the
 * caller's quota (per Bearer token, while the server runs) and answers 402 once it is used up; each upload grants one more.
 * Ranks follow the app's tiers: ASR tiny 1 / base 2 / small 3, MT 0.6b 2 / 1.7b 3 / 4b 4.
 *
 * The backend stand-in mounts the handler at /api/subtitles/; alone:
 * mvn -q test-compile exec:java -Dexec.mainClass=stubs.backend.SubtitleCloudKt -Dexec.args="13999 /path/to/folder [quota]"
 * and set the app's server address (serverBaseUrl) to http://127.0.0.1:13999.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class SubtitleCloud(private val folder: File, private val quota: Int = 10) : HttpHandler {
    private val used = HashMap<String, Int>()
    private val granted = HashMap<String, Int>()

    init { folder.mkdirs() }

    override fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            val text = ex.requestBody.readBytes().decodeToString()
            val req = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            when (ex.requestURI.path.removePrefix("/api/subtitles/")) {
                "lookup" -> lookup(req)
                "download" -> download(ex.requestURI.query.orEmpty().substringAfter("id=").toLongOrNull() ?: -1, bearer)
                "upload" -> upload(req, bearer)
                else -> 404 to buildJsonObject { put("error", "not found") }
            }
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", "bad request: ${e.message}") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun records(): List<Pair<Long, JsonObject>> = folder.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        .mapNotNull { f -> f.nameWithoutExtension.toLongOrNull()?.let { it to Json.parseToJsonElement(f.readText()).jsonObject } }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun lookup(req: JsonObject): Pair<Int, JsonObject> {
        val who = req["identity"]?.jsonObject ?: JsonObject(emptyMap())
        val duration = req["durationSec"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val hits = records().filter { (_, r) ->
            val id = r["identity"]?.jsonObject ?: JsonObject(emptyMap())
            val same = listOf("tmdbId", "imdbId").any { who.str(it).isNotEmpty() && who.str(it) == id.str(it) } ||
                (who.str("title").isNotEmpty() && who.str("title").equals(id.str("title"), true) && who.str("year") == id.str("year"))
            val d = r["durationSec"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            same && abs(d - duration) <= duration * 0.03
        }
        return 200 to buildJsonObject {
            put("resolved", hits.isNotEmpty())
            put("tmdbId", who.str("tmdbId").ifEmpty { hits.firstOrNull()?.second?.get("identity")?.jsonObject?.str("tmdbId").orEmpty() })
            for (kind in listOf("original", "translation")) putJsonArray(kind + "s") {
                hits.filter { it.second.str("kind") == kind }.forEach { (id, r) ->
                    add(buildJsonObject {
                        put("recordId", id); put("asrLang", r.str("asrLang")); put("asrModel", r.str("asrModel"))
                        put("asrRank", asrRank(r.str("asrModel"))); put("mtModel", r.str("mtModel").ifEmpty { null })
                        put("mtRank", mtRank(r.str("mtModel"))); put("cueCount", r["cueCount"]?.jsonPrimitive?.intOrNull ?: 0)
                    })
                }
            }
        }
    }

    @Synchronized
    private fun download(id: Long, bearer: String): Pair<Int, JsonObject> {
        val r = records().firstOrNull { it.first == id }?.second
            ?: return 404 to buildJsonObject { put("error", "no such record") }
        val limit = quota + (granted[bearer] ?: 0)
        val count = (used[bearer] ?: 0) + 1
        if (count > limit) return 402 to buildJsonObject { putJsonObject("quota") { put("used", count - 1); put("limit", limit) } }
        used[bearer] = count
        val q = buildJsonObject { put("used", count); put("limit", limit) }
        return 200 to buildJsonObject {
            put("srt", File(folder, "$id.srt").readText()); put("asrLang", r.str("asrLang")); put("asrModel", r.str("asrModel"))
            put("mtModel", r.str("mtModel").ifEmpty { null }); put("cueCount", r["cueCount"]?.jsonPrimitive?.intOrNull ?: 0)
            put("charged", true); put("quota", q)
        }
    }

    @Synchronized
    private fun upload(req: JsonObject, bearer: String): Pair<Int, JsonObject> {
        if (req.str("srt").isBlank() || req.str("kind") !in setOf("original", "translation")) {
            return 400 to buildJsonObject { put("error", "kind and srt are required") }
        }
        val id = (records().maxOfOrNull { it.first } ?: 0) + 1
        File(folder, "$id.srt").writeText(req.str("srt"))
        File(folder, "$id.json").writeText(JsonObject(req - "srt").toString())
        granted.merge(bearer, 1, Int::plus)
        return 201 to buildJsonObject { put("recordId", id); put("grantedCredit", true) }
    }

    private fun asrRank(m: String) = when (m.lowercase().removePrefix("asr-").removePrefix("whisper-")) {
        "tiny" -> 1; "base" -> 2; "small" -> 3; else -> 0
    }

    private fun mtRank(m: String) = when (m.lowercase().removePrefix("mt-")) { "0.6b" -> 2; "1.7b" -> 3; "4b" -> 4; else -> 0 }

    /** Serves this handler alone on 127.0.0.1:[port] (0 picks a free port). */
    fun serve(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/subtitles/", this@SubtitleCloud)
        start()
    }
}

fun main(args: Array<String>) {
    val server = SubtitleCloud(File(args.getOrElse(1) { "subtitle-cloud" }), args.getOrNull(2)?.toInt() ?: 10)
        .serve(args.getOrNull(0)?.toInt() ?: 13999)
    println("subtitle cloud on http://127.0.0.1:${server.address.port}")
}
