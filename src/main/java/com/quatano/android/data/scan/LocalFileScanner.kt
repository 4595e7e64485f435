/*
 * Walks the app's external and internal files directories recursively, keeps files with a known
 * video extension, and turns each into a local VideoEntity. scan moves to the IO dispatcher,
 * gathers matches from every root, sorts them and maps them. Each mapping opens a
 * MediaMetadataRetriever to read the duration, so cost grows with the number of files found.
 */
package com.quatano.android.data.scan

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.quatano.android.data.db.VideoEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-shot scan for video files in the app-scoped external files dir and the
 * internal files dir, returned as entities sorted by file name.
 */
class LocalFileScanner(private val context: Context) {

    suspend fun scan(): List<VideoEntity> = withContext(Dispatchers.IO) {
        // getExternalFilesDir may return null when external storage is unavailable. listOfNotNull
        // then leaves only filesDir.
        val roots = listOfNotNull(context.getExternalFilesDir(null), context.filesDir)
        val found = ArrayList<File>()
        for (root in roots) collectVideos(root, found)
        // Names are compared in lowercase, so "b.mp4" sorts after "A.mp4". sortedBy is stable, so
        // equal names from different folders keep the order they were found in.
        found.sortedBy { it.name.lowercase() }.map { it.toEntity() }
    }

    private fun collectVideos(dir: File, out: MutableList<File>) {
        // listFiles returns null for an unreadable or non-directory path, and that subtree is then
        // skipped.
        val children = dir.listFiles() ?: return
        for (child in children) {
            when {
                child.isDirectory -> collectVideos(child, out)
                child.isFile && child.isVideo() -> out.add(child)
            }
        }
    }

    /**
     * Only the last extension counts, ignoring case: "Clip.MP4" matches, "movie.mp4.part" does
     * not.
     */
    private fun File.isVideo(): Boolean = extension.lowercase() in VIDEO_EXTENSIONS

    /**
     * videoSrc and filePath both hold the same file URI string. The title falls back to the full
     * name when the part before the extension is blank, as with ".mp4".
     */
    private fun File.toEntity(): VideoEntity {
        val uri = Uri.fromFile(this).toString()
        return VideoEntity(
            title = nameWithoutExtension.ifBlank { name },
            videoSrc = uri,
            filePath = uri,
            duration = probeDuration(this),
            size = length(),
            poster = "",
            isServer = false,
            sourceId = LOCAL_SOURCE_ID,
            addedTime = lastModified(),
        )
    }

    /**
     * Returns the metadata duration in milliseconds. It returns 0 when the key is missing or not
     * numeric, or when the retriever throws. release runs in finally, and any failure there is
     * ignored.
     */
    private fun probeDuration(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    companion object {
        /**
         * Every scanned entity carries this sourceId and isServer = false.
         */
        const val LOCAL_SOURCE_ID = "local"
        internal val VIDEO_EXTENSIONS = setOf(
            "mkv", "mp4", "avi", "mov", "wmv", "flv", "ts", "m2ts", "webm", "m4v", "3gp", "rmvb",
        )
    }
}
