package com.quatano.android.data.scan

import android.util.Log
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.data.model.ProtocolSourceConfig
import com.quatano.android.protocol.clouddrive.CloudDriveAdapter
import com.quatano.android.protocol.clouddrive.CloudDriveEntry
import com.quatano.android.protocol.clouddrive.CloudDriveSession

/**
 * Scan body for cloud-drive adapters (ScanManager.scanCloudDrive): collects the
 * video entries below the root, replaces this source's stored videos with the
 * enriched entities and returns how many were written.
 */
internal suspend fun ScanManager.scanCloudDriveBlock(
    config: ProtocolSourceConfig,
    adapter: CloudDriveAdapter,
    session: CloudDriveSession,
    videoSrcFor: (CloudDriveEntry, String) -> String,
): Int {
    // A blank root path falls back to the session's "dir" option.
    val root = config.rootPath.ifBlank { session.opt("dir") }
    Log.d("AVScan", "scanCloudDrive start sourceId=${config.sourceId} protocol=${adapter.protocol} root=$root")
    status("正在扫描 ${adapter.displayName} ...")
    val videos = mutableListOf<CloudDriveEntry>()
    // The exception is logged and rethrown, so a failed listing reaches the caller before
    // clearServer and this source's stored videos stay in place.
    try {
        collectCloud(adapter, session, root, videos, 0, 8)
    } catch (e: Exception) {
        Log.e("AVScan", "scanCloudDrive collect FAILED sourceId=${config.sourceId}", e)
        throw e
    }
    Log.d("AVScan", "scanCloudDrive collected ${videos.size} videos sourceId=${config.sourceId}")
    status("正在扫描 ${adapter.displayName}，已找到 ${videos.size} 部，开始刮削元数据...")
    repository.clearServer(config.sourceId)

    // For "a.b.MP4" the title is "a.b". A name with no dot keeps its full name as title.
    val entities = videos.map { entry ->
        // Ask the adapter for the authoritative size before persisting.
        val size = adapter.getAuthoritativeSize(session, entry.id, entry.size)
        VideoEntity(
            title = entry.name.substringBeforeLast('.'),
            poster = "",
            filePath = entry.id,
            videoSrc = videoSrcFor(entry, entry.id),
            size = size,
            category = "${config.mediaType.label}/电影",
            isServer = true,
            sourceId = config.sourceId,
        )
    }
    val enriched = enrichEntities(entities)
    enriched.forEach { repository.upsert(it) }
    Log.d("AVScan", "scanCloudDrive written ${enriched.size} entities sourceId=${config.sourceId}")
    // This counts the entities returned by enrichEntities, not the collected entries.
    return enriched.size
}
