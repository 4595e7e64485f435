/*
 * Downloads an M3U playlist over HTTP and parses it into channels, and checks whether stream URLs
 * respond. fetchM3uPlaylist runs a blocking call on the IO dispatcher and sends the cached ETag
 * and Last-Modified values as conditional headers. A 304 becomes an unchanged result carrying the
 * fresh validators; any other response body goes to parseM3u, which pairs each #EXTINF line with
 * the next URI line. batchCheck builds a client with the given timeout and runs a fixed pool of
 * coroutines. Each coroutine claims indices from a shared atomic counter and calls checkSingle,
 * writing into a pre-sized array so the results keep the input order.
 */
package com.quatano.android.data.iptv

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * IPTV M3U 码流服务。
 *
 * • 拉取 M3U 播放列表 (含 HTTP ETag / Last-Modified 条件请求，304 时不重新解析) 与解析；
 * • 对源 URL 做连通性体检（HEAD 请求，按 concurrency 路工作协程限并发）。
 */
class IptvService(
    private val client: OkHttpClient,
) {

    /**
     * 获取并解析 M3U 播放列表 (ETag / Last-Modified 条件请求)。
     * @param cachedEtag         上次以 ETag 命中的缓存值
     * @param cachedLastModified 上次以 Last-Modified 命中的缓存值
     * 服务器 304 时返回空 channels + [IptvPlaylistResult.unchanged]=true；请求失败时返回仅含 URL 的结果。
     */
    suspend fun fetchM3uPlaylist(
        url: String,
        cachedEtag: String = "",
        cachedLastModified: String = "",
    ): IptvPlaylistResult = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", "AvPlayer-IPTV")
        // A validator is sent only when it is non-empty, so with both empty the request is a plain
        // GET.
        if (cachedEtag.isNotEmpty()) builder.header("If-None-Match", cachedEtag)
        if (cachedLastModified.isNotEmpty()) builder.header("If-Modified-Since", cachedLastModified)

        runCatching {
            client.newCall(builder.build()).execute().use { resp ->
                val etag = resp.header("ETag") ?: resp.header("etag") ?: ""
                val lastMod = resp.header("Last-Modified") ?: resp.header("last-modified") ?: ""

                // On 304 the channel list is empty, so the caller must keep its previously parsed
                // channels.
                if (resp.code == 304) {
                    IptvPlaylistResult(
                        url = url,
                        etag = etag, lastModified = lastMod, unchanged = true,
                    )
                } else {
                    // Any status other than 304 or 2xx throws, and getOrElse below turns it into
                    // the empty fallback result.
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    // A missing body parses as an empty string, which gives zero channels and an
                    // empty title.
                    val parsed = parseM3u(resp.body?.string().orEmpty(), url)
                    IptvPlaylistResult(
                        channels = parsed.items, url = url, title = parsed.title,
                        etag = etag, lastModified = lastMod, unchanged = false,
                    )
                }
            }
        }.getOrElse {
            // Any failure, including a bad URL or an I/O error, returns no channels with empty etag
            // and lastModified and unchanged false, so it looks like a full response with an
            // empty list.
            IptvPlaylistResult(url = url, unchanged = false)
        }
    }

    /**
     * 分批验证码流链接可用性。
     * 以 `concurrency` 路工作协程并发逐个 HEAD 探测，结果顺序与 [urls] 一致。
     */
    suspend fun batchCheck(
        urls: List<String>,
        timeoutMs: Int,
        concurrency: Int = 15,
    ): List<IptvCheckResult> = withContext(Dispatchers.IO) {
        val total = urls.size
        // Each slot starts as unavailable with time -1, so a URL whose check never finishes still
        // has an entry.
        val results = Array(total) { IptvCheckResult(urls[it], false, -1) }
        if (total == 0) return@withContext results.toList()

        // The derived client applies the same timeout to connect, read and the whole call.
        val checkClient = client.newBuilder()
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()

        val next = AtomicInteger(0)
        // The worker count is capped by the input size: 4 URLs with the default 15 start 4
        // workers, and 40 URLs start 15.
        val workers = minOf(concurrency, total)

        coroutineScope {
            val jobs = List(workers) {
                async {
                    while (true) {
                        // getAndIncrement gives each index to exactly one worker, so a slow URL
                        // holds up only its own worker. A worker stops once it draws an index past
                        // the end.
                        val i = next.getAndIncrement()
                        if (i >= total) break
                        results[i] = checkSingle(checkClient, urls[i])
                    }
                }
            }
            // await rethrows a worker's exception, and coroutineScope then cancels the other
            // workers.
            jobs.forEach { it.await() }
        }
        results.toList()
    }

    /** 单条探测：HEAD 请求，2xx/3xx 视为可用，记录响应时间 ms。 */
    private suspend fun checkSingle(checkClient: OkHttpClient, urlString: String): IptvCheckResult {
        // A blank URL is rejected without sending a request, so its time stays -1.
        if (urlString.isBlank()) return IptvCheckResult(urlString, false, -1)
        val start = System.currentTimeMillis()
        // 非 http(s) 等无法构造请求的地址视为不可用
        val request = try {
            Request.Builder()
                .url(urlString)
                .header("User-Agent", "AvPlayer-IPTV-Check")
                .method("HEAD", null)
                .build()
        } catch (e: IllegalArgumentException) {
            // A URL that OkHttp cannot parse (bad syntax or a scheme other than http/https) is
            // reported like a blank one, with time -1.
            return IptvCheckResult(urlString, false, -1)
        }
        return suspendCancellableCoroutine { cont ->
            val call = checkClient.newCall(request)
            // Cancelling the suspended caller cancels the in-flight HEAD call.
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Failures, timeouts included, still report the elapsed milliseconds. The
                    // isActive check skips resuming after cancellation.
                    if (cont.isActive) cont.resume(IptvCheckResult(urlString, false, (System.currentTimeMillis() - start).toInt()))
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (cont.isActive) {
                            // Redirect codes count as available, along with 2xx.
                            val available = it.code in 200..399
                            cont.resume(IptvCheckResult(urlString, available, (System.currentTimeMillis() - start).toInt()))
                        }
                    }
                }
            })
        }
    }

    /* ── M3U 解析：提取 #PLAYLIST 标题 + #EXTINF 频道 ── */

    private data class Parsed(val items: List<IptvChannel>, val title: String)

    /**
     * URIs are stored exactly as written and never resolved against the playlist URL.
     */
    private fun parseM3u(body: String, @Suppress("UNUSED_PARAMETER") baseUrl: String): Parsed {
        var title = ""
        val items = mutableListOf<IptvChannel>()
        /**
         * Holds the latest #EXTINF until a URI line uses it up. A second #EXTINF before any URI
         * replaces the first.
         */
        var pendingExtInf: String? = null

        /**
         * Trimming each piece after splitting on '\n' also removes the '\r' from CRLF files.
         */
        for (rawLine in body.split('\n')) {
            val line = rawLine.trim()
            when {
                // If several #PLAYLIST lines appear, the last one sets the title.
                line.startsWith("#PLAYLIST:") -> title = line.substring("#PLAYLIST:".length).trim()
                line.startsWith("#EXTINF:") -> pendingExtInf = line
                line.startsWith("#EXTVLCOPT:") -> {}
                // Every other directive, #EXTM3U included, and every comment line is skipped
                // without clearing a pending #EXTINF.
                line.startsWith("#") -> {}
                line.isEmpty() -> {}
                else -> {
                    val uri = line
                    val extInf = pendingExtInf
                    if (extInf != null) {
                        // Patterns are tried in order and the first non-empty match wins, so
                        // tvg-logo beats a plain logo attribute.
                        val cover = firstAttr(
                            extInf,
                            listOf(
                                Regex("""tvg-logo="([^"]*)"""", RegexOption.IGNORE_CASE),
                                Regex("""tvg-logo='([^']*)'""", RegexOption.IGNORE_CASE),
                                Regex("""logo="([^"]*)"""", RegexOption.IGNORE_CASE),
                            ),
                        )
                        val group = firstAttr(
                            extInf,
                            listOf(Regex("""group-title="([^"]*)"""", RegexOption.IGNORE_CASE)),
                        )
                        // For `#EXTINF:-1 tvg-logo="a.png",News 1` the name is the text after the
                        // last comma, "News 1".
                        var name = extInf.substringAfterLast(',').trim()
                        if (name.isEmpty()) name = extractFilename(uri)
                        items += IptvChannel(name, uri, cover, group)
                        pendingExtInf = null
                    } else {
                        // A bare URI with no preceding #EXTINF gets a name taken from its
                        // filename.
                        items += IptvChannel(extractFilename(uri), uri)
                    }
                }
            }
        }
        return Parsed(items, title)
    }

    private fun firstAttr(input: String, patterns: List<Regex>): String {
        for (p in patterns) {
            // A match that is empty after trimming falls through to the next pattern.
            val v = p.find(input)?.groupValues?.get(1).orEmpty().trim()
            if (v.isNotEmpty()) return v
        }
        return ""
    }

    private fun extractFilename(u: String): String {
        var s = u.substringAfterLast('/')
        val q = s.indexOf('?')
        if (q > 0) s = s.substring(0, q)
        return runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s).ifBlank { "未命名频道" }
    }
}
