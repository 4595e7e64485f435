/*
 * Resumes an HTTP download by requesting bytes from the partial file's current length and
 * appending what arrives to it. downloadRangeToFile runs the request and the write loop, and calls
 * resolveTotal to learn the full size. A failed status surfaces as DownloadHttpException, and a
 * body that ends short of the known size raises an error.
 */
package com.quatano.android.download

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 从 [partFile] 已有长度处以 HTTP Range 下载并追加写入 [partFile]；每次读取前 yield() 以响应协程取消。 */
internal suspend fun downloadRangeToFile(
    http: OkHttpClient,
    url: String,
    partFile: File,
    onProgress: (written: Long, total: Long) -> Unit = { _, _ -> },
    /** 每累计写入约 4MB 触发一次 */
    onThrottle: () -> Unit = {},
) {
    // 从已落盘的字节处续传
    RandomAccessFile(partFile, "rw").use { raf ->
        var offset = raf.length()
        // -1 marks an unknown size, which turns off the early-close check after the loop.
        var total = -1L
        var lastThrottleBytes = 0L
        yield()
        val req = Request.Builder()
            .url(url)
            .header("Range", "bytes=$offset-")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw DownloadHttpException(resp.code, "HTTP ${resp.code}")
            // 服务器不支持 Range（返回 200 而非 206）：丢弃已写内容，从头完整下载
            if (resp.code == 200 && offset > 0L) {
                raf.setLength(0L)
                raf.seek(0L)
                offset = 0L
            }
            total = resolveTotal(resp, offset)
            raf.seek(offset)
            val input = resp.body?.byteStream() ?: error("empty body")
            input.use { stream ->
                val buf = ByteArray(128 * 1024)
                while (true) {
                    yield()
                    val read = stream.read(buf)
                    if (read == -1) break
                    raf.write(buf, 0, read)
                    offset += read
                    onProgress(offset, total)
                    // Example: starting from 0, onThrottle fires once offset reaches 4,194,304
                    // bytes, then the count restarts from that point.
                    if (offset - lastThrottleBytes >= 4 * 1024 * 1024) {
                        onThrottle()
                        lastThrottleBytes = offset
                    }
                }
            }
        }
        if (total > 0L && offset < total) error("connection closed early")
    }
}

private fun resolveTotal(resp: Response, offset: Long): Long {
    val cr = resp.header("Content-Range")
    if (cr != null) {
        val slash = cr.substringAfter('/')
        val value = slash.toLongOrNull()
        // For "bytes 100-999/1000" this yields 1000; a "*" total fails to parse and falls through
        // to Content-Length.
        if (value != null && value > 0) return value
    }
    val len = resp.header("Content-Length")?.toLongOrNull()
    // Content-Length is trusted only from offset 0, because a ranged reply's Content-Length counts
    // just the remaining bytes.
    return if (len != null && len > 0 && offset == 0L) len else -1L
}
