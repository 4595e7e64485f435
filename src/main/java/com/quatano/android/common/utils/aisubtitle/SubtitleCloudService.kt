/*
 * Talks to the subtitle sharing server over OkHttp with JSON bodies: lookup finds cloud records
 * for an episode by identity and duration, download fetches one record's SRT, and upload sends a
 * locally produced one. fetchBetterFor chains these calls, comparing the best cloud records
 * against the local ranks from SubtitleCacheStore and writing any better SRT into that cache.
 * uploadCompletedTask goes the other way, reading finished local cache entries and uploading them.
 * Both entry points return early when AppPreferences holds no access token, and every request URL
 * is built from the stored server base.
 */
package com.quatano.android.common.utils.aisubtitle

import android.util.Log
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.prefs.AppPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "SubCloud"

/**
 * 字幕云端共享的 API 客户端（lookup / download / upload）。
 *
 * 身份 identityOf(VideoEntity) 只取稳定标识（tmdbId/doubanId/title/year），不带路径/文件名。
 *
 * lookup / upload 的网络与解析错误在内部吞掉并记录日志；download 失败抛异常，由调用方处理。
 */
class SubtitleCloudService(
    private val http: OkHttpClient,
    private val cache: SubtitleCacheStore,
    private val prefs: AppPreferences,
) {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * lookup 专用的快速超时副本（5s callTimeout），共享基础 http 的连接池/拦截器。
     * download/upload 照用基础 http。懒建一次复用。
     */
    private val lookupClient by lazy {
        // Built with newBuilder so it shares the base client's pool and interceptors; only lookup
        // gets the 5 s call timeout, while the other calls keep the base client's timeouts.
        http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    }

    /** 额度用完的提示只发一次。 */
    private val quotaToastShown = AtomicBoolean(false)

    /** 用 VideoEntity 的稳定字段（tmdbId/doubanId/title/year）生成身份。 */
    fun identityOf(v: VideoEntity): JSONObject = identityOf(v.tmdbId, v.doubanId, v.title, v.year)

    /**
     * 只放非空字段（去首尾空白）；year 仅在解析为正整数时放入。
     */
    fun identityOf(tmdbId: String, imdbId: String, title: String, year: String): JSONObject = JSONObject().apply {
        val t = tmdbId.trim(); if (t.isNotEmpty()) put("tmdbId", t)
        // The VideoEntity overload passes doubanId in this imdbId position, so that value is sent
        // under the imdbId key.
        val d = imdbId.trim(); if (d.isNotEmpty()) put("imdbId", d)
        val ti = title.trim(); if (ti.isNotEmpty()) put("title", ti)
        // Year is added only when it parses as a positive integer: "2019" gives 2019, while "abc"
        // or "0" leave it out.
        year.trim().toIntOrNull()?.takeIf { it > 0 }?.let { put("year", it) }
    }

    /**
     * 用 identity（[identityOf]）+ 时长查该集在云端已有字幕（POST /api/subtitles/lookup）。
     * 时长 ≤ 0 或 identity 为空、非 200、无响应体、解析失败 → null。
     */
    suspend fun lookup(identity: JSONObject, durationSec: Double): CloudLookup? {
        if (durationSec <= 0 || identity.length() == 0) return null
        val body = JSONObject().put("identity", identity).put("durationSec", durationSec)
        // 走 lookupClient（5s call 超时）。
        val r = postJson(lookupClient, "/api/subtitles/lookup", body)
        val code = r.first
        val json = r.second
        // A network failure comes back from postJson as (0, null) and so also yields null here;
        // missing arrays parse to empty lists.
        return if (code == 200 && json != null) runCatching {
            CloudLookup(
                resolved = json.optBoolean("resolved", false),
                tmdbId = json.optString("tmdbId"),
                originals = parseRecords(json.optJSONArray("originals")),
                translations = parseRecords(json.optJSONArray("translations")),
            )
        }.getOrElse { Log.w("SubCloud", "lookup parse failed: ${it.message}"); null } else null
    }

    /**
     * 下载指定 record 的字幕（GET /api/subtitles/download?id=）。
     * 402 抛 [SubtitleQuotaExceededException]（带 quota 的 used/limit）；
     * 其他非 200、无响应体或 srt 为空抛 IllegalStateException。
     */
    suspend fun download(recordId: Long): CloudDownload {
        val r = getJson(http, "/api/subtitles/download?id=$recordId")
        val code = r.first
        val json = r.second
        // 402 is checked before the generic status test so that quota exhaustion reaches callers
        // as its own exception type; a 402 without a quota object reports 0/0.
        if (code == 402) {
            // quotaExceeded：额度用尽。
            val quota = json?.optJSONObject("quota")
            throw SubtitleQuotaExceededException(
                used = quota?.optInt("used") ?: 0,
                limit = quota?.optInt("limit") ?: 0,
            )
        }
        // error throws IllegalStateException; a transport failure shows up here as code=0.
        if (code != 200 || json == null) error("download failed code=$code")
        val srt = json.optString("srt")
        if (srt.isBlank()) error("download empty srt")
        val quota = json.optJSONObject("quota")
        return CloudDownload(
            srt = srt,
            asrLang = json.optString("asrLang"),
            asrModel = json.optString("asrModel"),
            mtModel = json.optNonBlank("mtModel"),
            cueCount = json.optInt("cueCount"),
            charged = json.optBoolean("charged", false),
            quotaUsed = quota?.optInt("used") ?: 0,
            quotaLimit = quota?.optInt("limit") ?: 0,
        )
    }

    /**
     * 上传本地生成的字幕（POST /api/subtitles/upload）。
     * kind=translation 且 mtModel 非空时带 mtModel。网络错返回 code=0。
     */
    suspend fun upload(
        identity: JSONObject,
        durationSec: Double,
        kind: String,            // "original" | "translation"
        asrLang: String,
        asrModel: String,
        mtModel: String?,
        cueCount: Int,
        srt: String,
    ): CloudUploadResult {
        // Every field is sent even when blank; only mtModel is conditional.
        val body = JSONObject()
            .put("identity", identity)
            .put("durationSec", durationSec)
            .put("kind", kind)
            .put("asrLang", asrLang)
            .put("asrModel", asrModel)
            .put("cueCount", cueCount)
            .put("srt", srt)
        if (kind == "translation" && !mtModel.isNullOrBlank()) body.put("mtModel", mtModel)
        val r = postJson(http, "/api/subtitles/upload", body)
        val json = r.second
        // recordId is 0 and grantedCredit false when the response has no parseable body.
        return CloudUploadResult(
            code = r.first,
            recordId = json?.optLong("recordId") ?: 0,
            grantedCredit = json?.optBoolean("grantedCredit", false) ?: false,
        )
    }

    /**
     * 播放完成后把本地已有的 original / translation 字幕上传到共享池。
     * 条件：已登录（access token 非空）、缓存 task.json stage=="done" 且来源不是 cloud、
     * detectedLang 非空、由传入字段算出的 identity 非空。
     * original / translation 各自只在缓存文件存在且非空时上传；结果只记日志。
     */
    suspend fun uploadCompletedTask(
        contentKey: String,
        title: String,
        tmdbId: String,
        imdbId: String,
        year: String,
        asrModelTier: String,
        durationSec: Double,
    ) {
        // Each guard returns silently, so a skipped upload leaves no log entry.
        if (contentKey.isBlank() || durationSec <= 0) return
        // 未登录不传。
        val token = prefs.accessToken.first()
        if (token.isBlank()) return
        // 需有已完成的本地任务记录。
        val task = cache.readTaskJson(contentKey) ?: return
        if (task.optString("stage") != "done") return
        // 本身来自云端的字幕不回传。
        if (task.optString("source") == "cloud") return
        // asrLang 用缓存里的 detectedLang（小写）；缺失则不传。
        val asrLang = task.optString("detectedLang").trim().lowercase()
        if (asrLang.isBlank()) return
        // identity 用传入字段计算；为空则不上传。
        val identity = identityOf(tmdbId, imdbId, title, year)
        if (identity.length() == 0) return
        // The stored tier is shortened through ModelRegistry before being sent as asrModel for
        // both kinds.
        val asrModelShort = ModelRegistry.shortAsrName(asrModelTier)

        // 每种字幕各传一次，只按缓存文件存在性判断。
        cache.originalSrt(contentKey).takeIf { it.isFile && it.length() > 0L }?.let { f ->
            runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { srt ->
                val r = upload(identity, durationSec, "original", asrLang, asrModelShort, null, countCues(srt), srt)
                Log.i("SubCloud", "[upload] original code=${r.code} credit=${r.grantedCredit} key=$contentKey")
            }
        }
        cache.chineseSrt(contentKey).takeIf { it.isFile && it.length() > 0L }?.let { f ->
            runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { srt ->
                val r = upload(identity, durationSec, "translation", asrLang, asrModelShort, "0.6b", countCues(srt), srt)
                Log.i("SubCloud", "[upload] translation code=${r.code} credit=${r.grantedCredit} key=$contentKey")
            }
        }
    }

    /**
     * lookup 该集在云端的 original/translation → 只下载**优于本地 cache ranks** 的一方 → 写入缓存。
     * 下载错误吞掉并记录日志。未登录 / IPTV / 无 contentKey / 无时长 / 无 identity / 未 resolved → 返回未应用。
     * 额度用完（402）时返回一次「额度用完」提示。
     */
    suspend fun fetchBetterFor(v: VideoEntity): CloudFetchOutcome {
        // 未登录不调 lookup。
        val token = prefs.accessToken.first()
        if (token.isBlank()) return CloudFetchOutcome()
        // IPTV 不查云端。
        if (v.category == "IPTV") return CloudFetchOutcome()
        // The same contentKeyFor used by the cache yields the directory that writeCloudEntry and
        // ranksOf work on.
        val contentKey = SubtitleCacheStore.contentKeyFor(v.doubanId, v.videoSrc, v.size, v.filePath)
        if (contentKey.isBlank()) return CloudFetchOutcome()
        // Duration is divided by 1000 to get seconds, for example 5400000 becomes 5400.0.
        val durationSec = if (v.duration > 0) v.duration / 1000.0 else 0.0
        if (durationSec <= 0) return CloudFetchOutcome()
        val identity = identityOf(v)
        if (identity.length() == 0) return CloudFetchOutcome()

        val r = lookup(identity, durationSec) ?: return CloudFetchOutcome()
        // An unresolved lookup is treated like no result, even if it carried records.
        if (!r.resolved) return CloudFetchOutcome()
        // The best translation is chosen by asrRank, then mtRank; for originals only asrRank
        // matters.
        val bestTl = r.translations.maxWithOrNull(
            compareBy<CloudRecord> { it.asrRank }.thenBy { it.mtRank },
        )
        val bestOr = r.originals.maxByOrNull { it.asrRank }
        // Read once before either download, so the original check below still compares against the
        // ranks from before any translation write.
        val current = cache.ranksOf(contentKey)   // 本地 (origRank, tlRank)

        var applied = false
        // toast：命中显「云端字幕已获取 · 本月剩余 N 次」；额度用完显「本月免费额度已用完」且仅首次。
        var toast: String? = null
        // 翻译优于本地（按 asrRank,mtRank 字典序）→ 下载该 record 写 translation。
        if (bestTl != null && strictlyGreater(bestTl.asrRank to bestTl.mtRank, current)) {
            try {
                val d = download(bestTl.recordId)
                // Blank fields in the download response fall back to the record's values from
                // lookup.
                val asrLang = d.asrLang.ifBlank { bestTl.asrLang }
                val asrModel = d.asrModel.ifBlank { bestTl.asrModel }
                cache.writeCloudEntry(contentKey, v.title, "translation", d.srt, asrLang, asrModel, d.mtModel ?: bestTl.mtModel)
                applied = true
                // 仅 charged 时显剩余次数。
                if (d.charged) toast = successQuotaToast(d.quotaUsed, d.quotaLimit)
                Log.i("SubCloud", "[fetch] translation applied key=$contentKey record=${bestTl.recordId} charged=${d.charged}")
            } catch (e: SubtitleQuotaExceededException) {
                // quotaToastOnce returns text only the first time per service instance, so later
                // quota hits show nothing.
                toast = quotaToastOnce()
                Log.i("SubCloud", "[fetch] translation quota exceeded key=$contentKey used=${e.used}/${e.limit}")
            } catch (e: Exception) {
                // Cancellation is rethrown so that coroutine cancellation is not swallowed along
                // with ordinary download errors.
                if (e is CancellationException) throw e
                // 翻译下载失败：吞掉，不影响原文那路。
                toast = null
                Log.w("SubCloud", "[fetch] translation download failed key=$contentKey: ${e.message}")
            }
        }
        // 原文 asrRank 更高，或同 rank 但本地 original.srt 缺失/为空 → 下载写 original。已有 toast 则不覆盖。
        val originalFile = cache.originalSrt(contentKey)
        // True when original.srt is absent or zero-length.
        val originalMissing = !(originalFile.isFile && originalFile.length() != 0L)
        // Downloads when the cloud asrRank is higher than the local one, or equal while
        // original.srt is missing: local 2 against cloud 2 with no file downloads, while cloud 1
        // against local 2 never does.
        if (bestOr != null && !(bestOr.asrRank <= current.first && (bestOr.asrRank != current.first || !originalMissing))) {
            try {
                val d = download(bestOr.recordId)
                val asrLang = d.asrLang.ifBlank { bestOr.asrLang }
                val asrModel = d.asrModel.ifBlank { bestOr.asrModel }
                // original 路 mtModel 写 null。
                cache.writeCloudEntry(contentKey, v.title, "original", d.srt, asrLang, asrModel, null)
                applied = true
                // A toast from the translation path takes precedence; this path only fills an
                // empty one.
                if (d.charged && toast == null) toast = successQuotaToast(d.quotaUsed, d.quotaLimit)
                Log.i("SubCloud", "[fetch] original applied key=$contentKey record=${bestOr.recordId} charged=${d.charged}")
            } catch (e: SubtitleQuotaExceededException) {
                if (toast == null) toast = quotaToastOnce()
                Log.i("SubCloud", "[fetch] original quota exceeded key=$contentKey used=${e.used}/${e.limit}")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w("SubCloud", "[fetch] original download failed key=$contentKey: ${e.message}")
            }
        }
        // 返回云端最优与本地 ranks 中较大者。
        val bestRanks = listOfNotNull(
            bestTl?.let { it.asrRank to it.mtRank },
            bestOr?.let { it.asrRank to -1 },   // -1 = 无译文
        ).maxWithOrNull(compareBy<Pair<Int, Int>> { it.first }.thenBy { it.second })
        // Ranks are read again after the writes; the cloud best counts toward the result whether
        // or not its download succeeded, and an original counts with mtRank -1, so a translation
        // with equal asrRank outranks it.
        val localRanks = cache.ranksOf(contentKey)
        val finalRanks = if (bestRanks == null) localRanks
            else maxOf(localRanks, bestRanks, compareBy<Pair<Int, Int>> { it.first }.thenBy { it.second })
        return CloudFetchOutcome(applied, finalRanks, toast)
    }

    /** 命中提示：云端字幕已获取 · 本月剩余 N 次。 */
    private fun successQuotaToast(used: Int, limit: Int): String {
        // Clamped at zero: limit 10 with used 3 gives 7, and used 12 gives 0.
        val remaining = (limit - used).coerceAtLeast(0)
        return "${I18n.t("云端字幕已获取")} · ${I18n.t("本月剩余")} $remaining ${I18n.t("次")}"
    }

    /** 额度用完提示，只在第一次返回，之后为 null。 */
    private fun quotaToastOnce(): String? =
        if (quotaToastShown.compareAndSet(false, true)) I18n.t("本月免费额度已用完，开通会员继续获取云端字幕") else null

    /** a 是否严格优于 b：按 (asrRank,mtRank) 字典序，更高 asrRank 或 同 asrRank 更高 mtRank。 */
    private fun strictlyGreater(a: Pair<Int, Int>, b: Pair<Int, Int>): Boolean =
        a.first > b.first || (a.first == b.first && a.second > b.second)

    /** 数 SRT cue 数：按「-->」出现次数计。 */
    private fun countCues(srt: String): Int =
        srt.split("-->").size - 1

    /**
     * Array entries that are not objects are skipped; absent numeric fields become 0 and absent
     * strings become empty.
     */
    private fun parseRecords(arr: JSONArray?): List<CloudRecord> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                CloudRecord(
                    recordId = o.optLong("recordId"),
                    asrLang = o.optString("asrLang"),
                    asrModel = o.optString("asrModel"),
                    asrRank = o.optInt("asrRank"),
                    mtModel = o.optNonBlank("mtModel"),
                    mtRank = o.optInt("mtRank"),
                    cueCount = o.optInt("cueCount"),
                )
            }
        }
    }

    // ── HTTP：失败时记录日志并返回 (0, null) ────────

    private suspend fun postJson(client: OkHttpClient, path: String, body: JSONObject): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher; any throwable from building, executing or reading becomes
            // (0, null), while a reply with an unparseable body keeps its status code with a null
            // object.
            runCatching {
                client.newCall(
                    Request.Builder()
                        .url(baseUrl(path))
                        .post(body.toString().toRequestBody(jsonMedia))
                        .header("Accept", "application/json")
                        .build(),
                ).execute().use { resp -> resp.code to parseBody(resp.body?.string()) }
            }.getOrElse { e -> Log.w("SubCloud", "POST $path failed: ${e.message}"); 0 to null }
        }

    private suspend fun getJson(client: OkHttpClient, path: String): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            // Same failure mapping as postJson, used only by download.
            runCatching {
                client.newCall(
                    Request.Builder()
                        .url(baseUrl(path))
                        .get()
                        .header("Accept", "application/json")
                        .build(),
                ).execute().use { resp -> resp.code to parseBody(resp.body?.string()) }
            }.getOrElse { e -> Log.w("SubCloud", "GET $path failed: ${e.message}"); 0 to null }
        }

    /** base 取自 [prefs.serverBaseUrl]（去掉末尾 '/'）再拼 path。 */
    private suspend fun baseUrl(path: String): String = prefs.serverBaseUrl.first().trimEnd('/') + path

    /**
     * Blank or non-JSON text gives null, never an exception.
     */
    private fun parseBody(text: String?): JSONObject? =
        text?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * isNull is checked first because optString would turn a JSON null into the text null, which
     * is not blank.
     */
    private fun JSONObject.optNonBlank(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }
}
