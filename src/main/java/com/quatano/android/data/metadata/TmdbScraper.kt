/*
 * Talks to a remote metadata backend over OkHttp. It offers batch scraping, where a task is
 * submitted and then polled until it finishes, plus single title searches, detail lookups by TMDB
 * or IMDb id, person credits, and poster downloads saved under the app's files directory. Every
 * request goes through httpGet or httpPostJson, which turn any thrown error into code 0 with a
 * null body, and then through checkQuota. checkQuota turns a 429 quota envelope into
 * QuotaExhaustedException, which public methods rethrow while other failures become null or empty
 * results. batchSearchAll and searchList share a negative cache in SharedPreferences, keyed by
 * trimmed query, year and type: a miss is stamped with the current time and skipped for seven
 * days, and a hit removes the stamp. A blank base URL disables every network method except
 * downloadPoster, which goes straight to the fixed image host.
 */
package com.quatano.android.data.metadata

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val TAG = "tmdbtest"

/**
 * 从远程刮削服务（TMDB 缓存后端）取元数据。纯网络层。
 *
 * 默认地址为 [DEFAULT_SERVER_URL]。空白地址 = 关闭刮削，跳过所有请求。
 */
class TmdbScraper(
    private val context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String = DEFAULT_SERVER_URL,
) {
    /**
     * ignoreUnknownKeys lets the backend add fields without breaking decoding. coerceInputValues
     * makes a null sent for a non-null field that has a default fall back to that default.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /**
     * Recomputed on each access from the constructor's baseUrl. Every network method except
     * downloadPoster checks it first.
     */
    val enabled: Boolean get() = baseUrl.isNotBlank()

    // ─── 负缓存：7 天内的 miss 直接跳过 ────────────
    // key = "q|y|type"。
    companion object {
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; isNegativeCached compares against it
        // inclusively.
        private const val NEG_TTL_MS = 7L * 24 * 60 * 60 * 1000  // 7 天
        // The cap is enforced only when markNegative adds an entry; expired entries are not pruned
        // by age.
        private const val NEG_MAX_ENTRIES = 500
        private const val NEG_PREFS = "tmdb_scraper"
        private const val NEG_KEY = "neg_cache"
        const val DEFAULT_SERVER_URL = "http://203.0.113.10:13999"
        // A size segment such as /w500 and then the relative path are appended to this base.
        private const val IMAGE_BASE = "https://image.tmdb.org/t/p"

        // 海报落盘：宽度上限（px），超出则等比缩放并以 JPEG q85 重编码。
        private const val POSTER_SAVE_MAX_W = 540

        // 异步爬取轮询参数
        // 提交 → 立即返回 taskId；客户端轮询 /api/scrape/<taskId> 直到 status=done
        // 或 status=error。间隔 800ms 起指数退避到 5s 上限；累计超过 SCRAPE_TASK_TIMEOUT_MS
        // （10 分钟）才放弃。
        private const val SCRAPE_TASK_TIMEOUT_MS = 600_000L
        // The poll delay doubles after each poll: 800, 1600, 3200, then 5000 ms from then on.
        private const val POLL_INITIAL_MS = 800L
        // Also used by submitScrapeTask as the default 429 wait, and three times this (15,000 ms)
        // caps a server-given wait.
        private const val POLL_MAX_MS = 5_000L

        // encodeDefaults makes PersonEntry fields left at their default values still appear in the
        // output JSON.
        private val personsJsonEncoder = Json { encodeDefaults = true }

        /** TMDB 海报相对路径 → w500 完整 URL；空路径返回空串。 */
        fun posterUrl(path: String): String =
            if (path.isBlank()) "" else "$IMAGE_BASE/w500$path"

        /** TMDB 头像相对路径 → w185 完整 URL；空路径返回空串。 */
        fun avatarUrl(path: String): String =
            if (path.isBlank()) "" else "$IMAGE_BASE/w185$path"

        /** 导演 / 编剧 / 演员汇总成 JSON 列表；没有任何人员时返回空串。 */
        fun personsJsonOf(r: ScraperResult): String {
            // Entries are added in order: directors, then writers, then cast, each in source
            // order, with no de-duplication.
            val list = mutableListOf<PersonEntry>()
            // A comma list such as "A, B," yields two Director entries, because the trailing empty
            // fragment is filtered out.
            r.directors.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { list.add(PersonEntry(name = it, role = "Director")) }
            r.writers.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { list.add(PersonEntry(name = it, role = "Writer")) }
            // Cast members with blank names are dropped. A personId of 0 or less gives an empty id
            // instead of "tmdb:<id>", and a blank profile path gives an empty avatar URL.
            r.cast.filter { it.name.isNotBlank() }.forEach { m ->
                list.add(
                    PersonEntry(
                        if (m.personId > 0) "tmdb:${m.personId}" else "",
                        m.name,
                        "Actor",
                        m.character,
                        avatarUrl(m.profilePath),
                    )
                )
            }
            // Callers get an empty string here, never "[]".
            if (list.isEmpty()) return ""
            return personsJsonEncoder.encodeToString(ListSerializer(PersonEntry.serializer()), list)
        }
    }

    /** "q|y|type" 规范化 key */
    private fun negKey(q: String, y: String?, type: String?): String =
        "${q.trim()}|${y?.trim().orEmpty()}|${type.orEmpty()}"

    /**
     * Reads and parses the whole map from preferences on every call. A missing key or unparsable
     * JSON gives an empty map, which the next save writes back over the old value.
     */
    private fun loadNegCache(): MutableMap<String, Long> {
        val raw = context.getSharedPreferences(NEG_PREFS, Context.MODE_PRIVATE)
            .getString(NEG_KEY, null) ?: return mutableMapOf()
        return try {
            val obj = org.json.JSONObject(raw)
            val map = mutableMapOf<String, Long>()
            // optLong falls back to 0 for values that are not numbers, and a 0 timestamp is always
            // older than the TTL, so such entries read as expired.
            obj.keys().forEach { k -> map[k] = obj.optLong(k, 0L) }
            map
        } catch (_: Exception) { mutableMapOf() }
    }

    /**
     * Rewrites the entire map each time. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private fun saveNegCache(m: Map<String, Long>) {
        val obj = org.json.JSONObject()
        for ((k, v) in m) obj.put(k, v)
        context.getSharedPreferences(NEG_PREFS, Context.MODE_PRIVATE)
            .edit().putString(NEG_KEY, obj.toString()).apply()
    }

    /** 是否在负缓存 TTL 内（命中=该 q|y|type 之前确认"搜不到"，跳过重试）。 */
    private fun isNegativeCached(key: String): Boolean {
        // Example: an entry stamped at time t is still cached at t + 604,800,000 ms and expired
        // one millisecond later.
        val ts = loadNegCache()[key] ?: return false
        return System.currentTimeMillis() - ts <= NEG_TTL_MS
    }

    private fun markNegative(key: String) {
        val m = loadNegCache()
        m[key] = System.currentTimeMillis()
        // Example: with 501 entries, the single oldest timestamp is dropped. The entry just added
        // has the newest stamp, so it is the last to go.
        if (m.size > NEG_MAX_ENTRIES) {
            // 超限 → 丢最老的，只保留上限条数
            val drop = m.entries.sortedBy { it.value }.take(m.size - NEG_MAX_ENTRIES)
            for (e in drop) m.remove(e.key)
        }
        saveNegCache(m)
    }

    private fun clearNegative(key: String) {
        val m = loadNegCache()
        // Writes back only when the key was present, so a hit on an uncached query costs no
        // preferences write.
        if (m.remove(key) != null) saveNegCache(m)
    }

    /**
     * **批量刮削**——一次 POST 提交全部 query 到后端 `/api/scrape`，再轮询任务结果。
     *
     * 返回：key 为 vid，value 是命中条目；未命中的 value = null。
     * 7 天内已确认搜不到的 query 不再提交；任务结果 found=false 的写负缓存，命中的清除负缓存。
     *
     * 429 QUOTA_EXHAUSTED → 抛 [QuotaExhaustedException]；其他失败只记日志。
     */
    suspend fun batchSearchAll(
        queries: List<com.quatano.android.data.metadata.BatchQuery>,
    ): Map<String, ScraperResult?> {
        // Every input vid starts mapped to null, so callers get an entry for each query even when
        // everything fails. A duplicated vid collapses to one key.
        val results: MutableMap<String, ScraperResult?> = queries.associate { it.vid to null }.toMutableMap()
        if (!enabled || queries.isEmpty()) return results

        // 过滤掉负缓存命中的（7 天内搜不到的不再请求）
        val pending = queries.filter { !isNegativeCached(negKey(it.q, it.y, it.type)) }
        // When every query is negatively cached, no request is sent at all.
        if (pending.isEmpty()) {
            Log.d("tmdbtest", "batchSearchAll all-negative-cached n=${queries.size}")
            return results
        }

        // Covers only submitted queries, so result items for vids outside this map leave the cache
        // unchanged.
        val negKeyByVid = pending.associate { it.vid to negKey(it.q, it.y, it.type) }

        try {
            // A null taskId (rate limit exhausted, empty body or parse failure) returns all nulls
            // and leaves the negative cache untouched.
            val taskId = submitScrapeTask(pending) ?: return results
            val items = pollScrapeTask(taskId) ?: return results
            var foundCount = 0
            for (item in items) {
                if (item == null) continue
                // found=true with null data neither fills the result nor changes the cache; only
                // an explicit found=false marks a miss.
                if (item.found && item.data != null) {
                    results[item.vid] = toResult(item.data)
                    foundCount++
                    negKeyByVid[item.vid]?.let { clearNegative(it) }
                } else if (!item.found) {
                    negKeyByVid[item.vid]?.let { markNegative(it) }
                }
            }
            if (foundCount == 0) {
                // 全部未命中：记录第一条 query，便于诊断
                val firstQ = pending.firstOrNull()
                Log.w("tmdbtest", "batchSearchAll all-null task=$taskId q0='${firstQ?.q}' y=${firstQ?.y}")
            }
        } catch (qe: QuotaExhaustedException) {
            throw qe  // 上抛，由调用方处理
        } catch (t: Exception) {
            // Items processed before the exception keep their filled results and cache updates;
            // everything else stays null.
            Log.w("tmdbtest", "batchSearchAll FAILED", t)
        }
        return results
    }

    /**
     * 提交爬取任务到后端 `/api/scrape`，返回 taskId。
     * 429 限流时按 retryAfterMs 等待后重试，最多请求 3 次。
     */
    private suspend fun submitScrapeTask(
        queries: List<com.quatano.android.data.metadata.BatchQuery>,
    ): String? {
        val url = "$baseUrl/api/scrape"
        // Null year and type are sent as empty strings, and the vid travels with each query so
        // results can be matched back.
        val reqs = queries.map { q ->
            BatchReqBody(q.q, q.y.orEmpty(), q.type.orEmpty(), q.vid)
        }
        val payload = json.encodeToString(BatchPayload.serializer(), BatchPayload(reqs))
        var attempt = 0
        // Trace: 429 → wait → retry; 429 → wait → retry; 429 → wait → give up. That makes three
        // POSTs and three waits in total.
        var lastResp = httpPostJson(url, payload)
        while (true) {
            // Checked before the 429 branch, so a quota envelope throws instead of being retried
            // as a plain rate limit.
            checkQuota(lastResp)
            if (lastResp.code == 429) {
                // A missing field, a non-JSON body or a null body all give 0.
                val waitMs = runCatching { org.json.JSONObject(lastResp.body.orEmpty()).optLong("retryAfterMs", 0) }
                    .getOrNull() ?: 0L
                Log.w("tmdbtest", "submitScrapeTask 429 rate-limited, retry#$attempt after ${waitMs}ms")
                // A wait of 0 or less becomes 5000 ms, and a server wait of 40,000 ms is capped to
                // 15,000 ms.
                if (waitMs <= 0) delay(POLL_MAX_MS) else delay(waitMs.coerceAtMost(POLL_MAX_MS * 3))
                attempt++
                if (attempt >= 3) {
                    Log.w("tmdbtest", "submitScrapeTask 429 rate-limited, give up after retries")
                    return null
                }
                lastResp = httpPostJson(url, payload)
                continue
            }
            // Any non-429 response with a body goes on to parsing whatever its status code. A
            // transport failure (code 0, null body) lands in the empty-response branch.
            val body = lastResp.body.orEmpty()
            if (body.isBlank()) {
                Log.w("tmdbtest", "submitScrapeTask empty response url=$url code=${lastResp.code}")
                return null
            }
            return try {
                val parsed = json.decodeFromString(WireSubmitResponse.serializer(), body)
                // A blank taskId is returned as null.
                parsed.taskId.takeIf { it.isNotBlank() }
            } catch (t: Exception) {
                // Logs only the first 300 characters of the body.
                Log.w("tmdbtest", "submitScrapeTask parse FAILED code=${lastResp.code} http=${body.take(300)}", t)
                null
            }
        }
    }

    /**
     * 轮询爬取任务：GET `/api/scrape/<taskId>` 直到 status=done 或 error；
     * 总时长超过 [SCRAPE_TASK_TIMEOUT_MS] 则放弃并返回 null。
     */
    private suspend fun pollScrapeTask(taskId: String): List<WireScrapeItem?>? {
        // taskId is placed into the path as is, without encoding.
        val url = "$baseUrl/api/scrape/$taskId"
        var intervalMs = POLL_INITIAL_MS
        // The deadline is wall-clock time checked before each GET, so the last request and its
        // delay may run past it.
        val deadline = System.currentTimeMillis() + SCRAPE_TASK_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val resp = httpGet(url)
            checkQuota(resp)
            val body = resp.body.orEmpty()
            // A blank body, including a transport failure, is neither done nor error; the loop
            // just waits and polls again.
            if (body.isNotBlank()) {
                val parsed = try {
                    json.decodeFromString(WireScrapeStatus.serializer(), body)
                } catch (e: Exception) {
                    Log.w("tmdbtest", "pollScrapeTask parse FAILED task=$taskId", e)
                    null
                }
                if (parsed != null) {
                    // Any status other than "done" or "error", including an unexpected one, keeps
                    // polling.
                    when (parsed.status) {
                        "done" -> return parsed.results
                        "error" -> {
                            Log.w("tmdbtest", "pollScrapeTask task error task=$taskId err=${parsed.error}")
                            return null
                        }
                        // 其他状态 → 继续轮询
                    }
                }
            }
            delay(intervalMs)
            // With the doubling capped at 5 s, a ten-minute budget allows roughly 120 polls,
            // leaving request time aside.
            intervalMs = (intervalMs * 2).coerceAtMost(POLL_MAX_MS)
        }
        Log.w("tmdbtest", "pollScrapeTask TIMEOUT task=$taskId after ${SCRAPE_TASK_TIMEOUT_MS}ms")
        return null
    }

    /**
     * 按标题（可选年份 / 类型）搜索候选列表，不拉完整详情。
     *
     * 7 天内已确认搜不到的 query 直接返回空列表；后端返回空命中时写负缓存。
     * 请求 / 解析失败返回空列表；429 QUOTA_EXHAUSTED → 抛 [QuotaExhaustedException]。
     */
    suspend fun searchList(q: String, y: String?, type: String? = null): List<MatchCandidate> {
        // Disabled and blank checks come before the cache lookup, so neither reads preferences.
        if (!enabled) return emptyList()
        if (q.isBlank()) return emptyList()
        val nk = negKey(q, y, type)
        if (isNegativeCached(nk)) {
            Log.d("tmdbtest", "searchList negative-cached q='$q' y=$y")
            return emptyList()
        }
        // The query is trimmed and URI-encoded. Year and type are added only when non-blank, and
        // type is encoded but not trimmed.
        var url = "$baseUrl/api/tmdb/searchList?q=${Uri.encode(q.trim())}"
        if (!y.isNullOrBlank()) url += "&y=${Uri.encode(y.trim())}"
        if (!type.isNullOrBlank()) url += "&type=${Uri.encode(type)}"
        return try {
            // A transport failure gives an empty body whose decoding throws. The cache is
            // therefore written only after a response parses, so network errors never create a
            // negative entry.
            val resp = httpGet(url)
            checkQuota(resp)
            val body = resp.body.orEmpty()
            val parsed = json.decodeFromString(WireSearchListResponse.serializer(), body)
            // 负缓存：后端返回空命中 → 7 天内不再重试
            if (parsed.results.isEmpty()) {
                markNegative(nk)
            } else {
                clearNegative(nk)
            }
            // Null IMDb ids and poster paths become empty strings.
            parsed.results.map {
                MatchCandidate(
                    tmdbId = it.tmdbId,
                    imdbId = it.imdbId.orEmpty(),
                    mediaType = it.mediaType,
                    title = it.title,
                    year = it.year,
                    posterPath = it.posterPath.orEmpty(),
                )
            }
        } catch (qe: QuotaExhaustedException) {
            throw qe  // 上抛，由调用方处理
        } catch (t: Exception) {
            Log.w("tmdbtest", "searchList FAILED", t)
            emptyList()
        }
    }

    /** 按 tmdbId 拉完整元数据；mediaType 非 "tv" 时按 movie 处理。 */
    suspend fun fetchDetailByTmdb(tmdbId: Long, mediaType: String?): ScraperResult? {
        // An id of 0 or less skips the request.
        if (!enabled || tmdbId <= 0) return null
        // Null, "TV" or any other value except the exact "tv" is sent as movie.
        val type = if (mediaType == "tv") "tv" else "movie"
        return fetchDetail("$baseUrl/api/tmdb/detail?tmdb=$tmdbId&type=$type")
    }

    /** 按 imdb_id 调 /api/tmdb/detail?imdb= 拉完整元数据。 */
    suspend fun fetchDetailByImdb(imdbId: String): ScraperResult? {
        if (!enabled || imdbId.isBlank()) return null
        // The IMDb id is trimmed and encoded; the numeric TMDB id in the other lookup needs no
        // encoding.
        return fetchDetail("$baseUrl/api/tmdb/detail?imdb=${Uri.encode(imdbId.trim())}")
    }

    /** 拉一个演员 / 导演的所有作品。 */
    suspend fun fetchPersonCredits(personId: Long): List<TmdbPersonCredit> {
        // Unlike the searches, this never reads or writes the negative cache.
        if (!enabled || personId <= 0) return emptyList()
        return try {
            val resp = httpGet("$baseUrl/api/tmdb/person?id=$personId")
            checkQuota(resp)
            val body = resp.body.orEmpty()
            // Failures behave as in searchList: transport errors or unparsable bodies are logged
            // and give an empty list.
            val parsed = json.decodeFromString(WirePersonResponse.serializer(), body)
            parsed.results.map {
                TmdbPersonCredit(
                    tmdbId = it.tmdbId,
                    imdbId = it.imdbId.orEmpty(),
                    mediaType = it.mediaType,
                    title = it.title,
                    year = it.year,
                    posterPath = it.posterPath.orEmpty(),
                    characterOrJob = it.characterOrJob,
                )
            }
        } catch (qe: QuotaExhaustedException) {
            throw qe  // 上抛，由调用方处理
        } catch (t: Exception) {
            Log.w("tmdbtest", "fetchPersonCredits FAILED", t)
            emptyList()
        }
    }

    /**
     * 下载 TMDB 海报（w500）→ 下采样为 JPEG q85 → 存到 internal `<filesDir>/posters/`，返回 file:// URI。
     *
     * 空路径 / 下载为空 / 解码失败 / 异常 → 返回 null。
     */
    suspend fun downloadPoster(posterPath: String, videoSrc: String): String? {
        // Not gated by enabled, because it fetches from the fixed image host rather than baseUrl.
        return try {
            val url = posterUrl(posterPath)
            if (url.isBlank()) return null
            // A null response body gives null, and an HTTP error page downloads as bytes that then
            // fail to decode.
            val bytes = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(url).header("Accept", "image/*").build())
                    .execute().use { resp -> resp.body?.bytes() }
            } ?: return null
            if (bytes.isEmpty()) return null
            withContext(Dispatchers.IO) {
                // The result of mkdirs is ignored; if the directory can't be created, writeBytes
                // throws and the outer catch returns null.
                val dir = File(context.filesDir, "posters").apply { mkdirs() }
                // 文件名：videoSrc 替换掉非安全字符（防路径穿越）+ 完整 hash（截断后仍区分）
                val key = videoSrc.replace(Regex("[^a-zA-Z0-9_\\-.]"), "_")
                // Names that share the first 40 safe characters still differ through the hex
                // hashCode of the full source. The same videoSrc always maps to the same file,
                // which is overwritten.
                val file = File(dir, "tmdb_" + key.take(40) + "_" + Integer.toHexString(videoSrc.hashCode()) + ".jpg")
                // When decoding or re-encoding fails, nothing is written and the function returns
                // null.
                val downsized = downscaleOrNull(bytes) ?: return@withContext null
                file.writeBytes(downsized)
                Uri.fromFile(file).toString()
            }
        } catch (t: Exception) {
            Log.w("tmdbtest", "downloadPoster FAILED", t)
            return null
        }
    }

    /** bytes (JPEG/PNG) → 宽 ≤ [POSTER_SAVE_MAX_W] 的 JPEG q85；原图已不宽于此则原样返回；解码失败返回 null。 */
    private fun downscaleOrNull(bytes: ByteArray): ByteArray? {
        return try {
            // decodeByteArray returns null for data it can't decode.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val srcW = bitmap.width
            // The downloaded bytes are returned unchanged, in whatever format they arrived.
            if (srcW <= POSTER_SAVE_MAX_W) {
                // 原图不比目标宽 → 不重编码（避免有损放大）
                bitmap.recycle()
                bytes
            } else {
                val ratio = POSTER_SAVE_MAX_W.toFloat() / srcW
                val newW = POSTER_SAVE_MAX_W
                // Example: height 1500 × 0.54 = 810, and the +0.5 rounds to the nearest pixel.
                val newH = (bitmap.height * ratio + 0.5f).toInt()
                val scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true)
                bitmap.recycle()
                val out = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
                scaled.recycle()
                // An empty encoder output is treated as a failure.
                out.toByteArray().takeIf { it.isNotEmpty() }
            }
        } catch (t: Exception) {
            Log.w("tmdbtest", "downscalePoster FAILED", t)
            null
        }
    }

    // ─── 内部 ────────────────────────────────────────────────────────────────

    /**
     * GET 详情并解析，供 fetchDetailByTmdb / fetchDetailByImdb 共用。
     *
     * 响应 discriminated by [WireDetailResponse.found]：
     *   - found=true 且有 data → unwrap 成 [ScraperResult]
     *   - 否则 → null（调用方按 miss 处理）
     * 解析失败 / 网络抛错 → null；429 QUOTA_EXHAUSTED → 抛 [QuotaExhaustedException]。
     */
    private suspend fun fetchDetail(url: String): ScraperResult? {
        return try {
            val resp = httpGet(url)
            checkQuota(resp)
            val body = resp.body.orEmpty()
            val parsed = json.decodeFromString(WireDetailResponse.serializer(), body)
            val data = parsed.data
            // A miss and a failure both return null, so callers can't tell them apart.
            if (parsed.found && data != null) toResult(data) else null
        } catch (qe: QuotaExhaustedException) {
            throw qe
        } catch (t: Exception) {
            Log.w("tmdbtest", "fetchDetail FAILED", t)
            null
        }
    }

    /** 构造 [ScraperResult] 的跨调用辅助（cast 列表 wire→semantic 映射抽出来共用）。 */
    private fun toResult(d: WireTmdbInfo): ScraperResult = ScraperResult(
        d.tmdbId,
        d.imdbId.orEmpty(),
        d.mediaType,
        d.title,
        d.titleEn,
        d.overview,
        d.overviewEn,
        d.posterPath.orEmpty(),
        d.backdropPath.orEmpty(),
        d.rating,
        d.votes,
        d.year,
        d.genres,
        d.runtime,
        d.rated.orEmpty(),
        d.directors,
        d.writers,
        d.cast.map { c ->
            TmdbCastMember(
                personId = c.personId,
                name = c.name,
                character = c.character,
                profilePath = c.profilePath.orEmpty(),
            )
        },
    )

    /**
     * 响应检测：如果 body 是 429 + QUOTA_EXHAUSTED 信封 → 抛 [QuotaExhaustedException]。
     * other 429 / non-2xx → 不抛，调用方按 null / 空 list 分支处理（仅配额是 terminal）。
     */
    private fun checkQuota(resp: HttpResp) {
        // Only 429 responses are examined; all other codes pass through.
        if (resp.code != 429) return
        // 后端返回 {code:'QUOTA_EXHAUSTED', resetAt, used, limit, error}
        val raw = resp.body.orEmpty()
        // A 429 whose body is not JSON is treated as a plain rate limit, with no exception.
        val obj = runCatching { org.json.JSONObject(raw) }.getOrNull() ?: return
        // Other 429 bodies fall through to the caller's normal handling.
        if (obj.optString("code") != "QUOTA_EXHAUSTED") return
        // Uses the backend's error text, or a fallback built from used and limit. Missing numbers
        // read as 0, for example "（0/0）", and resetAt defaults to 0.
        throw QuotaExhaustedException(
            obj.optString("error").ifBlank { "刮削额度已用完（${obj.optInt("used", 0)}/${obj.optInt("limit", 0)}）" },
            obj.optLong("resetAt", 0),
        )
    }

    /**
     * Any thrown error becomes code 0 with a null body, so callers never see network exceptions.
     * The body is read in full inside use, which closes the response.
     */
    private suspend fun httpGet(url: String): HttpResp = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url)
                .header("Accept", "application/json")
                .build()
            client.newCall(req).execute().use { resp ->
                HttpResp(resp.code, resp.body?.string())
            }
        } catch (t: Throwable) {
            Log.w("tmdbtest", "GET FAILED: $url", t)
            HttpResp(0, null)
        }
    }

    /**
     * Same contract as httpGet, sending the payload as application/json.
     */
    private suspend fun httpPostJson(url: String, jsonBody: String): HttpResp = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .header("Accept", "application/json")
                .build()
            client.newCall(req).execute().use { resp ->
                HttpResp(resp.code, resp.body?.string())
            }
        } catch (t: Throwable) {
            Log.w("tmdbtest", "POST FAILED: $url", t)
            HttpResp(0, null)
        }
    }

    /**
     * A code of 0 marks a request that failed before any HTTP status was received.
     */
    private data class HttpResp(val code: Int, val body: String?)
}
