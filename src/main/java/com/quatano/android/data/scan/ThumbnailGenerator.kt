package com.quatano.android.data.scan

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从视频中提取帧生成缩略图（使用 Android MediaMetadataRetriever）。
 *
 * 未指定截取时间（timeUs < 0）时取视频时长的一半。
 * 结果缓存到本地文件以避免重复生成。
 */
class ThumbnailGenerator(private val context: Context) {

    // 缓存：src+timeUs → 缩略图 URI 字符串
    private val cache = ConcurrentHashMap<String, String>()

    private val thumbDir: File = File(context.cacheDir, "thumbnails").apply { mkdirs() }

    /**
     * 生成缩略图，返回本地 file:// URI 字符串；失败返回 null。
     *
     * @param src 视频源路径、file:// 或 content:// URI
     * @param targetWidth 输出宽度（像素），默认 540
     * @param timeUs 截取时间（微秒），-1 = 自动取 duration/2
     */
    suspend fun generate(src: String, targetWidth: Int = 540, timeUs: Long = -1L): String? {
        // The key keeps the raw timeUs, so -1 stays -1 rather than becoming the computed midpoint.
        val cacheKey = "${src}_${timeUs}"
        cache[cacheKey]?.let { return it }

        // 检查本地缓存
        val cacheFile = thumbFile(src, timeUs)
        // The disk file outlives the process, and a hit here refills the in-memory map.
        if (cacheFile.exists()) {
            val uri = cacheFile.uriString()
            cache[cacheKey] = uri
            return uri
        }

        // A null frame returns at once and caches nothing, so a later call tries the decode again.
        val bitmap = withContext(Dispatchers.IO) {
            decodeFrame(src, targetWidth, timeUs)
        } ?: return null

        // 保存到缓存文件
        val tmpFile = File(thumbDir, "${cacheFile.name}.tmp")
        // Writing to a temp file and renaming it means cacheFile appears only once it is complete.
        // On any failure the temp file is deleted and null is returned.
        val resultUri = runCatching {
            FileOutputStream(tmpFile).use { out ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) { "compress returned false" }
            }
            check(tmpFile.renameTo(cacheFile)) { "rename failed" }
            val uri = cacheFile.uriString()
            cache[cacheKey] = uri
            uri
        }.onFailure { e ->
            tmpFile.delete()
            Log.w(TAG, "save thumbnail failed: $src", e)
        }.getOrNull()

        return resultUri
    }

    /**
     * 使用 MediaMetadataRetriever 解码视频帧。
     * timeUs < 0 时自动取视频时长的一半。
     */
    private fun decodeFrame(src: String, targetWidth: Int, timeUs: Long): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            when {
                src.startsWith("content://") -> {
                    retriever.setDataSource(context, Uri.parse(src))
                }
                src.startsWith("file://") -> {
                    val path = Uri.parse(src).path ?: return null
                    retriever.setDataSource(path)
                }
                else -> {
                    retriever.setDataSource(src)
                }
            }
            // 自动从视频时长中点截取
            val actualTime = if (timeUs < 0L) {
                // Duration is in milliseconds, so 120000 ms becomes 60,000,000 µs. A missing
                // duration gives 0, which selects the start of the video.
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                duration * 1000L / 2
            } else {
                timeUs
            }
            // CLOSEST_SYNC returns the nearest sync frame, which may sit away from the requested
            // time.
            val frame = retriever.getFrameAtTime(
                actualTime,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return null
            // 缩放到目标宽度
            if (frame.width <= targetWidth * 1.5) {
                frame
            } else {
                val ratio = targetWidth.toFloat() / frame.width
                val targetHeight = (frame.height * ratio).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(frame, targetWidth, targetHeight, true)
                // The original is recycled only when createScaledBitmap returned a different
                // bitmap.
                if (scaled != frame) frame.recycle()
                scaled
            }
        } catch (e: Exception) {
            Log.w(TAG, "decodeFrame FAILED: $src", e)
            null
        } finally {
            // A failing release is swallowed so it cannot replace the returned frame.
            runCatching { retriever.release() }
        }
    }

    private fun thumbFile(src: String, timeUs: Long): File {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "/a/b.mp4" becomes "_a_b.mp4".
        val safeName = src.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(thumbDir, "${safeName}_$timeUs.jpg")
    }

    private fun File.uriString(): String = Uri.fromFile(this).toString()

    private companion object {
        const val TAG = "ThumbGen"
    }
}
