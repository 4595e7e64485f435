/*
 * Lists folders on a WebDAV server by sending a PROPFIND request with Depth 1 and pulling entries
 * out of the XML reply with regular expressions. connect must run first: it sets the endpoint and
 * Basic auth header that every later request reads, and it sends one PROPFIND to test them. list
 * joins a relative path onto the endpoint, and parsePropfind turns each response block into a
 * RemoteEntry, dropping the entry for the listed folder itself. resolve returns URLs unchanged.
 */
package com.quatano.android.protocol.impl

import com.quatano.android.data.model.MediaSourceType
import com.quatano.android.protocol.ProtocolService
import com.quatano.android.protocol.RemoteEntry
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLDecoder
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * WebDAV：通过 PROPFIND（Depth:1）列目录。
 */
class WebDavService(private val http: OkHttpClient) : ProtocolService {
    override val type = MediaSourceType.WEBDAV
    /**
     * Empty until connect succeeds in building it.
     */
    private var endpoint: String = ""   // 含 scheme 的根 URL（可带子路径）
    /**
     * Blank means no Authorization header is sent.
     */
    private var authHeader: String = ""

    override suspend fun connect(
        host: String, port: Int, user: String, pass: String, path: String, force: Boolean
    ): Result<Unit> = runCatching {
        // 未带 scheme 时默认 http://
        val scheme = if (host.startsWith("http://") || host.startsWith("https://")) host
        else "http://$host"
        val base = scheme.trimEnd('/')
        val root = path.trim('/')
        endpoint = if (root.isEmpty()) base else "$base/${root}"
        authHeader = if (user.isBlank()) "" else Credentials.basic(user, pass)
        // 试探一次以验证
        propfind(endpoint)
    }

    override suspend fun list(path: String): List<RemoteEntry> {
        val url = joinPath(endpoint, path)
        // The encoded path is passed here, and parsePropfind decodes it before comparing it with
        // each href.
        return parsePropfind(propfind(url), url.toHttpUrl().encodedPath)
    }

    override suspend fun resolve(url: String): String = url

    // ---- 内部 ----

    private suspend fun propfind(url: String): String {
        val body = PROPFIND_XML.toRequestBody("application/xml; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url(url)
            .header("Depth", "1")
            .method("PROPFIND", body)
        if (authHeader.isNotBlank()) req.header("Authorization", authHeader)
        // execute blocks the calling thread, and use closes the response once the body is read.
        http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // In connect, runCatching turns this into a failed Result; in list, it is thrown to
            // the caller.
            if (resp.code !in 200..299) throw IllegalStateException("PROPFIND 失败: HTTP ${resp.code}")
            return text
        }
    }

    /** 极简 XML 解析：按 <...:response> 块切分，再取 href / resourcetype / getcontentlength */
    private fun parsePropfind(xml: String, selfPath: String): List<RemoteEntry> {
        val out = mutableListOf<RemoteEntry>()
        // The lazy group with DOT_MATCHES_ALL lets a block span lines and stop at its own closing
        // tag; the optional prefix accepts any namespace prefix or none.
        val responseRe = Regex("<(?:[A-Za-z0-9]+:)?response[^>]*>(.*?)</(?:[A-Za-z0-9]+:)?response>", RegexOption.DOT_MATCHES_ALL)
        val hrefRe = Regex("<(?:[A-Za-z0-9]+:)?href[^>]*>(.*?)</(?:[A-Za-z0-9]+:)?href>", RegexOption.DOT_MATCHES_ALL)
        // A collection tag anywhere in the block marks the entry as a folder.
        val collRe = Regex("<(?:[A-Za-z0-9]+:)?collection")
        val sizeRe = Regex("<(?:[A-Za-z0-9]+:)?getcontentlength[^>]*>(\\d+)</(?:[A-Za-z0-9]+:)?getcontentlength>")

        for (m in responseRe.findAll(xml)) {
            val block = m.groupValues[1]
            val href = hrefRe.find(block)?.groupValues?.get(1)?.trim() ?: continue
            val isDir = collRe.containsMatchIn(block)
            // A missing or non-numeric length gives 0.
            val size = sizeRe.find(block)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            // Example: href "/dav/My%20Movies/" decodes to "/dav/My Movies/" and yields the name
            // "My Movies".
            val name = decodeHref(href).trimEnd('/').substringAfterLast('/').ifBlank { decodeHref(href).trimEnd('/') }
            if (name.isBlank() || decodeHref(href) == "/" ) continue
            // 跳过被列目录自身那一条（href 可为路径或完整 URL）
            val hrefPath = decodeHref(href).let { if ("://" in it) "/" + it.substringAfter("://").substringAfter('/', "") else it }
            if (hrefPath.trimEnd('/') == decodeHref(selfPath).trimEnd('/')) continue
            out.add(RemoteEntry(name, name, isDir, size))
        }
        return out
    }

    /**
     * On a malformed escape, the href is returned undecoded.
     */
    private fun decodeHref(href: String): String =
        // An href is a URL path, where "+" is a plus sign, not a form-encoded space.
        runCatching { URLDecoder.decode(href.replace("+", "%2B"), "UTF-8") }.getOrDefault(href)

    private fun joinPath(base: String, path: String): String =
        if (path.isBlank()) base else trimSlash(base + "/" + trimSlash(path))

    private fun trimSlash(s: String) = s.trimEnd('/')

    companion object {
        private const val PROPFIND_XML = """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:">
  <d:prop>
    <d:resourcetype/>
    <d:getcontentlength/>
    <d:displayname/>
  </d:prop>
</d:propfind>"""
    }
}
